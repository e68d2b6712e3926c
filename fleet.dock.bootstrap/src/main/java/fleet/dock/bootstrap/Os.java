/*
 * Classifies the running OS by the lowercased prefix of the os.name property, read again on every
 * call, so a changed property changes later answers at once; a name not starting with mac, windows
 * or linux gives Unknown.
 */
package fleet.dock.bootstrap;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The operating system, read from the `os.name` system property on each call.
 */
public final class Os {
  public static final Os INSTANCE = new Os();

  public enum Type { MacOS, Windows, Linux, Unknown }

  private Os() {
  }

  public boolean isMac() {
    return getType() == Type.MacOS;
  }

  public boolean isWindows() {
    return getType() == Type.Windows;
  }

  @NotNull
  public Type getType() {
    // E.g. "Mac OS X", "Windows 11", "Linux".
    String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (osName.startsWith("mac")) return Type.MacOS;
    if (osName.startsWith("windows")) return Type.Windows;
    if (osName.startsWith("linux")) return Type.Linux;
    return Type.Unknown;
  }
}
