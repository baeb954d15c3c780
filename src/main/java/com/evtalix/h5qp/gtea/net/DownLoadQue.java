/*
 * Downloads a list of URLs to local files in parallel, optionally checking each file's MD5.
 * Callers add every task, then call Start once. Workers claim tasks through a shared index and
 * report through the handler. next, done and failed are shared across workers and are changed only
 * while holding this object's monitor.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads its tasks on several worker threads. The handler gets what 1 after each finished
 * task (arg1 done, arg2 total), what 2 once all succeeded, or what 3 on the first failure, after
 * which no task is started and nothing more is sent. Every message holds "name".
 */
public class DownLoadQue {
	private Handler handler;
	private String name;
	private int threads;
	private boolean checkKey;
	private ArrayList<String[]> tasks=new ArrayList<String[]>();
	/**
	 * Index of the next unclaimed task.
	 */
	private int next=0;
	private int done=0;
	/**
	 * Set by the first failing worker; it stops every other worker from claiming or reporting.
	 */
	private boolean failed=false;
	
	public DownLoadQue(Handler handler, String name, int threads, boolean checkKey){
		this.handler=handler;
		this.name=name;
		this.threads=threads;
		this.checkKey=checkKey;
	}
	
	/**
	 * size is kept only for the caller's bookkeeping; the download does not use it.
	 */
	public synchronized void AddTask(String url, String path, String localPath, String key, int size){
		// Stored as {url, path, localPath, key}; tasks should all be added before Start.
		tasks.add(new String[]{url, path, localPath, key});
	}
	
	public void Start(){
		int count;
		synchronized(this){
			// One worker per task up to threads, and at least one: threads 3 with 2 tasks gives 2
			// workers, and threads 0 with 5 tasks gives 1.
			count=Math.min(Math.max(threads, 1), tasks.size());
		}
		if(count==0){
			// An empty queue reports completion at once, from the calling thread, with arg1 and
			// arg2 both 0.
			sendMsg(2);
			return;
		}
		for(int i=0;i<count;i++){
			new Thread(new Runnable(){
				@Override
				public void run() {
					while(true){
						String[] task;
						// Claiming under the lock gives each task to exactly one worker; the
						// download runs outside the lock so workers overlap.
						synchronized(DownLoadQue.this){
							if(failed||next>=tasks.size()){
								return;
							}
							task=tasks.get(next++);
						}
						boolean ok=download(task[0], task[1], task[2], task[3]);
						synchronized(DownLoadQue.this){
							// Another worker has failed meanwhile, so this result is dropped and
							// nothing is sent.
							if(failed){
								return;
							}
							if(!ok){
								failed=true;
								// At most one message 3 is sent, because failed is set under the
								// lock.
								sendMsg(3);
								return;
							}
							done++;
							sendMsg(1);
							// Sending inside the lock keeps each message 1 and the final message 2
							// in order, with matching counts.
							if(done==tasks.size()){
								sendMsg(2);
							}
						}
					}
				}
			}).start();
		}
	}
	
	private boolean download(String url, String path, String localPath, String key){
		File file=new File(localPath).getAbsoluteFile();
		File tmp=null;
		HttpURLConnection conn=null;
		try {
			File parent=file.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			}
			conn=(HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code=conn.getResponseCode();
			// Any status outside 200–299 fails the task, e.g. 304 gives 3 and 404 gives 4.
			if(code/100!=2){
				Log.e("DownLoadQue", name+": "+path+" http "+code);
				return false;
			}
			// The temp file sits in the target folder, so renaming stays on one filesystem and a
			// partial body never carries the final name. createTempFile needs a prefix of at least
			// three characters; a shorter file name throws, which counts as a failure.
			tmp=File.createTempFile(file.getName(), ".tmp", parent);
			InputStream is=conn.getInputStream();
			OutputStream os=new FileOutputStream(tmp);
			try {
				ComFunc.copyStream(is, os);
			} finally {
				is.close();
				os.close();
			}
			if(!tmp.renameTo(file)){
				// If the rename fails because the target exists, the target is deleted and the
				// rename retried.
				file.delete();
				if(!tmp.renameTo(file)){
					Log.e("DownLoadQue", name+": "+path+" cannot be renamed");
					return false;
				}
			}
			// A null or empty key skips the check; on a mismatch the renamed file is removed and
			// the task fails.
			if(checkKey&&key!=null&&key.length()>0&&!key.equalsIgnoreCase(SysTools.getFileMD5(file))){
				Log.e("DownLoadQue", name+": "+path+" md5 differs from "+key);
				file.delete();
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e("DownLoadQue", name+": "+path+" failed", e);
			return false;
		} finally {
			// On every failure path, any leftover temp file is removed here.
			if(tmp!=null&&tmp.exists()){
				tmp.delete();
			}
			if(conn!=null){
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Workers call this while holding the lock, so arg1 and arg2 form a consistent pair.
	 */
	private void sendMsg(int what){
		Message msg=new Message();
		msg.what=what;
		msg.arg1=done;
		msg.arg2=tasks.size();
		Bundle bd=new Bundle();
		bd.putString("name", name);
		msg.setData(bd);
		handler.sendMessage(msg);
	}
}
