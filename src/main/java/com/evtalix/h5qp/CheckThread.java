/*
 * Fetches the remote app config and decides what the game needs next. getConfigPHP issues an async
 * GET to one of the semicolon-separated update URLs. httpHandler parses the reply into
 * mActivity.appConfig and reports each outcome to mActivity.baseHandler as a numbered message;
 * failed requests trigger another getConfigPHP. DoUpdateFileList queues the section, version and
 * list files for download and records m_sFileListCPath. run() later compares that downloaded list
 * with the installed one and file MD5s, and posts the paths to fetch, or 6 when nothing is needed.
 */
package com.evtalix.h5qp;

import android.os.Bundle;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.net.DownLoadQue;
import com.evtalix.h5qp.gtea.net.Http;
import com.evtalix.h5qp.gtea.net.HttpHandler;
import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.ByteArray;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 检查游戏/大厅更新线程
 *
 */
public class CheckThread extends Thread implements Runnable{
	private BaseWebViewActivity mActivity;
	private TDF localTDF=new TDF();
	private TDF netTDF=new TDF();
	public String m_sFileListCPath;	//临时下载filelistpath
	/**
	 * Position in the split updateUrl list for the next request; it is reset to 0 on any 2xx
	 * reply, so the next fetch starts from the first URL.
	 */
	private int index=0;
	/**
	 * When true, a successful fetch goes straight to DoUpdateFileList and skips the app-download
	 * and version checks.
	 */
	public boolean localGame=false;
	
	public CheckThread(BaseWebViewActivity ba){
		this.mActivity=ba;
	}
	
	/**
	 * Message 2 carries "code" and "response" in its Bundle; message 3 is treated as a failed
	 * request. Both failure paths call getConfigPHP again, so retries continue, cycling through
	 * the URLs, until one answers.
	 */
	HttpHandler httpHandler=new HttpHandler(){
		 @Override
        public void handleMessage(Message msg) {
			 	String sJS;
	            Bundle bd = msg.getData();
	            switch (msg.what) {
	                case 2:
	                	int code = bd.getInt("code");
	                	// Integer division keeps only the hundreds digit, so any 200–299 code
	                	// counts as success: 204/100 is 2, while 304/100 is 3.
	                	if(code/100==2){
	                		index=0;
							ByteArray ba=new ByteArray(bd.getByteArray("response"));
							String configContent=ba.readUTF8Bytes(ba.length());
							mActivity.appConfig = JSONObject.parseObject(configContent);
							// When the config carries errorFlag, its raw text is forwarded as
							// message 12 and none of the steps below run.
							if(mActivity.appConfig.containsKey("errorFlag")){//异常
								PostMainMsg(12, configContent);
								return;
			                }
							// This is called before the branches below, all of which read the
							// parsed config.
							mActivity.setAppConfig();
							if (localGame) {//加载本地游戏
								DoUpdateFileList();
								return;
							}
							if(mActivity.appConfig.getBoolean("downloadApp")){//弹出安装应用
								String appUrl= mActivity.appConfig.getString("appUrl");
			                	PostMainMsg(15, appUrl);
							}else{//没有强制下载游戏包, 直接更新游戏
								if(mActivity.bLocal){
									if (mActivity.bUpdateRes) {
										String netVer=mActivity.appConfig.getString("verfileVer");
										String localVer=ComFunc.readFileData(mActivity.gamePath+mActivity.verFilename);
										mActivity.myLog("localVer:"+localVer+",netVer:"+netVer);
										// A case-insensitive version match means no new list is
										// needed, so the installed files are checked against the
										// installed list. A null local version falls to the else
										// branch and posts message 3.
										if(localVer!=null && localVer.equalsIgnoreCase(netVer)){
											mActivity.config=new Config(mActivity);
											// When this returns false it has already scheduled its
											// own message 4, so nothing is posted here.
											if(checkAllGameFiles()){
												PostMainMsg(6,null);
											}
										}else{//需要下载verfile
											PostMainMsg(3,null);
										}
									} else {
										sJS = "setProgress(100);setHintText('"+mActivity.getResString("entering_game")+"...');";
										PostMainMsg(12, sJS);
										mActivity.waitingForEnterGame();
									}
									
								}else{
									sJS = "setProgress(100);setHintText('"+mActivity.getResString("entering_game")+"...');";
									PostMainMsg(12, sJS);
									mActivity.waitingForEnterGame();
								}
							}
	                	}else{
	                		sJS="setProgress(0);setHintText('"+mActivity.getResString("cant_link")+"...');";
	    					PostMainMsg(12, sJS);
	    					getConfigPHP();
	                	}
	                    break;
					case 3:
						sJS="setProgress(0);setHintText('"+mActivity.getResString("cant_link")+"...');";
						PostMainMsg(12, sJS);
						getConfigPHP();
						break;
	                default:
	                    break;
	            }
		 }
		 
		 private void PostMainMsg(int what, String js){
			 Message msg = new Message();
			 msg.what =what;
			 if(js != null){
				 Bundle bd = new Bundle();
		         bd.putString("js", js);
		         msg.setData(bd);
			 }
			 mActivity.baseHandler.sendMessage(msg);
	     }
	};
	
