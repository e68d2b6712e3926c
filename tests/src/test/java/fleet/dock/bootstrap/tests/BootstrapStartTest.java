package fleet.dock.bootstrap.tests;

import fleet.dock.bootstrap.FleetBootstrap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static fleet.dock.bootstrap.tests.Bootstrap.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each part of the start: the bootstrap runs in a `java` process against an app
 * directory written in `dir`, with the stand-in dock or with the modules compiled below.
 */
class BootstrapStartTest {
  // Prints what its layers give it, then each argument: a system property, or module/class#field
  // read by reflection.
  private static final String TEST_DOCK = """
    package t.dock;
    import fleet.dock.bootstrap.*;
    import java.lang.reflect.Field;
    public class TestDock implements Dock {
      public DockKind getDockKind() { return new DockKind("Desktop"); }
      public void main(ModuleLayer api, String version, FleetDistributionLayout layout, DockProductInfo info,
                       DockStartupStatistics statistics, DockModuleLayersStorage storage, String[] args) {
        System.out.println(t.b.B.greet() + ", t.b " + t.b.B.class.getModule().getDescriptor().version().orElseThrow() + ", API layer " + api.modules());
        for (String arg : args) {
          String[] field = arg.split("[/#]");
          try {
            if (field.length == 1) {
              System.out.println(arg + " = " + System.getProperty(arg));
              continue;
            }
            Field f = Class.forName(getClass().getModule().getLayer().findModule(field[0]).orElseThrow(), field[1]).getDeclaredField(field[2]);
            f.setAccessible(true);
            System.out.println(arg + " = " + f.get(null));
          }
          catch (Exception e) {
            System.out.println(arg + " failed: " + e);
          }
        }
      }
    }
    """;

  @TempDir
  static Path modules;
  /**
   * Set by compileModules before any test runs. Each holds one pair of lines: a module file, then
   * a Base64 descriptor or null to use the file's own descriptor.
   */
  private static String runtime;
  private static String api;
  private static String desktop;

  /**
   * A new directory for each test.
   */
  @TempDir
  Path dir;

  /**
   * Runtime layer t.a (with a package it doesn't export), API layer t.b requiring it (given with a
   * descriptor line of version 7.1 over a file of version 1.0), desktop layer t.dock requiring t.b.
   */
  @BeforeAll
  static void compileModules() throws Exception {
    // t.a exports t.a but not t.a.hidden, and Secret is package-private with a private field. The
    // dock can read that field only if the whole module has been opened to it.
    Path a = compile(modules.resolve("t.a"), "", "1.0", Map.of(
      "module-info.java", "module t.a { exports t.a; }",
      "t/a/A.java", "package t.a; public class A { public static String name() { return \"a\"; } }",
      "t/a/hidden/Secret.java", "package t.a.hidden; class Secret { private static String value = \"s3cret\"; }"));
    // The same sources are compiled twice, differing only in --module-version. The 7.1 class file
    // serves only as the descriptor line, while the 1.0 build is the module file.
    Map<String, String> b = Map.of(
      "module-info.java", "module t.b { requires transitive t.a; exports t.b; }",
      "t/b/B.java", "package t.b; public class B { public static String greet() { return \"b sees \" + t.a.A.name(); } }");
    Path bFile = compile(modules.resolve("t.b"), a.toString(), "1.0", b);
    Path bDescriptor = compile(modules.resolve("t.b-7.1"), a.toString(), "7.1", b).resolve("module-info.class");
    // t.dock compiles against the 1.0 build of t.b. At run time it gets whichever t.b the API
    // layer holds, because resolution does not check versions recorded in requires.
    Path dock = compile(modules.resolve("t.dock"), a + File.pathSeparator + bFile, "1.0", Map.of(
      "module-info.java", "module t.dock { requires fleet.dock.bootstrap; requires t.b; provides fleet.dock.bootstrap.Dock with t.dock.TestDock; }",
      "t/dock/TestDock.java", TEST_DOCK));
    // t.a and the dock go with null, and t.b goes with the Base64 of its 7.1 descriptor. The
    // trailing newline ends the second line of each pair.
    runtime = a + "\nnull\n";
    api = bFile + "\n" + Base64.getEncoder().encodeToString(Files.readAllBytes(bDescriptor)) + "\n";
    desktop = dock + "\nnull\n";
  }

