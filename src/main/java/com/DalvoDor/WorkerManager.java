/*
 * Hands out worker service classes from a free list, one class per running worker, and keeps the
 * running workers by ID. StartWorker takes the first free class and numbers the worker with the
 * next ID. StopWorker puts back the class that StopService returns. Every method synchronizes on
 * the manager.
 */
package com.DalvoDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// Pool of the worker service classes declared in the manifest, each running one web worker at a time
public class WorkerManager
{
  private ArrayList<Class> freeClasses = new ArrayList<Class>(Arrays.asList(WorkerService1.class));
  private HashMap<Integer, IDWebWorker> workers = new HashMap<Integer, IDWebWorker>();
  private int lastID = 0;

  public synchronized IDWebWorker StartWorker(String fileName)
  {
    if (freeClasses.isEmpty())
    {
      Glb.DLog("[WorkerManager::StartWorker] No worker service free for " + fileName);
      return null;
    }

    try
    {
      // lastID advances and the class leaves the free list only after the constructor succeeds, so
      // a failed start uses up neither.
      IDWebWorker wrk = new IDWebWorker((AppActivity)Glb.theApp, lastID + 1, freeClasses.get(0), fileName);

      lastID++;
      freeClasses.remove(0);
      workers.put(wrk.workerID, wrk);
      return wrk;
    }
    catch (Exception e)
    {
      Glb.DLog("[WorkerManager::StartWorker] " + e);
      return null;
    }
  }

  public synchronized boolean StopWorker(int wrkID)
  {
    IDWebWorker wrk = workers.remove(wrkID);

    if (wrk == null)
      return false;

    freeClasses.add(wrk.StopService(false));
    return true;
  }

  public synchronized void SendMessageToWorker(int wrkID, String msg)
  {
    IDWebWorker wrk = workers.get(wrkID);

    if (wrk != null)
      wrk.SendMessageToService(msg);
  }

  public synchronized void Terminate()
  {
    for (Integer wrkID : new ArrayList<Integer>(workers.keySet()))
      StopWorker(wrkID);
  }
}
