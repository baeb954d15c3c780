/*
 * File and manifest helpers: listing files relative to a base folder, computing MD5 digests,
 * deciding whether a download is needed, and reading manifest meta-data through the current
 * BaseWebViewActivity.
 */
package com.evtalix.h5qp.gtea.tools;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evtalix.h5qp.BaseWebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;

public class SysTools {
	/**
	 * True when downloadPath+dir+path is absent or its MD5 differs from key, ignoring case.
	 */
	public static boolean checkDownloadFile(BaseWebViewActivity ba, String path, String key, String dir){
		File file=new File(ba.downloadPath+dir+path);
		if(!file.exists()){
			return true;
		}
		String md5=getFileMD5(file);
		// A file needs downloading when it is missing, unreadable (md5 null) or different from
		// key; a null key also counts as different, since equalsIgnoreCase(null) is false.
		return md5==null||!md5.equalsIgnoreCase(key);
	}
	
	/**
	 * Every file below folder, relative to base with '/' separators.
	 */
	public static ArrayList<String> getAllFiles(String folder, String base){
		ArrayList<String> list=new ArrayList<String>();
		File[] files=new File(folder).listFiles();
		if(files==null){
			return list;
		}
		// With base ".../lobby", the prefix becomes ".../lobby/", so ".../lobby/js/a.js" yields
		// "js/a.js".
		String prefix=new File(base).getAbsolutePath();
		if(!prefix.endsWith(File.separator)){
			prefix+=File.separator;
		}
		for(File f:files){
			if(f.isDirectory()){
				// The recursion keeps the original base, so nested paths stay relative to it.
				list.addAll(getAllFiles(f.getPath(), base));
			}else{
				String path=f.getAbsolutePath();
				// A file outside base keeps its absolute path.
				if(path.startsWith(prefix)){
					path=path.substring(prefix.length());
				}
				list.add(path.replace(File.separatorChar, '/'));
			}
		}
		return list;
	}
	
	/**
	 * Lowercase hex MD5 of the file; null when it cannot be read.
	 */
	public static String getFileMD5(File file){
		InputStream is=null;
		try {
			MessageDigest digest=MessageDigest.getInstance("MD5");
			is=new FileInputStream(file);
			byte[] buffer=new byte[8192];
			int len;
			while((len=is.read(buffer))!=-1){
				digest.update(buffer, 0, len);
			}
			StringBuilder sb=new StringBuilder();
			for(byte b:digest.digest()){
				// Each byte gives two lowercase hex digits, high nibble first, so leading zeros
				// survive: 0x0a gives "0a".
				sb.append(Character.forDigit((b>>4)&0xf, 16));
				sb.append(Character.forDigit(b&0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if(is!=null){
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static long getFileSize(File file){
		// File.length returns 0 for a missing file.
		return file.length();
	}
	
	/**
	 * The application's manifest meta-data value for name; null when absent.
	 */
	public static Object GetMetaData(String name){
		// Depends on BaseWebViewActivity.onCreate having set the instance; before that, every key
		// reads as null.
		BaseWebViewActivity ba=BaseWebViewActivity.getInstance();
		if(ba==null){
			return null;
		}
		try {
			ApplicationInfo ai=ba.getPackageManager().getApplicationInfo(ba.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData!=null){
				// Values keep the manifest's type, such as Boolean or Integer, which is why
				// callers use Boolean.TRUE.equals or String.valueOf.
				return ai.metaData.get(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
