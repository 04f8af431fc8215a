// Stands in for webMethods Integration Server: com.wm.lang.ns.NSRecordRef, a field typed by a document type.
package com.wm.lang.ns;

public class NSRecordRef extends NSRecord {
	private final NSRecord reference;

	public NSRecordRef(NSNode parent, String name, NSRecord reference, int dim) {
		super(parent, name, dim);
		this.reference = reference;
	}
}
