/*
 * Fetches a URL on a new thread and hands the status and body to an HttpHandler, so the caller's
 * thread never waits on the network.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {
	/**
	 * GETs url on a background thread. Any HTTP answer is sent as what 2 with int "code" and
	 * byte[] "response" (the error body for a status of 400 or more); an exception as what 3.
	 */
	public static void get_aync(final String url, final HttpHandler handler){
		new Thread(new Runnable(){
			@Override
			public void run() {
				HttpURLConnection conn=null;
				try {
					conn=(HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					int code=conn.getResponseCode();
					// getErrorStream can be null when the server sent no body; the response is
					// then an empty array, e.g. a bare 404 sends code 404 and zero bytes.
					InputStream is=code>=400?conn.getErrorStream():conn.getInputStream();
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					if(is!=null){
						try {
							ComFunc.copyStream(is, bos);
						} finally {
							is.close();
						}
					}
					Message msg=new Message();
					msg.what=2;
					Bundle bd=new Bundle();
					bd.putInt("code", code);
					bd.putByteArray("response", bos.toByteArray());
					msg.setData(bd);
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg=new Message();
					// An exception sends what 3 with no Bundle, so handlers must not read code or
					// response for it.
					msg.what=3;
					handler.sendMessage(msg);
				} finally {
					if(conn!=null){
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
