// Stands in for webMethods Integration Server: com.wm.lang.ns.NSNode, a named node of the namespace.
package com.wm.lang.ns;

public abstract class NSNode {
	private final NSName name;

	protected NSNode(NSName name) {
		this.name = name;
	}

	public NSName getNSName() {
		return name;
	}
}
