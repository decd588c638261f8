/*
 * Sets the context's output encoding from the character set named in the NLS_LANG environment
 * variable, once per context. beginEvent runs for each statement, but a marker property makes it
 * act only the first time. charset() takes the text after the last dot, maps known database names
 * to Java names, and returns null when it cannot resolve one, which leaves the encoding unchanged.
 * doHandleCmd returns false, so the command itself goes to other handlers.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

/**
 * Takes the character set of NLS_LANG (language_territory.charset, for example
 * AMERICAN_AMERICA.AL32UTF8) as the output's encoding before the first command runs
 */
public class NLSLANGListener extends AForAllStmtsCommand {
  /**
   * Maps database character set names whose Java name differs. Any other name is passed to
   * Charset.forName as it stands.
   */
  private static final Map<String, String> CHARSETS = Map.of("AL32UTF8", "UTF-8", "UTF8", "UTF-8", "WE8ISO8859P1", "ISO-8859-1",
      "WE8ISO8859P15", "ISO-8859-15", "WE8MSWIN1252", "windows-1252", "US7ASCII", "US-ASCII", "AL16UTF16", "UTF-16");

  public NLSLANGListener() {
    super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
  }

  /** The Java charset of NLS_LANG's character set, or null */
  static Charset charset(String nlsLang) {
    if (nlsLang == null || !nlsLang.contains(".")) {
      return null;
    }
    // For AMERICAN_AMERICA.AL32UTF8 this gives AL32UTF8, which the map turns into UTF-8.
    String name = nlsLang.substring(nlsLang.lastIndexOf('.') + 1).toUpperCase();
    try {
      // IllegalArgumentException covers both an illegal and an unsupported charset name from
      // Charset.forName.
      return Charset.forName(CHARSETS.getOrDefault(name, name));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @Override
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    return false;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    if (ctx.getProperty("sqlcl.nls_lang.applied") == null) {
      // The marker is set before the charset is resolved, so a missing or unknown NLS_LANG is not
      // tried again on later statements.
      ctx.putProperty("sqlcl.nls_lang.applied", Boolean.TRUE);
      Charset charset = charset(System.getenv("NLS_LANG"));
      if (charset != null) {
        ctx.setEncoding(charset);
      }
    }
  }
}
