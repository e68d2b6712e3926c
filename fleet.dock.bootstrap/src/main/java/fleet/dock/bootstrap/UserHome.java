/*
 * Resolves the user home directory from the `user.home` system property, normalized, and caches it
 * so every caller gets the same Path.
 */
package fleet.dock.bootstrap;

import java.nio.file.Path;

public final class UserHome {
    private UserHome() {
    }

    private static class CacheUserHome {
        /**
         * Computed on the first getUserHome call; a missing property fails class initialization,
         * surfacing as ExceptionInInitializerError.
         */
        private static final Path cachedUserHome = calculateUserHome();

        private static Path calculateUserHome() {
            String userHomeProperty = System.getProperty("user.home");
            if (userHomeProperty != null) {
                return Path.of(userHomeProperty).normalize();
            }
            throw new RuntimeException("Cannot find `user.home` directory");
        }
    }

    public static Path getUserHome() {
        return CacheUserHome.cachedUserHome;
    }
}
