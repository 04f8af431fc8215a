// Stands in for webMethods Integration Server: com.wm.app.b2b.server.ServerAPI.
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

public class ServerAPI {
	// Registers a new flow service, or replaces the one of that name
	public static void registerFlowService(String packageName, NSName name, FlowRoot root, NSSignature signature) throws ServiceSetupException {
		Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null) {
			throw new ServiceSetupException("Package " + packageName + " does not exist");
		}
		PackageManager.registerBaseService(pkg, new FlowSvcImpl(pkg, name, root, signature), true, true);
	}
}
