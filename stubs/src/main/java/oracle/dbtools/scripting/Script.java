/* Stand-in for the maker's scripting library: a script text and its language, by file extension. */
package oracle.dbtools.scripting;

public class Script {
    String extension;
    String script;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
