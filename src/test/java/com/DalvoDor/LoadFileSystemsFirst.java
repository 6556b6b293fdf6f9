package com.DalvoDor;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.notification.RunListener;

/**
 * Loads the installed file system providers (sshd-sftp adds one) before Robolectric's sandbox starts, so that
 * they come from one class loader: loaded first inside the sandbox, sshd's provider fails with a ClassCastException.
 */
public class LoadFileSystemsFirst extends RunListener
{
  public LoadFileSystemsFirst()
  {
    FileSystemProvider.installedProviders();
  }
}
