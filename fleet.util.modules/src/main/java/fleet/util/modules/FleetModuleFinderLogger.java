/*
 * Callback that layer building uses for skipped module path entries; error also carries the cause.
 */
package fleet.util.modules;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Told about module path entries that a layer skips. Messages are suppliers, built only when logged.
 */
public interface FleetModuleFinderLogger {
  void warn(@NotNull Supplier<String> message);

  void error(Throwable t, @NotNull Supplier<String> message);
}