	/**
	 * 读取url的配置文件
	 */
	public void getConfigPHP(){
		Message msg = new Message();
		msg.what =12;
		Bundle bd = new Bundle();
        bd.putString("js", "setProgress(0);setHintText('"+mActivity.getResString("get_config")+"...');");
        msg.setData(bd);
		mActivity.baseHandler.sendMessage(msg);
		// With updateUrl "a;b", successive calls request a, b, a, and so on, because index wraps
		// to 0 once it equals the array length.
		String array[]=mActivity.updateUrl.split(";");
		if(index==array.length){
			index=0;
		}
		String url=array[index]+"?platform=android&appid="+mActivity.appId+"&appver="+mActivity.appVersion+"&channel="+mActivity.channel;
		// The result arrives later in httpHandler. index is advanced right after issuing the
		// request, so a failure retries the next URL.
		Http.get_aync(url, httpHandler);
		index++;
	}
	
	public void DoUpdateFileList(){
		// CheckFiles and DownloadGame read the downloaded list from this path, so this method must
		// have run before either of them.
		m_sFileListCPath=mActivity.downloadPath+"main/filelist/";
		DownLoadQue dq=new DownLoadQue(mActivity.downLoadHandler, "main/filelist", 3, true);
		mActivity.downloadQues.add(dq);
		if (mActivity.bDynamic) {
			// The current-time query value differs on each call. The section file is queued only
			// in dynamic mode, and ahead of the version and list files.
			dq.AddTask(mActivity.resUrl+mActivity.sectionFilename+"?"+System.currentTimeMillis(), mActivity.sectionFilename,
					m_sFileListCPath+mActivity.sectionFilename, "",0);
		}
		//升级包版本号
		dq.AddTask(mActivity.resUrl+mActivity.verFilename+"?"+System.currentTimeMillis(), mActivity.verFilename,
				m_sFileListCPath+mActivity.verFilename, "",0);
		//升级文件列表
		dq.AddTask(mActivity.resUrl+mActivity.listFilename+"?"+System.currentTimeMillis(), mActivity.listFilename,
				m_sFileListCPath+mActivity.listFilename, "", 0);
		dq.Start();
	}
	
	/**
	 * Deletes every file under gamePath that is not named in the installed list, except the five
	 * config, list, version, section and copy files. If the list is absent or fails to load, the
	 * list stays empty and every other file is deleted. Paths from getAllFiles are compared as
	 * relative names and joined to gamePath for deletion.
	 */
	public void deleteUselessFiles(){
		//删除无用文件
		ArrayList<String> list = new ArrayList<String>();
		File tdf=new File(mActivity.gamePath+mActivity.listFilename);
		if(tdf.exists()){
			if(localTDF.LoadFile(mActivity.gamePath+mActivity.listFilename)){
				for(int i=0;i<localTDF.GetRecordCount();i++){
					list.add(localTDF.GetStr(i, "path"));
				}
			}
		}
		ArrayList<String> files = SysTools.getAllFiles(mActivity.gamePath,mActivity.gamePath);
		for(int i=0;i<files.size();i++){
			String path= files.get(i);
			if (!(path.equals(mActivity.configFilename) || path.equals(mActivity.listFilename) || path.equals(mActivity.verFilename)
				|| path.equals(mActivity.sectionFilename)|| path.equals(mActivity.copyFilename))) {
				if(!list.contains(path)){
					ComFunc.deleteFile(mActivity.gamePath+path);
				}
			}
		}
	}
	
