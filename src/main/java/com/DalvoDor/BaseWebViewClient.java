package com.DalvoDor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

// WebViewClient that passes the WebView requests to the Service
class BaseWebViewClient extends WebViewClient {
    private boolean useSimulatedWorkers = false;
    //////////////////////////////
    // Intercept ALL http requests from the WebView.
    // Pass relevant ones to the Service to access content from DataBase.
    // Customize some content (html/css/js) before passing it on.
    //
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url="";
        try {
            WebResourceResponse response=null;
            String path;

            //
            // Get the request URL and URI
            url = request.getUrl().toString();
            URI uri = new URI(url);
            //
            // Log it if in debug
            if (Glb.debug) Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] Requested URL = " + (url.length()>1000 ? url.substring(0,1000)+"..." : url));
            //
            // Get the reference to the Active Service (Activity)
            Service mainSvc = Glb.getViewController().mainSvc;
            if (mainSvc==null) throw new Exception("mainSvc missing in ViewController");
            //
            // Get the paths, parameters and anchor blocks from the URL
            path = uri.getPath();
            if (path==null) return null;
            // File URLs are served by the WebView itself; returning null lets it load them
            // normally.
            if (uri.getScheme().compareToIgnoreCase("file")==0) return null;
            //
            // Check if this is an OAUTH request
            String query = uri.getQuery();
            if (query!=null && query.startsWith("WCI=OAUTH")){
                //
                // Write to debug and prepare a redirect command
                Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] OAUTH REQUEST DETECTED -> Redirect command");
                HashMap<String,String> params;
                params = new HashMap<>();
                params.put("CMD", "OAUTH");
                // The OAUTH query was found by getQuery, so the URL is known to hold a "?" and
                // indexOf cannot return -1 here.
                params.put("URL", url.substring(0,url.indexOf("?")));
                // Skips the ten characters of "WCI=OAUTH" plus the following separator, so
                // "WCI=OAUTH&a=1" yields "a=1".
                params.put("PARAMS", uri.getRawQuery().substring(10));
                //
                // Send the command to the service
                mainSvc.SVCCMD(params);
                //
                // Now send an empty response
                return new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
            }
            //
            // Check if this is for same domain
            if (!mainSvc.isSameDomain(uri.toURL())) return null;
            //
            // Check if this is a command
            if (query!=null) {
                // The length guard keeps substring(0,5) from throwing on queries shorter than five
                // characters; a query of exactly "_CMD" is rejected here.
                if (query.length()>4 && query.substring(0,5).compareTo("_CMD=")==0) return mainSvc.handleCommand(uri.toURL());
                if (query.startsWith("WCI=AndroidShell")) return ((IDWebView)view).handleShellCommand(request);
                // Any other query string on the same domain is left to the WebView unless it
                // begins with this prefix, compared without regard to case; shorter queries are
                // refused first so substring cannot throw.
                if (query.length()<18 || query.substring(0,18).compareToIgnoreCase("WCI=RD3&WCE=GZ&FN=")!=0) return null;
            }
            //
            // Customizations for the app version
            if (Glb.theApp instanceof AppActivity) {
                if (url.endsWith("custom3.js") || url.endsWith("JScript/full.js")){
                    ConcatInputStream newContent = new ConcatInputStream();
                    //
                    // Get the original server response
                    response = mainSvc.getDataForURL(uri.toURL());
                    //
                    // Create the concatenated inputs
                    newContent.addInputStream(Glb.theApp.getAssets().open("WebDatabase.js"));
                    newContent.addInputStream(Glb.theApp.getAssets().open("AndroidShell.js"));
                    //
                    // Add the simulated worker if needed
                    if (Glb.UseSimulatedWorkers()) newContent.addInputStream(Glb.theApp.getAssets().open("WebWorker.js"));
                    // The server body is added last so the bundled scripts are defined before the
                    // page script that runs after them.
                    newContent.addInputStream(response.getData());
                    newContent.lastInputStreamAdded();
                    //
                    // Set the stream in the response
                    response.setData(newContent);
                    return response;
                }
                if (url.endsWith("custom.css")) {
                    ConcatInputStream newContent = new ConcatInputStream();
                    response = mainSvc.getDataForURL(uri.toURL());
                    //
                    // Create the concatenated inputs
                    newContent.addInputStream(new ByteArrayInputStream(mainSvc.defineFonts().getBytes()));
                    // Font definitions come first so the rules of the original stylesheet that
                    // follow can use them.
                    newContent.addInputStream(response.getData());
                    newContent.lastInputStreamAdded();
                    //
                    // Set the stream in the response
                    response.setData(newContent);
                    return response;
                }
            }
            //
            // Customizations for the worker service
            else if (Glb.theApp instanceof WorkerService) {
                // The page URL itself is answered with the bundled worker page instead of server
                // content.
                if (((IDWebView)view).getUrl().equals(url)) return Glb.getWebResourceResponseFromAsset("Worker.html");
                if (url.endsWith("WebDatabase.js")) return Glb.getWebResourceResponseFromAsset("WebDatabase.js");
                if (url.endsWith("WebWorker.js")) return Glb.getWebResourceResponseFromAsset("WebWorker.js");
            }
            //
            // Pass the request to the Service for assessment and handling
            response = mainSvc.getDataForURL(uri.toURL());
            // A single space is returned rather than null so the WebView does not go to the
            // network for a request the Service did not answer.
            if (response==null){
                Glb.DLog("[BaseWebViewClient::shouldInterceptRequest]   Empty RESPONSE -> Answering with dummy data");
                response = new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
            }
            //
            // Response is non null here
            return response;
        } catch(Exception e) {
            // Any failure, including a malformed URI or a missing Service, falls back to the
            // WebView's own loading.
            Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] " + e);
            return null;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Override loading if requested URL is not within application space
    //
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //
        // Check if this is for the same domain
        if (Glb.getViewController().mainSvc.isSameDomain(url)){
            // Returning false keeps same-domain navigation inside the WebView.
            return false;
        }
        //
        // Start an intent to handle it elsewhere
        Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Start activity for uri = " + url);
        // Other URLs are handed to whatever app handles ACTION_VIEW, and true stops the WebView
        // from loading them.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            Glb.theApp.startActivity(i);
        } catch (Exception e) {
            Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Can't start activity: " + e);
        }
        return true;
    }

}
