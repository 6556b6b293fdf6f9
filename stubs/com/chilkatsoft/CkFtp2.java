// Stand-in for Chilkat's CkFtp2 (the library is not served): the members IDFTP calls, handed on to
// commons-net's FTPClient. UnlockComponent makes and accepts no key.
package com.chilkatsoft;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class CkFtp2
{
  private FTPClient client = new FTPClient();
  private String hostname, username, password, lastError = "";
  private int port = 21, connectTimeout = 0;
  private boolean passive = true;
  private FTPFile[] listing;

  /**
   * Returns false for every code, while Chilkat's UnlockComponent returns true when it accepts the
   * code.
   */
  public boolean UnlockComponent(String code) { return false; }
  public String lastErrorText() { return lastError; }
  public boolean get_Passive() { return passive; }
  public boolean get_IsConnected() { return client.isConnected(); }
  public void put_Hostname(String value) { hostname = value; }
  public void put_Username(String value) { username = value; }
  public void put_Password(String value) { password = value; }
  public void put_Port(int value) { port = value; }
  // Seconds
  public void put_ConnectTimeout(int value) { connectTimeout = value; }

  public void put_Passive(boolean value)
  {
    passive = value;
    if (client.isConnected())
      setMode();
  }

  private void setMode()
  {
    if (passive)
      client.enterLocalPassiveMode();
    else
      client.enterLocalActiveMode();
  }

  // Runs one FTP operation; a failure keeps the server's reply (or the exception) as the error text
  private interface Op { boolean run() throws Exception; }

  private boolean call(Op op)
  {
    try
    {
      if (op.run())
        return true;
      lastError = client.getReplyString();
    }
    catch (Exception e)
    {
      lastError = String.valueOf(e.getMessage());
    }
    return false;
  }

  public boolean Connect()
  {
    listing = null;
    return call(() -> {
      client.setConnectTimeout(connectTimeout * 1000);
      client.connect(hostname, port);
      if (!client.login(username, password))
      {
        String reply = client.getReplyString();
        client.disconnect();
        throw new Exception(reply.trim());
      }
      setMode();
      return client.setFileType(FTP.BINARY_FILE_TYPE);
    });
  }

  public boolean Disconnect()
  {
    return call(() -> {
      client.logout();
      client.disconnect();
      return true;
    });
  }

  private FTPFile file(int index) throws Exception
  {
    if (listing == null)
      get_NumFilesAndDirs();
    return listing[index];
  }

  // Lists the current remote folder; the getters by index read this listing
  public int get_NumFilesAndDirs()
  {
    if (!call(() -> (listing = client.listFiles()) != null))
      return -1;
    int n = 0;
    for (FTPFile f : listing)
      if (f != null && !f.getName().equals(".") && !f.getName().equals(".."))
        listing[n++] = f;
    listing = java.util.Arrays.copyOf(listing, n);
    return n;
  }

  public boolean GetIsDirectory(int index)
  {
    return call(() -> file(index).isDirectory());
  }

  public boolean GetFilename(int index, CkString name)
  {
    return call(() -> { name.append(file(index).getName()); return true; });
  }

  public int GetSize(int index)
  {
    try
    {
      return (int)file(index).getSize();
    }
    catch (Exception e)
    {
      lastError = String.valueOf(e.getMessage());
      return -1;
    }
  }

  public boolean GetLastModifiedTime(int index, SYSTEMTIME time)
  {
    return call(() -> { time.set(file(index).getTimestamp().getTime()); return true; });
  }

  public boolean RenameRemoteFile(String from, String to)
  {
    listing = null;
    return call(() -> client.rename(from, to));
  }

  public boolean PutFile(String localPath, String remotePath)
  {
    listing = null;
    return call(() -> {
      try (InputStream in = new FileInputStream(localPath))
      {
        return client.storeFile(remotePath, in);
      }
    });
  }

  public boolean GetFile(String remotePath, String localPath)
  {
    return call(() -> {
      try (OutputStream out = new FileOutputStream(localPath))
      {
        return client.retrieveFile(remotePath, out);
      }
    });
  }

  public boolean SetTypeAscii()
  {
    return call(() -> client.setFileType(FTP.ASCII_FILE_TYPE));
  }

  public boolean SetTypeBinary()
  {
    return call(() -> client.setFileType(FTP.BINARY_FILE_TYPE));
  }

  public boolean DeleteRemoteFile(String path)
  {
    listing = null;
    return call(() -> client.deleteFile(path));
  }

  public boolean ChangeRemoteDir(String path)
  {
    listing = null;
    return call(() -> client.changeWorkingDirectory(path));
  }

  public boolean CreateRemoteDir(String path)
  {
    listing = null;
    return call(() -> client.makeDirectory(path));
  }

  public boolean RemoveRemoteDir(String path)
  {
    listing = null;
    return call(() -> client.removeDirectory(path));
  }

  // Sends a raw command; the server's reply goes to reply
  public boolean SendCommand(String cmd, CkString reply)
  {
    return call(() -> {
      int code = client.sendCommand(cmd);
      reply.append(client.getReplyString().trim());
      return !FTPReply.isNegativePermanent(code);
    });
  }
}
