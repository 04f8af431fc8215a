// Stands in for webMethods Integration Server: com.wm.util.Values, the IData that pipelines,
// flow steps and package manifests are built from. Keys keep their insertion order.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys and values sit in two parallel lists searched linearly; put on an existing key replaces its
 * value in place, and cursors edit the same lists.
 */
public class Values implements IData {
	private final List<String> keys = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public Values() {
	}

	public Values(Object[][] keyValuePairs) {
		for (Object[] pair : keyValuePairs) {
			put((String) pair[0], pair[1]);
		}
	}

	public void put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.add(key);
			values.add(value);
		} else {
			values.set(i, value);
		}
	}

	public Object getValue(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public IDataCursor getCursor() {
		return new IDataCursor() {
			private int pos = -1;

			private boolean on() {
				return pos >= 0 && pos < keys.size();
			}

			public boolean next() {
				if (pos < keys.size()) {
					pos++;
				}
				return on();
			}

			public String getKey() {
				return on() ? keys.get(pos) : null;
			}

			public Object getValue() {
				return on() ? values.get(pos) : null;
			}

			public void setValue(Object value) {
				if (on()) {
					values.set(pos, value);
				}
			}

			public void insertAfter(String key, Object value) {
				pos = Math.min(pos + 1, keys.size());
				keys.add(pos, key);
				values.add(pos, value);
			}

			public boolean delete() {
				if (!on()) {
					return false;
				}
				keys.remove(pos);
				values.remove(pos);
				return true;
			}
		};
	}
}
