package oracle.dbtools.raptor.scriptrunner.commands;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

/**
 * SET CLOUDCONFIG [-proxy=host:port] wallet.zip: loads the cloud wallet, whose aliases CONNECT then
 * finds and SHOW TNS lists first
 */
public class SetCloudConfig extends AForAllStmtsCommand {

  public SetCloudConfig() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  /** Whether a cloud wallet has been loaded */
  public static boolean isCloudConfigConfigured(ScriptRunnerContext ctx) {
    // Only load stores this key, so it is set only once a wallet was read.
    return ctx.getProperty("script.runner.walletarchive.zip") != null;
  }

  /** Loads the wallet (a zip or a folder) into the context, or says why it can't */
  static void load(ScriptRunnerContext ctx, String name) {
    // A relative name resolves against user.dir, e.g. "wallet.zip" becomes user.dir/wallet.zip.
    File wallet = new File(name).isAbsolute() ? new File(name) : new File(System.getProperty("user.dir"), name);
    try {
      OracleWalletArchive archive = new OracleWalletArchive(wallet);
      // Both properties are set only after the archive opens. If reading fails, any earlier wallet
      // stays loaded.
      ctx.putProperty("script.runner.walletarchive.zip", archive);
      ctx.putProperty("script.runner.walletarchive.location", wallet.toURI().toURL());
    } catch (IOException e) {
      ctx.write("Cannot read the wallet " + wallet + ": " + e.getMessage() + "\n");
    }
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    if (words.length < 2 || !words[0].equalsIgnoreCase("set") || !words[1].equalsIgnoreCase("cloudconfig")) {
      return false;
    }
    // Index of the wallet name, moved past an optional -proxy option.
    int file = 2;
    if (words.length > file && words[file].toLowerCase().startsWith("-proxy=")) {
      // substring(7) drops the seven characters of "-proxy=". The proxy is kept even if the usage
      // check below fails.
      ctx.putProperty("script.runner.walletarchive.proxy", words[file++].substring(7));
    }
    // Exactly one wallet name must follow.
    if (words.length != file + 1) {
      ctx.write("Usage: SET CLOUDCONFIG [-proxy=host:port] wallet.zip\n");
      return true;
    }
    load(ctx, words[file]);
    return true;
  }
}
