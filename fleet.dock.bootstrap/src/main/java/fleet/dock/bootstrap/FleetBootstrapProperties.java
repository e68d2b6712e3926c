/*
 * Reads bootstrap settings from JVM system properties, with fixed defaults for product name,
 * protocol and theme. General properties follow a lookup chain: system property, then an
 * environment variable derived from the name, then the caller's default. Flags are built on that
 * chain, and KnownProperties collects the property name constants.
 */
package fleet.dock.bootstrap;

import java.util.Locale;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FleetBootstrapProperties {
  public static boolean isFleetDistributionMode() {
    return fleetFlag(KnownProperties.FLEET_DISTRIBUTION_MODE);
  }

  @NotNull
  static String productName() {
    return System.getProperty(KnownProperties.FLEET_PRODUCT_NAME, "Fleet");
  }

  @NotNull
  static String protocolName() {
    return System.getProperty(KnownProperties.FLEET_PROTOCOL_NAME, "fleet");
  }

  @NotNull
  static String defaultThemeId() {
    return System.getProperty(KnownProperties.FLEET_DEFAULT_THEME_ID, "dark");
  }

  @Nullable
  static String defaultShipType() {
    // No default, so this is null when unset.
    return System.getProperty(KnownProperties.FLEET_DEFAULT_SHIP_TYPE);
  }

  static boolean shipAutoUpdateEnabled() {
    // Boolean.getBoolean is true only for a system property equal to true ignoring case; unlike
    // fleetFlag it never consults the environment.
    return Boolean.getBoolean(KnownProperties.FLEET_SHIP_AUTO_UPDATE_ENABLED);
  }

  public static boolean fleetFlag(String name) {
    return fleetFlag(name, false);
  }

  public static boolean fleetFlag(String name, boolean defaultValue) {
    String value = fleetProperty(name);
    // Any value other than true ignoring case, such as yes or 1, parses to false; the default
    // applies only when neither source has a value.
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }

  @Nullable
  public static String fleetProperty(String name) {
    return fleetProperty(name, null);
  }

  // system property first, then the environment variable with '.' replaced by '_' in upper case
  @Contract("_, !null -> !null")
  @Nullable
  public static String fleetProperty(String name, String defaultValue) {
    String prop = System.getProperty(name);
    if (prop != null) {
      return prop;
    }
    else {
      // fleet.distribution.mode falls back to FLEET_DISTRIBUTION_MODE; an empty system property
      // still wins, since only null falls through.
      String env = System.getenv(name.replace('.', '_').toUpperCase(Locale.ROOT));
      if (env != null) {
        return env;
      }
      else {
        return defaultValue;
      }
    }
  }

  /**
   * Property name constants shared by the readers above and by code that builds or inspects the
   * distribution layout.
   */
  static final class KnownProperties {
    public static final String FLEET_DISTRIBUTION_MODE = "fleet.distribution.mode";

    public static final String FLEET_PRODUCT_NAME = "fleet.product.name";
    public static final String FLEET_LAUNCHER_NAME = "fleet.launcher.name";
    public static final String FLEET_PROTOCOL_NAME = "fleet.protocol.name";
    public static final String FLEET_DEFAULT_THEME_ID = "fleet.default.theme.id";
    public static final String FLEET_SHIP_AUTO_UPDATE_ENABLED = "fleet.ship.autoUpdate";
    public static final String FLEET_DEFAULT_SHIP_TYPE = "fleet.default.ship.type";

    public static final String FLEET_DISTRIBUTION_APP_DIRECTORY = "fleet.distribution.app.directory";
    public static final String FLEET_BOOTSTRAP_PATH = "fleet.bootstrap.path";
    public static final String FLEET_CODE_CACHE_PATH = "fleet.code.cache.path";
    public static final String FLEET_LIBS_PATH = "fleet.libs.path";
    public static final String FLEET_LAUNCHER_PATH = "fleet.launcher.path";
    public static final String FLEET_PRINTENV_PATH = "fleet.printenv.path";
  }
}
