// Stands in for webMethods Integration Server: com.softwareag.util.IDataMap, a Map view over an
// IData that writes through to it. An IDataMap put as a value is stored as its IData; the key set
// is a snapshot, so entries may be removed while it is iterated.
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class IDataMap extends AbstractMap<String, Object> {
	private final IData data;

	public IDataMap() {
		this(IDataFactory.create());
	}

	public IDataMap(IData data) {
		this.data = data;
	}

	public IData getIData() {
		return data;
	}

	private IDataCursor find(Object key) {
		IDataCursor c = data.getCursor();
		while (c.next()) {
			if (c.getKey().equals(key)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public Object get(Object key) {
		IDataCursor c = find(key);
		return c == null ? null : c.getValue();
	}

	@Override
	public boolean containsKey(Object key) {
		return find(key) != null;
	}

	@Override
	public Object put(String key, Object value) {
		if (value instanceof IDataMap) {
			value = ((IDataMap) value).getIData();
		}
		IDataCursor c = find(key);
		if (c != null) {
			Object old = c.getValue();
			c.setValue(value);
			return old;
		}
		c = data.getCursor();
		while (c.next()) {
		}
		c.insertAfter(key, value);
		return null;
	}

	@Override
	public Object remove(Object key) {
		IDataCursor c = find(key);
		if (c == null) {
			return null;
		}
		Object old = c.getValue();
		c.delete();
		return old;
	}

	@Override
	public void clear() {
		IDataCursor c = data.getCursor();
		c.next();
		while (c.delete()) {
		}
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		Set<Entry<String, Object>> entries = new LinkedHashSet<>();
		IDataCursor c = data.getCursor();
		while (c.next()) {
			entries.add(new SimpleEntry<>(c.getKey(), c.getValue()));
		}
		return entries;
	}

	public String getAsString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public String getAsNonEmptyString(String key) {
		String s = getAsString(key);
		return s == null || s.isEmpty() ? null : s;
	}

	public String getAsNonEmptyString(String key, String defaultValue) {
		String s = getAsNonEmptyString(key);
		return s == null ? defaultValue : s;
	}

	public IData getAsIData(String key) {
		Object value = get(key);
		return value instanceof IData ? (IData) value : null;
	}

	public IData[] getAsIDataArray(String key) {
		Object value = get(key);
		return value instanceof IData[] ? (IData[]) value : null;
	}

	public String[] getAsStringArray(String key) {
		Object value = get(key);
		return value instanceof String[] ? (String[]) value : null;
	}

	public Boolean getAsBoolean(String key) {
		return getAsBoolean(key, false);
	}

	public Boolean getAsBoolean(String key, Boolean defaultValue) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value == null ? defaultValue : Boolean.valueOf(value.toString());
	}
}