  @Test
  void startsTheDesktopDockOfTheSampleAppDirectory() throws Exception {
    Path sample = DOCK_JAR.getParent().getParent();
    Result result = run(dir, Map.of(), List.of("-Dfleet.distribution.app.directory=" + sample), "hello", ANNOTATIONS_JAR.toString())
      .succeeded()
      .prints("dock version: SNAPSHOT\n")
      .prints("product info: DockProductInfo[productName=Fleet, protocolName=fleet, defaultThemeId=dark, defaultShipType=null, getShipAutoUpdateEnabled=false]")
      .prints("appDirectory=" + sample + ",")
      .prints("argument: hello\n")
      .prints("layer " + ANNOTATIONS_JAR + ": [org.jetbrains.annotations]");
    // The three timestamps must appear in order, JVM start ≤ bootstrap start ≤ bootstrap end, with
    // equal values allowed.
    Matcher times = Pattern.compile("jvmStartTimeMs=(\\d+), bootstrapStartTimeMs=(\\d+), bootstrapEndTimeMs=(\\d+)").matcher(result.out());
    assertTrue(times.find(), result.out());
    assertTrue(Long.parseLong(times.group(1)) <= Long.parseLong(times.group(2)) && Long.parseLong(times.group(2)) <= Long.parseLong(times.group(3)));
  }

  @Test
  void readsModulePathLinesInPairsAndSkipsMissingAndUnreadableFiles() throws Exception {
    Path app = dir.resolve("app");
    // The desktop file names the dock only as dock.jar, so the start must resolve relative entries
    // against app/code-cache, where this copy sits.
    Files.copy(DOCK_JAR, Files.createDirectories(app.resolve("code-cache")).resolve("dock.jar"));
    Path missing = dir.resolve("missing.jar");
    Path garbage = Files.writeString(dir.resolve("garbage.jar"), "not a jar");
    // The API file names a missing file. The desktop file holds the dock pair, a pair for a jar
    // that is not a jar, and a lone unpaired.jar line with no descriptor line.
    app(app, "", missing + "\nnull\n", "dock.jar\nnull\n" + garbage + "\nnull\nunpaired.jar\n", "");
    // The start must still succeed: the missing file is expected on stdout, and the unreadable one
    // on stderr together with its FindException cause.
    run(dir, Map.of(), List.of("-Dfleet.distribution.app.directory=app"))
      .succeeded()
      .prints("dock version: SNAPSHOT")
      .prints(missing.toString())
      .reports(garbage.toString())
      .reports("Caused by: java.lang.module.FindException");
  }

  @Test
  void stacksTheLayersAndOpensTheModulesThatDesktopExportsNames() throws Exception {
    // desktopExports holds t.a, a blank line that must be skipped, and java.desktop. java.desktop
    // is found only by looking through parent layers up to the boot layer.
    app(dir.resolve("app"), runtime, api, desktop, "t.a\n\njava.desktop\n");
    // Each argument is module/class#field, read by reflection in the test dock. Both fields sit in
    // packages their modules don't export, so they read only after opening. "t.b 7.1" shows the
    // descriptor line took effect; "API layer [module t.b]" shows t.a lives in the runtime layer
    // below.
    run(dir, Map.of(), List.of("-Dfleet.distribution.app.directory=app"), "t.a/t.a.hidden.Secret#value", "java.desktop/sun.awt.OSInfo#OS_NAME")
      .succeeded()
      .prints("b sees a, t.b 7.1, API layer [module t.b]")
      .prints("t.a/t.a.hidden.Secret#value = s3cret")
      .prints("java.desktop/sun.awt.OSInfo#OS_NAME = os.name\n");
  }

