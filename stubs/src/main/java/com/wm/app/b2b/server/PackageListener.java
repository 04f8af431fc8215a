// Stands in for webMethods Integration Server: a listener told which package changed whenever a
// package is created or activated, or a service in it is registered or deleted.
package com.wm.app.b2b.server;

public interface PackageListener {
	void packageChanged(String packageName);
}
