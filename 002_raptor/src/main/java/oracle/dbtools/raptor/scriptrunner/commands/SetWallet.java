/*
 * Handles SET WALLET by passing the folder to SetCloudConfig.load, so a wallet folder is loaded
 * the same way SET CLOUDCONFIG loads one. It returns false for any statement that is not SET
 * WALLET.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

/**
 * SET WALLET folder: uses the wallet in that folder as SET CLOUDCONFIG uses a wallet zip
 */
public class SetWallet extends AForAllStmtsCommand {

  public SetWallet() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    if (words.length < 2 || !words[0].equalsIgnoreCase("set") || !words[1].equalsIgnoreCase("wallet")) {
      return false;
    }
    // The folder must be a single word after splitting on whitespace, so a path containing spaces
    // gets the usage message.
    if (words.length != 3) {
      ctx.write("Usage: SET WALLET folder\n");
      return true;
    }
    SetCloudConfig.load(ctx, words[2]);
    return true;
  }
}
