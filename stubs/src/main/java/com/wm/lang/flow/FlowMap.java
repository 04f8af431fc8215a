// Stands in for webMethods Integration Server: com.wm.lang.flow.FlowMap, the input map of a step.
package com.wm.lang.flow;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowMap extends FlowElement {
	public FlowMap(Values properties) {
		super(properties);
	}

	public FlowMapSet[] getSetMaps() {
		List<FlowMapSet> sets = new ArrayList<>();
		for (FlowElement node : getNodes()) {
			if (node instanceof FlowMapSet) {
				sets.add((FlowMapSet) node);
			}
		}
		return sets.toArray(new FlowMapSet[0]);
	}
}
