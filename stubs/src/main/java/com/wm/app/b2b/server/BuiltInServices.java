// Stands in for webMethods Integration Server: the server's own services that IwTest invokes by
// name, registered in package WmRoot. They work on the stand-in's namespace and on the files of
// the server directory (the working directory). Every remote server alias points at this server.
package com.wm.app.b2b.server;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BuiltInServices {
	private static final String[] SERVICES = {"wm.server.packages:packageCreate", "wm.server.packages:packageActivate",
		"wm.server.ns:deleteNode", "wm.server.ns.dependency:getDependent", "wm.server.remote:getServerAliases", "pub.remote:invoke"};

	public static void register() {
		Package root = PackageManager.createPackage("WmRoot", new Values(new Object[][] {{"system_package", "yes"}}));
		for (String name : SERVICES) {
			try {
				String method = name.substring(name.indexOf(':') + 1);
				PackageManager.registerBaseService(root, new JavaService(root, NSName.create(name), BuiltInServices.class.getMethod(method, IData.class)), true, true);
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// package: makes packages/<package>/ and registers the package, not yet enabled
	public static void packageCreate(IData pipeline) throws ServiceException {
		String name = new IDataMap(pipeline).getAsNonEmptyString("package");
		if (name == null || PackageManager.getPackage(name) != null) {
			throw new ServiceException("Cannot create package '" + name + "': no name given, or it exists");
		}
		new File("packages", name).mkdirs();
		PackageManager.createPackage(name, new Values(new Object[][] {{"enabled", "no"}}));
	}

	// package: enables the package
	public static void packageActivate(IData pipeline) throws ServiceException {
		String name = new IDataMap(pipeline).getAsNonEmptyString("package");
		Package pkg = PackageManager.getPackage(name);
		if (pkg == null) {
			throw new ServiceException("Package '" + name + "' does not exist");
		}
		pkg.getManifest().getProperties().put("enabled", "yes");
		PackageManager.packageChanged(name);
	}

	// node_nsName: removes that node from the namespace
	public static void deleteNode(IData pipeline) throws ServiceException {
		String name = new IDataMap(pipeline).getAsNonEmptyString("node_nsName");
		Package pkg = Namespace.current().removeNode(NSName.create(name));
		if (pkg == null) {
			throw new ServiceException("Node '" + name + "' does not exist");
		}
		PackageManager.packageChanged(pkg.getName());
	}

	// node, optional filter/package: dependent/referencedBy[]/name "<package>/<service>" of every flow service invoking node
	public static void getDependent(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		String node = map.getAsNonEmptyString("node");
		IData filter = map.getAsIData("filter");
		String only = filter == null ? null : new IDataMap(filter).getAsNonEmptyString("package");
		List<IData> referencedBy = new ArrayList<>();
		for (NSPackage pkg : Namespace.current().getAllPackages()) {
			if (only != null && !only.equals(pkg.getName())) {
				continue;
			}
			for (String name : Namespace.current().getServiceNames((Package) pkg)) {
				BaseService service = Namespace.getService(NSName.create(name));
				if (service instanceof FlowSvcImpl && invokes(((FlowSvcImpl) service).getFlowRoot(), node)) {
					referencedBy.add(new Values(new Object[][] {{"name", pkg.getName() + "/" + name}}));
				}
			}
		}
		map.put("dependent", new Values(new Object[][] {{"referencedBy", referencedBy.toArray(new IData[0])}}));
	}

	private static boolean invokes(FlowElement element, String service) {
		for (FlowElement step : element.getNodes()) {
			if (step instanceof FlowInvoke && ((FlowInvoke) step).getService().getFullName().equals(service) || invokes(step, service)) {
				return true;
			}
		}
		return false;
	}

	// servers: the remote server aliases of config/remote.cnf
	public static void getServerAliases(IData pipeline) throws IOException {
		new IDataMap(pipeline).put("servers", remoteAliases().stringPropertyNames().toArray(new String[0]));
	}

	// $alias, $service: runs $service on the pipeline at the server the alias names, this one
	public static void invoke(IData pipeline) throws Exception {
		IDataMap map = new IDataMap(pipeline);
		String alias = map.getAsNonEmptyString("$alias");
		String service = map.getAsNonEmptyString("$service");
		if (alias == null || !remoteAliases().containsKey(alias)) {
			throw new ServiceException("Unknown remote server alias: " + alias);
		}
		map.remove("$alias");
		map.remove("$service");
		Service.doInvoke(NSName.create(service), pipeline);
	}

	private static Properties remoteAliases() throws IOException {
		Properties aliases = new Properties();
		File file = new File("config/remote.cnf");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				aliases.load(in);
			}
		}
		return aliases;
	}
}
