/*
 * Opens every package of named modules to all modules at run time. openAndExportModules trims each
 * line, skips blank ones, looks the name up through the given layer, and calls Module.implAddOpens
 * for each of the module's packages through a method handle. The handle lives in a nested holder
 * class, so it is looked up only when the first package is opened. A failure to find the handle
 * happens inside the try, as does a failure of any call, so both are rethrown as
 * IllegalStateException naming the package and module.
 */
package fleet.util.modules;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import sun.misc.Unsafe;

public final class JavaModules {
  private JavaModules() {
  }

  /**
   * Each non-blank line names a module, found through the layer and its parents; every package of
   * it is opened, and so exported, to every module. A name that no module has throws.
   */
  public static void openAndExportModules(@NotNull ModuleLayer layer, @NotNull List<String> lines) {
    for (String line : lines) {
      String moduleName = line.trim();
      if (moduleName.isEmpty()) {
        continue;
      }
      Module module = layer.findModule(moduleName)
        .orElseThrow(() -> new IllegalArgumentException("Module `" + moduleName + "` not found in " + layer));
      for (String packageName : module.getPackages()) {
        try {
          // invokeExact needs the call's static types to match the handle's type, (Module, String)
          // returning void, exactly; any other argument or result type throws
          // WrongMethodTypeException.
          AddOpens.IMPL_ADD_OPENS.invokeExact(module, packageName);
        }
        catch (Throwable t) {
          throw new IllegalStateException("Cannot open " + packageName + " of " + moduleName, t);
        }
      }
    }
  }

  /**
   * Holder class: the handle of Module.implAddOpens(String), which opens a package to every module,
   * is found once, on first use, through the JDK's own trusted lookup, so no --add-opens is needed.
   */
  private static class AddOpens {
    private static final MethodHandle IMPL_ADD_OPENS = findImplAddOpens();

    private static MethodHandle findImplAddOpens() {
      try {
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe)unsafeField.get(null);
        Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        // IMPL_LOOKUP is a static field, so Unsafe reads it from the field's static base and
        // offset rather than through setAccessible, which java.base would refuse for
        // java.lang.invoke.
        MethodHandles.Lookup lookup =
          (MethodHandles.Lookup)unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
        return lookup.findVirtual(Module.class, "implAddOpens", MethodType.methodType(void.class, String.class));
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
