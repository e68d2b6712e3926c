/*
 * In-process tests of the calls the bootstrap module exposes: per-key layer storage, property
 * lookup, and OS-dependent config paths. FAILING_LOGGER turns any skipped module path entry into a
 * test failure. The OS test changes the global os.name property and restores it in finally, so any
 * other code that reads it while that test runs sees the changed values.
 */
package fleet.dock.bootstrap.tests;

import fleet.dock.bootstrap.DockModuleLayersStorage;
import fleet.dock.bootstrap.FleetBootstrap;
import fleet.dock.bootstrap.FleetBootstrapProperties;
import fleet.dock.bootstrap.Os;
import fleet.util.modules.FleetModuleFinderLogger;
import fleet.util.modules.ModuleInfo;
import fleet.util.modules.ModuleLayers;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What docks call in-process: extra layers and the helpers.
 */
class HelpersTest {
  private static final FleetModuleFinderLogger FAILING_LOGGER = new FleetModuleFinderLogger() {
    @Override
    public void warn(Supplier<String> message) {
      fail(message.get());
    }

    @Override
    public void error(Throwable t, Supplier<String> message) {
      fail(message.get(), t);
    }
  };

  @Test
  void loadsOneLayerPerKeyOnTheApiLayer() {
    // An empty module path with no parents gives an empty layer over the boot layer, which stands
    // in for the API layer.
    ModuleLayer api = ModuleLayers.moduleLayer(List.of(), List.of(), FAILING_LOGGER);
    DockModuleLayersStorage storage = new DockModuleLayersStorage(api, FAILING_LOGGER);
    List<ModuleInfo> modulePath = List.of(new ModuleInfo.Path(Bootstrap.ANNOTATIONS_JAR.toString()));
    ModuleLayer layer = storage.load("key", modulePath);
    // The storage's API layer is the new layer's only parent.
    assertEquals(List.of(api), layer.parents());
    assertEquals("org.jetbrains.annotations", layer.modules().iterator().next().getName());
    // A repeated key returns the cached layer and ignores the new module path, empty here; a
    // different key builds a separate layer.
    assertSame(layer, storage.load("key", List.of()));
    assertNotSame(layer, storage.load("other key", modulePath));
  }

  @Test
  void fleetPropertyFallsBackToTheEnvironmentAndFleetFlagParses() {
    // "path" has no system property, so PATH from the environment answers.
    assertEquals(System.getenv("PATH"), FleetBootstrapProperties.fleetProperty("path"));
    // Neither a property nor the environment answers for this name, so the given default is
    // returned.
    assertEquals("default", FleetBootstrapProperties.fleetProperty("helpers.test.unset", "default"));
    assertTrue(FleetBootstrapProperties.fleetFlag("helpers.test.unset", true));
    try {
      // fleetFlag must accept TRUE in any case; any other text, such as yes, is false even when
      // the default is true.
      System.setProperty("helpers.test.flag", "TRUE");
      assertTrue(FleetBootstrapProperties.fleetFlag("helpers.test.flag"));
      System.setProperty("helpers.test.flag", "yes");
      assertFalse(FleetBootstrapProperties.fleetFlag("helpers.test.flag", true));
    }
    finally {
      System.clearProperty("helpers.test.flag");
    }
  }

  @Test
  void osAndPlatformPathFollowOsName() {
    Path home = Path.of("/home/user");
    String osName = System.getProperty("os.name");
    try {
      // Os reads os.name on every call, so this switch applies at once. The Mac path is expected
      // under home's Library, in the directory given as the Mac argument.
      System.setProperty("os.name", "Mac OS X");
      assertTrue(Os.INSTANCE.isMac());
      assertTrue(FleetBootstrap.platformPath(home, "P", "Mac", "", "", "", "", "").startsWith(home.resolve("Library/Mac")));
      System.setProperty("os.name", "Windows 11");
      assertTrue(Os.INSTANCE.isWindows());
      // The named Windows variable is meant to be unset, so the path falls back under home's
      // AppData/Roaming and ends with the product, then the subfolder.
      Path windows = FleetBootstrap.platformPath(home, "P", "", "NO_SUCH_LOCALAPPDATA", "Sub", "", "", "");
      assertTrue(windows.startsWith(home.resolve("AppData/Roaming")) && windows.endsWith("P/Sub"), windows.toString());
      System.setProperty("os.name", "Linux");
      assertEquals(Os.Type.Linux, Os.INSTANCE.getType());
      // The named XDG variable is meant to be unset, so the path falls back to the given .config
      // under home, again ending with product, then subfolder.
      Path linux = FleetBootstrap.platformPath(home, "P", "", "", "", "NO_SUCH_XDG_CONFIG_HOME", ".config", "Sub");
      assertTrue(linux.startsWith(home.resolve(".config")) && linux.endsWith("P/Sub"), linux.toString());
      System.setProperty("os.name", "SunOS");
      // SunOS matches no prefix, so Os reports Unknown, for which the default config directory is
      // expected to throw.
      assertThrows(RuntimeException.class, () -> FleetBootstrap.defaultConfigDirectoryPath(home, "P"));
    }
    finally {
      // Restored in finally, so later tests in the same JVM see the real OS.
      System.setProperty("os.name", osName);
    }
  }
}
