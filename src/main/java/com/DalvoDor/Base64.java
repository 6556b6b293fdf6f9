package com.DalvoDor;

import java.io.UnsupportedEncodingException;

// Base64 helpers for the headers of the AndroidShell requests sent by web workers
public class Base64
{
  public static String decode(String text, String charset) throws UnsupportedEncodingException
  {
    return new String(android.util.Base64.decode(text, android.util.Base64.DEFAULT), charset);
  }
}
