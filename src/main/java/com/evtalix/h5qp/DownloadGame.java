/*
 * Downloads the files of one game section into downloadPath/game/<name>/. The constructor creates
 * the queue and registers it in mActivity.downloadQues. DownloadGameFiles reads records from a
 * file list, asks checkDownloadFile whether each one is needed, queues those it approves, then
 * starts the queue. run() posts 13 when dynamic mode has no section list.
 */
package com.evtalix.h5qp;

import android.os.Message;

import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;

import java.io.File;
import java.io.IOException;

public class DownloadGame extends Thread implements Runnable{
	private BaseWebViewActivity mActivity;
	private String gameName;
	public DownLoadQue downloadQue;
	
	public DownloadGame(BaseWebViewActivity ba,String g){
		this.mActivity=ba;
		this.gameName=g;
		downloadQue=new DownLoadQue(mActivity.downLoadHandler, "game/"+gameName, 6, true);
		mActivity.downloadQues.add(downloadQue);
	}
	
	/**
	 * The URL is resUrl plus the record path. Paths that resolve outside the game folder are not
	 * queued.
	 */
	private void AddDown(String path,String key,int size){
		String url=mActivity.resUrl+path;
		String base=mActivity.downloadPath+"game/"+gameName+"/";
		if(!isInsideFolder(base, path)){
			return;
		}
		String localp=base+path;
		downloadQue.AddTask(url, path, localp,key,size);
	}
	
	private static boolean isInsideFolder(String base, String path){
		try {
			String root=new File(base).getCanonicalPath();
			String target=new File(base+path).getCanonicalPath();
			String prefix=root.endsWith(File.separator)?root:root+File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Reads the installed list first. Only if that fails to load does it use the downloaded list
	 * under checkThread.m_sFileListCPath, which DoUpdateFileList must already have set, and that
	 * fallback also takes "core" records.
	 */
	public void DownloadGameFiles(){
		TDF sTDF=new TDF();
		int downloadnum=0;
		if(sTDF.LoadFile(mActivity.gamePath+mActivity.listFilename)){
			for(int i=0;i<sTDF.GetRecordCount();i++){
				String sectionKey=sTDF.GetStr(i, "section");
				if(sectionKey!=""&&sectionKey.equals(gameName)){
					String path=sTDF.GetStr(i, "path");
					String key=sTDF.GetStr(i, "key");
					int size=sTDF.GetInt(i, "size");
					if(SysTools.checkDownloadFile(mActivity,path,key,"game/"+gameName+"/")){
						AddDown(path,key,size);
						downloadnum++;
					}
				}
			}
		}else if(sTDF.LoadFile(mActivity.checkThread.m_sFileListCPath+mActivity.listFilename)){
			for(int i=0;i<sTDF.GetRecordCount();i++){
				String sectionKey=sTDF.GetStr(i, "section");
				if(sectionKey!=""&&(sectionKey.equals(gameName)||sectionKey.equals("core"))){
					String path=sTDF.GetStr(i, "path");
					String key=sTDF.GetStr(i, "key");
					int size=sTDF.GetInt(i, "size");
					if(SysTools.checkDownloadFile(mActivity,path,key,"game/"+gameName+"/")){
						AddDown(path,key,size);
						downloadnum++;
					}
				}
			}
		}
		mActivity.myLog("downloadnum:"+downloadnum);
		// The queue is started even when no task was added.
		downloadQue.Start();
	}
	
	@Override
	public void run(){
		if(mActivity.bDynamic &&mActivity.config.getSection()==null){
			Message msg = new Message();
			msg.what=13;
			mActivity.baseHandler.sendMessage(msg);
		}else{
			DownloadGameFiles();
		}
	}
}
