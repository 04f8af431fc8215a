// Stands in for webMethods Integration Server: com.wm.app.b2b.server.Package, a loaded package with
// its manifest (version, enabled "yes"/"no", system_package) and its services.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.util.Collections;
import java.util.Enumeration;

public class Package extends NSPackage {
	private final Manifest manifest;

	Package(String name, Values manifest) {
		super(name);
		this.manifest = new Manifest(manifest);
	}

	public boolean isEnabled() {
		return !"no".equals(manifest.getProperties().getValue("enabled"));
	}

	// the names of the package's services
	public Enumeration getLoaded() {
		return Collections.enumeration(Namespace.current().getServiceNames(this));
	}

	public Manifest getManifest() {
		return manifest;
	}

	public Store getStore() {
		return new Store();
	}

	public static class Manifest {
		private final Values properties;

		Manifest(Values properties) {
			this.properties = properties;
		}

		public Values getProperties() {
			return properties;
		}
	}

	public class Store {
		public boolean descriptionPathExists(NSName name) {
			return Namespace.current().getNode(name) != null;
		}
	}
}
