// Stands in for webMethods Integration Server: com.wm.lang.ns.WmPathInfo, the path of a pipeline
// field in a flow map: "/name;type;dim" with ";record" for a field typed by a document type.
package com.wm.lang.ns;

public class WmPathInfo {
	public static String getPath(String name, int type, int dim, NSName recordName) {
		return "/" + name + ";" + type + ";" + dim + (recordName == null ? "" : ";" + recordName.getFullName());
	}
}
