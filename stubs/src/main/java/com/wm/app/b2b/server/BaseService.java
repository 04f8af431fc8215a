// Stands in for webMethods Integration Server: com.wm.app.b2b.server.BaseService. A plain
// BaseService is a service whose implementation is not loaded here: running it does nothing.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

import java.util.Stack;

public class BaseService extends NSNode {
	private final Package pkg;

	public BaseService(Package pkg, NSName name) {
		super(name);
		this.pkg = pkg;
	}

	public IData invoke(IData pipeline) throws Exception {
		Stack callStack = InvokeState.getCurrentState().getCallStack();
		callStack.push(this);
		try {
			run(pipeline);
		} finally {
			callStack.pop();
		}
		return pipeline;
	}

	public IData baseInvoke(IData pipeline) throws Exception {
		return invoke(pipeline);
	}

	protected void run(IData pipeline) throws Exception {
	}

	public String getPackageName() {
		return pkg.getName();
	}

	public NSPackage getPackage() {
		return pkg;
	}

	@Override
	public String toString() {
		return getNSName().getFullName();
	}
}
