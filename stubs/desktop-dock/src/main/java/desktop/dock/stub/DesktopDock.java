// Stand-in for the Desktop dock, which is outside code: it prints what the bootstrap hands it, and
// loads each argument that names a module file or directory as a layer of its own.
package desktop.dock.stub;

import fleet.dock.bootstrap.Dock;
import fleet.dock.bootstrap.DockKind;
import fleet.dock.bootstrap.DockModuleLayersStorage;
import fleet.dock.bootstrap.DockProductInfo;
import fleet.dock.bootstrap.DockStartupStatistics;
import fleet.dock.bootstrap.FleetDistributionLayout;
import fleet.util.modules.ModuleInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class DesktopDock implements Dock {
  @Override
  public DockKind getDockKind() {
    return new DockKind("Desktop");
  }

  @Override
  public void main(ModuleLayer apiModuleLayer, String dockVersion, FleetDistributionLayout distributionLayout, DockProductInfo productInfo,
                   DockStartupStatistics startupStatistics, DockModuleLayersStorage moduleLayersStorage, String[] args) {
    System.out.println("dock version: " + dockVersion);
    System.out.println("product info: " + productInfo);
    System.out.println("layout: " + distributionLayout);
    System.out.println("startup statistics: " + startupStatistics);
    for (String argument : args) {
      System.out.println("argument: " + argument);
      if (Files.exists(Path.of(argument))) {
        ModuleLayer layer = moduleLayersStorage.load(argument, List.of(new ModuleInfo.Path(argument)));
        System.out.println("layer " + argument + ": " + layer.modules().stream().map(Module::getName).sorted().toList());
      }
    }
  }
}
