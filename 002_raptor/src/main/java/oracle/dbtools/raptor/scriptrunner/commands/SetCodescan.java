package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET CODESCAN ON|OFF: when on, each SQL and PL/SQL statement is checked with the SQL grammar first
 * and a warning with the error's line and column is shown before it runs
 */
public class SetCodescan extends CommandListener {
  /**
   * Shared by all contexts. It is read and set only under the class lock, so the all-statements
   * listener is registered once.
   */
  private static boolean scanning = false;

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // Handles SET CODESCAN by its subtype and SHOW CODESCAN by its text.
    if (cmd.getStmtSubType() != SQLCommand.StmtSubType.G_S_SET_CODESCAN && !cmd.getSql().trim().matches("(?i)sho\\w*\\s+codescan")) {
      return false;
    }
    SetSQLPrompt.onOff(ctx, cmd, "sqlcl.codescan", "codescan");
    synchronized (SetCodescan.class) {
      // the statements themselves are seen by an instance listening to every command
      if (!scanning) {
        scanning = true;
        // Registering the class makes another instance receive beginEvent for every statement.
        CommandRegistry.addForAllStmtsListener(SetCodescan.class, SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
      }
    }
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // Scans only when the property is Boolean TRUE, and only SQL or PL/SQL statements.
    if (Boolean.TRUE.equals(ctx.getProperty("sqlcl.codescan"))
        && (cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL || cmd.getStmtType() == SQLCommand.StmtType.G_C_PLSQL)) {
      // The grammar expects a terminator that the command text does not include: ";" for SQL, ";"
      // then "/" on a new line for PL/SQL.
      String text = cmd.getSql() + (cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL ? ";" : ";\n/");
      SyntaxError error = SyntaxError.checkSyntax(text, new String[] { "sql_statements" }, null, SqlEarley.partialRecognizer(), null);
      if (error != null) {
        // Line and offset count from zero, so both are shown plus one.
        ctx.write("Codescan warning at line " + (error.line + 1) + ", column " + (error.offset + 1) + ": " + error.getDetailedMessage() + "\n");
      }
    }
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
