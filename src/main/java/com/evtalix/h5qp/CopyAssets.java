package com.evtalix.h5qp;

import android.content.Context;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;

/**
 * 拷贝h5qp相关文件
 *
 */
public class CopyAssets extends Thread implements Runnable {
	private BaseWebViewActivity mActivity;
	private Context context;
	private String source;
	private String target;
	
	public CopyAssets(BaseWebViewActivity ba,Context ct, String s, String t){
		this.mActivity=ba;
		this.context=ct;
		this.source=s;
		this.target=t;
	}
	
	@Override
	public void run() {
		mActivity.myLog("h5 files copy start");
		// Copies release.zip from the assets into gamePath before it is unpacked.
		ComFunc.copyAssets(context, source, target);
		
		boolean unzipped=false;
		try {
			// After a failed unpack checkFile is not created, so the next start copies again;
			// bCopied is still set and the update check fetches what is missing.
			XZip.UnZipFolder(mActivity.gamePath+"release.zip", mActivity.gamePath);
			unzipped=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		File cf=new File(mActivity.checkFile);
		if(unzipped&&!cf.exists()){
			try {
				cf.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Set before the zip is deleted and message 1 is posted.
		mActivity.bCopied=true;
		mActivity.myLog("h5 files copy end");
		ComFunc.deleteFile(mActivity.gamePath+"release.zip");
		Message msg = new Message();
        msg.what =1;
        mActivity.baseHandler.sendMessage(msg);
	}
}
