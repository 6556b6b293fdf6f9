package com.DalvoDor;

// Holds the main Service of the activity (or of a worker service) and passes app events to its web app
public class ViewController
{
  public Service mainSvc;

  public ViewController()
  {
    mainSvc = new Service();

    if (Glb.theApp instanceof AppActivity)
      mainSvc.show(false);
  }

  public void OnCheckPermissionResult(String permission, String result)
  {
    mainSvc.CallWebEntryPoint("OnCheckPermissionResult", permission, result);
  }

  public void OnBarcodeScanResult(String code, String message)
  {
    mainSvc.CallWebEntryPoint("OnBarcodeScanResult", code, message);
  }

  public void enterBackground()
  {
    mainSvc.CallWebEntryPoint("OnEnterBackground");
  }

  public void exitBackground()
  {
    mainSvc.CallWebEntryPoint("OnExitBackground");
  }

  public void _ViewController()
  {
    mainSvc.WebUI.destroy();
    mainSvc = null;
  }
}
