/*
 * Wraps a byte array with a forward-only read position for pulling UTF-8 strings out of it; a null
 * array is treated as empty.
 */
package com.evtalix.h5qp.gtea.utils;

import java.nio.charset.StandardCharsets;

public class ByteArray {
	private byte[] data;
	private int position=0;
	
	public ByteArray(byte[] data){
		this.data=data==null?new byte[0]:data;
	}
	
	public int length(){
		return data.length;
	}
	
	/**
	 * Reads len bytes from the read position as UTF-8 and moves the position past them. A len
	 * beyond the end is cut to the bytes left.
	 */
	public String readUTF8Bytes(int len){
		// With 10 bytes, position 8 and len 5, n is 2; a negative len reads nothing. A cut inside
		// a multibyte character decodes as the U+FFFD replacement character.
		int n=Math.max(0, Math.min(len, data.length-position));
		String s=new String(data, position, n, StandardCharsets.UTF_8);
		position+=n;
		return s;
	}
}
