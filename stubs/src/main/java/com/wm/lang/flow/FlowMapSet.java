// Stands in for webMethods Integration Server: com.wm.lang.flow.FlowMapSet, a "set value" node of
// a map. Its field is a path such as "/test-suite;4;0;iw.test.doc:testSuite/name;1;0"; running it
// puts a copy of its value into the pipeline at that path (test-suite/name).
package com.wm.lang.flow;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;

public class FlowMapSet extends FlowElement {
	private String field;
	private Object input;
	private boolean overwrite;

	public FlowMapSet(Values properties) {
		super(properties);
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setField(String name, int type, int dim) {
		this.field = WmPathInfo.getPath(name, type, dim, null);
	}

	public String getField() {
		return field;
	}

	public void setInput(Object input) {
		this.input = input;
	}

	public Object getInput() {
		return input;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	void apply(IData pipeline) {
		String[] steps = field.substring(1).split("/");
		IDataMap map = new IDataMap(pipeline);
		for (int i = 0; i < steps.length - 1; i++) {
			String name = steps[i].split(";")[0];
			IData doc = map.getAsIData(name);
			if (doc == null) {
				doc = new Values();
				map.put(name, doc);
			}
			map = new IDataMap(doc);
		}
		String name = steps[steps.length - 1].split(";")[0];
		if (overwrite || !map.containsKey(name)) {
			map.put(name, copy(input));
		}
	}

	private static Object copy(Object value) {
		if (value instanceof IData) {
			Values copy = new Values();
			IDataCursor c = ((IData) value).getCursor();
			while (c.next()) {
				copy.put(c.getKey(), copy(c.getValue()));
			}
			return copy;
		}
		if (value instanceof IData[]) {
			IData[] array = ((IData[]) value).clone();
			for (int i = 0; i < array.length; i++) {
				array[i] = (IData) copy(array[i]);
			}
			return array;
		}
		return value;
	}
}
