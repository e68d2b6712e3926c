package fleet.dock.bootstrap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Information about product that is shared between bootstrap and an actual dock
 */
public record DockProductInfo(@NotNull String productName, @NotNull String protocolName, @NotNull String defaultThemeId, @Nullable String defaultShipType, boolean getShipAutoUpdateEnabled) {

}
