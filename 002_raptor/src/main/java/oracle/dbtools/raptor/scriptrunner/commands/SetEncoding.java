/*
 * Handles SET ENCODING by resolving the third word with Charset.forName and giving the result to
 * the context as its output encoding.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET ENCODING charset: the encoding of the client's output
 */
public class SetEncoding extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String[] words = cmd.getSql().trim().split("\\s+");
    // A missing name, or extra words after it, gets the usage text.
    if (words.length != 3) {
      ctx.write("Usage: SET ENCODING charset\n");
      return true;
    }
    try {
      ctx.setEncoding(Charset.forName(words[2]));
    } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
      ctx.write("Unknown encoding: " + words[2] + "\n");
    }
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
