// Stands in for webMethods Integration Server: com.wm.app.b2b.server.Service.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class Service {
	// Runs the service on the given pipeline and returns that pipeline
	public static IData doInvoke(NSName name, IData pipeline) throws Exception {
		BaseService service = Namespace.getService(name);
		if (service == null) {
			throw new ServiceException("Service " + name + " does not exist");
		}
		return service.invoke(pipeline);
	}
}
