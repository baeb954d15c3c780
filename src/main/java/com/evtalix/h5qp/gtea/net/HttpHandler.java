/*
 * Handler bound to the main looper, so it can be constructed on any thread and still receive
 * Http's messages on the main thread.
 */
package com.evtalix.h5qp.gtea.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the answers of Http on the main thread; callers override handleMessage.
 */
public class HttpHandler extends Handler {
	public HttpHandler(){
		super(Looper.getMainLooper());
	}
}
