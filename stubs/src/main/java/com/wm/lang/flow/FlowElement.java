// Stands in for webMethods Integration Server: com.wm.lang.flow.FlowElement, a step of a flow
// service holding its child steps.
package com.wm.lang.flow;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class FlowElement {
	protected final Values properties;
	private final List<FlowElement> nodes = new ArrayList<>();

	public FlowElement(Values properties) {
		this.properties = properties == null ? new Values() : properties;
	}

	public FlowElement[] getNodes() {
		return nodes.toArray(new FlowElement[0]);
	}

	public void addNode(FlowElement node) {
		nodes.add(node);
	}

	public void deleteNode(FlowElement node) {
		nodes.remove(node);
	}

	public FlowMap getInputMap() {
		return null;
	}
}
