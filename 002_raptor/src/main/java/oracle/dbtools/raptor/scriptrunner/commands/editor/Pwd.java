/*
 * Handles the G_S_PWD statement subtype and also acts as a status-bar component named "cwd". Both
 * paths read the directory from FileUtils.getCWD with the script context. The command writes it
 * followed by a newline, and the status bar appends it as an AttributedString.
 */
package oracle.dbtools.raptor.scriptrunner.commands.editor;

import java.sql.Connection;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;

import org.jline.utils.AttributedString;

/**
 * S_PWD Command handler
 */
public class Pwd extends AForAllStmtsCommand implements StatusBarComponent {
    
  
  /**
   * Specify the subtypes of commands supported.
   */
  private static final SQLCommand.StmtSubType m_cmdStmtSubType = SQLCommand.StmtSubType.G_S_PWD;

  /**
   * Default constructor for Pwd Command handler 
   */
  public Pwd() {
      super(m_cmdStmtSubType);
  }
    
  /**
   * Writes the current working directory for a plain "pwd" command.
   * 
   */
  protected boolean doHandleCmd(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // Only the bare word matches, ignoring case and surrounding whitespace, so "PWD " is handled.
    // "pwd /tmp" returns false, and the command is left unhandled.
    if (cmd.getSql().trim().equalsIgnoreCase("pwd")){
        ctx.write(FileUtils.getCWD(ctx)+"\n");
        return true;
    }
    return false;
  }

    @Override
    public String getName() {
        return "cwd";
    }

    @Override
    public String getDescription() {
        return "Displays the Current Working Directory.";
    }

    @Override
    public void update(Context context) {
        // Uses the same directory source as the pwd command, but appends no trailing newline.
        context.append(new AttributedString(FileUtils.getCWD(context.getScriptRunnerContext())));
    }
}
