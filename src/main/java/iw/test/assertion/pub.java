/*
 * Compares an expected pipeline with an actual one, recursing into nested documents and arrays,
 * and adds a readable message for each difference to a shared error list. compare checks the
 * expected keys and then, unless subset is set, the actual keys; compareValues picks a comparison
 * by value type. Paths are built from /key and [i] steps so that ignoredPaths can silence exact
 * locations.
 */
package iw.test.assertion;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class pub
{
	// True when both pipelines are equal; every difference adds an entry to errors naming its path
	public static boolean compare(IDataCursor expected, IDataCursor actual, String path, boolean ignoreDataType, boolean subset, ArrayList<Object> errors, Set<String> ignoredPaths) {
		// Counting from the list's current size lets callers reuse one list across calls; only
		// errors added here decide the result.
		int errorCount = errors.size();
		// Reading both cursors into maps consumes them; if a key repeats, its later value replaces
		// the earlier one.
		Map<String, Object> exp = toMap(expected);
		Map<String, Object> act = toMap(actual);
		for (String key : exp.keySet()) {
			if (!act.containsKey(key)) {
				addError(errors, ignoredPaths, path + "/" + key, "missing");
			} else {
				compareValues(exp.get(key), act.get(key), path + "/" + key, ignoreDataType, subset, errors, ignoredPaths);
			}
		}
		for (String key : act.keySet()) {
			// In subset mode, extra keys in the actual pipeline are allowed.
			if (!subset && !exp.containsKey(key)) {
				addError(errors, ignoredPaths, path + "/" + key, "not expected");
			}
		}
		return errors.size() == errorCount;
	}

	private static void compareValues(Object expected, Object actual, String path, boolean ignoreDataType, boolean subset, ArrayList<Object> errors, Set<String> ignoredPaths) {
		// Returning here skips the whole subtree, since nothing below an ignored path is visited.
		if (ignoredPaths != null && ignoredPaths.contains(path)) {
			return;
		}
		if (expected instanceof IData && actual instanceof IData) {
			compare(((IData) expected).getCursor(), ((IData) actual).getCursor(), path, ignoreDataType, subset, errors, ignoredPaths);
		} else if (expected instanceof Object[] && actual instanceof Object[]) {
			Object[] e = (Object[]) expected;
			Object[] a = (Object[]) actual;
			if (e.length != a.length) {
				// A length mismatch is a single error, and the elements are then not compared.
				errors.add(path + ": array length " + a.length + ", expected " + e.length);
			} else {
				for (int i = 0; i < e.length; i++) {
					compareValues(e[i], a[i], path + "[" + i + "]", ignoreDataType, subset, errors, ignoredPaths);
				}
			}
		} else if (ignoreDataType ? !String.valueOf(expected).equals(String.valueOf(actual)) : !Objects.equals(expected, actual)) {
			errors.add(path + ": value '" + actual + "', expected '" + expected + "'");
		}
	}

	private static void addError(ArrayList<Object> errors, Set<String> ignoredPaths, String path, String problem) {
		if (ignoredPaths == null || !ignoredPaths.contains(path)) {
			errors.add(path + ": " + problem);
		}
	}

	private static Map<String, Object> toMap(IDataCursor cursor) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// LinkedHashMap keeps the cursor order, so errors follow the documents' key order.
		while (cursor.next()) {
			map.put(cursor.getKey(), cursor.getValue());
		}
		return map;
	}
}
