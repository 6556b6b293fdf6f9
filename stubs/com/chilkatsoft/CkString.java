// Stand-in for Chilkat's CkString (the library is not served): a text out-argument.
package com.chilkatsoft;

public class CkString
{
  private StringBuilder text = new StringBuilder();

  public void append(String s)
  {
    text.append(s);
  }

  public String getString()
  {
    return text.toString();
  }
}