	/**
	 * Builds two maps of path to [key, size]: one from the installed list and one from the
	 * downloaded list, leaving out excluded sections. Files that need fetching are pushed as
	 * triples.
	 */
	private void CheckFiles(){
		Map<String ,ArrayList<Object>> local = new HashMap<String ,ArrayList<Object>>();
		Map<String ,ArrayList<Object>> tdf = new HashMap<String ,ArrayList<Object>>();
		File fl=new File(mActivity.gamePath+mActivity.listFilename);
		if(fl.exists()){
			if(localTDF.LoadFile(mActivity.gamePath+mActivity.listFilename)){
				for(int i=0;i<localTDF.GetRecordCount();i++){
					ArrayList<Object> h=new ArrayList<Object>();
					h.add(localTDF.GetStr(i, "key"));
					h.add(localTDF.GetInt(i, "size"));
					local.put(localTDF.GetStr(i, "path"),h);
				}
			}
		}
		// Excluded games are config keys with value 0. Records with an empty section are always
		// kept.
		List<String> games= mActivity.config.getExcludeGames();
		if(netTDF.LoadFile(m_sFileListCPath+mActivity.listFilename)){
			for(int i=0;i<netTDF.GetRecordCount();i++){
				String sectionKey=netTDF.GetStr(i, "section");
				if(sectionKey.equals("")||!games.contains(sectionKey)){
					ArrayList<Object> h=new ArrayList<Object>();
					h.add(netTDF.GetStr(i, "key"));
					h.add(netTDF.GetInt(i, "size"));
					tdf.put(netTDF.GetStr(i, "path"),h);
				}
			}
		}
		ArrayList<String> updateList= new ArrayList<String>();
		for(Map.Entry<String ,ArrayList<Object>> uentry:tdf.entrySet()){
			String path=uentry.getKey();
			if(path.equals(".DS_Store")){
				continue;
			}
			// Entries whose path resolves outside gamePath, such as "../x", are dropped.
			if(!isInsideFolder(mActivity.gamePath, path)){
				continue;
			}
			String key=(String) uentry.getValue().get(0);
			Integer size=(Integer) uentry.getValue().get(1);
			boolean bDown=true;
			// With an installed list: a path absent from it asks checkDownloadFile; a key that
			// differs from the installed key leaves bDown true; a key that matches is checked by
			// MD5 on disk, or by checkDownloadFile if the file is missing. Without an installed
			// list, only the on-disk MD5 or checkDownloadFile decides.
			if(fl.exists()){
				if(local.containsKey(path)){
					if(((String) local.get(path).get(0)).equalsIgnoreCase(key)){
						File gf=new File(mActivity.gamePath+path);
						if(gf.exists()){
							String md5=SysTools.getFileMD5(gf);
							// A null MD5 falls to the else branch, so that file is not queued.
							if(md5!=null&&!md5.equalsIgnoreCase(key)){
								bDown=true;
							}else{
								bDown=false;
							}
						}else{
							bDown=SysTools.checkDownloadFile(mActivity,path,key, "main/lobby/");
						}
					}
				}else{
					bDown=SysTools.checkDownloadFile(mActivity,path,key, "main/lobby/");
				}
			}else{
				File gf=new File(mActivity.gamePath+path);
				if(gf.exists()){
					String md5=SysTools.getFileMD5(gf);
					if(md5!=null&&!md5.equalsIgnoreCase(key)){
						bDown=true;
					}else{
						bDown=false;
					}
				}else{
					bDown=SysTools.checkDownloadFile(mActivity,path,key, "main/lobby/");
				}
			}
			// The list is flat, holding path, size and key in repeating triples, so readers step
			// by three. The log below divides by 3 for the file count.
			if(bDown){
				updateList.add(path);
				updateList.add(size.toString());
				updateList.add(key);
			}
		}
		
		mActivity.myLog("updatenum:"+updateList.size()/3);
		Message msg = new Message();
		if(updateList.size()>0){
			msg.what = 4;
			Bundle bd = new Bundle();
			bd.putStringArrayList("flist", updateList);
			msg.setData(bd);
		}else{
			msg.what = 6;
		}
		mActivity.baseHandler.sendMessage(msg);
	}
	
