/*
 * Loads a tab-separated table into memory and answers cell lookups by row index and column name. A
 * missing row, column or cell reads as "" and a non-numeric cell as 0, so lookups never throw.
 */
package com.evtalix.h5qp.gtea.tools;

import com.evtalix.h5qp.gtea.utils.UnicodeInputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A tab-separated table: the first line names the columns, each further non-empty line is a
 * record.
 */
public class TDF {
	private HashMap<String,Integer> columns=new HashMap<String,Integer>();
	private ArrayList<String[]> records=new ArrayList<String[]>();
	
	/**
	 * Replaces the records with those of the UTF-8 file at path, skipping a byte-order mark.
	 * Returns false, holding no records, when the file is missing or unreadable.
	 */
	public boolean LoadFile(String path){
		columns.clear();
		records.clear();
		BufferedReader br=null;
		try {
			UnicodeInputStream uis=new UnicodeInputStream(new FileInputStream(path), "UTF-8");
			uis.getEncoding();
			br=new BufferedReader(new InputStreamReader(uis, "UTF-8"));
			String line=br.readLine();
			if(line!=null){
				// split with -1 keeps trailing empty fields: "a\tb\t" gives three names.
				String[] names=line.split("\t", -1);
				for(int i=0;i<names.length;i++){
					// A repeated column name keeps the index of its first occurrence.
					if(!columns.containsKey(names[i])){
						columns.put(names[i], i);
					}
				}
				while((line=br.readLine())!=null){
					// Blank lines are skipped and do not count as records.
					if(line.length()>0){
						records.add(line.split("\t", -1));
					}
				}
			}
			// An empty file also succeeds, with no columns and no records.
			return true;
		} catch (Exception e) {
			columns.clear();
			records.clear();
			return false;
		} finally {
			if(br!=null){
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public int GetRecordCount(){
		return records.size();
	}
	
	public String GetStr(int row, String column){
		Integer index=columns.get(column);
		if(index==null||row<0||row>=records.size()){
			return "";
		}
		String[] record=records.get(row);
		// A record shorter than the header yields "" for the columns it lacks.
		return index<record.length?record[index]:"";
	}
	
	public int GetInt(int row, String column){
		try {
			// Blank or non-numeric cells read as 0; trim allows spaces around the number, e.g. "
			// 42 " reads as 42.
			return Integer.parseInt(GetStr(row, column).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
