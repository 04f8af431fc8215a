// Stands in for webMethods Integration Server: com.wm.app.b2b.server.FlowSvcImpl, a flow service.
// Running it runs each INVOKE step of its root in turn on the pipeline.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;

public class FlowSvcImpl extends BaseService {
	private final FlowRoot root;
	private final NSSignature signature;

	public FlowSvcImpl(Package pkg, NSName name, FlowRoot root, NSSignature signature) {
		super(pkg, name);
		this.root = root;
		this.signature = signature;
	}

	public FlowRoot getFlowRoot() {
		return root;
	}

	@Override
	protected void run(IData pipeline) throws Exception {
		for (FlowElement step : root.getNodes()) {
			if (step instanceof FlowInvoke) {
				((FlowInvoke) step).invoke(pipeline);
			}
		}
	}
}
