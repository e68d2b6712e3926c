/*
 * Detects a run from a source checkout: distribution mode is off and a repository root is found by
 * walking up from where this class was loaded. The root is computed once, when the nested Cache
 * class is first initialized, and kept in a static field.
 */
package fleet.dock.bootstrap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

final class FleetBootstrapFromSourcesPaths {
  public static boolean isRunningFromSources() {
    // Distribution mode is checked first, so in that mode the Cache class and its file-system walk
    // are never touched.
    return !FleetBootstrapProperties.isFleetDistributionMode() && FleetBootstrapFromSourcesPaths.Cache.repositoryRoot != null;
  }

  private static class Cache {
    @Nullable
    private static final Path repositoryRoot = findRepositoryRoot();

    // walks up from the location of this class until a directory containing both ".idea" and "fleet" is found
    @Nullable
    private static Path findRepositoryRoot() {
      Path directory = findFleetRootByClass();
      while (directory != null) {
        // A path that cannot be listed, such as the jar file itself, throws IOException and is
        // skipped, and the walk moves to its parent.
        try (Stream<Path> children = Files.list(directory)) {
          Set<String> names = children.map(Path::getFileName).map(Path::toString).collect(Collectors.toSet());
          if (names.contains(".idea") && names.contains("fleet")) {
            return directory;
          }
        }
        catch (IOException ignore) {
        }
        directory = directory.getParent();
      }
      return null;
    }

    @Nullable
    private static Path findFleetRootByClass() {
      // The class's own resource yields a file URL to the class file or a jar URL naming the jar.
      URL url = FleetBootstrapFromSourcesPaths.class.getResource('/' + FleetBootstrapFromSourcesPaths.class.getName().replace('.', '/') + ".class");
      if (url == null) {
        return null;
      }
      else {
        try {
          Path path;
          switch (url.getProtocol()) {
            case "file":
              path = Paths.get(url.toURI());
              break;
            case "jar":
              String filePath = url.getFile();
              // Text after the first '!' names the entry inside the jar and is cut off:
              // jar:file:/a/b.jar!/x/Y.class has file part file:/a/b.jar!/x/Y.class, leaving
              // file:/a/b.jar.
              int exclamationOffset = filePath.indexOf('!');
              filePath = (exclamationOffset != -1 ? filePath.substring(0, exclamationOffset) : filePath);
              URL jarUrl = new URL(filePath);
              path = Path.of(jarUrl.toURI());
              break;
            default:
              // Other protocols yield null, so no repository root is found.
              path = null;
          }

          return path;
        }
        catch (URISyntaxException | MalformedURLException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
