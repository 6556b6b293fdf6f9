// Stand-in for Chilkat's CkSFtp (the library is not served): the members IDFTP calls, handed on to
// JSch (com.github.mwiede:jsch). Handles name a remote path. UnlockComponent makes and accepts no key.
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Maps the SFTP calls onto one JSch session and one sftp channel: Connect stores the host and
 * port, an Authenticate call opens the session, InitializeSftp opens a channel on it, and the file
 * calls then use that channel. Failures caught in call come back as false or null, with the
 * exception's message kept for lastErrorText.
 */
public class CkSFtp
{
  private JSch jsch = new JSch();
  private Session session;
  private ChannelSftp channel;
  private String host, lastError = "";
  private int port, connectTimeoutMs;
  private HashMap<String, String> handles = new HashMap<String, String>();
  private int lastHandle = 0;

  public boolean UnlockComponent(String code) { return false; }
  public String lastErrorText() { return lastError; }
  public void put_ConnectTimeoutMs(int value) { connectTimeoutMs = value; }

  public boolean get_IsConnected()
  {
    // Unlike Chilkat, where Connect alone makes the connection, this stays false after Connect
    // until an Authenticate call has opened the JSch session.
    return session != null && session.isConnected();
  }

  private interface Op { boolean run() throws Exception; }

  private boolean call(Op op)
  {
    try
    {
      return op.run();
    }
    catch (Exception e)
    {
      lastError = String.valueOf(e.getMessage());
      return false;
    }
  }

  // JSch opens the connection when it authenticates: here the server is only checked to be there
  public boolean Connect(String host, int port)
  {
    this.host = host;
    this.port = port;
    return call(() -> {
      try (java.net.Socket s = new java.net.Socket())
      {
        s.connect(new java.net.InetSocketAddress(host, port), connectTimeoutMs);
      }
      return true;
    });
  }

  private boolean authenticate(String login, String password)
  {
    return call(() -> {
      session = jsch.getSession(login, host, port);
      session.setConfig("StrictHostKeyChecking", "no");
      if (password != null)
        session.setPassword(password);
      session.connect(connectTimeoutMs);
      return true;
    });
  }

  public boolean AuthenticatePw(String login, String password)
  {
    return authenticate(login, password);
  }

  public boolean AuthenticatePk(String login, CkSshKey key)
  {
    return call(() -> {
      jsch.removeAllIdentity();
      jsch.addIdentity(login, key.privateKey.getBytes(StandardCharsets.UTF_8), null,
                       (key.password == null) ? null : key.password.getBytes(StandardCharsets.UTF_8));
      return true;
    }) && authenticate(login, null);
  }

  public boolean InitializeSftp()
  {
    return call(() -> {
      channel = (ChannelSftp)session.openChannel("sftp");
      channel.connect(connectTimeoutMs);
      return true;
    });
  }

  public void Disconnect()
  {
    if (channel != null)
      channel.disconnect();
    if (session != null)
      session.disconnect();
    channel = null;
    session = null;
  }

  private String handle(String path)
  {
    String h = "h" + (++lastHandle);

    handles.put(h, path);
    return h;
  }

  // Opening for reading needs the file to be there; for writing the file is made on upload
  public String openFile(String path, String access, String createDisposition)
  {
    if (access.equals("readOnly") && !call(() -> channel.stat(path) != null))
      return null;
    return handle(path);
  }

  public String openDir(String path)
  {
    return call(() -> channel.stat(path).isDir()) ? handle(path) : null;
  }

  public boolean CloseHandle(String h)
  {
    return handles.remove(h) != null;
  }

  public boolean UploadFile(String h, String localPath)
  {
    return call(() -> { channel.put(localPath, handles.get(h)); return true; });
  }

  public boolean DownloadFile(String h, String localPath)
  {
    return call(() -> { channel.get(handles.get(h), localPath); return true; });
  }

  public CkSFtpDir ReadDir(String h)
  {
    CkSFtpDir dir = new CkSFtpDir();

    if (!call(() -> {
      for (Object o : (Vector<?>)channel.ls(handles.get(h)))
      {
        ChannelSftp.LsEntry e = (ChannelSftp.LsEntry)o;

        if (!e.getFilename().equals(".") && !e.getFilename().equals(".."))
          dir.files.add(new CkSFtpFile(e.getFilename(), e.getAttrs().isDir(), e.getAttrs().getSize(), new Date(e.getAttrs().getMTime() * 1000L)));
      }
      return true;
    }))
      return null;
    return dir;
  }

  public boolean RenameFileOrDir(String from, String to)
  {
    return call(() -> { channel.rename(from, to); return true; });
  }

  public boolean RemoveFile(String path)
  {
    return call(() -> { channel.rm(path); return true; });
  }

  public boolean CreateDir(String path)
  {
    return call(() -> { channel.mkdir(path); return true; });
  }

  public boolean RemoveDir(String path)
  {
    return call(() -> { channel.rmdir(path); return true; });
  }
}
