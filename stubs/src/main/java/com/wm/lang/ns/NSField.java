// Stands in for webMethods Integration Server: com.wm.lang.ns.NSField, a field of a service
// signature (type 1 string, 4 record; dim 0 single, 1 list).
package com.wm.lang.ns;

public class NSField extends NSNode {
	private final int type;
	private final int dim;
	private String comment;
	private boolean optional;
	private String[] options;

	public NSField(NSNode parent, String name, int type, int dim) {
		super(NSName.create(name));
		this.type = type;
		this.dim = dim;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setStringOptions(String[] options) {
		this.options = options;
	}
}
