// Stand-in for Chilkat's CkSFtpDir (the library is not served): the listing read by CkSFtp.ReadDir.
package com.chilkatsoft;

import java.util.ArrayList;

public class CkSFtpDir
{
  ArrayList<CkSFtpFile> files = new ArrayList<CkSFtpFile>();

  public int get_NumFilesAndDirs()
  {
    return files.size();
  }

  public CkSFtpFile GetFileObject(int index)
  {
    return (index >= 0 && index < files.size()) ? files.get(index) : null;
  }
}
