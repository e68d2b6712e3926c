/**
 * Library for building module layers and opening modules; exports its single package.
 */
module fleet.util.modules {
  // sun.misc.Unsafe reaches the JDK's own lookup, through which JavaModules opens packages.
  requires jdk.unsupported;
  requires org.jetbrains.annotations;
  exports fleet.util.modules;
}
