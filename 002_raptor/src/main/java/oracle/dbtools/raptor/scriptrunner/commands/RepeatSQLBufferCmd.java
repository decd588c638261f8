/*
 * Implements REPEAT. It first checks for a whole count and a seconds value with optional decimals.
 * It then runs the buffer once per iteration by executing "/" through a new ScriptExecutor that
 * shares this context, writing a progress line before each run. The pause falls only between runs,
 * and an interrupt during a pause ends the loop early.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Date;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * REPEAT iterations seconds: runs the SQL buffer that many times, pausing between the runs
 */
public class RepeatSQLBufferCmd extends AForAllStmtsCommand {

  public RepeatSQLBufferCmd() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    if (!words[0].equalsIgnoreCase("repeat")) {
      return false;
    }
    // Both numbers must be unsigned. "repeat 3 0.5" passes, while "repeat 3 -1" and "repeat 3 .5"
    // get the usage text.
    if (words.length != 3 || !words[1].matches("\\d+") || !words[2].matches("\\d+(\\.\\d+)?")) {
      ctx.write(Messages.getString("Repeat.USAGE") + "\n");
      return true;
    }
    int times = Integer.parseInt(words[1]);
    double seconds = Double.parseDouble(words[2]);
    // A count of 0 skips the loop, so nothing runs and nothing is printed.
    for (int i = 1; i <= times; i++) {
      ctx.write(MessageFormat.format(Messages.getString("Repeat.RUNNING"), i, times, new Date(), words[2]) + "\n");
      // Each iteration builds a fresh executor for "/", so every run uses the buffer as it stands
      // at that moment.
      ScriptExecutor run = new ScriptExecutor("/", ctx.getCurrentConnection());
      run.setScriptRunnerContext(ctx);
      run.run();
      if (i < times) {
        try {
          // Fractional seconds become milliseconds, so 0.5 sleeps for 500 ms.
          Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
          break;
        }
      }
    }
    return true;
  }
}
