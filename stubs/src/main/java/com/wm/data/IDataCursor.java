// Stands in for webMethods Integration Server: com.wm.data.IDataCursor.
// A new cursor stands before the first entry; after delete() it stands on the following entry.
package com.wm.data;

/**
 * Declares fewer methods than the real IDataCursor, which also has first(), previous() and
 * destroy().
 */
public interface IDataCursor {
	boolean next();

	String getKey();

	Object getValue();

	void setValue(Object value);

	void insertAfter(String key, Object value);

	boolean delete();
}
