/*
 * Runs the client as its own process through Client, with commands on standard input in silent
 * mode. It checks buffer editing, SAVE and GET, STORE SET, EDIT, RUN, REPEAT and PWD by the text
 * printed and the files left in the temporary folder.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferCommandsTest {
  @TempDir
  Path dir;

  @Test
  void editingTheBuffer() throws Exception {
    Client c = new Client(dir).run("list\nselect 1 a,\n  2 b\n  from dual;\nl 2\nappend , 3 c\nc/3 c/4 c/\nc /nosuch/x/\n"
        + "del 3\ninput   from dual\nlist\nl 9\ndel 0\nlist last\n", "-s", "/nolog");
    assertEquals("SP2-0223: No lines in SQL buffer.\nSP2-0640: Not connected\n"
        + "  2*   2 b\n  2*   2 b, 3 c\n  2*   2 b, 4 c\nSP2-0023: String not found.\n"
        + "  1  select 1 a,\n  2    2 b, 4 c\n  3* from dual\n"
        + "SP2-0226: Invalid line number\nSP2-0226: Invalid line number\n  3* from dual\n", c.output);
  }

  @Test
  void savingAndGettingFiles() throws Exception {
    // A second save without a mode hits the already-exists error, and append adds a second copy.
    // After set suffix txt a bare name gets .txt, so get nosuch looks for nosuch.txt.
    Client c = new Client(dir).run("select 1 one from dual;\nsave q\nsave q\nsave q append\nset suffix txt\nsave q\nshow suffix\n"
        + "get q.sql nolist\nget nosuch\nstore set settings\nstore set\n/\n", "-s", "hr/hr@localhost:1521/orcl");
    assertTrue(c.output.contains("Created file q.sql\nSP2-0540: File \"q.sql\" already exists. Use \"SAVE filename[.ext] REPLACE\".\n"
        + "Appended file to q.sql\nCreated file q.txt\nsuffix \"txt\"\nSP2-0160: Unable to open \"nosuch.txt\"\n"
        + "Created file settings.txt\nUsage: STORE SET file [CREATE|REPLACE|APPEND]\n\nONE\n---\n1\n"), c.output);
    // q.sql holds the buffer twice, each copy ending in a slash line, from the create and the
    // append.
    assertEquals("select 1 one from dual\n/\nselect 1 one from dual\n/\n", Files.readString(dir.resolve("q.sql")));
    assertTrue(Files.readString(dir.resolve("settings.txt")).contains("set suffix txt\n"));
  }

  @Test
  void editRepeatRunAndPwd() throws Exception {
    // Once _EDITOR is a sed command rewriting 1 to 2 in place, edit changes the buffer through the
    // named editfile, and run lists and executes the result.
    Client c = new Client(dir).run("edit\nselect 1 n from dual;\ndefine _EDITOR = \"sed -i s/1/2/\"\nset editfile " + dir.resolve("my.buf") + "\nedit\nrun\n"
        + "repeat 2 0\nrepeat x\npwd\n", "-s", "hr/hr@localhost:1521/orcl");
    assertTrue(c.output.startsWith("Connected.\nNo editor: define _EDITOR or set EDITOR\n"), c.output);
    assertTrue(c.output.contains("  1* select 2 n from dual\n\nN\n-\n2\n\n1 row selected. \nRunning 1 of 2 @ "), c.output);
    assertTrue(c.output.contains("Running 2 of 2 @ "), c.output);
    // repeat x gives the usage text, and pwd prints the real path of the folder the process runs
    // in.
    assertTrue(c.output.endsWith("Usage: REPEAT <iterations> <seconds>\n" + dir.toRealPath() + "\n"), c.output);
    assertEquals("select 2 n from dual\n/\n", Files.readString(dir.resolve("my.buf")));
  }
}
