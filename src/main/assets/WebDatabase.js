// openDatabase over the shell's AndroidShell interface: the databases lie in the app's folders
function openDatabase(name, version, displayName, size)
{
  AndroidShell.OpenDatabase(name, null, null, size || 0);
  return new WebDatabase(name);
}

function WebDatabase(name)
{
  this.name = name;
}

WebDatabase.prototype.transaction = function (callback, errorCallback, successCallback)
{
  var name = this.name;

  setTimeout(function ()
  {
    var tx = new WebDatabaseTransaction(name), error = null;

    AndroidShell.BeginTransaction(name);
    try
    {
      callback(tx);
      while (tx.queue.length && !error)
        error = tx.run(tx.queue.shift());
    }
    catch (ex)
    {
      error = { code: 0, message: String(ex) };
    }

    if (error)
    {
      AndroidShell.RollbackTransaction(name);
      if (errorCallback)
        errorCallback(error);
    }
    else
    {
      AndroidShell.CommitTransaction(name);
      if (successCallback)
        successCallback();
    }
  }, 0);
};

WebDatabase.prototype.readTransaction = WebDatabase.prototype.transaction;

function WebDatabaseTransaction(name)
{
  this.name = name;
  this.queue = [];
}

WebDatabaseTransaction.prototype.executeSql = function (sql, args, callback, errorCallback)
{
  this.queue.push({ sql: sql, args: args || [], callback: callback, errorCallback: errorCallback });
};

// Runs one statement and calls its callbacks; answers the error that ends the transaction, if any
WebDatabaseTransaction.prototype.run = function (st)
{
  var res = String(AndroidShell.ExecuteQuery(this.name, st.sql, JSON.stringify(st.args)));

  if (res.charAt(0) == '"')
  {
    var error = { code: 5, message: JSON.parse(res) };

    // An error callback that answers false lets the transaction go on
    if (st.errorCallback && st.errorCallback(this, error) === false)
      return null;
    return error;
  }

  var data = res.length ? JSON.parse(res) : [], cols = data[0] || [], rows = [];
  for (var i = 1; i < data.length; i++)
  {
    var row = {};
    for (var j = 0; j < cols.length; j++)
      row[cols[j]] = data[i][j];
    rows.push(row);
  }

  var rs = { rows: { length: rows.length, item: function (i) { return rows[i]; } }, rowsAffected: 0 };
  if (!/^\s*select/i.test(st.sql))
    rs.rowsAffected = Number(AndroidShell.RowsAffected(this.name));
  if (/^\s*insert/i.test(st.sql))
    rs.insertId = JSON.parse(String(AndroidShell.ExecuteQuery(this.name, "SELECT last_insert_rowid()", "[]")))[1][0];

  if (st.callback)
    st.callback(this, rs);
  return null;
};
