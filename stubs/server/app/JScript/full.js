// Sample web app: answers the shell's entry points and keeps a list of notes in a web database
var RD3_DesktopManager = { WebEntryPoint: {} };

function show(text)
{
  var out = document.getElementById("out");
  if (out)
    out.textContent = text;
}

RD3_DesktopManager.WebEntryPoint.OnReceiveNotification = function (title, text, payload) { show(title + ": " + text); };
RD3_DesktopManager.WebEntryPoint.OnBarcodeScanResult = function (code, message) { show(code || message); };
RD3_DesktopManager.WebEntryPoint.OnBackButton = function () { history.back(); };

window.onload = function ()
{
  var db = openDatabase("notes", "1.0", "Notes", 65536);
  db.transaction(function (tx)
  {
    tx.executeSql("CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY, text TEXT)", []);
    tx.executeSql("INSERT INTO notes (text) VALUES (?)", ["started " + new Date()]);
    tx.executeSql("SELECT COUNT(*) AS n FROM notes", [], function (tx, rs) { show(rs.rows.item(0).n + " starts"); });
  });
};
