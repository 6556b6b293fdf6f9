package com.DalvoDor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;

public class WorkerService extends android.app.Service {
	public ViewController viewController;
	
	static final int MSG_START = 1;
	static final int MSG_JS_MESSAGE = 2;
	static final int MSG_SHELL_MESSAGE = 3;

	private Messenger MainMessenger;
	private final Messenger myMessenger = new Messenger(new IncomingHandler());
	
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START:
            	MainMessenger = msg.replyTo;
                viewController.mainSvc.ExecuteJS("importScripts('" + msg.getData().getString("scriptURL") + "');");
            	break;
             case MSG_SHELL_MESSAGE:
	    		 if(viewController.mainSvc == null) return;
	    		 String json = msg.getData().getString("json");
	    		 json = json.replaceAll("'","\\\\'");
	    		 viewController.mainSvc.ExecuteJS("notifyonmessage(" + json + ");");
	    		 break;
            default:
                super.handleMessage(msg);
           }
        }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        Glb.init(this);
		viewController = new ViewController();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return myMessenger.getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		MainMessenger = null;
		return false;
	}
	
	@Override
	public void onDestroy() {
		viewController._ViewController();
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	 	 
	public boolean SendJSMessageToMain(String Json){
		return SendJSMessageToMain(Json,true);
	}
	
	public boolean SendJSMessageToMain(String Json, boolean notify) {
		try {
 	    	Bundle bundle = new Bundle();
 	    	bundle.putString("js",Json);
 	    	bundle.putBoolean("notify",notify);
	    	Message msg = Message.obtain(null, MSG_JS_MESSAGE);
	    	msg.setData(bundle);
	    	if (MainMessenger == null)
	    		return false;
	    	MainMessenger.send(msg);
		} catch (RemoteException e) {
			Glb.DLog("[WorkerService::SendJSMessageToMain] " + e.getLocalizedMessage());
			return false;
		}
		return true;
	}
	
	public boolean SendShellMessageToMain(String command, HashMap<String, String> args) {
		try {
 	    	Bundle bundle = new Bundle();
 	    	bundle.putString("cmd",command);
 	    	int i = 1;
 	    	for(String k: args.keySet()) {
 	    		bundle.putString("k" + i, k);
 	    		bundle.putString("v" + i, args.get(k));
 	    		i++;
 	    	}
	    	Message msg = Message.obtain(null, MSG_SHELL_MESSAGE);
	    	msg.setData(bundle);
	    	if (MainMessenger == null)
	    		return false;
	    	MainMessenger.send(msg);
		} catch (RemoteException e) {
			Glb.DLog("[WorkerService::SendShellMessageToMain] " + e.getLocalizedMessage());
			return false;
		}
		return true;
	}
}
