// Stands in for webMethods Integration Server: com.wm.app.b2b.server.FlowManager. The stand-in
// server is in memory: saving a flow registers it again, which tells the package listeners.
package com.wm.app.b2b.server;

public class FlowManager {
	public static void saveFlow(FlowSvcImpl flow) throws ServiceSetupException {
		PackageManager.registerBaseService((Package) flow.getPackage(), flow, true, true);
	}
}
