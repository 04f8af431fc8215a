// Stands in for webMethods Integration Server: com.wm.app.b2b.server.InvokeState, the services
// running on this thread, the first invoked at the bottom of the call stack.
package com.wm.app.b2b.server;

import java.util.Stack;

public class InvokeState {
	private static final ThreadLocal<InvokeState> current = ThreadLocal.withInitial(InvokeState::new);
	private final Stack<BaseService> callStack = new Stack<>();

	public static InvokeState getCurrentState() {
		return current.get();
	}

	public Stack getCallStack() {
		return callStack;
	}
}
