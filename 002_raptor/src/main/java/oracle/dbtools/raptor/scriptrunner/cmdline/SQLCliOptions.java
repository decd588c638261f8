/*
 * Parses the client's command-line arguments into static state that the rest of the client reads
 * through the getters. processOptions() resets that state and scans the arguments in one pass.
 * Options are mapped through their aliases, and the first bare word is the connect string. The
 * first argument starting with @ names the script, and everything after it becomes the script's
 * arguments. Parsing stops at the first bad argument, which isBadOption() and getBadOption() then
 * report.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Messages;

/**
 * The command line: [options] [user/pwd@connect_identifier [as role] | /nolog] [@script [args]]
 */
public class SQLCliOptions {
  /** The options given, by their long name */
  public static Set<String> options = new HashSet<>();
  /**
   * Short spellings map to the long name stored in options: -S and -s both record -silent.
   */
  private static final Map<String, String> ALIASES = Map.of("-h", "-help", "-?", "-help", "-v", "-version", "-s", "-silent",
      "-S", "-silent");
  private static final Set<String> FLAGS = Set.of("-help", "-version", "-silent", "-x", "-verbose", "-noupdates", "/nolog");
  /**
   * Options that take the next argument as their value, kept in properties under the option name.
   */
  private static final Set<String> VALUED = Set.of("-cloudconfig", "-proxy", "-R", "-edition");
  private static Map<String, String> properties = new HashMap<>();
  private static String[] args;
  private static String badOption;
  private static String connectString;
  private static String asRole;
  private static String fileName;
  private static ArrayList<String> fileArguments;

  public static void setArgs(String[] arguments) {
    args = arguments;
  }

  public static void processOptions(String[] arguments) {
    // Every call starts from empty state, so the results describe only the last arguments parsed.
    options = new HashSet<>();
    properties = new HashMap<>();
    badOption = null;
    connectString = null;
    asRole = null;
    fileName = null;
    fileArguments = null;
    for (int i = 0; i < arguments.length; i++) {
      String arg = arguments[i];
      String option = ALIASES.getOrDefault(arg, arg);
      // Tested on the raw argument: "hr/pw@db as SYSDBA @run.sql a b" gives connect string
      // "hr/pw@db", role "sysdba", file "run.sql" and arguments [a, b].
      if (arg.startsWith("@")) {
        fileName = arg.substring(1);
        fileArguments = new ArrayList<>();
        for (int j = i + 1; j < arguments.length; j++) {
          fileArguments.add(arguments[j]);
        }
        return;
      } else if (FLAGS.contains(option)) {
        options.add(option);
      } else if (VALUED.contains(option)) {
        // A valued option at the end, or -R with anything but one digit from 0 to 4 (such as -R
        // 5), is reported as bad under its long name.
        if (i + 1 == arguments.length || option.equals("-R") && !arguments[i + 1].matches("[0-4]")) {
          setBadOption(option);
          return;
        }
        options.add(option);
        // Consumes the value so it is not read as a connect string.
        properties.put(option, arguments[++i]);
      } else if (arg.startsWith("-")) {
        setBadOption(arg);
        return;
      } else if (arg.equalsIgnoreCase("as") && connectString != null && i + 1 < arguments.length) {
        asRole = arguments[++i].toLowerCase();
      } else if (connectString == null) {
        connectString = arg;
      } else {
        setBadOption(arg);
        return;
      }
    }
  }

  /** Sets the restriction level (-R) */
  public static ScriptRunnerContext populateContextWithOptions(ScriptRunnerContext context) {
    if (properties.containsKey("-R")) {
      // The digit indexes the restriction levels in declaration order; parsing has already limited
      // it to 0-4.
      context.setRestrictedLevel(Restricted.Level.values()[Integer.parseInt(properties.get("-R"))]);
    }
    return context;
  }

  public static boolean isOptionUsed(String option) {
    return options.contains(option);
  }

  public static boolean isBadOption() {
    return badOption != null;
  }

  public static String getBadOption() {
    // Fills the offending argument into the bundle's message.
    return MessageFormat.format(Messages.getString("SQLCliOptions.BAD_OPTION"), badOption);
  }

  public static void setBadOption(String option) {
    badOption = option;
  }

  public static Map<String, String> getProperties() {
    return properties;
  }

  public static String getConnectString() {
    return connectString;
  }

  public static String getAsRole() {
    return asRole;
  }

  public static boolean isAsSysBackup() {
    return "sysbackup".equals(asRole);
  }

  public static String getEdition() {
    return properties.get("-edition");
  }

  public static String getFileName() {
    return fileName;
  }

  public static ArrayList<String> getFileArguments() {
    return fileArguments;
  }

  public static boolean startsWithHttpOrFtp(String name) {
    return name.matches("(?i)^(https?|ftp)://.*");
  }

  /** Whether the script's URL answers with content */
  public static boolean haveIBytes(String name) {
    // Backslashes become slashes so Windows-style names still parse as URLs; a malformed name, a
    // failed open or a stream with no first byte all give false.
    try (InputStream in = new URL(name.replace('\\', '/')).openStream()) {
      return in.read() >= 0;
    } catch (IOException e) {
      return false;
    }
  }

  /** Whether the name is a file: URL, read as it is */
  public static boolean haveIBytesRaw(String name) {
    // The "file:" prefix is matched ignoring case before the name is opened.
    return name.regionMatches(true, 0, "file:", 0, 5) && haveIBytes(name);
  }
}
