/*
 * Implements INFO. doHandleCmd accepts only "info" followed by exactly one name, splits that name
 * into schema and table, and reads first the columns and then the indexes from the connection's
 * DatabaseMetaData. Columns are collected into a buffer first, so an empty result can be reported
 * as not found before any header is written. Index columns are grouped per index name and printed
 * only when there are some. An SQLException is printed as its message instead of propagating.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;
import oracle.dbtools.util.Service;

/**
 * INFO [schema.]table: the table's columns (name, type, nullable) and indexes, from the
 * connection's metadata
 */
public class InfoCmd extends AForAllStmtsCommand {

  public InfoCmd() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    // Returning false leaves statements that are not INFO to other listeners.
    if (!words[0].equalsIgnoreCase("info")) {
      return false;
    }
    if (words.length != 2) {
      ctx.write("Usage: INFO [schema.]table\n");
      return true;
    }
    if (conn == null) {
      ctx.write("SP2-0640: Not connected\n");
      return true;
    }
    try {
      String[] names = words[1].split("\\.");
      // Without a prefix the connection's current schema is used. With "a.b.c" the first part is
      // the schema and the last the table, so middle parts are dropped.
      String schema = names.length > 1 ? Service.handleMixedCase(names[0]) : conn.getSchema();
      String table = Service.handleMixedCase(names[names.length - 1]);
      DatabaseMetaData md = conn.getMetaData();
      StringBuilder columns = new StringBuilder();
      // A null catalog and a null column pattern ask for every column of the table.
      try (ResultSet rs = md.getColumns(null, schema, table, null)) {
        while (rs.next()) {
          // The type reads like NUMBER(10,2) when DECIMAL_DIGITS is positive and like VARCHAR2(30)
          // otherwise. Only an IS_NULLABLE of exactly "YES" shows as Yes.
          columns.append(String.format("%-30s %-30s %s%n", rs.getString("COLUMN_NAME"),
              rs.getString("TYPE_NAME") + "(" + rs.getInt("COLUMN_SIZE")
              + (rs.getInt("DECIMAL_DIGITS") > 0 ? "," + rs.getInt("DECIMAL_DIGITS") : "") + ")", "YES".equals(rs.getString("IS_NULLABLE")) ? "Yes" : "No"));
        }
      }
      if (columns.length() == 0) {
        ctx.write(MessageFormat.format(Messages.getString("Info.NOT_FOUND"), words[1]) + "\n");
        return true;
      }
      ctx.write("TABLE: " + schema + "." + table + "\n\nColumns\n" + String.format("%-30s %-30s %s%n", "NAME", "DATA TYPE", "NULL") + columns);
      Map<String, String> indexes = new LinkedHashMap<>();
      // unique=false asks for all indexes, not only unique ones, and approximate=false asks for
      // exact data.
      try (ResultSet rs = md.getIndexInfo(null, schema, table, false, false)) {
        while (rs.next()) {
          // merge joins one index's columns with ", " in the order the metadata returns them, so
          // two rows for IDX1 give "A, B".
          indexes.merge(rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME"), (a, b) -> a + ", " + b);
        }
      }
      if (!indexes.isEmpty()) {
        ctx.write("\nIndexes\n" + String.format("%-30s %s%n", "INDEX_NAME", "COLUMNS"));
        indexes.forEach((name, cols) -> ctx.write(String.format("%-30s %s%n", name, cols)));
      }
    } catch (SQLException e) {
      ctx.write(e.getMessage() + "\n");
    }
    return true;
  }
}
