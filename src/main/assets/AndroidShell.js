// Where no AndroidShell interface exists (web workers), one whose database calls are synchronous
// same-domain requests, answered by the shell (IDWebView.handleShellCommand)
if (typeof AndroidShell == "undefined")
{
  var AndroidShell = (function ()
  {
    function b64(s)
    {
      return btoa(unescape(encodeURIComponent(s == null ? "" : String(s))));
    }

    function call(name, a0, a1, a2)
    {
      var req = new XMLHttpRequest();
      req.open("GET", location.protocol + "//" + location.host + "/?WCI=AndroidShell", false);
      req.setRequestHeader("functName", name);
      req.setRequestHeader("workerID", String(typeof workerID == "undefined" ? 0 : workerID));
      req.setRequestHeader("arg0", b64(a0));
      req.setRequestHeader("arg1", b64(a1));
      req.setRequestHeader("arg2", b64(a2));
      req.send();
      return req.responseText;
    }

    function caller(name)
    {
      return function (a0, a1, a2) { return call(name, a0, a1, a2); };
    }

    return {
      OpenDatabase: caller("OpenDatabase"),
      CloseDatabase: caller("CloseDatabase"),
      BeginTransaction: caller("BeginTransaction"),
      CommitTransaction: caller("CommitTransaction"),
      EndTransaction: caller("EndTransaction"),
      RollbackTransaction: caller("RollbackTransaction"),
      RowsAffected: function (dbName) { return parseInt(call("RowsAffected", dbName), 10); },
      ExecuteQuery: caller("ExecuteQuery"),
      ExecuteMultiQuery: caller("ExecuteMultiQuery")
    };
  })();
}
