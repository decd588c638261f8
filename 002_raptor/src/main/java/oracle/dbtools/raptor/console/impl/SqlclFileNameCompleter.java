/*
 * Completes file and folder names, resolved against user.dir unless absolute. It acts on a word
 * starting with @ or @@, or on the second word after one of the COMMANDS.
 */
package oracle.dbtools.raptor.console.impl;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Completes file names, relative to the working directory, after @, START, GET and SAVE
 */
public class SqlclFileNameCompleter implements Completer {
  private static final Set<String> COMMANDS = Set.of("start", "sta", "get", "save", "sav", "@", "@@");
  private final ScriptRunnerContext context;

  public SqlclFileNameCompleter(ScriptRunnerContext context) {
    this.context = context;
  }

  @Override
  public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
    String word = line.word();
    boolean at = word.startsWith("@");
    if (!at && !(line.wordIndex() == 1 && COMMANDS.contains(line.words().get(0).toLowerCase()))) {
      return;
    }
    // For "@@sql/ru" the prefix is "sql/ru" and the marker "@@". The folder "sql/" is listed, and
    // a name starting "ru" becomes "@@sql/run.sql".
    String prefix = at ? word.replaceFirst("^@@?", "") : word;
    String marker = at ? word.substring(0, word.length() - prefix.length()) : "";
    int slash = prefix.lastIndexOf('/');
    String folder = slash < 0 ? "" : prefix.substring(0, slash + 1);
    File dir = new File(folder).isAbsolute() ? new File(folder) : new File(System.getProperty("user.dir"), folder);
    // listFiles returns null when the folder is absent or not a directory, leaving no candidates.
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.getName().startsWith(prefix.substring(slash + 1))) {
        String value = marker + folder + f.getName() + (f.isDirectory() ? "/" : "");
        // Folders get a trailing slash and are marked incomplete, so typing can carry on into
        // them.
        candidates.add(new Candidate(value, f.getName(), null, null, null, null, !f.isDirectory()));
      }
    }
  }
}
