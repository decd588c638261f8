package oracle.dbtools.raptor.scriptrunner.cmdline.editor;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plusplus.IBuffer;

/**
 * The lines of the command being typed; its safe buffer holds the last SQL statement, which the
 * editing commands (LIST, CHANGE, INPUT ...) and RUN work on. Lines are numbered from 1.
 */
public class Buffer implements IBuffer {
  private final List<String> lines = new ArrayList<>();
  private int currentLine = 0;
  private boolean editing = false;
  /**
   * The top buffer owns a safe buffer whose own safe is null, so getBufferSafe on the safe buffer
   * returns itself.
   */
  private final Buffer safe;

  public Buffer() {
    safe = new Buffer(null);
  }

  private Buffer(Buffer safe) {
    this.safe = safe;
  }

  @Override
  public IBuffer getBufferSafe() {
    return safe == null ? this : safe;
  }

  /** All lines, joined by new lines */
  public String getBuffer() {
    return String.join("\n", lines);
  }

  @Override
  public void clear() {
    lines.clear();
    currentLine = 0;
  }

  @Override
  public void add(String line) {
    lines.add(line);
    currentLine = lines.size();
  }

  @Override
  public void addAtIndex(int index, String line) {
    lines.add(index, line);
    // index is 0-based in the list, so the inserted line's number, now the current line, is index
    // + 1.
    currentLine = index + 1;
  }

  @Override
  public int size() {
    return lines.size();
  }

  @Override
  public int linesInBuffer() {
    return lines.size();
  }

  @Override
  public String getLine(int line) {
    // A line out of range reads as empty.
    return line >= 1 && line <= lines.size() ? lines.get(line - 1) : "";
  }

  @Override
  public int getCurrentLine() {
    return currentLine;
  }

  @Override
  public String setCurrentLine(int line) {
    if (line < 1 || line > lines.size()) {
      return java.text.MessageFormat.format(Messages.getString("Buffer.LINE_NOT_EXIST"), line) + "\n";
    }
    currentLine = line;
    return String.format("%3d* %s\n", line, lines.get(line - 1));
  }

  @Override
  public void replace(int line, String text) {
    // Numbered from 1; a line out of range throws from the list.
    lines.set(line - 1, text);
    currentLine = line;
  }

  @Override
  public void delete(int line) {
    lines.remove(line - 1);
    // The current line becomes the one that took the deleted line's place, or the new last line,
    // or 0 once empty.
    currentLine = Math.min(line, lines.size());
  }

  @Override
  public String input(String text) {
    // Inserts after the current line, at the top when it is 0, and the inserted line becomes
    // current.
    lines.add(currentLine, text.trim());
    currentLine++;
    return "";
  }

  @Override
  public void startEditingAfterHistory() {
    editing = true;
  }

  /** Whether this buffer or its safe buffer (INPUT with no text) is taking lines */
  public boolean isEditing() {
    return editing || safe != null && safe.editing;
  }

  public void startEditing(boolean notUsed) {
    editing = true;
  }

  public void stopEditing() {
    editing = false;
    // Stops the safe buffer too, which INPUT with no text puts into editing.
    if (safe != null) {
      safe.editing = false;
    }
  }
}
