// Web workers simulated by the shell: each worker runs in a worker service's page (Worker.html)
if (typeof IDWorkerPage == "undefined")
{
  // Page side
  var IDWorkers = {};

  Worker = function (url)
  {
    this.id = AndroidShell.StartWorker(url);
    IDWorkers[this.id] = this;
  };

  Worker.prototype.postMessage = function (data)
  {
    AndroidShell.SendMessageToWorker(this.id, JSON.stringify(data));
  };

  Worker.prototype.terminate = function ()
  {
    AndroidShell.StopWorker(this.id);
    delete IDWorkers[this.id];
  };

  notifyonmessage = function (data, workerID)
  {
    var w = IDWorkers[workerID];
    if (w && w.onmessage)
      w.onmessage({ data: data });
  };
}
else
{
  // Worker page side
  notifyonmessage = function (data)
  {
    if (typeof onmessage == "function")
      onmessage({ data: data });
  };

  postMessage = function (data)
  {
    AndroidShell.SendMessageToMain(JSON.stringify(data));
  };

  importScripts = function ()
  {
    for (var i = 0; i < arguments.length; i++)
    {
      var req = new XMLHttpRequest();
      req.open("GET", arguments[i], false);
      req.send();
      (0, eval)(req.responseText);
    }
  };
}
