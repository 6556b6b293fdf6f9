/*
 * Tests IDFTP against in-process servers: an Apache FtpServer with one user who has write rights,
 * and an Apache SSHD server with an SFTP subsystem over a temporary folder. fileOperations runs
 * the same create, upload, list, rename, download and delete sequence over either protocol. The
 * SFTP test also logs in with an RSA key made by JSch. The last test runs asynchronous transfers
 * inside the app and waits for the IWFiles event script in the WebView.
 */
package com.DalvoDor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpTest
{
  File root, local;

  FtpServer ftpServer(int port) throws Exception
  {
    // Each call makes a fresh temporary home folder and stores it in root, which fileOperations
    // later checks is empty.
    root = Files.createTempDirectory("ftp").toFile();
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setPort(port);
    sf.addListener("default", lf.createListener());
    BaseUser user = new BaseUser();
    user.setName("user");
    user.setPassword("secret");
    user.setHomeDirectory(root.getPath());
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    // Saving this user makes user and secret a valid login; the FTP test expects a wrong password
    // to be refused with 530.
    sf.getUserManager().save(user);
    FtpServer server = sf.createServer();
    server.start();
    return server;
  }

  SshServer sftpServer(String authorizedKey) throws Exception
  {
    root = Files.createTempDirectory("sftp").toFile();
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("localhost");
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    // Passwords are compared directly. A key is accepted only if its OpenSSH text form equals the
    // given public key line, which the caller trims.
    sshd.setPasswordAuthenticator((u, p, s) -> u.equals("user") && p.equals("secret"));
    sshd.setPublickeyAuthenticator((u, k, s) -> u.equals("user") && PublicKeyEntry.toString(k).equals(authorizedKey));
    sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    // The virtual file system roots every session at root, so the remote folder "." is that
    // folder.
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
    sshd.start();
    return sshd;
  }

  int freePort() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read before the socket closes.
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  // The file operations that FTP and SFTP share, in the remote folder "."
  void fileOperations(IDFTP ftp) throws Exception
  {
    local = Files.createTempDirectory("local").toFile();
    // up.txt holds 6 bytes, hello plus a newline, which is the size expected from the listing.
    File up = new File(local, "up.txt");
    Files.write(up.toPath(), "hello\n".getBytes());
    ftp.CreateRemoteDir("docs");
    ftp.PutFile(up.getPath(), "a.txt", false);
    ftp.ChangeRemoteDir(".");
    assertEquals(2, ftp.GetNumFiles());
    // Listing order isn't assumed: the file's index is found by name, and docs is the other index,
    // 1 - file.
    int file = ftp.GetFileName(0).equals("a.txt") ? 0 : 1;
    assertEquals("docs", ftp.GetFileName(1 - file));
    assertTrue(ftp.GetIsDirectory(1 - file));
    assertFalse(ftp.GetIsDirectory(file));
    assertEquals(6, ftp.GetFileSize(file));
    Calendar date = Calendar.getInstance();
    date.setTime(ftp.GetFileDateTime(file));
    // Only the year of the file date is checked, against the current year.
    assertEquals(Calendar.getInstance().get(Calendar.YEAR), date.get(Calendar.YEAR));

    // The rename also moves the file into docs, which must then be emptied before RemoveRemoteDir.
    ftp.RenameRemoteFile("a.txt", "docs/b.txt");
    ftp.GetFile("docs/b.txt", local + "/down.txt", false);
    assertEquals("hello\n", new String(Files.readAllBytes(new File(local, "down.txt").toPath())));
    ftp.DeleteRemoteFile("docs/b.txt");
    ftp.RemoveRemoteDir("docs");
    assertEquals(0, root.list().length);
    try
    {
      // A missing remote file must throw, with a message more than 3 characters longer than the
      // bare FTP GetFile error prefix, so some detail follows it.
      ftp.GetFile("missing.txt", local + "/m.txt", false);
      fail();
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage(), e.getMessage().length() > "FTP GetFile error: ".length() + 3);
    }
  }

  @Test
  public void ftpConnectsListsAndMovesFiles() throws Exception
  {
    int port = freePort();
    FtpServer server = ftpServer(port);
    try
    {
      IDFTP ftp = new IDFTP();
      try
      {
        // A wrong password must fail with the server's 530 reply in the message.
        ftp.Connect("localhost", "user", "wrong", 5, port);
        fail();
      }
      catch (Exception e)
      {
        assertTrue(e.getMessage(), e.getMessage().startsWith("FTP connect error: 530"));
      }
      ftp.Connect("localhost", "user", "secret", 5, port);
      assertTrue(ftp.IsConnected());
      // Passive mode is expected to be on by default for FTP.
      assertTrue(ftp.PassiveMode());
      fileOperations(ftp);
      // After switching to active mode and transfer type 0, the emptied folder lists no entries,
      // and PWD returns the raw 257 reply showing the home as /.
      ftp.set_PassiveMode(false);
      ftp.SetTransferType(0);
      assertEquals(0, ftp.GetNumFiles());
      assertTrue(ftp.SendCommand("PWD").startsWith("257 \"/\""));
      ftp.Disconnect();
      assertFalse(ftp.IsConnected());
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  public void sftpConnectsWithPasswordOrKey() throws Exception
  {
    // A 2048-bit RSA pair from JSch; its public half in OpenSSH text is what the server accepts.
    KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
    ByteArrayOutputStream pub = new ByteArrayOutputStream();
    key.writePublicKey(pub, "");
    SshServer server = sftpServer(pub.toString().trim());
    try
    {
      IDFTP ftp = new IDFTP();
      ftp.set_UseSSH(true);
      ftp.Connect("localhost", "user", "secret", 5, server.getPort());
      fileOperations(ftp);
      // PassiveMode, SetTransferType and SendCommand must throw with these exact messages over
      // SFTP.
      try { ftp.PassiveMode(); fail(); } catch (Exception e) { assertEquals("PassiveMode not supported for SFTP", e.getMessage()); }
      try { ftp.SetTransferType(1); fail(); } catch (Exception e) { assertEquals("SetTransferType not supported for SFTP.", e.getMessage()); }
      try { ftp.SendCommand("PWD"); fail(); } catch (Exception e) { assertEquals("SendCommand not supported for SFTP.", e.getMessage()); }
      ftp.Disconnect();
      assertFalse(ftp.IsConnected());

      File keyFile = new File(local, "id_rsa");
      key.writePrivateKey(keyFile.getPath());
      // With sshKey set, an empty password logs in by key. The user other is refused, with a
      // message starting with AuthenticatePk error.
      ftp.sshKey = keyFile.getPath();
      ftp.Connect("localhost", "user", "", 5, server.getPort());
      ftp.ChangeRemoteDir(".");
      assertEquals(0, ftp.GetNumFiles());
      ftp.Disconnect();
      try
      {
        ftp.Connect("localhost", "other", "", 5, server.getPort());
        fail();
      }
      catch (Exception e)
      {
        assertTrue(e.getMessage(), e.getMessage().startsWith("AuthenticatePk error: "));
      }
    }
    finally
    {
      server.stop();
    }
  }

  String waitForJS(IDWebView web) throws Exception
  {
    // Polls up to 100 times, 50 ms apart (about 5 seconds), running main-looper work each round,
    // until the last script mentions IWFiles. The last script is returned either way.
    for (int i = 0; i < 100 && !String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("IWFiles"); i++)
    {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  @Test
  public void asyncTransfersTellThePage() throws Exception
  {
    // This test builds its own activity so that a WebView exists to receive the transfer events.
    AppActivity app = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    IDWebView web = app.viewController.mainSvc.WebUI;
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    int port = freePort();
    FtpServer server = ftpServer(port);
    try
    {
      File data = new File(app.getFilesDir(), "Data/big.bin");
      // 4 << 20 is 4194304 bytes, the size the completion event must report.
      Files.write(data.toPath(), new byte[4 << 20]);
      IDFTP ftp = new IDFTP();
      ftp.Connect("localhost", "user", "secret", 5, port);
      ftp.PutFile(data.getPath(), "big.bin", true);
      try
      {
        // While the asynchronous PUT runs, a second transfer is refused at once.
        ftp.GetFile("big.bin", data.getPath() + ".2", false);
        fail();
      }
      catch (Exception e)
      {
        assertEquals("Another async operation is pending", e.getMessage());
      }
      // The completion event names PUT, the remote name big.bin, the path /big.bin and the byte
      // count.
      assertEquals("new IDEvent(\"IWFiles\", \"\", null, RD3_Glb.EVENT_ACTIVE, \"\", \"PUT\", \"big.bin\", \"\", \"/big.bin\", null, null, 4194304);", waitForJS(web));
      assertEquals(4 << 20, new File(root, "big.bin").length());

      // Clearing the last script makes waitForJS wait for the GET event instead of finding the PUT
      // one.
      web.evaluateJavascript("none", null);
      ftp.GetFile("big.bin", data.getPath() + ".copy", true);
      // The GET event names the local file big.bin.copy and its path /big.bin.copy.
      assertTrue(waitForJS(web).contains("\"GET\", \"big.bin.copy\", \"\", \"/big.bin.copy\", null, null, 4194304"));
      ftp.Disconnect();
    }
    finally
    {
      server.stop();
    }
  }
}
