/*
 * Test helpers that start FleetBootstrap in a child java process and build its inputs. Each jar
 * path comes from where the test run loaded a class, so the child runs the same built code as the
 * in-process tests. app writes the bootstrap directory files, and compile builds test modules with
 * the system compiler. run and runJar launch the process and wrap its exit code and captured
 * output in a Result whose checks chain.
 */
package fleet.dock.bootstrap.tests;

import desktop.dock.stub.DesktopDock;
import fleet.dock.bootstrap.FleetBootstrap;
import fleet.util.modules.ModuleLayers;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts FleetBootstrap as its users do: a `java` process on the built jars, with
 * `-m fleet.dock.bootstrap/fleet.dock.bootstrap.FleetBootstrap`.
 */
final class Bootstrap {
  /**
   * The code source is a jar or a directory of classes, depending on how the build runs the tests;
   * a module path takes either.
   */
  static final Path BOOTSTRAP_JAR = jarOf(FleetBootstrap.class);
  static final Path ANNOTATIONS_JAR = jarOf(NotNull.class);
  /**
   * The dock is left off the boot module path; the tests hand it to the bootstrap only through the
   * app directory's module path files.
   */
  static final String BOOT_MODULE_PATH = BOOTSTRAP_JAR + File.pathSeparator + jarOf(ModuleLayers.class) + File.pathSeparator + ANNOTATIONS_JAR;
  static final Path DOCK_JAR = jarOf(DesktopDock.class);

  /**
   * Each check asserts and then returns this, so a test can chain them; a failed check shows the
   * other stream, or both, to explain the miss.
   */
  record Result(int exitCode, String out, String err) {
    Result succeeded() {
      assertEquals(0, exitCode, err);
      return this;
    }

    Result failed(String message) {
      // A failed start must exit with code 1 and name the reason on stderr; if the code differs,
      // stdout is shown.
      assertEquals(1, exitCode, out);
      return reports(message);
    }

    Result reports(String message) {
      assertTrue(err.contains(message), () -> "no `" + message + "` in:\n" + err);
      return this;
    }

    Result prints(String line) {
      assertTrue(out.contains(line), () -> "no `" + line + "` in:\n" + out + err);
      return this;
    }
  }

  private Bootstrap() {
  }

  private static Path jarOf(Class<?> aClass) {
    try {
      // Going through the URI decodes escaped characters such as spaces. A class from the boot
      // loader has a null code source, so the NullPointerException lands in the catch and is
      // wrapped.
      return Path.of(aClass.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Writes an app directory: the three module path files, desktopExports.txt and one JNA file.
   */
  static Path app(Path app, String runtime, String api, String desktop, String exports) throws IOException {
    Path bootstrap = Files.createDirectories(app.resolve("bootstrap"));
    Files.writeString(bootstrap.resolve("fleet.dock.runtime.module.path.txt"), runtime);
    Files.writeString(bootstrap.resolve("fleet.dock.api.module.path.txt"), api);
    Files.writeString(bootstrap.resolve("fleet.dock.desktop.module.path.txt"), desktop);
    Files.writeString(bootstrap.resolve("desktopExports.txt"), exports);
    Files.createDirectories(app.resolve("libs"));
    // An empty file carrying the Linux JNA library name. The JNA test shows that a start needs
    // exactly one such file in libs, and this one's content is not used there.
    Files.writeString(app.resolve("libs/libjnidispatch.so"), "");
    return app;
  }

  /** An app directory that runs the stand-in dock. */
  static Path stubApp(Path app) throws IOException {
    // Module path files hold lines in pairs: a path, then a descriptor line or the word null. Here
    // that is the dock jar without a descriptor, over empty runtime and API layers.
    return app(app, "", "", DOCK_JAR + "\nnull\n", "");
  }

  /**
   * Runs the bootstrap in `dir`, which is also the user home; `env` adds to an environment without
   * FLEET_* and XDG_CONFIG_HOME variables.
   */
  static Result run(Path dir, Map<String, String> env, List<String> javaOptions, String... args) throws Exception {
    return runJar(BOOTSTRAP_JAR, dir, env, javaOptions, args);
  }

  /** Runs the bootstrap from a copy of its jar. */
  static Result runJar(Path bootstrapJar, Path dir, Map<String, String> env, List<String> javaOptions, String... args) throws Exception {
    // Only the bootstrap entry is swapped, so the copied jar runs beside the built modules library
    // and annotations. The distribution and source-tree tests depend on where that copy sits.
    String modulePath = BOOT_MODULE_PATH.replace(BOOTSTRAP_JAR.toString(), bootstrapJar.toString());
    // user.home is dir, so the home fleet.properties and the config directories are looked up
    // inside the test's temporary directory.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + dir));
    command.addAll(javaOptions);
    command.addAll(List.of("-p", modulePath, "-m", "fleet.dock.bootstrap/fleet.dock.bootstrap.FleetBootstrap"));
    command.addAll(List.of(args));
    // Output goes to files, not pipes, so a child that prints a lot cannot block on a full pipe
    // buffer while waitFor waits.
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
      .redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile());
    // Inherited FLEET_* and XDG_CONFIG_HOME variables are removed so the developer's environment
    // cannot steer the bootstrap; env is added afterwards, so a test can set exactly these.
    builder.environment().keySet().removeIf(name -> name.startsWith("FLEET_") || name.equals("XDG_CONFIG_HOME"));
    builder.environment().putAll(env);
    Process process = builder.start();
    // If waitFor returns false the start hung for 60 seconds; the assertion fails before
    // exitValue, which would throw on a live process.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "timed out");
    return new Result(process.exitValue(), Files.readString(dir.resolve("out.txt")), Files.readString(dir.resolve("err.txt")));
  }

  /**
   * Compiles one module from `sources` (file name to text) into `output`, on the boot jars and `modulePath`.
   */
  static Path compile(Path output, String modulePath, String moduleVersion, Map<String, String> sources) throws IOException {
    // Sources go to a sibling directory named after the output plus -src, so the two builds of t.b
    // use separate source trees.
    Path sourceDirectory = Files.createDirectories(output.resolveSibling(output.getFileName() + "-src"));
    // --module-version is written into the compiled module-info.class; that is how t.b gets both
    // 1.0 and 7.1 from the same sources.
    List<String> args = new ArrayList<>(List.of("-d", output.toString(), "-p", BOOT_MODULE_PATH + File.pathSeparator + modulePath,
                                                "--module-version", moduleVersion));
    for (Map.Entry<String, String> source : sources.entrySet()) {
      Path file = sourceDirectory.resolve(source.getKey());
      Files.createDirectories(file.getParent());
      Files.writeString(file, source.getValue());
      args.add(file.toString());
    }
    // With null streams, compiler diagnostics go to System.err; a nonzero result fails the test.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
    return output;
  }
}
