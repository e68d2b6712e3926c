package fleet.dock.bootstrap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static fleet.dock.bootstrap.FleetBootstrapProperties.fleetProperty;
import static fleet.dock.bootstrap.FleetBootstrapProperties.isFleetDistributionMode;

/**
 * Represents layout for a Fleet distribution.
 * Layout depends on the packaging type and the OS.
 * <ul>
 * <li>{@code appDirectory}: parent directory for `bootstrap`, `libs`, for most of the other parameters of this object.</li>
 * <li>{@code installationDirectory}: for packaged distribution it is parent of `appDirectory` on Windows and parent's parent on other OSs; {@code null} if running from sources.</li>
 * <li>{@code bootstrapDirectory}: directory with bootstrap files. `appDirectory/bootstrap` or `fleet.bootstrap.path` system property if specified.</li>
 * <li>{@code bundledCodeCacheDirectory}: directory with bundled CodeCache. `appDirectory/code-cache` or `fleet.code.cache.path` system property if specified.</li>
 * <li>{@code jnaLibraryFile}: jna library file; may be {@code null} if running from sources. For any packaged distribution, it exists and has a unique name</li>
 * <li>{@code librariesDirectory}: libraries directory; `appDirectory/libs` or `fleet.libs.path` system property if specified.</li>
 * <li>{@code extensionsDirectory}: for packaged distribution on Windows it is `appDirectory/extensions`. For all other OSs it is `null`.</li>
 * <li>{@code launcherFile}: Fleet launcher executable file; `appDirectory/bin/fleet` or `fleet.launcher.path` system property if specified.</li>
 * <li>{@code printenvFile}: Fleet printenv executable file; `appDirectory/bin/printenv` or `fleet.printenv.path` system property if specified.</li>
 * <li>{@code keymapFile}: path to a Fleet keymap PDF file; 'appDirectory/keymaps/keymap.pdf'</li>
 * </ul>
 */
