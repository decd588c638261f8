/*
 * Lists each JDBC driver DriverManager reports, one per line, as the driver's class name followed
 * by its major and minor version joined by a dot.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SHOW DRIVERS: the JDBC drivers loaded, with their versions
 */
public class ShowDrivers extends CommandListener {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // DriverManager.getDrivers returns only drivers the caller's class loader may use;
    // Collections.list turns the enumeration into a list for the loop.
    for (Driver driver : Collections.list(DriverManager.getDrivers())) {
      // E.g. a driver with major version 4 and minor version 2 prints its class name and then 4.2.
      ctx.write(driver.getClass().getName() + " " + driver.getMajorVersion() + "." + driver.getMinorVersion() + "\n");
    }
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
  }
}
