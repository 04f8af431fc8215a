// Stands in for webMethods Integration Server: com.wm.app.b2b.server.ns.Namespace, the server's
// packages, folders and services. In memory: what is registered lasts while the server runs.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.BuiltInServices;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One static instance keeps packages, nodes by full name and each node's owning package in three
 * synchronized maps; loading the class registers the built-in services, and nothing is saved to
 * disk.
 */
public class Namespace {
	private static final Namespace current = new Namespace();
	private final Map<String, Package> packages = new LinkedHashMap<>();
	private final Map<String, NSNode> nodes = new LinkedHashMap<>();
	private final Map<String, Package> owners = new HashMap<>();

	static {
		BuiltInServices.register();
	}

	public static Namespace current() {
		return current;
	}

	public static BaseService getService(NSName name) {
		NSNode node = current.getNode(name);
		return node instanceof BaseService ? (BaseService) node : null;
	}

	public synchronized NSNode getNode(NSName name) {
		return nodes.get(name.getFullName());
	}

	public synchronized NSPackage getPackage(String name) {
		return packages.get(name);
	}

	public synchronized NSPackage[] getAllPackages() {
		return packages.values().toArray(new NSPackage[0]);
	}

	public synchronized void putNode(NSNode node, Package pkg) {
		nodes.put(node.getNSName().getFullName(), node);
		owners.put(node.getNSName().getFullName(), pkg);
	}

	public synchronized void addPackage(Package pkg) {
		packages.put(pkg.getName(), pkg);
	}

	// Removes the node; answers its package, or null when there is no such node
	public synchronized Package removeNode(NSName name) {
		nodes.remove(name.getFullName());
		return owners.remove(name.getFullName());
	}

	public synchronized List<String> getServiceNames(Package pkg) {
		List<String> names = new ArrayList<>();
		for (NSNode node : nodes.values()) {
			if (node instanceof BaseService && owners.get(node.getNSName().getFullName()) == pkg) {
				names.add(node.getNSName().getFullName());
			}
		}
		return names;
	}
}
