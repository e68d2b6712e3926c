/*
 * Names one module path entry, either as a bare file path or together with a descriptor;
 * ModuleLayers.moduleLayer reads the file in both cases and, for WithDescriptor, puts the given
 * descriptor in front of it.
 */
package fleet.util.modules;

import java.lang.module.ModuleDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * One module path entry: a module file (a jar or a directory), with or without a descriptor.
 */
public sealed interface ModuleInfo {
  @NotNull
  String path();

  /**
   * The module, its descriptor included, is read from its file.
   */
  record Path(@NotNull String path) implements ModuleInfo {
  }

  /**
   * The layer uses this descriptor for the module; only its classes and resources are read from the file.
   */
  record WithDescriptor(@NotNull ModuleDescriptor descriptor, @NotNull String path) implements ModuleInfo {
  }
}
