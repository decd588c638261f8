/* Stand-in for the maker's scripting library: runs a JavaScript with the map's entries bound (Nashorn). */
package oracle.dbtools.scripting;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class ScriptingUtils {
    public static Object runScript(Script script, Map<String, Object> map) throws ScriptException {
        if (!"js".equalsIgnoreCase(script.extension))
            throw new ScriptException("No engine for ." + script.extension);
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        Bindings bindings = engine.createBindings();
        bindings.putAll(map);
        return engine.eval(script.script, bindings);
    }
}
