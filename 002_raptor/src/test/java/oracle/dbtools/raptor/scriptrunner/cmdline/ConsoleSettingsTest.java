/*
 * Checks the SET and SHOW options for highlighting, color, status bar, editor mode, key maps and
 * clear screen, by running the client in silent /nolog mode and matching what it prints.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleSettingsTest {
  @TempDir
  Path dir;

  @Test
  void highlightingAndColor() throws Exception {
    // The colour pink and the type nosuch are refused with errors, while a style change made with
    // highlighting off still takes effect.
    Client c = new Client(dir).run("set highlighting off\nset highlighting keyword foreground red\nset highlighting keyword bold off\n"
        + "set highlighting keyword foreground pink\nset highlighting nosuch reset\nshow highlighting\nset highlighting keyword reset\n"
        + "set highlighting on\nshow highlighting\nset color off\nshow color\nset foo bar\n", "-s", "/nolog");
    assertTrue(c.output.startsWith("Unknown input type or colour: KEYWORD FOREGROUND PINK\nUnknown input type or colour: NOSUCH RESET\n"
        + "highlighting OFF\n"), c.output);
    // keyword reset has not run yet at this point, so keyword still shows the red set earlier.
    assertTrue(c.output.contains("KEYWORD foreground RED background null\nIDENTIFIER"), c.output);
    // After keyword reset the style is back to cyan and bold.
    assertTrue(c.output.contains("highlighting ON\n") && c.output.contains("KEYWORD foreground CYAN background null bold\n"), c.output);
    assertTrue(c.output.endsWith("color OFF\nSP2-0158: unknown SET option \"foo\"\n"), c.output);
  }

  @Test
  void statusBarEditorKeyMapAndClearScreen() throws Exception {
    // nosuch is refused and cwd is added; show statusbar then lists components marked with *, cwd
    // first.
    Client c = new Client(dir).run("set statusbar add nosuch\nset statusbar add cwd\nset statusbar on\nshow statusbar\n"
        + "set editor emacs\nshow editor\nset editor nano\nshow keymap emacs\nshow keymap nosuch\nset clearscreen bottom\n"
        + "show clearscreen\nset clearscreen middle\n", "-s", "/nolog");
    assertTrue(c.output.startsWith("Unknown status bar component: nosuch\nstatusbar ON\n* cwd        Displays the Current Working Directory.\n"
        + "* editmode   The editing mode of the console\n"), c.output);
    assertTrue(c.output.contains("editor EMACS\nUsage: SET EDITOR EMACS|VI\n"), c.output);
    assertTrue(c.output.contains("\n^A           Moves the cursor to the start of the line\n"), c.output);
    // An unknown key map prints the four valid names, and middle is refused because clearscreen
    // takes only TOP or BOTTOM.
    assertTrue(c.output.endsWith("Unknown key map: NOSUCH. Key maps: EMACS, VI_INSERT, VI_COMMAND, VISUAL\nclearscreen BOTTOM\n"
        + "Usage: SET CLEARSCREEN TOP|BOTTOM\n"), c.output);
  }
}