  @Test
  void propertiesFilesOverrideEarlierFilesAndTheCommandLine() throws Exception {
    // The home fleet.properties sets the dock version, launcher name, printenv path and the app
    // directory itself.
    Path app = stubApp(dir.resolve("app"));
    Files.writeString(dir.resolve("fleet.properties"),
                      "fleet.dock.version=home\nfleet.launcher.name=home\nfleet.printenv.path=/home\nfleet.distribution.app.directory=" + app + "\n");
    // The helper is asked for the Fleet config directory under dir/xdg, the same place the
    // XDG_CONFIG_HOME given to the child points to.
    Path config = Files.createDirectories(FleetBootstrap.platformPath(dir, "Fleet", "", "", "", "", "xdg", ""));
    Files.writeString(config.resolve("fleet.properties"), "fleet.launcher.name=config\nfleet.printenv.path=/config\n");
    Path explicit = Files.writeString(dir.resolve("explicit.properties"), "fleet.printenv.path=/explicit\n");
    // Expected precedence: the home file beats -Dfleet.dock.version=cmd, and the config file beats
    // the home file for the launcher name, which becomes app/bin/config. The file named by
    // FLEET_PROPERTIES_FILE beats both for the printenv path.
    run(dir, Map.of("XDG_CONFIG_HOME", dir.resolve("xdg").toString(), "FLEET_PROPERTIES_FILE", explicit.toString()), List.of("-Dfleet.dock.version=cmd"))
      .succeeded()
      .prints("dock version: home\n")
      .prints("launcherFile=" + app.resolve("bin/config") + ",")
      .prints("printenvFile=/explicit,");
  }

  @Test
  void productInfoComesFromSystemPropertiesAndPicksTheConfigDirectory() throws Exception {
    stubApp(dir.resolve("app"));
    // The product name given by -Dfleet.product.name decides which config directory is read, here
    // the one for Acme.
    Path config = Files.createDirectories(FleetBootstrap.platformPath(dir, "Acme", "", "", "", "", "xdg", ""));
    // Loaded after the product info is made, so it can't rename the product.
    Files.writeString(config.resolve("fleet.properties"), "fleet.dock.version=acme\nfleet.product.name=Other\n");
    // XDG_CONFIG_HOME is relative; dir is both the child's working directory and its home, so the
    // config directory lands under dir/xdg. TRUE for auto-update must parse case-insensitively,
    // and the config file still supplies the dock version.
    run(dir, Map.of("XDG_CONFIG_HOME", "xdg"), List.of("-Dfleet.distribution.app.directory=app", "-Dfleet.product.name=Acme", "-Dfleet.protocol.name=acme",
                                                       "-Dfleet.default.theme.id=light", "-Dfleet.default.ship.type=cargo", "-Dfleet.ship.autoUpdate=TRUE"))
      .succeeded()
      .prints("dock version: acme\n")
      .prints("product info: DockProductInfo[productName=Acme, protocolName=acme, defaultThemeId=light, defaultShipType=cargo, getShipAutoUpdateEnabled=true]");
  }

  @Test
  void distributionModeFindsTheAppDirectoryFromTheBootstrapJar() throws Exception {
    // The app directory sits inside install, and the bootstrap jar is copied three levels below
    // it, to app/a/b/x.jar.
    Path app = stubApp(dir.resolve("install/app"));
    Path jar = Files.copy(BOOTSTRAP_JAR, Files.createDirectories(app.resolve("a/b")).resolve("x.jar"));
    // Distribution mode is on and no app directory is given, so the layout must come from the
    // jar's location: app three levels up, and install as its parent. With os.name set to Windows
    // 11, the launcher and printenv files are expected to end in .exe.
    runJar(jar, dir, Map.of(), List.of("-Dfleet.distribution.mode=true", "-Dos.name=Windows 11"))
      .succeeded()
      .prints("installationDirectory=" + dir.resolve("install") + ", appDirectory=" + app + ",")
      .prints("extensionsDirectory=" + app.resolve("extensions") + ", launcherFile=" + app.resolve("bin/fleet.exe") + ", printenvFile=" + app.resolve("bin/printenv.exe") + ",");
  }

