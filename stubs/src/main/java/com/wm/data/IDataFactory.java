// Stands in for webMethods Integration Server: com.wm.data.IDataFactory.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
	public static IData create() {
		return new Values();
	}

	public static IData create(Object[][] keyValuePairs) {
		return new Values(keyValuePairs);
	}
}
