/*
 * Runs the command-line client over a temporary folder and checks the text it prints for SET TNS,
 * SHOW TNS, SHOW TNSPING, TNS_ADMIN and a cloud wallet given at start-up. Each test builds a
 * Client over the @TempDir folder, writes a tnsnames.ora under adm, feeds a script and arguments
 * to run, and then matches c.output against the expected transcript.
 */
package oracle.dbtools.raptor.scriptrunner.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TnsTest {
  /**
   * The comment line must be skipped, orcl and orcl.world name one description, and bad points at
   * host x port 1.
   */
  static final String TNSNAMES = "# local\norcl, orcl.world =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)(PORT = 1521))\n"
      + "    (CONNECT_DATA = (SERVICE_NAME = orcl)))\nbad = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = x)(PORT = 1)))\n";

  @TempDir
  Path dir;

  @Test
  void setTnsShowTnsAndPing() throws Exception {
    Files.createDirectories(dir.resolve("adm"));
    Client c = new Client(dir);
    c.write("adm/tnsnames.ora", TNSNAMES);
    // Sets adm, pings its entries, tries a folder that does not exist, clears the setting, shows
    // it, sets adm again and connects through the dotted alias.
    c.run("set tns " + dir.resolve("adm") + "\nshow tnsping\nset tns " + dir.resolve("nosuch") + "\nset tns\nset tns off\nshow tns\n"
        + "set tns " + dir.resolve("adm") + "\nconnect hr/hr@orcl.world\n", "-s", "/nolog");
    String adm = dir.resolve("adm").toString();
    // Only the text up to "Latency: " is compared (indexOf plus 9, the length of "Latency: "),
    // because the measured time differs from run to run.
    assertEquals("TNS Lookup location: " + adm + "\nTNS Lookup location: " + adm + "\nLocation Used\n-------------\n1.  " + adm + "\n\n"
        + "Available TNS Entries\n---------------------\nbad\n\tInvalid connect URL: jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)"
        + "(HOST=x)(PORT=1)))\norcl\n\tThe database is up\n\tLatency: ", c.output.substring(0, c.output.indexOf("Latency: ") + 9));
    // After OFF the location used falls back to the test folder itself, which holds no
    // tnsnames.ora.
    assertTrue(c.output.contains("SET TNS: " + dir.resolve("nosuch") + " is not a folder\nUsage: SET TNS <folder holding tnsnames.ora> | OFF\n"
        + "\nTNS Lookup Locations\n--------------------\n\nLocation Used\n-------------\n1.  " + dir + "\n"), c.output);
    // orcl.world resolves only because adm was set again after OFF.
    assertTrue(c.output.endsWith("Connected.\n"), c.output);
  }

  @Test
  void cloudConfigAtStartAndTnsAdmin() throws Exception {
    // The wallet zip holds a single tnsnames.ora with one entry, cloud_high. Closing the streams
    // completes the zip before the client reads it.
    try (OutputStream out = Files.newOutputStream(dir.resolve("wallet.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry("tnsnames.ora"));
      zip.write("cloud_high = (DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=cloud)(PORT=1522))(CONNECT_DATA=(SERVICE_NAME=cloudsvc)))\n".getBytes());
    }
    Files.createDirectories(dir.resolve("adm"));
    Client c = new Client(dir);
    c.write("adm/tnsnames.ora", TNSNAMES);
    // The start-up login goes through the wallet, and orcl can only come from the TNS_ADMIN
    // folder.
    c.run("show tns\nconnect hr/hr@orcl\nconnect hr/hr@nosuch\n", Map.of("TNS_ADMIN", dir.resolve("adm").toString()),
        "-s", "-cloudconfig", "wallet.zip", "hr/hr@cloud_high");
    // The wallet location is printed as a file URL, not as a plain path.
    assertTrue(c.output.startsWith("Connected.\nCloud wallet location: " + dir.resolve("wallet.zip").toFile().toURI().toURL() + "\n"), c.output);
    // The wallet comes first, and the entries of both sources are listed together in sorted order.
    assertTrue(c.output.contains("Locations Used\n--------------\n1.  " + dir.resolve("wallet.zip").toFile().toURI().toURL() + "\n2.  " + dir.resolve("adm")
        + "\n\nAvailable TNS Entries\n---------------------\nbad\ncloud_high\norcl\norcl.world\nConnected.\n"), c.output);
    assertTrue(c.output.endsWith("ORA-12154: TNS:could not resolve the connect identifier specified\n"), c.output);
    // Reuses the same Client. The startsWith check below needs c.output to hold only this second
    // run's text.
    assertEquals(1, c.run("", "-s", "-cloudconfig", "missing.zip", "/nolog").exitCode);
    assertTrue(c.output.startsWith("Cannot read the wallet "), c.output);
  }
}
