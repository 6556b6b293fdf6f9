package com.DalvoDor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Glb {
	public static Context theApp;
	public static final String APP_PREFERENCES = "AppPrefs";
	public static final int _CONNECT_TIMEOUT = 15000; /* 15 seconds */
	public static boolean debug;
	public static boolean _ISPHONE;
	public static String _USER_AGENT;
		
	/*
	 *  Global data types
	 */
	public static final int DTC_NUMBER    = 1;
	public static final int DTC_DATE      = 2;
	public static final int DTC_CHAR      = 3;
	public static final int DTC_DOC       = 4;
	public static final int DTC_BOOL      = 5;
	public static final int DTC_NONE      = 6; 
	
	/**
	 * Must run before any other method here, since all of them read theApp; _ISPHONE is set before
	 * UserAgent() because the agent string depends on it.
	 */
	public static void init(Context app) {
		/*** Init global members ***/
		theApp		= app;
		debug		= isDebuggable();
		_ISPHONE	= !isTablet();
		_USER_AGENT	= UserAgent();

		// The worker service gets its own web view data directory
        if (theApp instanceof WorkerService) {
        	// A data directory suffix is only available from Android P; it keeps the service's web
        	// views from sharing the activity's directory within one app.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WebView.setDataDirectorySuffix(theApp.getClass().getName());
			}
        }

		// Debug Web-View
		if (isDebuggable())
			setWebContentsDebugging(true);
	}
	
	public static boolean isDebuggable() {
	    PackageManager pm = theApp.getPackageManager();
	    boolean debuggable = false;
	    try {
	        ApplicationInfo appinfo = pm.getApplicationInfo(theApp.getPackageName(), 0);
	        // Nonzero only when the manifest marks the package debuggable; a missing package
	        // leaves the result false.
	        debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	    } 
	    catch(PackageManager.NameNotFoundException e) { }
	    return debuggable;
	}	

    public static boolean UseSimulatedWorkers() {
    	return theApp.getSharedPreferences(Glb.APP_PREFERENCES, Context.MODE_PRIVATE).getBoolean("SIM_WORKERS",false);
    }	
	
	public static String IPAddress() {
		try {
	        // Returns the first non-loopback IPv4 address in interface order; IPv6-only setups and
	        // any exception give null.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                	if (inetAddress instanceof Inet4Address) {
	                		return inetAddress.getHostAddress();
	                	}
	                }
	            }
	        }
	    } catch (Exception e) { }
	    return null;
	}	
	
	public static String UserAgent() {
		String appVer = "?";
    	try {
			appVer = theApp.getPackageManager().getPackageInfo(theApp.getPackageName(), 0).versionName;
		} catch (Exception e) { }

	    // Tablets get an empty marker, giving "(Android; en)" instead of "(AndroidMobile; en)".
	    String mobile = _ISPHONE ? "Mobile" : "";
	    String country = Locale.getDefault().getLanguage();
	    String webKitVersion = "536.5";
	    String version = Build.VERSION.RELEASE;
	    
	    // Example: an app named "X" at version 1.2 on a phone with release 10 gives "XShell/1.2
	    // (AndroidMobile; en) AppleWebKit/536.5 Version/10".
	    return theApp.getString(R.string.app_name) + "Shell/"+appVer+" (Android"+mobile+"; " + country + ") AppleWebKit/"+webKitVersion+" Version/"+version;
	}	
	public static boolean isTablet() {
		// Large and extra-large screen layouts both count as tablets, since the size values are
		// compared by order.
		return ((theApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}	
	
	/*
	 *  Opens a file of the assets folder as a web resource response
	 * */
	public static WebResourceResponse getWebResourceResponseFromAsset(String url) {
		try {
		    String ext  = url.substring(url.lastIndexOf(".")+1);
		    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		    return new WebResourceResponse(mime, "UTF-8", theApp.getAssets().open(url));
		}
		catch (IOException e) {
			DLog("[Glb::getWebResourceResponseFromAsset] " + e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Reads a web output
	 * @param url The http:// url
	 * @return generated input stream, or null if an error occurred
	 */
	public static InputStream getInputStreamFromUrl(String url) {
		return getInputStreamFromUrl(url, null);
	}

	public static InputStream getInputStreamFromUrl(String url, HashMap<String,String> postData) {	
		return getInputStreamFromUrl(url, postData, _CONNECT_TIMEOUT);
	}
	
	public static InputStream getInputStreamFromUrl(String url, HashMap<String,String> postData, int timeout) {	
		return getInputStreamFromUrl(url, postData, timeout, null);
	}	

	/*
	 * Returns the request and error (if any) that occurred connecting in 'outArgs' ("REQ","ERR")
	 */
	public static InputStream getInputStreamFromUrl(String url, HashMap<String,String> postData, int timeout, HashMap<String,Object> outArgs) {	
		try {
			URL request = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)request.openConnection();
			if (outArgs != null)
				outArgs.put("REQ", conn);
			// A negative timeout keeps the connection's own default.
			if (timeout >= 0)
				conn.setConnectTimeout(timeout);
			conn.addRequestProperty("User-Agent", _USER_AGENT);
			conn.addRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			
			// Send post data?
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				StringBuffer data = new StringBuffer();
				for (Object key : postData.keySet()) {
					if (data.length() != 0) data.append("&");
					String value = postData.get(key);
					// Only values are URL-encoded; keys are written as given.
					data.append(key+"="+URLEncoder.encode(value,"UTF-8"));
				}
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length counts characters, which matches the bytes sent because writeBytes
				// writes the low byte of each character and encoded values are ASCII.
				conn.setRequestProperty("Content-Length", "" + data.length());
				DataOutputStream dataStream = new DataOutputStream(conn.getOutputStream());
				dataStream.writeBytes(data.toString());
				dataStream.flush();
				dataStream.close();
			}
			
			// Get the reply
			InputStream in = conn.getInputStream();
			// The reply is unzipped here because gzip was requested explicitly, which leaves
			// decoding to the caller.
			if (conn.getContentEncoding() != null && conn.getContentEncoding().equals("gzip"))
				return new GZIPInputStream(in);
			return (in);
		}
		catch (Exception e) {
			DLog("[Glb::getInputStreamFromUrl] " + e.getLocalizedMessage());
			if (outArgs != null)
				outArgs.put("ERR", e);
			return null;
		}
	}
	
	public static byte[] readBytesFromUrl(final String url) {
		return readBytesFromUrl(url, null);
	}
	public static byte[] readBytesFromUrl(final String url, final HashMap<String,String> postData) {
		return readBytesFromUrl(url, postData, _CONNECT_TIMEOUT);
	}	
	public static byte[] readBytesFromUrl(final String url, final HashMap<String,String> postData, final int timeOut) {
		return readBytesFromUrl(url, postData, timeOut, null);
	}	

	/*
	 * Blocks the caller until the download is done; on the UI thread the download runs in a background thread
	 */
	public static byte[] readBytesFromUrl(final String originalUrl, final HashMap<String,String> postData, final int timeOut, final HashMap<String,Object> outArgs) {
		// A final list lets the anonymous runnable hand its byte array back to the enclosing
		// method; it holds at most one entry.
		final ArrayList<byte[]> arr = new ArrayList<>();
		// Thread function
		Runnable runnable = new Runnable() {
			public void run() {
				synchronized(this) {
					// Download bytes		
					try {
						InputStream is = getInputStreamFromUrl(originalUrl, postData, timeOut, outArgs);
						if (is != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
							byte[] buffer = new byte[4096];
							for (;;) {
								int dataSize = is.read(buffer, 0, buffer.length);
								if (dataSize == -1) break;
								baos.write(buffer, 0, dataSize);
							}
							is.close();  
							baos.flush();
							baos.close();
							arr.add(baos.toByteArray());
						}
					}
					catch (Exception e) {
						DLog("[Glb::readBytesFromUrl] " + e.getLocalizedMessage());
						if (outArgs != null)
							outArgs.put("ERR", e);
					}
					// Reached on success, on a null stream and after a caught exception alike, so
					// the waiting caller is always woken once the body finishes.
					notify(); // Notify caller thread
				}
			}
		};
		// Blocking download
		try {
			synchronized(runnable) {
				// Only the main looper's thread hands the work to a new thread; any other caller
				// runs the download inline, so the result list is filled before the return below
				// either way.
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					// Called on UI thread, download in a background thread
					Thread thread = new Thread(runnable);
					thread.start();
					// The monitor of the runnable is held from before start() until wait()
					// releases it, so the worker's synchronized block cannot reach notify() before
					// this thread is waiting.
					runnable.wait(); // Wait for notification from downloader thread
				}
				else {
					// Run in current thread
					runnable.run();
				}
				// An empty list means nothing was read; callers get null and can find the cause
				// under "ERR" in outArgs when one was passed.
				return arr.size() > 0 ? arr.get(0) : null;
			}
		}
		catch (InterruptedException e) {
			DLog("[Glb::readBytesFromUrl] " + e.getLocalizedMessage());
			return null;
		}
	}
	
	public static boolean CopyFile(String dest, String src) {
		return CopyFile(new File(dest), new File(src));
	}
	
	/**
	 * Writes data to target file and preserve last-modified date
	 * @param dest target file
	 * @param src source file
	 * @return true if succeeded
	 */
	public static boolean CopyFile(File dest, File src) {	
		try {
			// The source is opened first, so a missing one leaves the target untouched. The stream
			// overload closes both streams; the copy's timestamp is set afterwards so the write
			// does not overwrite it.
			FileInputStream in = new FileInputStream(src);
			boolean succ = CopyFile(new FileOutputStream(dest), in);
			dest.setLastModified(src.lastModified());
			return succ;
		}
		catch (Exception e) {
			DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
        	return false;
		}
	}
	
	/**
	 * Copies a stream to another stream, both streams are closed afterwards
	 * @param dest target stream
	 * @param src source stream
	 * @return true if succeeded
	 */
    public static boolean CopyFile(OutputStream dest, InputStream src) {	
        BufferedOutputStream out = null;
        BufferedInputStream in  = null;  
        try {
            byte[] buffer = new byte[512];
        	in = new BufferedInputStream(src);
        	out = new BufferedOutputStream(dest);
        	// read() returns -1 only at end of stream, so a zero-length read keeps the loop going.
        	for (int sz; (sz = in.read(buffer)) > -1; ) {
        	    out.write(buffer, 0, sz);
        	}
        	// Closing the buffered output here flushes it; a failure while closing fails the copy.
        	in.close();
        	out.close();
        	return true;
        }
        catch (Exception e) {
			DLog("[Glb::CopyFile] " + e.getLocalizedMessage());
        	return false;
        }
        finally {
        	try {
            	if (in != null)
            		in.close();
            	if (out != null)
            		out.close();
			} catch (Exception e) {}
        }
    }   

	public static boolean CopyFolder(String dest, String src) {	
		return CopyFolder(new File(dest), new File(src));
    }

	public static boolean CopyFolder(File dest, File src) {	      
	  	boolean succ = true;
	  	// If target doesn't exist, we create it
		if (!dest.exists()) {
			dest.mkdir();
		}
	  	// Get a list of files/folders
		String list[] = src.list();
		if (list == null)
			return false;
		// Copy files/folders to target
		for (int i=0; i<list.length; i++) {    
			File subSrc  = new File(src, list[i]);
			File subDest = new File(dest, list[i]);			
			if (subSrc.isDirectory()) {
				// Copy sub-folder
				succ = CopyFolder(subDest, subSrc);
			}
			else {
				// Copy file
				succ = CopyFile(subDest, subSrc);
			}
			// Stops at the first failed entry, leaving the items copied so far in place.
			if (!succ) {
				break;
			}
		}
		return succ;
	}

	public static boolean deleteFolder(String folder) {
		return deleteFolder(new File(folder));
	}

	/**
	 * Deletes the folder and its contents recursively
	 * @param folder target folder
	 * @return true if all deleted, false if any of the item was not deleted
	 */
	public static boolean deleteFolder(File folder) {
		// A plain file has no entries, so it is simply deleted below.
		File[] entries = folder.listFiles();
		boolean success = true;
		if (entries != null)
		for (File current : entries) {
			if (current.isDirectory()) {
				// Once one entry fails, the rest are skipped and the folder itself is kept.
				if (success) success = deleteFolder(current);
			}
			else {
				if (success) success = current.delete();
			}
		}
		if (success)
			success = folder.delete();
		return success;
	}

	public static boolean createFolder(String folder) {
		return createFolder(new File(folder));
	}

	/**
	 * Creates folder, all its parents
	 * @param folder target folder
	 * @return true if succeeded
	 */
	public static boolean createFolder(File folder) {
		// An existing path counts as success even when it is a file rather than a folder.
		if (folder.exists())
			return (true);
		else
			return (folder.mkdirs());
	}
	
	public static ViewController getViewController() {
		// Null when theApp is neither the activity nor the worker service.
		if (theApp instanceof AppActivity)
			return ((AppActivity)theApp).viewController;
		if (theApp instanceof WorkerService)
			return ((WorkerService)theApp).viewController;
		return null;
	}
	
	public static String DateToString(Date date) {
		return DateToString(date, "dd-MM-yyyy HH:mm:ss z"); 
	}
	public static String DateToString(Date date, String format) {
		// The default locale and time zone apply, so strings made here parse back only with the
		// same format.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	public static Date StringToDate(String dateString) {
		return StringToDate(dateString, "dd-MM-yyyy HH:mm:ss z"); 
	}
	public static Date StringToDate(String dateString, String format) {
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			date = sdf.parse(dateString);
		} catch (Exception e) { }
		// Null when the text does not match the format.
		return date; 
	}
	
	/**
	 * Helper function to save a hash map <string class> to and xml file
	 * @param map The hash map
	 * @param path The xml file path, should be an absolute path
	 * @return true if succeeded
	 */
	public static boolean SaveHashMapToXML(HashMap<String, String> map, String path) {
		FileOutputStream foutput = null;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Root");
			doc.appendChild(rootElement);
			for (String key : map.keySet()) {
			    // Each key becomes an element name, so keys must be valid XML names or the save
			    // fails and returns false.
			    Element elem = doc.createElement(key);
			    elem.setTextContent(map.get(key));
			    rootElement.appendChild(elem);
			}
			foutput = new FileOutputStream(new File(path));
			StreamResult result = new StreamResult(foutput);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
		} catch (Exception e) {
			return false;
		} finally {
			if (foutput != null)
				try { foutput.close(); } catch (Exception e) {}
		}
		return true;
	}
	
	/**
	 * Helper function to load a hash map <string class> from an xml file crated with 'SaveHashMapToXML'
	 * @param map The hash map, should be cleared and allocated by the caller method
	 * @param path The xml file path, should be an absolute path
	 * @return true if succeeded
	 */
	public static boolean LoadHashMapFromXML(HashMap<String, String> map, String path) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File(path));
			Element rootElement = doc.getDocumentElement();
			// Only element children are read; whitespace text between them is skipped.
			for (int i=0; i<rootElement.getChildNodes().getLength(); i++) {
				Node node = rootElement.getChildNodes().item(i);
				if (node instanceof Element) {
					Element elem = (Element)node;
					// Entries are added to the caller's map and overwrite existing keys of the
					// same name.
					map.put(elem.getNodeName(), elem.getTextContent());
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/*
	 * Checks if download manager is available
	 */
	public static boolean isDownloadManagerAvailable() {
		boolean available = false;
		try {
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        // Checks for the system downloads screen as a sign that the download service is
	        // present.
	        intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
	        List<ResolveInfo> list = theApp.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        available = (list.size() > 0);
		}
		catch (Exception e) { }
        return (available);
	}
	
	/*
	 * Downloads a file from a URL by making the OS downloads it, and shows a notification
	 */
	public static boolean startDownloadFileFromUrl(String url) {		
		if (!isDownloadManagerAvailable())
			return (false);
		// The last path segment becomes the notification title, e.g. ".../files/menu.pdf" gives
		// "menu.pdf".
		String filename	 = Uri.parse(url).getPathSegments().get(Uri.parse(url).getPathSegments().size() - 1);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription(url);
		request.setTitle(filename);
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		DownloadManager manager = (DownloadManager)theApp.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
		return (true);
	}
	
	/*
	 * Is there an intent available
	 */	
	public static boolean isIntentAvailable(Intent intent) {
		List<ResolveInfo> list = theApp.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}
	
	public static boolean canSendMail() {
		Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
	    targetShareIntent.setType("text/plain");
	    return (isIntentAvailable(targetShareIntent));
	}
	
	/*
	 *  XML utility functions
	 */
	public static Document LoadXMLFromUrl(String url) {
		return LoadXMLFromUrl(url, null);
	}
	public static Document LoadXMLFromUrl(String url, HashMap postData) {
		// A timeout of -1 takes the overload that applies the default 15 second connect timeout.
		return LoadXMLFromUrl(url, postData, -1);
	}
	public static Document LoadXMLFromUrl(final String url, final HashMap postData, final int timeout) {
		final ArrayList<Document> arr = new ArrayList<>();
		// Thread function
		Runnable runnable = new Runnable() {
			public void run() {
				synchronized(this) {
					try {
						// Read a web document and translate it to an XML DOM
						InputStream is = (timeout >= 0) ? getInputStreamFromUrl(url, postData, timeout) : getInputStreamFromUrl(url, postData);
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder docBuilder = dbf.newDocumentBuilder();
						Document document = docBuilder.parse(is);
						arr.add(document);
					} catch (Exception e) {
						DLog("[Glb::LoadXMLFromUrl] " + e.getLocalizedMessage());
					}
					// Also reached when parsing fails, so the caller never waits forever; arr then
					// stays empty and null is returned.
					notify(); // Notify caller thread
				}
			}
		};
		// Blocking download
		try {
			synchronized(runnable) {
				// Same hand-off as the byte download: a thread is started only on the main
				// looper's thread, and the held monitor keeps notify() from firing before wait().
				if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
					// Called on UI thread, download in a background thread
					Thread thread = new Thread(runnable);
					thread.start();
					runnable.wait(); // Wait for notification from downloader thread
				}
				else {
					// Run in current thread
					runnable.run();
				}
				return arr.size() > 0 ? arr.get(0) : null;
			}
		}
		catch (InterruptedException e) {
			return null;
		}
	}

	public static void DLog(String text) {
		// Logging happens only in debuggable builds, tagged with the app name.
		if (debug)
			Log.d(theApp.getString(R.string.app_name), text);
	}
	
	/*
	 * Returns the absolute path of a relative path, e.g. "data/path" => "/data/data/com.app.name/files/data/path"
	 */
	public static String AbsolutePath(String relPath) {
		// Example: "data/path" gives the files folder followed by "/data/path".
		return theApp.getFilesDir()+"/"+relPath;
	}
	
	/*
	 * Returns the relative path of an absolute path, e.g. "/data/data/com.app.name/files/data/path" => "data/path"
	 */	
	public static String RelativePath(String absPath) {
		if (absPath == null)
			return null;
		// Strips the files folder plus its "/" separator; paths no longer than that folder come
		// back unchanged.
		if (absPath.length() > theApp.getFilesDir().toString().length())
			return absPath.substring(theApp.getFilesDir().toString().length()+1);
		return absPath;
	}
	

	public static Integer tryParseInt(String value) {
	     try {
	         return Integer.parseInt(value);
	     } catch (NumberFormatException e) {
	         return null;
	     }
	}

	/**
	 * Get the MIME type from extension
	 */
	public static String GetMimeType(String ext) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type != null)
			return type;
		// These fallbacks cover extensions the platform map may not know; anything else is served
		// as HTML.
		if ("aspx".equals(ext))
			return "text/html";
		else if ("js".equals(ext))
			return "text/javascript";
		else if ("css".equals(ext))
			return "text/css";
		else if ("gif".equals(ext))
			return "image/gif";
		else if ("ico".equals(ext))
			return "image/x-icon";
		return "text/html";
	}
	
	/**
	 * Encode HTML
	 */
    public static String HTMLEncode(String text) {
    	return HTMLEncode(text, false, false);
    }    
	public static String HTMLEncode(String text, boolean lineBreaksToBr) {
		return HTMLEncode(text, lineBreaksToBr, false);
	}
    public static String HTMLEncode(String text, boolean lineBreaksToBr, boolean nonAsciiOnly) {
        if (text == null) return ("");

        // Fast walk through text to translate all
        StringBuffer buf = new StringBuffer(); char chr;
        for (int i=0; i<text.length(); i++) {
            chr = text.charAt(i);
            if(nonAsciiOnly) {
                // Every char above 0x7E becomes a decimal reference, e.g. 'é' (233) turns into
                // "&#233;"; surrogate halves are encoded one by one.
                if (chr>0x7E) buf.append("&#"+(int)chr+";");
                else          buf.append(chr);
            } else {
	            switch (chr) {
	            case '<':  buf.append("&lt;");   break;
	            case '>':  buf.append("&gt;");   break;
				case '"':  buf.append("&quot;"); break;
	            case '&':  buf.append("&amp;");  break;
				// With line breaks turned into <br>, carriage returns are dropped so "\r\n" yields
				// a single <br>.
				case '\r': if (!lineBreaksToBr) buf.append(chr); break;
				case '\n': if (lineBreaksToBr) buf.append("<br>"); else buf.append(chr);  break;
	            default:
	            	if (chr>0x7E) buf.append("&#"+(int)chr+";");
	            	else          buf.append(chr);
	            	break;
	            }
	        }
        }
        return (buf.toString());
    }

    /**
     * Decode HTML
     */
    public static String HTMLDecode(String value) {
    	return HTMLDecode(value, false);
    }
    public static String HTMLDecode(String value, boolean decodeNamedEntities) {
        if (value == null)
            return "";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char cur = value.charAt(i);
            // Only "&#" starts a numeric reference; the index jumps past both characters to read
            // the code up to ';'.
            if ((cur == '&') && (i < value.length() - 1) && (value.charAt(i + 1) == '#')) {
                StringBuffer codeBuf = new StringBuffer();
                i += 2;
                boolean success = false;
                while ((i < value.length()) && (value.charAt(i) != ';')) {
                    codeBuf.append(value.charAt(i));
                    i++;
                }
                // Only a non-empty code terminated by ';' is decoded
                if ((i < value.length()) && (codeBuf.length() > 0)) {
                    success = true;
                }
                if (success) {
                    try {
                        // A leading 'x' or 'X' marks a hexadecimal code, e.g. "&#x41;" gives 'A'
                        // and "&#65;" does too.
                        if (codeBuf.toString().toLowerCase().startsWith("x")) {
                            // The cast keeps only the low 16 bits, so codes above 0xFFFF do not
                            // yield a surrogate pair.
                            buf.append((char) Integer.parseInt(codeBuf.substring(1), 16));
                        } else {
                            buf.append((char) Integer.parseInt(codeBuf.toString(), 10));
                        }
                    } catch (Exception e) {
                        success = false;
                    }
                }
                if (!success) {
                    buf.append(cur);
                    // Rewinds to just after the '&' so the characters that followed it are copied
                    // literally on the next passes, e.g. "&#12" without ';' comes out unchanged.
                    i -= codeBuf.length() + 2;
                }
            } else if (decodeNamedEntities && cur == '&' && value.regionMatches(i, "&lt;", 0, 4)) {
                buf.append('<');
                // Skips the remaining three characters of "&lt;"; the loop's own increment moves
                // past the last one.
                i += 3;
            } else if (decodeNamedEntities && cur == '&' && value.regionMatches(i, "&gt;", 0, 4)) {
                buf.append('>');
                i += 3;
            } else if (decodeNamedEntities && cur == '&' && value.regionMatches(i, "&quot;", 0, 6)) {
                buf.append('"');
                i += 5;
            } else if (decodeNamedEntities && cur == '&' && value.regionMatches(i, "&amp;", 0, 5)) {
                buf.append('&');
                i += 4;
            } else {
                buf.append(cur);
            }
        }
        return buf.toString();
    }	
    
	/*
	 *   Saves ID for notifications / authentications, for use among services and threads
	 */
	public static String getDevNotifID() {
		SharedPreferences settings = theApp.getSharedPreferences(Glb.APP_PREFERENCES, Context.MODE_PRIVATE);
		String value = settings.getString("DevNotifID", "");
		// An unset ID is returned as an empty string, never null.
		if (value.isEmpty())
			return "";
		else
			return value;
	}
	public static void storeDevNotifID(String value) {
		SharedPreferences settings = theApp.getSharedPreferences(Glb.APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("DevNotifID", value);
		// commit() writes synchronously, so services and threads reading right after see the new
		// ID.
		editor.commit();
	}		
	
	/*
	 *  Miscellaneous
	 */
	public static void setWebContentsDebugging(boolean enable) {
		WebView.setWebContentsDebuggingEnabled(enable);
	}
	
	/**
	 * Checks if a permission was granted to the application 
	 */
	public static boolean checkSelfPermission(String permission) {
        // Before Android M permissions are granted at install time.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return ContextCompat.checkSelfPermission(theApp, permission) == PackageManager.PERMISSION_GRANTED;
    }
	
	/**
	 * Requests a permission from the user
	 */
	public static void requirePermission(String permission) {
		requirePermission(permission, null);
	}
    /**
     * Requests a permission from the user
     * @param permission the permission ID string
     * @param explanation for the dialog asking permission
     */
	public static void requirePermission(String permission, String explanation) {
		// User had denied before, explain and ask again
		if (ActivityCompat.shouldShowRequestPermissionRationale((AppActivity)theApp, permission)){
			((AppActivity)theApp).runOnUiThread(new Runnable() {
				public void run() {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
				            if (button == DialogInterface.BUTTON_POSITIVE) {
				            	// Ask permission again
				            	ActivityCompat.requestPermissions((AppActivity)theApp, new String[]{permission},0);
				            }
				            else {
				            	// User declined the explanation
							    getViewController().OnCheckPermissionResult(permission, "DENIED");
				            }
						}
					};
		            AlertDialog.Builder builder = new AlertDialog.Builder(theApp);
		            String text = explanation;
					if (text == null || text.isEmpty()) 
						text = Glb.getDefaultPermissionExplanation(permission);
		            builder.setMessage(text)
		                   .setPositiveButton(theApp.getString(R.string.ID_OK), listener)
		                   .setNegativeButton(theApp.getString(R.string.ID_CANCEL), listener).show();
				}
			});
		}
		// First time asking
		else if (isFirstTimeAskingPermission(permission)){
			firstTimeAskingPermission(permission);
			ActivityCompat.requestPermissions((AppActivity)theApp, new String[]{permission},0);
		}
		// User denied last time so do not ask again
		else {
		    getViewController().OnCheckPermissionResult(permission, "DENIED_FINALLY");
		}
	}

	/**
	 * Store first time asking permission
	 */
	private static void firstTimeAskingPermission(String permission){
		SharedPreferences sharedPref = theApp.getSharedPreferences(Glb.APP_PREFERENCES,Context.MODE_PRIVATE);
        // The permission name itself is the preference key.
        sharedPref.edit().putBoolean(permission, false).apply();
	}
	/**
	 * Check if it's the first time asking permission
	 */
	private static boolean isFirstTimeAskingPermission(String permission){
        return theApp.getSharedPreferences(Glb.APP_PREFERENCES,Context.MODE_PRIVATE).getBoolean(permission, true);
	}
	/**
	 * Returns a default string explanation of permission
	 */
	private static String getDefaultPermissionExplanation(String permission) {
		int id = 0;
		switch (permission) {
			case Manifest.permission.READ_CONTACTS: id = R.string.PERM_EXPL_READ_CONTACTS; break;
			case Manifest.permission.RECORD_AUDIO: id = R.string.PERM_EXPL_RECORD_AUDIO; break;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE: id = R.string.PERM_EXPL_WRITE_EXTERNAL_STORAGE; break;
			case Manifest.permission.CALL_PHONE: id = R.string.PERM_EXPL_CALL_PHONE; break;
			case Manifest.permission.ACCESS_FINE_LOCATION:
			case Manifest.permission.ACCESS_COARSE_LOCATION:
				id = R.string.PERM_EXPL_ACCESS_FINE_LOCATION; break;
			case Manifest.permission.CAMERA: id = R.string.PERM_EXPL_CAMERA; break;
			case Manifest.permission.READ_EXTERNAL_STORAGE: id = R.string.PERM_EXPL_READ_EXTERNAL_STORAGE; break;
		}
		// Permissions not listed get an empty explanation.
		return (id > 0) ? theApp.getString(id) : "";
	}
	
	public static File getDatabasePath(String path) {
		// Web view databases are looked for first in "databases" and otherwise under
		// "Default/databases" inside the app's webview folder.
		String webViewsDatabases = theApp.getDir("webview", 0).getPath();
		File internalPath = new File(webViewsDatabases + "/databases");
		if (internalPath.exists())
			return (new File(webViewsDatabases + "/databases/"+path));
		return (new File(webViewsDatabases + "/Default/databases/"+path));
	}
}
