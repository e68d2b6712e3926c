/*
 * Contract for a dock started by the bootstrap: it reports its kind for lookup, and main receives
 * the prepared layers, layout, product info, statistics, storage and arguments.
 */
package fleet.dock.bootstrap;

import org.jetbrains.annotations.NotNull;

public interface Dock {

    @NotNull
    DockKind getDockKind();

    void main(@NotNull ModuleLayer apiModuleLayer, @NotNull String dockVersion, @NotNull FleetDistributionLayout distributionLayout, @NotNull DockProductInfo productInfo, @NotNull DockStartupStatistics startupStatistics,
            @NotNull DockModuleLayersStorage moduleLayersStorage, @NotNull String[] args);

}
