// Stands in for webMethods Integration Server: com.wm.lang.ns.NSRecord, a document of fields.
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField {
	private final List<NSField> fields = new ArrayList<>();

	public NSRecord(NSNode parent, String name, int dim) {
		super(parent, name, 4, dim);
	}

	public void addField(NSField field) {
		fields.add(field);
	}
}
