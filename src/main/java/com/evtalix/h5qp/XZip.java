/*
 * Extracts a zip file entry by entry into a folder, creating directories as needed. The zip stream
 * and each output file are closed even when an entry fails, and the exception goes to the caller.
 */
package com.evtalix.h5qp;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XZip {
	/**
	 * Unzips every entry into outPathString, creating folders.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
		ZipInputStream inZip=new ZipInputStream(new FileInputStream(zipFileString));
		try {
			ZipEntry zipEntry;
			while((zipEntry=inZip.getNextEntry())!=null){
				// Entry names resolve relative to outPathString, e.g. "js/a.js" becomes
				// outPathString/js/a.js.
				File file=new File(outPathString, zipEntry.getName());
				if(zipEntry.isDirectory()){
					file.mkdirs();
					continue;
				}
				// Parents are created as well, since a zip need not list folder entries before
				// their files.
				file.getParentFile().mkdirs();
				FileOutputStream out=new FileOutputStream(file);
				try {
					ComFunc.copyStream(inZip, out);
				} finally {
					out.close();
				}
			}
		} finally {
			inZip.close();
		}
	}
}