  @Test
  void layoutOverridesAndTheMissingAppDirectory() throws Exception {
    Path app = dir.resolve("app");
    // Only elsewhere gets bootstrap files; app itself is never created. The child is pointed at
    // the rest by FLEET_BOOTSTRAP_PATH and by properties for the cache, libs, launcher and
    // printenv, all relative to dir.
    Path elsewhere = app(dir.resolve("elsewhere"), "", "", "dock.jar\nnull\n", "");
    Files.copy(DOCK_JAR, Files.createDirectories(dir.resolve("cache")).resolve("dock.jar"));
    // Expected: each override resolves against dir, the JNA file is found in the overridden libs,
    // the keymap stays under app, and extensionsDirectory is null in this run.
    run(dir, Map.of("FLEET_BOOTSTRAP_PATH", "elsewhere/bootstrap"), List.of("-Dfleet.distribution.app.directory=app", "-Dfleet.code.cache.path=cache",
        "-Dfleet.libs.path=elsewhere/libs", "-Dfleet.launcher.path=run/fleet", "-Dfleet.printenv.path=run/printenv"))
      .succeeded()
      .prints("layout: FleetDistributionLayout[installationDirectory=" + dir.getParent() + ", appDirectory=" + app
              + ", bootstrapDirectory=" + elsewhere.resolve("bootstrap") + ", bundledCodeCacheDirectory=" + dir.resolve("cache")
              + ", jnaLibraryFile=" + elsewhere.resolve("libs/libjnidispatch.so") + ", librariesDirectory=" + elsewhere.resolve("libs")
              + ", extensionsDirectory=null, launcherFile=" + dir.resolve("run/fleet") + ", printenvFile=" + dir.resolve("run/printenv")
              + ", keymapFile=" + app.resolve("keymaps/keymap.pdf") + "]");
    // Without an app directory property the start exits with 1, and stderr names the property in
    // an IllegalArgumentException.
    run(dir, Map.of(), List.of()).failed("IllegalArgumentException: fleet.distribution.app.directory");
  }

  @Test
  void oneJnaLibraryFileSetsTheNativePropertiesAndNoneOrTwoFailTheStart() throws Exception {
    // libs holds only libjnidispatch.so at first.
    Path libs = app(dir.resolve("app"), runtime, api, desktop, "").resolve("libs");
    List<String> options = List.of("-Dfleet.distribution.app.directory=app");
    // The dock prints each named system property: both library paths must be the libs directory,
    // and jna.nounpack must be true.
    run(dir, Map.of(), options, "jna.boot.library.path", "jna.nounpack", "jni.library.path")
      .succeeded()
      .prints("jna.boot.library.path = " + libs + "\n")
      .prints("jna.nounpack = true\n")
      .prints("jni.library.path = " + libs + "\n");
    // Adding jnidispatch.dll makes two JNA files, which fails the start; deleting both leaves
    // none, which fails too.
    Files.writeString(libs.resolve("jnidispatch.dll"), "");
    run(dir, Map.of(), options).failed("more than one jna library file");
    Files.delete(libs.resolve("jnidispatch.dll"));
    Files.delete(libs.resolve("libjnidispatch.so"));
    run(dir, Map.of(), options).failed("doesn't contain jna library file");
  }

  @Test
  void runningFromSourcesHasNoInstallationDirectoryAndMayLackTheJnaFile() throws Exception {
    // A .idea and a fleet directory beside the out directory that holds the jar make it look like
    // a source tree. Such a start must report no installation directory and a null JNA file, so
    // the deleted libjnidispatch.so does not fail it.
    Path repository = dir.resolve("repository");
    Files.createDirectories(repository.resolve(".idea"));
    Files.createDirectories(repository.resolve("fleet"));
    Path jar = Files.copy(BOOTSTRAP_JAR, Files.createDirectories(repository.resolve("out")).resolve("bootstrap.jar"));
    Files.delete(stubApp(dir.resolve("app")).resolve("libs/libjnidispatch.so"));
    runJar(jar, dir, Map.of(), List.of("-Dfleet.distribution.app.directory=app"))
      .succeeded()
      .prints("installationDirectory=null,")
      .prints("jnaLibraryFile=null,");
  }

  @Test
  void noDesktopDockOrAnUnknownExportedModuleFailsTheStart() throws Exception {
    List<String> options = List.of("-Dfleet.distribution.app.directory=app");
    // With an empty desktop module path there is no dock of the needed kind, so the start exits
    // with 1.
    app(dir.resolve("app"), "", "", "", "");
    run(dir, Map.of(), options).failed("Failed to run Fleet Dock").reports("Dock with kind");
    stubApp(dir.resolve("app"));
    // A desktopExports line naming no module must also end the start with exit code 1, with the
    // name on stderr.
    Files.writeString(dir.resolve("app/bootstrap/desktopExports.txt"), "no.such.module\n");
    run(dir, Map.of(), options).failed("Failed to run Fleet Dock").reports("no.such.module");
  }
}
