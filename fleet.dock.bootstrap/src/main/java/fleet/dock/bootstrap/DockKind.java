/*
 * Kind wrapper; record equality on type lets the bootstrap match docks.
 */
package fleet.dock.bootstrap;

import org.jetbrains.annotations.NotNull;

public record DockKind(@NotNull String type) {

}
