// Stands in for webMethods Integration Server: com.wm.data.IData, a pipeline or document.
package com.wm.data;

public interface IData {
	IDataCursor getCursor();
}
