/*
 * Opens or closes one SSH local port forward with JSch. The session is kept in a static field
 * shared by all instances. SSHTUNNEL OFF disconnects it. Any other text must match SYNTAX; a new
 * tunnel first disconnects the old one. The session is kept only once both connect and forwarding
 * succeed.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SSHTUNNEL user@host[:port] -i keyfile | -p password -L localport:remotehost:remoteport opens a
 * local port forward through the SSH server, so a later CONNECT can go through it; SSHTUNNEL OFF
 * closes it
 */
public class SshTunnelCommand extends CommandListener {
  /**
   * Groups: 1 user, 2 host, 3 optional SSH port, 4 key file after -i, 5 password after -p, 6 local
   * port, 7 remote host, 8 remote port; e.g. sshtunnel u@gw:2222 -i key -L 1521:db:1521 uses port
   * 2222 and forwards local 1521 to db:1521.
   */
  private static final Pattern SYNTAX = Pattern.compile(
      "(?i)sshtunnel\\s+([^@\\s]+)@([^:\\s]+)(?::(\\d+))?\\s+(?:-i\\s+(\\S+)|-p\\s+(\\S+))\\s+-L\\s+(\\d+):([^:\\s]+):(\\d+)\\s*");
  /**
   * Static, so at most one tunnel exists at a time and it stays open across commands until OFF or
   * a new SSHTUNNEL.
   */
  private static Session session;

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    String sql = cmd.getSql().trim();
    if (sql.matches("(?i)sshtunnel\\s+off")) {
      if (session == null) {
        ctx.write("No SSH tunnel is open\n");
      } else {
        session.disconnect();
        session = null;
        ctx.write("SSH tunnel closed\n");
      }
      return true;
    }
    Matcher m = SYNTAX.matcher(sql);
    if (!m.matches()) {
      ctx.write("Usage: SSHTUNNEL user@host[:port] -i keyfile | -p password -L localport:remotehost:remoteport | OFF\n");
      return true;
    }
    // The old tunnel is closed before the new one is tried, and the catch below clears the field,
    // so a failed attempt leaves no tunnel at all.
    if (session != null) {
      session.disconnect();
    }
    try {
      JSch jsch = new JSch();
      if (m.group(4) != null) {
        jsch.addIdentity(m.group(4));
      }
      // The SSH port defaults to 22; the pattern lets only digits into the port groups.
      Session s = jsch.getSession(m.group(1), m.group(2), m.group(3) != null ? Integer.parseInt(m.group(3)) : 22);
      if (m.group(5) != null) {
        s.setPassword(m.group(5));
      }
      s.setConfig("StrictHostKeyChecking", "no");
      // The connect attempt times out after 15000 ms, i.e. 15 seconds.
      s.connect(15000);
      // The returned local port is the one bound, and the message reports it.
      int local = s.setPortForwardingL(Integer.parseInt(m.group(6)), m.group(7), Integer.parseInt(m.group(8)));
      session = s;
      ctx.write("SSH tunnel open: localhost:" + local + " to " + m.group(7) + ":" + m.group(8) + " through " + m.group(2) + "\n");
    } catch (JSchException e) {
      session = null;
      ctx.write("SSH tunnel failed: " + e.getMessage() + "\n");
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
