/*
 * Passes each incoming intent to the WeChat plugin of the running BaseWebViewActivity. onCreate
 * finishes right away, while onNewIntent first stores the intent. Requires
 * BaseWebViewActivity.getInstance() to return a live instance.
 */
package com.mimerex.kdby.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.plugin.WeChat;

public class WXEntryActivity extends Activity{
	private WeChat weChat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(weChat==null){
			weChat=BaseWebViewActivity.getInstance().weChat;
		}
		weChat.handleIntent(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(weChat==null){
			weChat=BaseWebViewActivity.getInstance().weChat;
		}
		this.setIntent(intent);
		weChat.handleIntent(intent);
	}
}
