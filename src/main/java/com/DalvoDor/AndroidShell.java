/*
 * Lets JavaScript in a web view drive background workers and local SQLite databases through
 * methods exposed with @JavascriptInterface. Open databases live in a table keyed by a
 * caller-chosen name: OpenDatabase adds an entry, the transaction, query and RowsAffected methods
 * look that name up, and CloseDatabase removes it. ExecuteQuery writes the values into the SQL
 * text in place of the '?' placeholders and returns JSON text built in a shared buffer. For a
 * SELECT this is the rows, for any other statement an empty string, and on error a quoted message.
 * ExecuteMultiQuery runs a batch through ExecuteQuery and stops at the first non-empty result.
 */
package com.DalvoDor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidShell    
{
  public static final String interfaceName = "AndroidShell";

  /**
   * Every database method looks its name up here, so OpenDatabase must come first; an unknown name
   * gives null and the call fails.
   */
  Hashtable<String, SQLiteDatabase> databases = new Hashtable<String, SQLiteDatabase>();
  /**
   * Shared by every ExecuteQuery call and cleared at its start, so the returned string holds only
   * that call's output.
   */
  StringBuilder json = new StringBuilder();
  
  @JavascriptInterface
  public int StartWorker(String fileName)
  {
    IDWebWorker wrk = ((AppActivity)Glb.theApp).wrkMan.StartWorker(fileName);

    // 0 tells JavaScript that no worker was started; otherwise the new worker's ID, used by
    // StopWorker and SendMessageToWorker.
    return (wrk == null) ? 0 : wrk.workerID;
  }
  
  @JavascriptInterface
  public boolean StopWorker(int wrkID)
  {
    return ((AppActivity)Glb.theApp).wrkMan.StopWorker(wrkID);
  }
  
  @JavascriptInterface
  public void SendMessageToWorker(int wrkID, String msg)
  {
    ((AppActivity)Glb.theApp).wrkMan.SendMessageToWorker(wrkID, msg);
  }
  
  @JavascriptInterface
  public void SendMessageToMain(String msg)
  {
    ((WorkerService)Glb.theApp).SendJSMessageToMain(msg);
  }
  
  @JavascriptInterface
  public String OpenDatabase(String dbName, String dbLocation, String dbPassword, int dbSize)
  {
    String dbPath = Glb.getViewController().mainSvc.dbSQLiteDBPath(dbName);
    
    try
    {
      SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
      // Opening a name that is already open replaces the entry and closes the earlier handle, so
      // each name maps to one handle.
      SQLiteDatabase old = databases.put(dbName, db);
      if (old != null)
        old.close();

      return dbPath;      
    }
    catch (Exception e)
    {
      // null tells JavaScript the open failed; on success the caller gets the path that was used.
      return null;
    }
  }
  
  @JavascriptInterface
  public void BeginTransaction(String dbName)
  {
    databases.get(dbName).beginTransaction();
  }
  
  @JavascriptInterface
  public void EndTransaction(String dbName)
  {
    // Nothing to do: transactions are closed by CommitTransaction or RollbackTransaction
  }
  
  @JavascriptInterface
  public void CommitTransaction(String dbName)
  {
    // Marking success before endTransaction makes it commit; endTransaction alone rolls back.
    databases.get(dbName).setTransactionSuccessful();
    databases.get(dbName).endTransaction();
  }
  
  @JavascriptInterface
  public void RollbackTransaction(String dbName)
  {
    // Ending without marking the transaction successful rolls it back
    databases.get(dbName).endTransaction();
  }
  
  @JavascriptInterface
  public String ExecuteQuery(String dbName, String sql, String params)
  {
    json.setLength(0);
    
    try
    {
      SQLiteDatabase db = databases.get(dbName);
      Object [] args = null;
      
      // "{}" is treated the same as no parameters.
      if ((params != null) && !params.equals("{}"))
      {
        // Wrapping the text lets one parse accept either an array or an object; org.json accepts
        // the single-quoted key.
        JSONObject wrapper = new JSONObject("{'params':" + params + "}");
        Object values = wrapper.opt("params");
        
        if (values instanceof JSONArray)
        {
          JSONArray arr = (JSONArray)values;
          
          args = new Object[arr.length()];
          
          for (int i = 0; i < arr.length(); i++)
            args[i] = arr.get(i);
        }
        else if (values instanceof JSONObject)
        {
          // An array-like object with a "length" key and keys "0", "1", and so on; args is sized
          // from "length".
          JSONObject jobj = (JSONObject)values;
          
          args = new Object[jobj.getInt("length")];
          for (int i = 0; i < jobj.length()-1; i++)
            args[i] = jobj.get(String.valueOf(i));
        }
      }
      
      String statement = sql;
      
      if (args != null)
      {
        StringBuilder sb = new StringBuilder(sql);
        boolean insideString = false;
        
        // Each '?' outside a single-quoted literal takes the next value, with j counting
        // placeholders; for "a=? AND b='?'" with [5] the result is "a=5 AND b='?'", and a doubled
        // '' toggles twice, so literals stay tracked.
        for (int i = 0, j = 0; i < sb.length(); i++)
        {
          if (sb.charAt(i) == '\'')
            insideString = !insideString;
          else if (sb.charAt(i) == '?')
          {
            if (!insideString)
            {
              Object o = args[j++];
              
              // Quote strings and any other non numeric, non boolean, non null values for non parametrized queries
              if (!(o instanceof Number) && !(o instanceof Boolean) && (o != JSONObject.NULL))
                o = "'" + o.toString().replaceAll("'", "''") + "'";

              // Replace parameter placeholder by value
              sb.replace(i, i + 1, o.toString());
              // Skips past the inserted text so a quote or '?' inside a value is not scanned
              // again; the loop's i++ passes its last character.
              i += (o.toString().length() - 1);
            }
          }
        }
        statement = sb.toString();
      }
      statement = statement.trim();
      
      // Only statements starting with SELECT, in any case, return rows; everything else runs
      // through execSQL and leaves the buffer empty.
      if (statement.regionMatches(true, 0, "SELECT", 0, 6))
      {
        Cursor c = db.rawQuery(statement, null);
              
        c.moveToFirst();
        json.append('[');

        int n = c.getCount();
        int m = c.getColumnCount();
          
        for (int i = 0; i < n; i++)
        {
          // Column names are written once, before the first row, and each row then follows a
          // comma: [["id","name"],[1,"a"]]. With no rows the output is just [] with no header.
          if (i == 0)
          {
            json.append('[');
            for (int j = 0; j < m; j++)
            {
              if (j > 0)
                json.append(',');

              json.append('"').append(c.getColumnName(j)).append('"');
            }
            json.append(']');
          }
          json.append(",[");

          for (int j = 0; j < m; j++)
          {
              if (j > 0)
                json.append(',');

              switch (c.getType(j))
              {
                case Cursor.FIELD_TYPE_NULL:
                  json.append("null");
                  break;
                case Cursor.FIELD_TYPE_INTEGER:
                  json.append(c.getLong(j));
                  break;
                case Cursor.FIELD_TYPE_FLOAT:
                  json.append(c.getDouble(j));
                  break;
                case Cursor.FIELD_TYPE_STRING:
                  json.append('"');
                  
                  String value = c.getString(j);
                  int start = 0;
                  
                  for (int k = 0; k < value.length(); k++)
                  {
                    char ch = value.charAt(k);
                      
                    if (Character.isISOControl(ch))
                    {
                      // Control characters are escaped as \\u sequences
                      if (start < k)
                        json.append(value.substring(start, k));
                      
                      start = k + 1;
                      
                      json.append("\\u").append(String.format("%04x", (int)ch));
                    }
                    else if ((ch == '"') || (ch == '\\'))
                    {
                      if (start < k)
                        json.append(value.substring(start, k));
                      
                      start = k + 1;
                      
                      json.append('\\').append(ch);
                    }
                  }
                  // start is 0 when nothing was escaped, so the whole value is copied; otherwise
                  // only the tail after the last escape.
                  if (start == 0)
                    json.append(value);
                  else
                    json.append(value.substring(start));
                  
                  json.append('"');
                  
                  break;
                case Cursor.FIELD_TYPE_BLOB:
                  // Blob values are not serialized: the cell is null
                  json.append("null");
                  break;
              }
          }
          json.append(']');

          c.moveToNext();
        }
        json.append(']');
        
        c.close();
      }
      else
      {
        db.execSQL(statement);
      }
    }
    catch (Exception e)
    {
      // The message is appended after anything already written, such as a SELECT that failed part
      // way.
      json.append(JSONObject.quote(e.getLocalizedMessage()));
    }

    return json.toString(); 
  }
  
  @JavascriptInterface
  public String ExecuteMultiQuery(String dbName, String queries)
  {
    try
    {
      // Each element holds "sql" and "args" strings; args is parsed again by ExecuteQuery.
      JSONArray arr = new JSONArray(queries);

      for (int i = 0; i < arr.length(); i++)
      {
        JSONObject q = (JSONObject)arr.get(i);
        String res = ExecuteQuery(dbName, q.getString("sql"), q.getString("args"));

        // Error text and SELECT output both end the batch; "OK" comes back only if every statement
        // gave an empty result.
        if (res.length() > 0)
          return res;
      }
      return "OK";
    }
    catch (Exception e)
    {
      return e.getLocalizedMessage();
    }
  }
  
  @JavascriptInterface
  public void CloseDatabase(String dbName)
  {
    SQLiteDatabase db = databases.remove(dbName);
    // The entry is removed before closing, so the name is free for a later OpenDatabase.
    db.close();
  }
  
  @JavascriptInterface
  public int RowsAffected(String dbName)
  {
    SQLiteDatabase db = databases.get(dbName);
    // changes() counts the rows changed by the latest INSERT, UPDATE or DELETE on this connection,
    // so call this right after that statement.
    Cursor c = db.rawQuery("SELECT changes()", null);
    
    c.moveToFirst();
    int n = c.getInt(0);
    
    c.close();
    return n;
  }
  
  @JavascriptInterface
  public String PendingJS()
  {
    return Glb.getViewController().mainSvc.WebUI.GetPendingJS();
  }
}
