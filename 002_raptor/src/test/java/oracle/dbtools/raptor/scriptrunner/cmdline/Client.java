package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the client as its README starts it, in a folder of the test's with the stand-in database
 * there, giving it standard input and reading what it prints and its exit code.
 */
class Client {
  final Path dir;
  int exitCode;
  String output;

  Client(Path dir) {
    this.dir = dir;
  }

  Client run(String input, Map<String, String> env, String... args) throws IOException, InterruptedException {
    // Each run is a new JVM on the test's class path. Only what it leaves in dir carries over to
    // the next run.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Doracle.standin.dir=" + dir.resolve("db"), "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"),
        SqlCli.class.getName()));
    command.addAll(List.of(args));
    // Errors are merged into the output so they are asserted in order with the rest.
    ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    pb.environment().putAll(env);
    // Input comes from a file, not a terminal, so the client reads it as a script.
    File in = Files.writeString(dir.resolve("stdin.txt"), input).toFile();
    Process p = pb.redirectInput(in).start();
    // Output is read to its end before waiting, so the child never blocks on a full pipe.
    output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
    }
    exitCode = p.exitValue();
    return this;
  }

  Client run(String input, String... args) throws IOException, InterruptedException {
    return run(input, Map.of(), args);
  }

  Path write(String name, String text) throws IOException {
    return Files.writeString(dir.resolve(name), text);
  }
}
