// Stands in for webMethods Integration Server: com.wm.lang.ns.NSSignature, a service's inputs and outputs.
package com.wm.lang.ns;

public class NSSignature {
	private final NSRecord input;
	private final NSRecord output;

	public NSSignature(NSRecord input, NSRecord output) {
		this.input = input;
		this.output = output;
	}
}
