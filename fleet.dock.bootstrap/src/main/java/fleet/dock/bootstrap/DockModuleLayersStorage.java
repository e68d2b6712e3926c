/*
 * Builds module layers whose only parent is the api layer and keeps one per key in a concurrent
 * map, so repeat requests for a key reuse the first layer built.
 */
package fleet.dock.bootstrap;

import fleet.util.modules.FleetModuleFinderLogger;
import fleet.util.modules.ModuleInfo;
import fleet.util.modules.ModuleLayers;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * This class caches loaded module layers on top of the api module layer, one per key.
 */
public class DockModuleLayersStorage {
  @NotNull
  private final ModuleLayer apiModuleLayer;

  @NotNull
  private final FleetModuleFinderLogger moduleFinderLogger;

  @NotNull
  private final ConcurrentHashMap<Object, ModuleLayer> layerByKey = new ConcurrentHashMap<>();

  public DockModuleLayersStorage(@NotNull ModuleLayer apiModuleLayer, @NotNull FleetModuleFinderLogger moduleFinderLogger) {
    this.apiModuleLayer = apiModuleLayer;
    this.moduleFinderLogger = moduleFinderLogger;
  }

  public ModuleLayer load(Object key, Collection<ModuleInfo> modulePath) {
    // computeIfAbsent runs the builder at most once per key; a later call with the same key but a
    // different module path returns the earlier layer and ignores modulePath.
    return layerByKey.computeIfAbsent(key, o -> {
      return ModuleLayers.moduleLayer(
        Collections.singletonList(apiModuleLayer),
        modulePath,
        moduleFinderLogger
      );
    });
  }

}