public record FleetDistributionLayout(@Nullable Path installationDirectory,
                                      @Nullable Path appDirectory,
                                      @NotNull Path bootstrapDirectory,
                                      @NotNull Path bundledCodeCacheDirectory,
                                      @Nullable Path jnaLibraryFile,
                                      @NotNull Path librariesDirectory,
                                      @Nullable Path extensionsDirectory,
                                      @NotNull Path launcherFile,
                                      @NotNull Path printenvFile,
                                      @NotNull Path keymapFile) {
    /**
     * The libraries directory is resolved first because the JNA lookup scans it, so a
     * `fleet.libs.path` override also moves where the JNA file is searched for.
     */
    public static @NotNull FleetDistributionLayout create() {
        Path appDirectory = findAppDirectory();
        Path installationDirectory = findInstallationDirectory(appDirectory);
        Path librariesDirectory = findLibrariesDirectory(appDirectory);
        return new FleetDistributionLayout(
                installationDirectory,
                appDirectory,
                findBootstrapDirectory(appDirectory),
                findBundledCodeCacheDirectory(appDirectory),
                findJnaLibraryFile(librariesDirectory),
                librariesDirectory,
                findExtensionsDirectory(appDirectory),
                findLauncherFile(appDirectory),
                findPrintEnvFile(appDirectory),
                findKeymapFile(appDirectory)
        );
    }

    /**
     * The property always wins. Without it, running from sources fails, and distribution mode must
     * be running under a `java` binary.
     */
    private static Path findAppDirectory() {
        String appDir = fleetProperty("fleet.distribution.app.directory");
        if (appDir != null) return Path.of(appDir).toAbsolutePath().normalize();
        if (FleetBootstrapFromSourcesPaths.isRunningFromSources()) {
            throw new IllegalArgumentException("fleet.distribution.app.directory system property must be specified when running from sources");
        }
        if (isFleetDistributionMode()) {
            try {
                // Symlinks are resolved first so the name check sees the real binary. Optional.get
                // throws if the command is unavailable.
                Path executablePath = Path.of(ProcessHandle.current().info().command().get()).toRealPath();
                String fileName = executablePath.getFileName().toString();
                boolean isCrossPlatformDistribution = "java".equals(fileName) || "java.exe".equals(fileName);
                if (!isCrossPlatformDistribution) {
                    throw new RuntimeException("Cannot find dock distribution running with `" + executablePath
                            + "`. Expected `java` binary to be used or `fleet.distribution.app.directory` system property to be set");
                }
                // Cross-platform distribution: the app directory is derived from the location of the jar containing this class
                URL classUrl = FleetDistributionLayout.class.getResource("/" + FleetDistributionLayout.class.getName().replace('.', '/') + ".class");
                if (classUrl == null) throw new RuntimeException("Cannot find class in cross-platform distribution running with `" + executablePath + "`");
                if (!"jar".equals(classUrl.getProtocol())) throw new RuntimeException("Cannot find jar for class " + classUrl + " for cross-platform distribution running with `" + executablePath + "`");
                // For a jar URL this is the nested URL plus entry, for example
                // "file:/opt/f/app/a/b/x.jar!/fleet/dock/...". Cutting at '!' leaves the jar's own
                // file URL.
                String path = classUrl.getFile();
                int exclamationOffset = path.indexOf('!');
                URI uri = new URL(exclamationOffset != -1 ? path.substring(0, exclamationOffset) : path).toURI();
                // The jar sits two directories below the app directory: /opt/f/app/a/b/x.jar gives
                // /opt/f/app.
                return Path.of(uri).getParent().getParent().getParent();
            } catch (IOException | URISyntaxException e) {
                // This covers toRealPath failures and a malformed jar URL.
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException("fleet.distribution.app.directory system property must be specified when not running in distribution mode");
    }

    /**
     * This is null when running from sources.
     */
    private static @Nullable Path findInstallationDirectory(@Nullable Path appDirectory) {
        if (FleetBootstrapFromSourcesPaths.isRunningFromSources() || appDirectory == null) return null;
        // With app /i/app this gives /i on Windows; on other OSs /i/x/app gives /i.
        return Os.INSTANCE.isWindows() ? appDirectory.getParent() : appDirectory.getParent().getParent();
    }

    /**
     * A relative property value is resolved against the working directory.
     */
    private static Path findBootstrapDirectory(Path appDirectory) {
        String fromProperties = fleetProperty("fleet.bootstrap.path");
        if (fromProperties != null) return Path.of(fromProperties).toAbsolutePath().normalize();
        return appDirectory.resolve("bootstrap");
    }

    private static Path findBundledCodeCacheDirectory(Path appDirectory) {
        String fromProperties = fleetProperty("fleet.code.cache.path");
        if (fromProperties != null) return Path.of(fromProperties).toAbsolutePath().normalize();
        return appDirectory.resolve("code-cache");
    }

    /**
     * A packaged distribution must hold exactly one matching file, so zero or two matches throw.
     * From sources, no match or an unreadable directory yields null.
     */
    private static @Nullable Path findJnaLibraryFile(Path libsDirectory) {
        try {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(libsDirectory,
                    entry -> {
                        String name = entry.getFileName().toString();
                        // Both prefixes are accepted because the file may be named with or without
                        // the leading "lib".
                        return name.startsWith("libjnidispatch") || name.startsWith("jnidispatch");
                    })) {
                Iterator<Path> iterator = children.iterator();
                if (iterator.hasNext()) {
                    Path result = iterator.next();
                    // A second match throws so the JNA library name stays unique.
                    if (iterator.hasNext()) {
                        throw new RuntimeException("Distribution contains more than one jna library file ["
                                + result.getFileName() + ", " + iterator.next().getFileName() + "]");
                    }
                    return result;
                } else if (!FleetBootstrapFromSourcesPaths.isRunningFromSources()) {
                    throw new RuntimeException("Distribution doesn't contain jna library file: " + libsDirectory);
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            // A missing or unreadable libs directory is tolerated only when running from sources.
            if (FleetBootstrapFromSourcesPaths.isRunningFromSources()) return null;
            throw new RuntimeException("Cannot list libs directory: " + libsDirectory, e);
        }
    }

    private static @NotNull Path findLibrariesDirectory(Path appDirectory) {
        String fromProperties = fleetProperty("fleet.libs.path");
        if (fromProperties != null) return Path.of(fromProperties).toAbsolutePath().normalize();
        return appDirectory.resolve("libs");
    }

    /**
     * This is non-null only for a packaged distribution on Windows.
     */
    private static @Nullable Path findExtensionsDirectory(@Nullable Path appDirectory) {
        return FleetBootstrapFromSourcesPaths.isRunningFromSources() || appDirectory == null || !Os.INSTANCE.isWindows() ?
                null : appDirectory.resolve("extensions");
    }

    private static Path findLauncherFile(Path appDirectory) {
        String fromProperties = fleetProperty("fleet.launcher.path");
        if (fromProperties != null) return Path.of(fromProperties).toAbsolutePath().normalize();
        // The ".exe" suffix is added on Windows to custom launcher names too, but not to a full
        // path from `fleet.launcher.path`.
        String launcherName = fleetProperty("fleet.launcher.name", "fleet");
        return Os.INSTANCE.isWindows()
                ? appDirectory.resolve("bin").resolve(launcherName + ".exe")
                : appDirectory.resolve("bin").resolve(launcherName);
    }

    private static Path findPrintEnvFile(Path appDirectory) {
        String fromProperties = fleetProperty("fleet.printenv.path");
        if (fromProperties != null) return Path.of(fromProperties).toAbsolutePath().normalize();
        return Os.INSTANCE.isWindows()
                ? appDirectory.resolve("bin").resolve("printenv.exe")
                : appDirectory.resolve("bin").resolve("printenv");
    }

    /**
     * Unlike the other files, there is no system property override here.
     */
    private static Path findKeymapFile(Path appDirectory) {
        return appDirectory.resolve("keymaps").resolve("keymap.pdf");
    }
}
