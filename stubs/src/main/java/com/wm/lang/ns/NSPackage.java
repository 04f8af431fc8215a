// Stands in for webMethods Integration Server: com.wm.lang.ns.NSPackage.
package com.wm.lang.ns;

public abstract class NSPackage {
	private final String name;

	protected NSPackage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
