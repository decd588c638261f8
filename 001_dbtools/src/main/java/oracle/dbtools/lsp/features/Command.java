/*
 * Serializes a command for the client as JSON with a title, a command name and zero, one or two
 * string arguments. Which constructor was used decides which fields are set, and toJson picks one
 * of three JSON shapes from which arguments are null.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

public class Command implements Jsonable {
    public String title;
    public String command;
    String argument1 = null;
    String argument2 = null;
    
    public Command( String title, String command ) {
        this.title = title;
        this.command = command;
    }

    public Command( String title, String command, String argument ) {
        this.title = title;
        this.command = command;
        this.argument1 = argument;
    }

    public Command( String title, String command, String argument1, String argument2 ) {
        this.title = title;
        this.command = command;
        this.argument1 = argument1;
        this.argument2 = argument2;
    }

    public String toJson() {
        String sugarcoatedTitle = Util.sugarcoatText( title );
        // With no first argument the arguments array is left out entirely, even if the
        // four-argument constructor set a second one.
        if ( null == argument1 ) {
            return "{ \"title\": \"" + sugarcoatedTitle + "\", \"command\": \"" + command + "\" }"; 
        }
        if ( null == argument2 ) {
            return "{ \"title\": \"" + sugarcoatedTitle + "\", \"command\": \"" + command + "\" , \"arguments\": [\"" + Util.sugarcoatText( argument1 ) + "\"] }";
        }
        // With both arguments set, a two-element array is emitted; the title and each argument
        // pass through Util.sugarcoatText, while the command name is inserted as is.
        return "{ \"title\": \"" + sugarcoatedTitle + "\", \"command\": \"" + command + 
            "\" , \"arguments\": [\"" + Util.sugarcoatText( argument1 ) + 
                     "\", \"" + Util.sugarcoatText( argument2 ) + "\"] }";
    }
}
