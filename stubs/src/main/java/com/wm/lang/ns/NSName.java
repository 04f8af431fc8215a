// Stands in for webMethods Integration Server: com.wm.lang.ns.NSName, the full name of a
// namespace node, "folder(.folder)*:service" for a service.
package com.wm.lang.ns;

public class NSName {
	private final String fullName;

	private NSName(String fullName) {
		this.fullName = fullName;
	}

	public static NSName create(String fullName) {
		return new NSName(fullName);
	}

	public String getFullName() {
		return fullName;
	}

	@Override
	public String toString() {
		return fullName;
	}

	// null when the name is valid, else the reason
	public static String validateName(String name) {
		if (name != null && name.matches("\\w+(\\.\\w+)*:\\w+")) {
			return null;
		}
		return "'" + name + "' is not of the form folder(.folder)*:service made of letters, digits and underscores";
	}
}
