/**
 * Exports the bootstrap package, requires a set of JDK modules plus the module utilities and
 * annotations, and declares use of Dock, which ServiceLoader lookups from this module require.
 */
module fleet.dock.bootstrap {
    requires java.net.http;
    requires java.sql;
    requires java.compiler;
    requires jdk.unsupported;
    requires java.desktop;
    requires jdk.accessibility;
    requires java.instrument;
    requires jdk.crypto.ec;
    requires jdk.jdwp.agent;
    requires java.naming;
    requires jdk.net;
    requires jdk.security.auth;
    requires jdk.management;
    requires java.rmi;
    requires jdk.crypto.cryptoki;
    requires fleet.util.modules;
    requires org.jetbrains.annotations;
    exports fleet.dock.bootstrap;
    uses fleet.dock.bootstrap.Dock;
}
