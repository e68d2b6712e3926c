/*
 * Turns module path entries into a module layer. moduleLayer reads each existing file as exactly
 * one module and swaps in the entry's descriptor where it carries one. It keeps the first entry
 * for each module name and resolves all of them as roots over the parents' configurations. It then
 * defines them all with a single class loader whose parent is the system class loader.
 * deserializeModuleDescriptor decodes Base64 descriptor text into the ModuleDescriptor that
 * WithDescriptor takes.
 */
package fleet.util.modules;

import java.io.IOException;
import java.lang.module.Configuration;
import java.lang.module.FindException;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class ModuleLayers {
  private ModuleLayers() {
  }

  /**
   * Builds a layer of the modules on the path, on the given parents (the boot layer when there are
   * none). Every module on the path is a root, so a service provider that nothing requires is in the
   * layer too. A missing file is warned about and an unreadable one reported; both are skipped.
   */
  @NotNull
  public static ModuleLayer moduleLayer(@NotNull List<ModuleLayer> parents,
                                        @NotNull Collection<ModuleInfo> modulePath,
                                        @NotNull FleetModuleFinderLogger logger) {
    // The same list serves as the parents of both the configuration and the layer, so the order of
    // the two lists always agrees.
    List<ModuleLayer> parentLayers = parents.isEmpty() ? List.of(ModuleLayer.boot()) : parents;
    // Insertion order keeps keySet, which becomes the roots, in module path order; with
    // putIfAbsent the first file for a module name wins and later entries with that name are
    // dropped without a log.
    Map<String, ModuleReference> references = new LinkedHashMap<>();
    for (ModuleInfo moduleInfo : modulePath) {
      Path file = Path.of(moduleInfo.path());
      if (!Files.exists(file)) {
        logger.warn(() -> "Module file doesn't exist, skipped: " + file);
        continue;
      }
      try {
        ModuleReference reference = readModule(file);
        if (moduleInfo instanceof ModuleInfo.WithDescriptor withDescriptor) {
          reference = withDescriptor(withDescriptor.descriptor(), reference);
        }
        references.putIfAbsent(reference.descriptor().name(), reference);
      }
      catch (FindException e) {
        // Only FindException is caught: readModule throws it when it finds other than one module,
        // and ModuleFinder throws it for a file it cannot parse; other exceptions propagate out of
        // moduleLayer.
        logger.error(e, () -> "Cannot read module file, skipped: " + file);
      }
    }
    ModuleFinder finder = new ModuleFinder() {
      @Override
      public Optional<ModuleReference> find(String name) {
        return Optional.ofNullable(references.get(name));
      }

      @Override
      public Set<ModuleReference> findAll() {
        return Set.copyOf(references.values());
      }
    };
    List<Configuration> parentConfigurations = parentLayers.stream().map(ModuleLayer::configuration).toList();
    // The after-finder is empty, so each module comes from this layer's entries or from a parent.
    // A required module that is found in neither makes resolve throw ResolutionException, which
    // fails the whole layer, not one entry.
    Configuration configuration = Configuration.resolve(finder, parentConfigurations, ModuleFinder.of(), references.keySet());
    // All modules of the layer share one new loader; two modules with the same package make this
    // throw LayerInstantiationException.
    return ModuleLayer.defineModulesWithOneLoader(configuration, parentLayers, ClassLoader.getSystemClassLoader()).layer();
  }

  /**
   * Reads the one-line form of a descriptor in a module path file: the Base64 of a
   * {@code module-info.class}, as the {@code jar} tool writes it (so it lists the module's packages).
   */
  @NotNull
  public static ModuleDescriptor deserializeModuleDescriptor(@NotNull String serialized) {
    // The basic Base64 decoder accepts no line breaks or other whitespace, so the caller must trim
    // the text; anything outside the alphabet throws IllegalArgumentException.
    return ModuleDescriptor.read(ByteBuffer.wrap(Base64.getDecoder().decode(serialized)));
  }

  // A modular jar, a plain jar (an automatic module) or an exploded module directory.
  private static ModuleReference readModule(Path file) {
    // A directory that holds several module files gives several references and is rejected below;
    // an empty one gives zero.
    Set<ModuleReference> found = ModuleFinder.of(file).findAll();
    if (found.size() != 1) {
      throw new FindException("Expected one module in " + file + ", found " + found.size());
    }
    return found.iterator().next();
  }

  // The given descriptor names the module and its packages; classes and resources come from the file.
  private static ModuleReference withDescriptor(ModuleDescriptor descriptor, ModuleReference fromFile) {
    // Only the descriptor is replaced; location and reader stay those of the file. That is how t.b
    // in the start tests reports version 7.1 over a file built as 1.0.
    return new ModuleReference(descriptor, fromFile.location().orElse(null)) {
      @Override
      public ModuleReader open() throws IOException {
        return fromFile.open();
      }
    };
  }
}
