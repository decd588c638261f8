/*
 * Registers SshTunnelCommand for the SSHTUNNEL statement type and starts an Apache SSHD server on
 * loopback that accepts the password "secret" and permits port forwarding. It then drives the
 * command through ScriptExecutor: a wrong password fails, the right one opens a -L forward to a
 * one-shot echo socket, bytes make the round trip through it, "sshtunnel off" closes it, and a
 * call without -L prints usage. The command must keep the open tunnel somewhere other than the
 * context, since each run builds a new context.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SSHTUNNEL as SqlCli registers it, against an SSH server on this machine
 */
class SshTunnelCommandTest {
  /**
   * Shared by every run call and by the failure messages of the assertions.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  /**
   * A fresh executor and context on each call. The text returned is whatever the command wrote to
   * out during this call alone.
   */
  private String run(String command) {
    out.reset();
    ScriptExecutor runner = new ScriptExecutor(command, null);
    ScriptRunnerContext ctx = new ScriptRunnerContext();
    ctx.setOutputStreamWrapper(out);
    runner.setScriptRunnerContext(ctx);
    runner.run();
    return out.toString();
  }

  @Test
  void forwardsAPortAndRefusesABadLogin(@TempDir Path dir) throws Exception {
    // Must come before the first run, or "sshtunnel" would not be recognised as this command.
    CommandRegistry.addListener(SshTunnelCommand.class, SQLCommand.StmtSubType.G_S_SSHTUNNEL);
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    // Port 0 lets the server pick a free port, which sshd.getPort reports once it has started.
    sshd.setPort(0);
    // The host key is generated into the temp folder, so no key files are needed beforehand.
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
    // Any user name is accepted, and the password alone decides the outcome.
    sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
    // Without this filter the server would refuse the -L forward.
    sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    sshd.start();
    try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try (Socket s = echo.accept()) {
          // Serves exactly one connection and echoes 4 bytes, the length of "ping".
          s.getOutputStream().write(s.getInputStream().readNBytes(4));
        } catch (Exception e) {
          // the test fails on what it reads
        }
      });
      server.start();
      int local;
      // Binding port 0 and closing the socket yields a port number the tunnel can then bind
      // locally.
      try (ServerSocket free = new ServerSocket(0)) {
        local = free.getLocalPort();
      }
      // Same command as the next one but with password "wrong", so the only change is
      // authentication.
      assertTrue(run("sshtunnel scott@127.0.0.1:" + sshd.getPort() + " -p wrong -L " + local + ":127.0.0.1:" + echo.getLocalPort())
          .startsWith("SSH tunnel failed: Auth fail"), out.toString());
      assertEquals("SSH tunnel open: localhost:" + local + " to 127.0.0.1:" + echo.getLocalPort() + " through 127.0.0.1\n",
          run("sshtunnel scott@127.0.0.1:" + sshd.getPort() + " -p secret -L " + local + ":127.0.0.1:" + echo.getLocalPort()));
      // The bytes travel from the local port through the SSH server to the echo socket and back.
      // readNBytes(4) blocks until all four arrive.
      try (Socket s = new Socket(InetAddress.getLoopbackAddress(), local)) {
        s.getOutputStream().write("ping".getBytes());
        assertEquals("ping", new String(s.getInputStream().readNBytes(4)));
      }
      assertEquals("SSH tunnel closed\n", run("sshtunnel off"));
      // With no -L spec the command prints its usage instead of connecting.
      assertTrue(run("sshtunnel scott@127.0.0.1").startsWith("Usage: SSHTUNNEL"), out.toString());
    } finally {
      // Stops the server even when an assertion fails, so its port and threads do not outlive the
      // test.
      sshd.stop(true);
    }
  }
}
