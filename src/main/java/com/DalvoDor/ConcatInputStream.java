/*
 * Joins queued input streams into one, read in order. Producers call addInputStream and then
 * lastInputStreamAdded. While the queue is empty, read waits on the object's monitor, so -1 comes
 * only once the queue is drained and the end has been announced.
 */
package com.DalvoDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.LinkedList;

// Reads its streams one after another; until lastInputStreamAdded() a reader at the end waits for more
public class ConcatInputStream extends InputStream
{
  private LinkedList<InputStream> streams = new LinkedList<InputStream>();
  private boolean complete = false;

  public synchronized void addInputStream(InputStream in)
  {
    streams.add(in);
    notifyAll();
  }

  public synchronized void lastInputStreamAdded()
  {
    complete = true;
    notifyAll();
  }

  @Override
  public int read() throws IOException
  {
    byte[] one = new byte[1];

    return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xFF);
  }

  @Override
  public synchronized int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
      return 0;

    for (;;)
    {
      while (streams.isEmpty())
      {
        if (complete)
          return -1;
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException();
        }
      }

      int n = streams.getFirst().read(b, off, len);

      if (n >= 0)
        return n;
      // A stream at its end is closed and dropped, and the loop moves to the next one, so an empty
      // stream in the middle never returns -1.
      streams.removeFirst().close();
    }
  }
}
