// Stand-in for the Desktop dock, which is outside code: it prints what the bootstrap hands it.
module desktop.dock.stub {
  requires fleet.dock.bootstrap;
  requires fleet.util.modules;
  provides fleet.dock.bootstrap.Dock with desktop.dock.stub.DesktopDock;
}
