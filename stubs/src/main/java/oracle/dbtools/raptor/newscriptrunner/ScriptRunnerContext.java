/*
 * Stand-in for the maker's script engine: the state a script runs in (properties, substitution
 * variables, output and spool, connections, prompt, SQL buffer, console reader, restriction level).
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleReader;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

public class ScriptRunnerContext {
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private OutputStream out = System.out;
    private OutputStream spool;
    private Charset charset = Charset.defaultCharset();
    private Connection current;
    private Connection base;
    private boolean closeConnection = true;
    private String prompt = "SQL> ";
    private String basePrompt = "SQL> ";
    private IBuffer buffer;
    private IConsoleReader consoleReader;
    private Restricted.Level restrictedLevel = Restricted.Level.R0;
    private boolean substitutionOn = true;
    private boolean escape;
    private boolean topLevel = true;
    private boolean exited;
    private String sourceRef = "";

    public void putProperty(String name, Object value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    /** the substitution variables (&name, &1 ...) */
    public Map<String, String> getMap() {
        return map;
    }

    /** writes to the output and the spool; ANSI colour is left out after SET COLOR OFF */
    public void write(String text) {
        if (Boolean.FALSE.equals(getProperty("sqlcl.color")))
            text = text.replaceAll("\u001B\\[[;\\d]*m", "");
        try {
            byte[] bytes = text.getBytes(charset);
            out.write(bytes);
            if (spool != null)
                spool.write(bytes);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void setOutputStreamWrapper(OutputStream out) {
        this.out = out;
    }

    public Charset getEncoding() {
        return charset;
    }

    public void setEncoding(Charset charset) {
        this.charset = charset;
    }

    public void startSpool(String file, boolean append) throws IOException {
        stopSpool();
        spool = new FileOutputStream(file, append);
        putProperty("Spool.out.buffer", file);
    }

    public void stopSpool() {
        try {
            if (spool != null)
                spool.close();
        } catch (IOException e) {
            // nothing more to write
        }
        spool = null;
        removeProperty("Spool.out.buffer");
    }

    public Connection getCurrentConnection() {
        return current;
    }

    public void setCurrentConnection(Connection conn) {
        this.current = conn;
    }

    public void setBaseConnection(Connection conn) {
        this.base = conn;
    }

    public void setCloseConnection(boolean close) {
        this.closeConnection = close;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getBasePrompt() {
        return basePrompt;
    }

    public void setBasePrompt(String basePrompt) {
        this.basePrompt = basePrompt;
    }

    public IBuffer getSQLPlusBuffer() {
        return buffer;
    }

    public void setSQLPlusBuffer(IBuffer buffer) {
        this.buffer = buffer;
    }

    public IConsoleReader getSQLPlusConsoleReader() {
        return consoleReader;
    }

    public void setSQLPlusConsoleReader(IConsoleReader reader) {
        this.consoleReader = reader;
    }

    public Restricted.Level getRestrictedLevel() {
        return restrictedLevel;
    }

    public void setRestrictedLevel(Restricted.Level level) {
        this.restrictedLevel = level;
    }

    public boolean isSQLPlusClassic() {
        return Boolean.parseBoolean(String.valueOf(getProperty("sqlplus.classic.mode")));
    }

    public boolean getSubstitutionOn() {
        return substitutionOn;
    }

    public void setSubstitutionOn(boolean on) {
        this.substitutionOn = on;
    }

    public void setEscape(boolean escape) {
        this.escape = escape;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    public void setExited(boolean exited) {
        this.exited = exited;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    /** marks the login as the one given on the command line */
    public void setSQLPlusCmdLineLogin() {
        putProperty("script.runner.cmdline.login", Boolean.TRUE);
    }

    /** forgets the state kept for the next run */
    public void deferredReInitClear() {
        removeProperty("incomplete");
    }
}
