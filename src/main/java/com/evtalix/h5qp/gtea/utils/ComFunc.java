/*
 * Stream, text-file, asset-copy and recursive-delete helpers. Read failures give "" or null and
 * write failures are only logged, so none of these methods throws to its caller.
 */
package com.evtalix.h5qp.gtea.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ComFunc {
	/**
	 * Whole file as UTF-8 text; "" when it is missing or unreadable.
	 */
	public static String readMethod(String path){
		String content=readFileData(path);
		return content==null?"":content;
	}
	
	/**
	 * Whole file as UTF-8 text; null when it is missing or unreadable.
	 */
	public static String readFileData(String path){
		InputStream is=null;
		try {
			is=new FileInputStream(path);
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			copyStream(is, bos);
			return new String(bos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Copies is to os until is ends; closes neither.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException{
		byte[] buffer=new byte[8192];
		int len;
		while((len=is.read(buffer))!=-1){
			os.write(buffer, 0, len);
		}
	}
	
	/**
	 * Replaces the file with content as UTF-8, creating its parent folders.
	 */
	public static void writeMethod(String path, String content){
		OutputStream os=null;
		try {
			File parent=new File(path).getAbsoluteFile().getParentFile();
			if(parent!=null&&!parent.exists()){
				parent.mkdirs();
			}
			// false truncates any existing content instead of appending.
			os=new FileOutputStream(path, false);
			os.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			// Write errors are only printed; the caller gets no sign of failure.
			e.printStackTrace();
		} finally {
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Copies the asset file source to the file path target, creating its parent folders.
	 */
	public static void copyAssets(Context context, String source, String target){
		InputStream is=null;
		OutputStream os=null;
		try {
			is=context.getAssets().open(source);
			File parent=new File(target).getAbsoluteFile().getParentFile();
			if(parent!=null&&!parent.exists()){
				parent.mkdirs();
			}
			os=new FileOutputStream(target);
			copyStream(is, os);
		} catch (IOException e) {
			// Failures are logged, not thrown, so the caller has no result to check.
			Log.e("ComFunc", "copyAssets failed: "+source+" -> "+target, e);
		} finally {
			try {
				if(is!=null){
					is.close();
				}
				if(os!=null){
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFile(String path){
		File file=new File(path);
		// Children are deleted first because File.delete cannot remove a non-empty folder.
		if(file.isDirectory()){
			File[] children=file.listFiles();
			if(children!=null){
				for(File child:children){
					deleteFile(child.getPath());
				}
			}
		}
		// A missing path is ignored, since delete just returns false.
		file.delete();
	}
}
