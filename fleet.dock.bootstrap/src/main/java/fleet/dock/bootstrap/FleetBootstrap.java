/*
 * Starts the program: main records the start time, reads product info from system properties,
 * merges fleet.properties files into system properties, and reads three module path lists from the
 * bootstrap directory. It then sets JNA and JNI properties and builds a chain of module layers,
 * runtime then api then desktop. Next it opens and exports desktop modules, finds the Desktop dock
 * through ServiceLoader and hands it everything, timing included. The platformPath helpers compute
 * per-OS directories, one of which is where a fleet.properties file is looked for.
 */
package fleet.dock.bootstrap;

import fleet.util.modules.FleetModuleFinderLogger;
import fleet.util.modules.JavaModules;
import fleet.util.modules.ModuleInfo;
import fleet.util.modules.ModuleLayers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class FleetBootstrap {

  public static void main(String... args) {
    // Taken first, so DockStartupStatistics measures the bootstrap from its very start.
    long bootstrapStartTimeMs = System.currentTimeMillis();

    FleetModuleFinderLogger moduleFinderLogger = new StdoutModuleFinderLogger();

    // Product info is read before loadSystemProperties merges the fleet.properties files, so
    // values set only in those files do not reach it; its product name also picks the config
    // directory searched for one of those files.
    DockProductInfo productInfo = createProductInfo();
    loadSystemProperties(productInfo.productName());

    FleetDistributionLayout distributionLayout = FleetDistributionLayout.create();

    Path bootstrapDirectory = distributionLayout.bootstrapDirectory();
    // Each list file holds pairs of lines, as parsed by readModulePathFromFile; relative module
    // paths resolve against the bundled code cache directory.
    List<ModuleInfo> runtimeModulePath =
      readModulePathFromFile(bootstrapDirectory.resolve("fleet.dock.runtime.module.path.txt"), distributionLayout.bundledCodeCacheDirectory());
    List<ModuleInfo> dockApiModulePath =
      readModulePathFromFile(bootstrapDirectory.resolve("fleet.dock.api.module.path.txt"), distributionLayout.bundledCodeCacheDirectory());
    List<ModuleInfo> dockDesktopModulePath =
      readModulePathFromFile(bootstrapDirectory.resolve("fleet.dock.desktop.module.path.txt"), distributionLayout.bundledCodeCacheDirectory());

    // Both configure steps only set system properties, and they run before any layer is built or
    // the dock is started.
    configureJna(distributionLayout);

    configureJni(distributionLayout);

    try {
      // The three layers form a chain: runtime is built with an empty parent list, api on runtime,
      // desktop on api.
      ModuleLayer runtimeModuleLayer = ModuleLayers.moduleLayer(
        Collections.emptyList(),
        runtimeModulePath,
        moduleFinderLogger
      );
      ModuleLayer apiModuleLayer = ModuleLayers.moduleLayer(
        Collections.singletonList(runtimeModuleLayer),
        dockApiModulePath,
        moduleFinderLogger
      );
      ModuleLayer desktopModuleLayer = ModuleLayers.moduleLayer(
        Collections.singletonList(apiModuleLayer),
        dockDesktopModulePath,
        moduleFinderLogger
      );
      // Every line of desktopExports.txt goes to openAndExportModules for the desktop layer,
      // before the dock is looked up and run.
      JavaModules.openAndExportModules(desktopModuleLayer, Files.readAllLines(bootstrapDirectory.resolve("desktopExports.txt"), StandardCharsets.UTF_8));

      // The storage gets the api layer, so layers it builds later have api as parent, not desktop.
      DockModuleLayersStorage dockModuleLayersStorage = new DockModuleLayersStorage(apiModuleLayer, moduleFinderLogger);

      runDock(apiModuleLayer, desktopModuleLayer, bootstrapStartTimeMs, distributionLayout, productInfo, dockModuleLayersStorage, args);
    }
    catch (Throwable t) {
      // Any Throwable from layer building or the dock's main is wrapped with a context message,
      // printed, and ends the JVM with status 1.
      new Throwable("Failed to run Fleet Dock", t).printStackTrace();
      System.exit(1);
    }
  }

  /***
   * Creates DockProductInfo from the bootstrap properties
   */
  @NotNull
  private static DockProductInfo createProductInfo() {
    // Each field comes from FleetBootstrapProperties defaults: with fleet.product.name unset,
    // productName is Fleet, and defaultShipType may be null.
    return new DockProductInfo(FleetBootstrapProperties.productName(),
                               FleetBootstrapProperties.protocolName(),
                               FleetBootstrapProperties.defaultThemeId(),
                               FleetBootstrapProperties.defaultShipType(),
                               FleetBootstrapProperties.shipAutoUpdateEnabled());
  }

  private static void configureJna(FleetDistributionLayout distributionLayout) {
    // disables JNA from searching and unpacking native libraries
    Path jnaLibraryFile = distributionLayout.jnaLibraryFile();
    // Without a JNA library file in the layout, none of the JNA properties are set.
    if (jnaLibraryFile != null) {
      System.setProperty("jna.nosys", "true");
      System.setProperty("jna.noclasspath", "true");
      System.setProperty("jna.nounpack", "true");
      // JNA is pointed at the directory holding the file, so a file at dir/x.so gives dir.
      System.setProperty("jna.boot.library.path", jnaLibraryFile.getParent().toString());
    }
  }

  private static void configureJni(FleetDistributionLayout distributionLayout) {
    // The libraries directory is stored as a string; nothing here checks that it exists.
    System.setProperty("jni.library.path", distributionLayout.librariesDirectory().toString());
  }

  @NotNull
  private static Dock findDock(DockKind dockKind, ModuleLayer implModuleLayer) {
    // ServiceLoader.load with a layer finds Dock providers in that layer and its ancestors, so api
    // and runtime providers are candidates too; providers are instantiated while iterating.
    ServiceLoader<Dock> docks = ServiceLoader.load(implModuleLayer, Dock.class);
    for (Dock dock : docks) {
      // The first provider whose kind equals the requested one wins; DockKind is a record, so
      // equality compares the type string.
      if (dockKind.equals(dock.getDockKind())) {
        return dock;
      }
    }
    // Reached only when no provider matches; the message shows the loader's toString, not a list
    // of the kinds found.
    throw new RuntimeException("Dock with kind: " + dockKind + " not found among `" + docks);
  }

  private static void runDock(ModuleLayer apiModuleLayer, ModuleLayer implModuleLayer, long bootstrapStartTimeMs, FleetDistributionLayout distributionLayout, DockProductInfo productInfo, DockModuleLayersStorage dockModuleLayersStorage, String[] args) {
    Dock dock = findDock(new DockKind("Desktop"), implModuleLayer);
    // Bootstrap end is taken after the dock lookup, so provider instantiation counts toward
    // bootstrap time.
    long jvmStartTimeMs = ManagementFactory.getRuntimeMXBean().getStartTime();
    long bootstrapEndTimeMs = System.currentTimeMillis();
    // Property files merged earlier can set this value; if it is unset, the version is SNAPSHOT.
    String dockVersion = System.getProperty("fleet.dock.version", "SNAPSHOT");
    dock.main(apiModuleLayer, dockVersion, distributionLayout, productInfo, new DockStartupStatistics(jvmStartTimeMs, bootstrapStartTimeMs, bootstrapEndTimeMs), dockModuleLayersStorage, args);
  }

  /**
   * warn prints only the message to stdout; error wraps the cause in a Throwable carrying the
   * message and prints its stack trace to stderr.
   */
  private static class StdoutModuleFinderLogger implements FleetModuleFinderLogger {
    @Override
    public void warn(@NotNull Supplier<String> message) {
      System.out.println(message.get());
    }

    @Override
    public void error(Throwable t, @NotNull Supplier<String> message) {
      new Throwable(message.get(), t).printStackTrace();
    }
  }

  private static List<ModuleInfo> readModulePathFromFile(Path file, Path bundledCodeCacheDirectory) {
    try {
      List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
      int size = lines.size();
      // lines come in pairs: module file, then its serialized descriptor (or "null")
      int resultCapacity = size / 2 + (size % 2 == 0 ? 0 : 1);
      List<ModuleInfo> result = new ArrayList<>(resultCapacity);
      for (int i = 0; i < size; i += 2) {
        // A trailing unpaired line fails this check and is skipped, so with 5 lines only the pairs
        // starting at 0 and 2 become entries.
        if (i < size - 1) {
          Path moduleFile = Path.of(lines.get(i));
          moduleFile = moduleFile.isAbsolute() ? moduleFile : bundledCodeCacheDirectory.resolve(moduleFile);
          String moduleDescriptor = lines.get(i + 1);
          // The literal text null gives a path-only entry; any other text is deserialized by
          // ModuleLayers into a descriptor.
          if ("null".equals(moduleDescriptor)) {
            result.add(new ModuleInfo.Path(moduleFile.toString()));
          }
          else {
            result.add(new ModuleInfo.WithDescriptor(ModuleLayers.deserializeModuleDescriptor(moduleDescriptor), moduleFile.toString()));
          }
        }
      }
      return result;
    }
    catch (IOException e) {
      // A missing or unreadable file surfaces unchecked; main calls this before its try block, so
      // that handler does not catch it.
      throw new RuntimeException(e);
    }
  }

  private static void loadSystemProperties(@NotNull String productName) {
    Properties properties = System.getProperties();

    // Mac settings are written before any file loads, so a fleet.properties file can override
    // them.
    if (Os.INSTANCE.isMac()) {
      properties.setProperty("skiko.renderApi", "METAL");
      properties.setProperty("apple.awt.captureNextAppWinKey", "false");
    }
    
    Path userHome = UserHome.getUserHome();

    // Files load in list order and later ones overwrite earlier keys: user home, then the product
    // config directory, then the file named by fleet.properties.file or the FLEET_PROPERTIES_FILE
    // environment variable.
    List<Path> files = new ArrayList<>();
    files.add(userHome.resolve("fleet.properties"));
    files.add(defaultConfigDirectoryPath(userHome, productName).resolve("fleet.properties"));

    String fromProperty = FleetBootstrapProperties.fleetProperty("fleet.properties.file");
    if (fromProperty != null) {
      files.add(Path.of(fromProperty).normalize());
    }

    // copies every loaded string entry straight into the system properties
    Properties loader = new Properties() {
      @Override
      public synchronized Object put(Object key, Object value) {
        // Non-string pairs are dropped; loader itself stays empty because put never stores
        // anything and returns null.
        if (key instanceof String && value instanceof String) {
          properties.setProperty((String)key, (String)value);
        }
        return null;
      }
    };

    for (Path file : files) {
      // Each file is read as UTF-8 through a Reader, unlike Properties.load on a byte stream,
      // which assumes ISO-8859-1.
      try (@NotNull Reader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
        loader.load(reader);
      } catch (NoSuchFileException | AccessDeniedException ignore) {
        continue;
      } catch (Throwable t) {
        System.out.println("Couldn't read `" + file + "`");
        t.printStackTrace();
      }
    }
  }

  /**
   * On macOS this is Library/Application Support/JetBrains/productName under the home; on Windows
   * APPDATA/JetBrains/productName; on Linux XDG_CONFIG_HOME, or .config under the home, then
   * JetBrains/productName.
   */
  public static Path defaultConfigDirectoryPath(@NotNull Path userHome, @NotNull String productName) {
    return platformPath(userHome, productName, "Application Support", "APPDATA", "", "XDG_CONFIG_HOME", ".config", "");
  }

  public static Path platformPath(
    @NotNull Path userHome,
    @NotNull String productName,
    @NotNull String macDir,
    @NotNull String winVar,
    @NotNull String winSub,
    @NotNull String xdgVar,
    @NotNull String xdgDfl,
    @NotNull String xdgSub
  ) {
    Path path;
    // An Unknown OS throws; the default branch is reached only by OS types not listed here.
    switch (Os.INSTANCE.getType()) {
      case MacOS:
        path = FleetBootstrap.macPlatformPath(userHome, macDir, productName);
        break;
      case Windows:
        path = FleetBootstrap.windowsPlatformPath(userHome, winVar, winSub, productName);
        break;
      case Linux:
        path = FleetBootstrap.linuxPlatformPath(userHome, xdgVar, xdgDfl, xdgSub, productName);
        break;
      case Unknown:
        throw new RuntimeException("Unknown OS");
      default:
        throw new IncompatibleClassChangeError();
    }
    // The result is made absolute and normalized, so a relative environment value resolves against
    // the working directory.
    return path.toAbsolutePath().normalize();
  }

  private static Path macPlatformPath(
    Path userHome, String macDir, String productName
  ) {
    return userHome.resolve("Library").resolve(macDir).resolve("JetBrains").resolve(productName);
  }

  private static Path windowsPlatformPath(
    Path userHome, String winVar, String winSub, String productName
  ) {
    String appDataFromEnv = System.getenv(winVar);

    Path appData;
    if (appDataFromEnv != null && !appDataFromEnv.trim().isEmpty()) {
      appData = Path.of(appDataFromEnv);
    } else {
      // With the variable unset or blank, the folder comes from its name: a name starting with
      // LOCAL maps to Local, any other to Roaming, e.g. APPDATA gives Roaming.
      String appDataSubDir = winVar.startsWith("LOCAL") ? "Local" : "Roaming";
      appData = userHome.resolve("AppData").resolve(appDataSubDir);
    }

    return appData.resolve("JetBrains").resolve(productName).resolve(winSub);
  }

  private static Path linuxPlatformPath(
    Path userHome, String xdgVar, String xdgDfl, String xdgSub, String productName
  ) {
    String appDataFromEnv = System.getenv(xdgVar);

    Path appData;
    // An unset or blank variable falls back to xdgDfl under the user home, e.g. .config.
    if (appDataFromEnv == null || appDataFromEnv.trim().isEmpty())
      appData = userHome.resolve(xdgDfl);
    else {
      appData = Path.of(appDataFromEnv);
    }

    return appData.resolve("JetBrains").resolve(productName).resolve(xdgSub);
  }

}
