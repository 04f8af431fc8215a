// Stands in for webMethods Integration Server: com.wm.lang.flow.FlowInvoke, an INVOKE step: its
// input map sets values into the pipeline, then the step's service runs on that pipeline.
package com.wm.lang.flow;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

public class FlowInvoke extends FlowElement {
	private FlowMap inputMap;

	public FlowInvoke(Values properties) {
		super(properties);
	}

	public NSName getService() {
		return NSName.create((String) properties.getValue("service"));
	}

	public void setInputMap(FlowMap inputMap) {
		this.inputMap = inputMap;
	}

	@Override
	public FlowMap getInputMap() {
		return inputMap;
	}

	public void invoke(IData pipeline) throws Exception {
		if (inputMap != null) {
			for (FlowMapSet set : inputMap.getSetMaps()) {
				set.apply(pipeline);
			}
		}
		Service.doInvoke(getService(), pipeline);
	}
}