	/**
	 * 读取配置后，检查本地游戏版本
	 */
	public boolean checkAllGameFiles(){
		// Checks only the installed list. A file whose MD5 differs from its key is queued,
		// including when the MD5 is null, since key.equalsIgnoreCase(null) is false.
		mActivity.setHintText(mActivity.getResString("check_complete")+"...");
		mActivity.myLog("startCheckAllGameFiles");
		Map<String ,ArrayList<Object>> tdf = new HashMap<String ,ArrayList<Object>>();
		List<String> games= mActivity.config.getExcludeGames();
		TDF sTDF=new TDF();
		if(sTDF.LoadFile(mActivity.gamePath+mActivity.listFilename)){
			for(int i=0;i<sTDF.GetRecordCount();i++){
				String sectionKey=sTDF.GetStr(i, "section");
				if(sectionKey.equals("")||!games.contains(sectionKey)){
					ArrayList<Object> h=new ArrayList<Object>();
					h.add(sTDF.GetStr(i, "key"));
					h.add(sTDF.GetInt(i, "size"));
					tdf.put(sTDF.GetStr(i, "path"),h);
				}
			}
		}
		
		final ArrayList<String> _updateList= new ArrayList<String>();
		for(Map.Entry<String ,ArrayList<Object>> uentry:tdf.entrySet()){
			String path=uentry.getKey();
			if(path.equals(".DS_Store")){
				continue;
			}
			if(!isInsideFolder(mActivity.gamePath, path)){
				continue;
			}
			String key = (String)uentry.getValue().get(0);
			Integer size=(Integer)uentry.getValue().get(1);
			File f=new File(mActivity.gamePath+path);
			if(f.exists()){
				String md5 =SysTools.getFileMD5(f);
				// The size is used only in the log lines below.
				long fs = SysTools.getFileSize(f);
				if(!key.equalsIgnoreCase(md5)){
					mActivity.myLog(f.getPath()+" local:"+md5+",tdf:"+key);
					mActivity.myLog(f.getPath()+" local:"+fs+",tdf:"+size);
					_updateList.add(path);
					_updateList.add(size.toString());
					_updateList.add(key);
				}
			}else{
				mActivity.myLog(f.getPath()+" is not exists");
				_updateList.add(path);
				_updateList.add(size.toString());
				_updateList.add(key);
			}
		}
		if(_updateList.size()>0){
			// The Timer thread sends message 4 after 2000 ms and cancels itself after that one
			// run. The method returns false at once, before the message is sent.
			final Timer timer=new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 4;
					Bundle bd = new Bundle();
					bd.putStringArrayList("flist", _updateList);
					msg.setData(bd);
					mActivity.baseHandler.sendMessage(msg);
					timer.cancel();
				}
				
			}, 2000);
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links. Adding the separator stops "/a/game" from matching
	 * "/a/gameX". Example: base "/a/game/" with path "../x" gives "/a/x", which is rejected. An
	 * IOException also gives false.
	 */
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
	
	@Override
	public void run(){
		if(mActivity.bDynamic &&mActivity.config.getSection()==null){
			Message msg = new Message();
			msg.what=13;
			mActivity.baseHandler.sendMessage(msg);
		}else{
			if(mActivity.bUpdateRes){
				CheckFiles();
			}else{
				Message msg = new Message();
				msg.what=7;
				mActivity.baseHandler.sendMessage(msg);
			}
		}
	}
}
