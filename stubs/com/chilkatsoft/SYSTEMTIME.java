// Stand-in for Chilkat's SYSTEMTIME (the library is not served): a local date and time out-argument.
package com.chilkatsoft;

import java.util.Calendar;
import java.util.Date;

public class SYSTEMTIME
{
  private Calendar cal = Calendar.getInstance();

  void set(Date date)
  {
    cal.setTime(date);
  }

  public int getWYear() { return cal.get(Calendar.YEAR); }
  public int getWMonth() { return cal.get(Calendar.MONTH) + 1; }
  public int getWDay() { return cal.get(Calendar.DAY_OF_MONTH); }
  public int getWHour() { return cal.get(Calendar.HOUR_OF_DAY); }
  public int getWMinute() { return cal.get(Calendar.MINUTE); }
  public int getWSecond() { return cal.get(Calendar.SECOND); }
}
