/*
 * Reads and writes values in nested IData documents by slash-separated paths. Both public methods
 * share walk, which steps one key at a time. In read mode it returns null at any missing or
 * non-document step. In write mode it creates documents and grows arrays until the path exists,
 * then stores the value.
 */
package iw.test.util;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class idata
{
	/**
	 * Captures the key and the index; greedy .* means "a[1][2]" gives key "a[1]" and index 2.
	 */
	private static final Pattern INDEXED = Pattern.compile("(.*)\\[(\\d+)\\]");

	// The value at path (keys separated by '/', key[i] for element i of an array); null if there is none
	public static Object getValue(IData document, String path) {
		return walk(document, path, false, null);
	}

	// Sets the value at path, creating missing documents on the way
	public static void setValue(IData document, String path, Object value) {
		walk(document, path, true, value);
	}

	private static Object walk(IData document, String path, boolean set, Object value) {
		String[] keys = path.split("/");
		Object current = document;
		// Stops early when a step is not a document, and the method then returns null.
		for (int i = 0; i < keys.length && current instanceof IData; i++) {
			IDataMap map = new IDataMap((IData) current);
			Matcher m = INDEXED.matcher(keys[i]);
			boolean indexed = m.matches();
			String key = indexed ? m.group(1) : keys[i];
			boolean last = (i == keys.length - 1);
			Object next = map.get(key);
			if (indexed) {
				int index = Integer.parseInt(m.group(2));
				Object[] array = (next instanceof Object[]) ? (Object[]) next : null;
				if (set && (array == null || array.length <= index)) {
					// For example, setting x[2] on a one-element array copies it to length 3; a
					// new array is an IData[] of length index+1.
					array = (array == null) ? new IData[index + 1] : Arrays.copyOf(array, index + 1);
					map.put(key, array);
				}
				next = (array != null && index < array.length) ? array[index] : null;
				// A non-final step that is not a document gets a fresh document, replacing
				// whatever was there.
				if (set && (last || !(next instanceof IData))) {
					next = last ? value : IDataFactory.create();
					array[index] = next;
				}
			} else if (set && (last || !(next instanceof IData))) {
				next = last ? value : IDataFactory.create();
				map.put(key, next);
			}
			if (last) {
				return next;
			}
			current = next;
		}
		return null;
	}
}
