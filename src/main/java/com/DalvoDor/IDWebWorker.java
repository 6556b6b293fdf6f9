/*
 * Binds to a given service class and exchanges Messenger messages with it for one worker id.
 * Outgoing messages go into pendingMessages and are sent once the binding delivers the service's
 * Messenger, right after a start message carrying the script URL. Replies arrive in
 * IncomingHandler. It either runs JavaScript in the main service or calls a public Service method
 * by name through reflection.
 */
package com.DalvoDor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class IDWebWorker  {
	Messenger serviceMessenger;
	private String scriptURL = null;
	private Class ServiceClass;
	private AppActivity main = null;
	private ArrayList<Message> pendingMessages = new ArrayList<Message>();
	
	/**
	 * Binding starts here but the connection arrives later, so messages sent before then are
	 * queued.
	 */
	public IDWebWorker (AppActivity activity, int workerID, Class serviceClass, String scriptUrl) throws Exception {
		this.main = activity;
		this.workerID = workerID;
		this.ServiceClass = serviceClass;
		this.scriptURL = scriptUrl;
		this.StartService();
	}
	
	
	private final Messenger myMessenger = new Messenger(new IncomingHandler());
	
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (Glb.getViewController().mainSvc == null)
				return; //Main service not available
			
			Bundle b = msg.getData();
			switch (msg.what) {
				case WorkerService.MSG_JS_MESSAGE: //JS to execute
					String js = b.getString("js");
					if (b.getBoolean("notify"))
						js = "notifyonmessage(" + js.replaceAll("'", "\\\\'") + ", " + workerID + ")";
					Glb.getViewController().mainSvc.ExecuteJS(js);
				break;
				case WorkerService.MSG_SHELL_MESSAGE: //function call on the main service
					String functName = b.getString("cmd");
					String key, value;
					int count = 1;
					HashMap<String, String> args = new HashMap<String, String>();
					// Arguments come as pairs k1/v1, k2/v2 and so on; reading stops at the first
					// missing key, so pairs after a gap are dropped.
					while ((key = b.getString("k" + count)) != null) {
						value = b.getString("v" + count);
						args.put(key, value);	
						count++;
					}
					try {
						// The target must be a public Service method taking one HashMap; lookup or
						// call failures are only logged.
						Method m = Service.class.getMethod(functName, HashMap.class);
						m.invoke(Glb.getViewController().mainSvc, args);
					} catch (Exception e) {
						Glb.DLog("[IDWebWorker::handleMessage] Can't run " + functName + ": " + e);
						return;
					}
				break;
				default:
					super.handleMessage(msg);
			}
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection is established to the service and we can get the service object
			if (Glb.getViewController().mainSvc == null)
				return;
			
			serviceMessenger = new Messenger(service);
	
			try {
				Message msg = Message.obtain(null, WorkerService.MSG_START); //open worker
				// replyTo makes the service send its replies to IncomingHandler.
				msg.replyTo = myMessenger;
				Bundle b = new Bundle();
				b.putString("scriptURL", scriptURL);
				msg.setData(b);
				// MSG_START goes out before the queued messages, so the service gets the script
				// URL first.
				serviceMessenger.send(msg);
				//Sending pending messages
				SendPendingMessageToService();
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do anything with it
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	int workerID;

	public void SendMessageToService (String js) {
		Bundle b = new Bundle();
		b.putString("json", js);
		Message msg = Message.obtain(null, WorkerService.MSG_SHELL_MESSAGE); //data for the worker
		msg.setData(b);
		// Queued under the lock and flushed at once; before the service connects the flush returns
		// early and the message stays queued.
		synchronized(this.pendingMessages) {
			this.pendingMessages.add(msg);	
			this.SendPendingMessageToService();
		}
	}
	
	public void SendPendingMessageToService () {
		if (this.serviceMessenger == null)
			return; //Not connected yet; sent once the service connects
		try {
			synchronized(this.pendingMessages) {
				for (Message m : this.pendingMessages)
					this.serviceMessenger.send(m);
				this.pendingMessages.clear();
			}
			
		} catch (RemoteException e) {
			Glb.DLog("[IDWebWorker.SendPendingMessageToService] " + e.getLocalizedMessage());
		}
	}
	
	public boolean StartService () {
	  return this.main.bindService(new Intent(this.main, this.ServiceClass), this.mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbinds and returns the service class that was bound.
	 */
	public Class StopService (boolean force) {
		this.main.unbindService(this.mConnection);
		
		return this.ServiceClass;
	}
}
