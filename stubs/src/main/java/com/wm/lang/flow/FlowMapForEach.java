// Stands in for webMethods Integration Server: com.wm.lang.flow.FlowMapForEach. Empty: config.set
// only looks the class up by name before it allows code coverage.
package com.wm.lang.flow;

public class FlowMapForEach {
}
