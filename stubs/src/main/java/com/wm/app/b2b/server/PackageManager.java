// Stands in for webMethods Integration Server: com.wm.app.b2b.server.PackageManager.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.util.Values;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackageManager {
	private static final List<PackageListener> listeners = new CopyOnWriteArrayList<>();

	public static Package getPackage(String name) {
		return (Package) Namespace.current().getPackage(name);
	}

	// Registers a package; enabled as its manifest says, by default
	public static Package createPackage(String name, Values manifest) {
		Package pkg = new Package(name, manifest);
		Namespace.current().addPackage(pkg);
		packageChanged(name);
		return pkg;
	}

	// Registers the service, or replaces the one of that name
	public static void registerBaseService(Package pkg, BaseService service, boolean a, boolean b) {
		Namespace.current().putNode(service, pkg);
		packageChanged(pkg.getName());
	}

	public static void addPackageListener(PackageListener listener) {
		listeners.add(listener);
	}

	public static void removePackageListener(PackageListener listener) {
		listeners.remove(listener);
	}

	static void packageChanged(String name) {
		for (PackageListener listener : listeners) {
			listener.packageChanged(name);
		}
	}
}
