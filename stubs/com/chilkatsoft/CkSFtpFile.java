// Stand-in for Chilkat's CkSFtpFile (the library is not served): one entry of a CkSFtpDir.
package com.chilkatsoft;

import java.util.Date;

public class CkSFtpFile
{
  private String name;
  private boolean isDirectory;
  private long size;
  private Date modified;

  CkSFtpFile(String name, boolean isDirectory, long size, Date modified)
  {
    this.name = name;
    this.isDirectory = isDirectory;
    this.size = size;
    this.modified = modified;
  }

  public boolean get_IsDirectory() { return isDirectory; }
  public int get_Size32() { return (int)size; }
  public void get_Filename(CkString out) { out.append(name); }
  public void get_LastModifiedTime(SYSTEMTIME time) { time.set(modified); }
}
