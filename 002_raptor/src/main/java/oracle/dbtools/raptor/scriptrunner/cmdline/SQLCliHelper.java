package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The client's start-up context and banner dates
 */
public class SQLCliHelper {

  /**
   * Shared by every context. setDefaultScriptRunnerProperies must run before
   * getCliScriptRunnerContext, or contexts start without these properties.
   */
  private static final Map<String, Object> DEFAULTS = new HashMap<>();

  /** The properties every context the client makes starts with */
  public static void setDefaultScriptRunnerProperies() {
    DEFAULTS.put("script.runner.sqlcl.sql.terminator", ";");
    DEFAULTS.put("script.runner.exitcommit", Boolean.TRUE);
  }

  /** A context with the default properties, an empty script stack and the predefined _DATE */
  public static ScriptRunnerContext getCliScriptRunnerContext(ConsoleService consoleService) {
    ScriptRunnerContext context = new ScriptRunnerContext();
    DEFAULTS.forEach(context::putProperty);
    context.putProperty("script.runner.appinfo.arraylist", new ArrayList<String>());
    // Uppercased month abbreviation in the default locale. It is set once, when the context is
    // made, and is not kept current.
    context.getMap().put("_DATE", new SimpleDateFormat("dd-MMM-yy").format(new Date()).toUpperCase());
    return context;
  }

  public static String getBannerTime() {
    // Day and month names follow the default locale.
    return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy").format(new Date());
  }

  public static String getBannerYear() {
    return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
  }
}
