// Stands in for webMethods Integration Server: com.wm.app.b2b.server.ns.Interface, a folder of the namespace.
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

public class Interface extends NSNode {
	public Interface(NSName name) {
		super(name);
	}
}
