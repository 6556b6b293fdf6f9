/*
 * Wraps one FTP client and an optional SFTP client behind a single set of file-transfer calls,
 * taking the SFTP path whenever sftp is non-null and the FTP path otherwise. set_UseSSH switches
 * modes only while disconnected, and Connect must succeed before listing, transfer or directory
 * calls. Library failures come back as false or null and are turned into exceptions carrying the
 * active client's last error text. GetFile and PutFile can run on one background FtpThread. While
 * that thread is alive, every guarded call from any other thread throws, and the thread reports
 * its outcome to the page as a JavaScript event.
 */
package com.DalvoDor;

import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.CkSFtp;
import com.chilkatsoft.CkSFtpDir;
import com.chilkatsoft.CkSFtpFile;
import com.chilkatsoft.CkSshKey;
import com.chilkatsoft.CkString;
import com.chilkatsoft.SYSTEMTIME;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class IDFTP {
	
	/**
	 * The single background transfer, if any; replaced on each async GetFile or PutFile and
	 * checked by PendingAsyncOperation and IsConnected.
	 */
	private FtpThread ftp_thread = null;
	private CkFtp2 ftp = new CkFtp2();						//plain FTP
	/**
	 * Null means FTP mode; only set_UseSSH creates or drops it.
	 */
	private CkSFtp sftp;									//SFTP
	/**
	 * Listing read by the last SFTP ChangeRemoteDir; the index-based getters read this snapshot,
	 * so remote changes show only after ChangeRemoteDir runs again.
	 */
	private CkSFtpDir sftpCurrDir;
	static {
		  // Loads the native library when the class is initialised, before any field creates a
		  // client object.
		  System.loadLibrary("chilkat");
	}
	
	public String sshKey; //path of the SSH private key used for public-key auth
	
	public IDFTP () {
		this.ftp.UnlockComponent("YOUR_FTP_UNLOCK_CODE");
	}
	
	/**
	 * Runs one synchronous GetFile or PutFile off the caller's thread, then reports the result to
	 * the page.
	 */
	class FtpThread extends Thread {
		public IDFTP Ftp;
		public String Operation;
		public String RemoteFilePath;
		public String LocalFilePath;
		public FtpThread (IDFTP ftp, String op, String remotePath, String localPath) {
			this.Ftp = ftp;
			this.Operation = op;
			this.RemoteFilePath = remotePath;
			this.LocalFilePath = localPath;
		}
		@Override
		public void run () {
			int status = 1;
			try {
				// The false flag makes the nested call run inline on this thread;
				// PendingAsyncOperation lets it through because the current thread is ftp_thread
				// itself. Any other Operation value transfers nothing but still reports status 1.
				if (this.Operation.equals("GET"))
					Ftp.GetFile(this.RemoteFilePath, this.LocalFilePath, false);
				else if (this.Operation.equals("PUT"))
					Ftp.PutFile(this.LocalFilePath, this.RemoteFilePath, false);
			}
			catch (Exception e) {
				status = 0;
				Glb.DLog(String.format("[Service::FTP_%sFILE] Can't %s file async", this.Operation, this.Operation));
			}
			// Stays -1 only if reading the length throws; File.length() gives 0 for a missing
			// file.
			long fsize = -1;
			try {
				File f = new File(this.LocalFilePath);
				fsize = f.length();
			}
			catch (Exception e) {
				
			}
				
			// Keeps the local path from index mainSvc.Path.length()+5 onward, e.g. with a
			// 10-character Path the text from index 15 is kept.
			String originPath = this.LocalFilePath.substring(Glb.getViewController().mainSvc.Path.length() + 5);
			// Keeps only the name after the last slash, so "/a/b/report.pdf" becomes "report.pdf";
			// with no slash lastIndexOf gives -1 and the whole string is kept.
			this.LocalFilePath = this.LocalFilePath.substring(this.LocalFilePath.lastIndexOf("/") + 1);
			
			// On failure the origin path argument is sent empty while the size is still passed.
			String js = String.format("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"%s\", \"%s\", \"\", \"%s\", null, null, %d);", this.Operation, this.LocalFilePath, status==0?"":originPath, fsize);
			Glb.getViewController().mainSvc.ExecuteJS(js);
		}
	}
	
    /**
     * Returns whichever client the current mode uses.
     */
    public Object GetNative() {
    	if (this.sftp != null)
    		return this.sftp;
    	return this.ftp;
    }
	
	private String GetLastFtpErrorText () {
		if (this.sftp != null)
			return this.sftp.lastErrorText();
		return this.ftp.lastErrorText();
	}
    
    /**
     * Resolves an index against the cached listing, reading the listing of "." first if none has
     * been read; an index with no entry throws with the library's error text.
     */
    private CkSFtpFile GetSFtpFile (int index) throws Exception {
    	if (this.sftpCurrDir == null)
    		this.ChangeRemoteDir(".");
    	CkSFtpFile file = this.sftpCurrDir.GetFileObject(index);
    	if (file == null)
    		throw new Exception("Can't locate file (Index = " + index + "): " + this.GetLastFtpErrorText());
    	return file;
    }
    
	/**
	 * Guard at the top of most public operations; the thread test lets FtpThread call back into
	 * GetFile and PutFile while it is itself the pending operation.
	 */
	private void PendingAsyncOperation () throws Exception {
		if (this.ftp_thread != null && this.ftp_thread.isAlive() && Thread.currentThread() != this.ftp_thread)
			throw new Exception("Another async operation is pending");
	}
	
	public boolean PassiveMode () throws Exception {
		if (this.sftp != null)
			throw new Exception("PassiveMode not supported for SFTP");
		this.PendingAsyncOperation();
		return this.ftp.get_Passive();
	}
	
	public void set_PassiveMode (boolean value) throws Exception {
		if (this.sftp != null)
			throw new Exception("PassiveMode not supported for SFTP");
		this.PendingAsyncOperation();
		this.ftp.put_Passive(value);
	}

	
	/**
	 * Reports true while a background transfer is alive, even if neither client is connected, so
	 * Connect and set_UseSSH refuse to act during a transfer.
	 */
	public boolean IsConnected () {
		if (this.ftp_thread != null && this.ftp_thread.isAlive())
			return true;
		if (this.sftp != null)
			return this.sftp.get_IsConnected();
		return this.ftp.get_IsConnected();
	}
	
	public void Connect (String host, String login, String password, int timeout) throws Exception {
		Connect(host, login, password, timeout, -1);
	}
    
	/**
	 * A port of -1 means the default: 22 for SFTP, while FTP keeps whatever port the client
	 * already has.
	 */
	public void Connect (String host, String login, String password, int timeout, int port) throws Exception {
		this.PendingAsyncOperation();
		if (this.IsConnected())
			throw new Exception("Connection already established");
		if (this.sftp != null) {
			if (port == -1)
				port = 22;
			// timeout is taken in seconds here and SFTP wants milliseconds, so 30 becomes 30000;
			// the FTP branch passes the same number unchanged.
			this.sftp.put_ConnectTimeoutMs(timeout * 1000);
			// Connect to an SSH server:
			boolean success = this.sftp.Connect(host,port);
			if (success != true)
				throw new Exception("SFTP connect error: " + this.GetLastFtpErrorText());
			
			// Authenticate with the SSH server: public-key when a key file
			// is set, password otherwise.
			if (this.sshKey != null && this.sshKey.length() > 0) {
				CkSshKey privKey = new CkSshKey();

				String privateKey = privKey.loadText(this.sshKey);
				if (privateKey == null)
					throw new Exception("LoadText error: " + this.GetLastFtpErrorText());

				// With a key file the password acts as the key's passphrase; an empty password
				// sets none.
				if (password.length() > 0)
					privKey.put_Password(password);
				if (privKey.FromOpenSshPrivateKey(privateKey) == false) {
					throw new Exception("FromOpenSshPrivateKey error: " + this.GetLastFtpErrorText());
				}
				
				success = this.sftp.AuthenticatePk(login,privKey);
				if (success != true)
					throw new Exception("AuthenticatePk error: " + this.GetLastFtpErrorText());
			}
			else {
				success = this.sftp.AuthenticatePw(login,password);
				if (success != true)
					throw new Exception("AuthenticatePw error: " + this.GetLastFtpErrorText());
			}
			

			// After authenticating, the SFTP subsystem must be initialized:
			success = this.sftp.InitializeSftp();
			if (success != true)
				throw new Exception("InitializeSftp error: " + this.GetLastFtpErrorText());

		}
		else {
			// The FTP client takes host and credentials as properties, and Connect reads them from
			// there.
			this.ftp.put_Hostname(host);
			this.ftp.put_Username(login);
			this.ftp.put_Password(password);
			this.ftp.put_ConnectTimeout(timeout);
			if (port != -1)
				this.ftp.put_Port(port);
			boolean success = this.ftp.Connect();
			if (success != true)
				throw new Exception("FTP connect error: " + this.GetLastFtpErrorText());
		}
	}
	
	/**
	 * Only sets the transfer thread's interrupt flag; nothing happens when no transfer is running.
	 */
	public void AbortAsyncOperation () {
		if (this.ftp_thread != null && this.ftp_thread.isAlive()) {
			this.ftp_thread.interrupt();
		}
	}
	
	public void Disconnect () throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null)
			this.sftp.Disconnect();
		else {
			boolean success = this.ftp.Disconnect();
			if (success != true)
				throw new Exception("FTP disconnect error: " + this.GetLastFtpErrorText());
		}
	}
	
	/**
	 * In SFTP mode counts entries in the cached listing, reading "." if none exists yet; in FTP
	 * mode returns the client's own count.
	 */
	public int GetNumFiles () throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null) {
			if (this.sftpCurrDir == null)
				this.ChangeRemoteDir(".");
			return this.sftpCurrDir.get_NumFilesAndDirs();
		}
		return this.ftp.get_NumFilesAndDirs();
	}
	
	public boolean GetIsDirectory (int index) throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null) {
			return this.GetSFtpFile(index).get_IsDirectory();
		}
		return this.ftp.GetIsDirectory(index);
	}	
	
	public String GetFileName (int index) throws Exception {
		this.PendingAsyncOperation();
		CkString name = new CkString();
		if (this.sftp != null)
			this.GetSFtpFile(index).get_Filename(name);
		else
			this.ftp.GetFilename(index, name);
		return name.getString();
	}
	
	public int GetFileSize (int index) throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null) {
			return this.GetSFtpFile(index).get_Size32();
		}
		return this.ftp.GetSize(index);
	}

	public Date GetFileDateTime (int index) throws Exception {
		this.PendingAsyncOperation();
		SYSTEMTIME time = new SYSTEMTIME();
		if (this.sftp != null)
			this.GetSFtpFile(index).get_LastModifiedTime(time);
		else
			this.ftp.GetLastModifiedTime(index, time);
		// SYSTEMTIME months run 1 to 12 but GregorianCalendar months run 0 to 11, so March (3)
		// becomes 2; the date is built in the default time zone.
		GregorianCalendar cal = new GregorianCalendar(time.getWYear(), time.getWMonth()-1, time.getWDay(), time.getWHour(), time.getWMinute(), time.getWSecond());
		return cal.getTime();
	}
	
	public boolean RenameRemoteFile (String remote, String newname) throws Exception {
		this.PendingAsyncOperation();
		boolean success;
		if (this.sftp != null)
			success = this.sftp.RenameFileOrDir(remote, newname);
		else
			success = this.ftp.RenameRemoteFile(remote, newname);
		if (success != true)
			throw new Exception("FTP rename file error: " + this.GetLastFtpErrorText());
		// Always true when it returns, because any failure throws instead.
		return true;
	}
	
	public void PutFile (String localpath, String remotepath, boolean async) throws Exception {
		this.PendingAsyncOperation();
		// The async path returns at once; failures are only logged by the thread, and the outcome
		// reaches the page through its event.
		if (async) {
			this.ftp_thread = new FtpThread(this, "PUT", remotepath, localpath);
			this.ftp_thread.start();
		}
		else {
			if (this.sftp != null) {
				// Opens the remote file for writing, creating it or truncating an existing one,
				// then uploads the local file through the returned handle.
				String h = this.sftp.openFile(remotepath,"readWrite","createTruncate");
				if (h == null) {
					throw new Exception("SFTP OpenFile error: " + this.GetLastFtpErrorText());
				}
				boolean success = this.sftp.UploadFile(h,localpath);
				if (success != true) {
					throw new Exception("SFTP UploadFile error: " + this.GetLastFtpErrorText());
				}

				// Close the file.
				success = this.sftp.CloseHandle(h);
				if (success != true) {
					throw new Exception("SFTP CloseHandle error: " + this.GetLastFtpErrorText());
				}

			}
			else {
				boolean success = this.ftp.PutFile(localpath, remotepath);
				if (success != true) {
					throw new Exception("FTP PutFile error: " + this.GetLastFtpErrorText());
				}
			}
		}
		
	}
	
	public void GetFile (String remotepath, String localpath, boolean async) throws Exception {
		this.PendingAsyncOperation();
		if (async) {
			this.ftp_thread = new FtpThread(this, "GET", remotepath, localpath);
			this.ftp_thread.start();
		}
		else {
			if (this.sftp != null) {
				// openExisting makes a missing remote file fail here instead of creating one.
				String h = this.sftp.openFile(remotepath,"readOnly","openExisting");
				if (h == null) {
					throw new Exception("SFTP OpenFile error: " + this.GetLastFtpErrorText());
				}
				boolean success = this.sftp.DownloadFile(h,localpath);
				if (success != true) {
					throw new Exception("SFTP DownloadFile error: " + this.GetLastFtpErrorText());
				}

				// Close the file.
				success = this.sftp.CloseHandle(h);
				if (success != true) {
					throw new Exception("SFTP CloseHandle error: " + this.GetLastFtpErrorText());
				}

			}
			else {
				boolean success = this.ftp.GetFile(remotepath, localpath);
				if (success != true) {
					throw new Exception("FTP GetFile error: " + this.GetLastFtpErrorText());
				}
			}
		}
	}
	
	
	public void SetTransferType (int type) throws Exception {
		if (this.sftp != null) {
			throw new Exception("SetTransferType not supported for SFTP.");
		}
		this.PendingAsyncOperation();
		// 0 selects ASCII; every other value selects binary.
		if (type == 0) {
			//TFTPType ASCII
			boolean success = this.ftp.SetTypeAscii();
			if (success != true) {
				throw new Exception("FTP SetTransferType error: " + this.GetLastFtpErrorText());
			}
		}
		else {
			//TFTPType Binary
			boolean success = this.ftp.SetTypeBinary();
			if (success != true) {
				throw new Exception("FTP SetTransferType error: " + this.GetLastFtpErrorText());
			}
		}
	}
	
	public void DeleteRemoteFile (String remotepath) throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null) {
			if (this.sftp.RemoveFile(remotepath) != true) {
				throw new Exception("SFTP RemoveFile error: " + this.GetLastFtpErrorText());
			}
		}
		else {
			boolean success = this.ftp.DeleteRemoteFile(remotepath);
			if (success != true) {
				throw new Exception("FTP DeleteRemoteFile error: " + this.GetLastFtpErrorText());
			}
		}
	}
	
	/**
	 * For SFTP this only reads and caches the listing of remotepath for the index-based getters;
	 * the FTP branch changes the server's working directory.
	 */
	public void ChangeRemoteDir (String remotepath) throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null) {
			String h = this.sftp.openDir(remotepath);
			if (h == null) {
				throw new Exception("SFTP OpenDir error: " + this.GetLastFtpErrorText());
			}
			this.sftpCurrDir = this.sftp.ReadDir(h);
			if (this.sftpCurrDir == null) {
				throw new Exception("SFTP ReadDir error: " + this.GetLastFtpErrorText());				
			}
			if (this.sftp.CloseHandle(h) != true) {
				throw new Exception("SFTP CloseHandle error: " + this.GetLastFtpErrorText());
			}
		}
		else {
			boolean success = this.ftp.ChangeRemoteDir(remotepath);
			if (success != true) {
				throw new Exception("FTP ChangeRemoteDir error: " + this.GetLastFtpErrorText());
			}
		}
	}
	
	public String SendCommand (String cmd) throws Exception {
		if (this.sftp != null) {
			throw new Exception("SendCommand not supported for SFTP.");
		}
		else {
			this.PendingAsyncOperation();
			CkString outStr = new CkString();
			this.ftp.SendCommand(cmd, outStr);
			// Returns whatever reply text the client placed in outStr.
			return outStr.getString();
		}
	}
	
	public void CreateRemoteDir (String remotepath) throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null) {
			if (this.sftp.CreateDir(remotepath) != true) {
				throw new Exception("SFTP CreateDir error: " + this.GetLastFtpErrorText());
			}
		}
		else {
			boolean success = this.ftp.CreateRemoteDir(remotepath);
			if (success != true) {
				throw new Exception("FTP CreateRemoteDir error: " + this.GetLastFtpErrorText());
			}
		}
	}
	
	public void RemoveRemoteDir (String remotepath) throws Exception {
		this.PendingAsyncOperation();
		if (this.sftp != null) {
			if (this.sftp.RemoveDir(remotepath) != true) {
				throw new Exception("SFTP RemoveDir error: " + this.GetLastFtpErrorText());
			}
		}
		else {
			boolean success = this.ftp.RemoveRemoteDir(remotepath);
			if (success != true) {
				throw new Exception("FTP RemoveRemoteDir error: " + this.GetLastFtpErrorText());
			}
		}
	}
	
	public boolean UseSSH () {
		return this.sftp != null;
	}
	
	/**
	 * Mode changes are refused while connected or transferring; turning SFTP off disconnects and
	 * discards that client, turning it on creates a fresh one, and setting the current mode again
	 * does nothing.
	 */
	public void set_UseSSH (boolean value) throws Exception {
		if (value == true && this.sftp == null) {
			if (this.IsConnected())
				throw new Exception("Can't change SFTP mode while connected");
			this.sftp = new CkSFtp();
			this.sftp.UnlockComponent("YOUR_SSH_UNLOCK_CODE");
		}
		else if (value == false && this.sftp != null) {
			if (this.IsConnected())
				throw new Exception("Can't change SFTP mode while connected");
			this.sftp.Disconnect();
			this.sftp = null;
		}
	}

}
