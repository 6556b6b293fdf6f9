/*
 * Extends WebView to queue JavaScript until a page has finished loading, send console output to
 * the log, and report load events of the main UI view to the main service. It also answers shell
 * database requests. handleShellCommand hands the request headers to one handler thread and waits
 * on waitOnMe until that thread has run the command on a per-worker AndroidShell. It then returns
 * the shared response field as the body.
 */
package com.DalvoDor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IDWebView extends WebView {
    private AndroidShell sh = new AndroidShell();
    private ArrayList<String> JStoExec = new ArrayList<String>();
  	private boolean pageLoaded = false;
  	public String cookie = null;    
  	
    private String baseUrl;
  	
  	/**
  	 * Terminates running workers when the app is an AppActivity and clears pageLoaded, so scripts
  	 * queued from now on wait for this page's onPageFinished.
  	 */
  	public void setUrl (String s) {
  		if (Glb.theApp instanceof AppActivity)
  			((AppActivity)Glb.theApp).wrkMan.Terminate();
  		this.pageLoaded = false;
  		this.baseUrl = s;
  		this.loadUrl(this.baseUrl);
  	}

  	@Override
  	public void loadUrl(String url) {
  		// A "javascript:" URL is evaluated instead of loaded, e.g. "javascript:go()" runs "go()".
  		if(url.startsWith("javascript:")) {
  			this.evaluateJavascript(url.substring("javascript:".length()), null);
  		}
  		else {
  			super.loadUrl(url);
  		}
  	}

  	@Override
  	public String getUrl () {
  		// Returns the address last passed to setUrl, not the page the view is showing.
  		return this.baseUrl;
  	}

  	/**
  	 * Scripts run in the order queued; before the page has loaded they only accumulate.
  	 */
  	public void ExecuteJS (String js) {
  		this.JStoExec.add(js);
  		if (this.pageLoaded)
  			this.ExecutePendingJS();
  	}

  	private void ExecutePendingJS () {
  		while (this.JStoExec.size() > 0)
  			this.evaluateJavascript(this.JStoExec.remove(0), null);
  	}
  	
	/**
	 * Removes and returns the oldest queued script, or "" when none is queued.
	 */
	public String GetPendingJS () {
		if (this.JStoExec.size() > 0)
  			return this.JStoExec.remove(0);
  		else
  			return "";
	}
 
  	public IDWebView() {
  		super(Glb.theApp);
  		this.initContext();
  	}
  	
    private void initContext () {
	    this.getSettings().setJavaScriptEnabled(true);
	    this.getSettings().setDomStorageEnabled(true);	    
	    this.getSettings().setUserAgentString(Glb._USER_AGENT);	    
 	    
		this.addJavascriptInterface(sh, AndroidShell.interfaceName);
		
		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Glb.DLog("[IDWebView::onConsoleMessage] " + cm.messageLevel()+ "; " +cm.message() + " -- From line "+ cm.lineNumber() + " of "+ cm.sourceId());
				// Returning true marks the message as handled.
				return true;
			}
		});
		
		this.setWebViewClient(new BaseWebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (view == Glb.getViewController().mainSvc.WebUI)
					Glb.getViewController().mainSvc.didFailLoadWithError((IDWebView) view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (view == Glb.getViewController().mainSvc.WebUI)
					Glb.getViewController().mainSvc.webViewDidStartLoad((IDWebView) view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Set before the main-service callback so scripts that callback queues run at
				// once, after any already waiting.
				IDWebView.this.pageLoaded = true;
				if (view == Glb.getViewController().mainSvc.WebUI)
					Glb.getViewController().mainSvc.webViewDidFinishLoad((IDWebView) view, url);
				ExecutePendingJS();
			}
		});
    }

	Handler handler;
	HandlerThread handlerThread;
	
	// Runs the AndroidShell database calls on a dedicated thread, one shell per worker
	void createThread() {
		// The thread and handler are created on first use only.
		if (handlerThread != null)
			return;
		
	    handlerThread = new HandlerThread("SQLiteHandler");
	    handlerThread.start();
	    handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
		    @Override
		    public boolean handleMessage(Message msg) {
		    	// This lock is free only while the requesting thread is inside wait(), so the
		    	// notifyAll below cannot come before the requester is waiting.
		    	synchronized  (waitOnMe) {
			    	Map<String,String> headers = (Map<String,String>) msg.obj;

			         try {
						// Stays "" for an unknown functName and for calls that return nothing.
						response = "";
						String dbName = Base64.decode(headers.get("arg0"), "UTF-8");
						int workerID = Integer.valueOf(headers.get("workerID"));
						// Each workerID gets its own AndroidShell, created on its first request
						// and reused afterwards; the map is touched only on this handler thread.
						AndroidShell workerShell = workerShells.get(workerID);
						if (workerShell == null) {
							workerShell = new AndroidShell();
							workerShells.put(workerID, workerShell);
						}
					
						switch (headers.get("functName")) {
							case "OpenDatabase":
								response = workerShell.OpenDatabase(dbName, null, null, 0);
					          	break;
							case "CloseDatabase":	
								workerShell.CloseDatabase(dbName);
								break;
							case "BeginTransaction":
								workerShell.BeginTransaction(dbName);
								break;
							case "CommitTransaction":
								workerShell.CommitTransaction(dbName);
								break;
							case "EndTransaction":
								workerShell.EndTransaction(dbName);
								break;
							case "RollbackTransaction":
								workerShell.RollbackTransaction(dbName);
								break;
							case "RowsAffected":
								response = Integer.toString(workerShell.RowsAffected(dbName));
								break;
							case "ExecuteQuery":
								String query = Base64.decode(headers.get("arg1"), "UTF-8");
								String parameters = Base64.decode(headers.get("arg2"), "UTF-8");
								response = workerShell.ExecuteQuery(dbName, query, parameters);
								break;
							case "ExecuteMultiQuery":
								query = Base64.decode(headers.get("arg1"), "UTF-8");
								response = workerShell.ExecuteMultiQuery(dbName, query);
								break;
						}
			         } catch (Exception e) {
			        	 
			        	 // A failure becomes the response text and is still returned with the JSON
			        	 // content type.
			        	 response = e.getLocalizedMessage();
			         }
					waitOnMe.notifyAll();
	   		     	return true;  
		    	}
		    }
		});		
	}

	final Object waitOnMe = new Object();
	String response = "";
	boolean switcher = false;
	
	// One request at a time, so the shared response read below is this request's own
	synchronized WebResourceResponse  handleShellCommand (WebResourceRequest request) {		
		
		try {
	    	createThread();
			Map<String, String> headers = request.getRequestHeaders();
	    	   
	   	    // Holding waitOnMe from sending until wait() releases it keeps the handler from
	   	    // replying early; the headers carry arg0 as the Base64 database name, workerID and
	   	    // functName to pick shell and call, and arg1 and arg2 for query and parameters.
	   	    synchronized (this.waitOnMe)
	   	    {
	   	    	Message m = handler.obtainMessage();
	   	    	m.obj = headers;
	   	    	handler.sendMessage(m);
	   	    	waitOnMe.wait();
	   	    }
	   	    
	        return new WebResourceResponse("application/json",
	  	          "utf-8", new ByteArrayInputStream(response.getBytes()));
	       } 
	       catch(Exception e) {
	           // Only failures on this side, such as an interrupted wait, produce status 500.
	           return new WebResourceResponse("text/plain",
	            "utf-8", 500, "", null,
	            new ByteArrayInputStream(e.getLocalizedMessage().getBytes()));
	       }
 	}
	HashMap<Integer, AndroidShell> workerShells = new HashMap<Integer, AndroidShell>();
}
