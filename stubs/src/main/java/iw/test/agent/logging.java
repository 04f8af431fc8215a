// Stand-in for the IwTestAgent package's service iw.test.agent.logging:setLevel.
package iw.test.agent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import org.slf4j.LoggerFactory;

public final class logging {
	private logging() {
	}

	// iw.test.agent.logging:setLevel: sets the level (trace/debug/info/warn/error/off) of a logback logger
	public static void setLevel(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		String name = map.getAsNonEmptyString("logger");
		String level = map.getAsNonEmptyString("level");
		Object logger = LoggerFactory.getLogger(name == null ? org.slf4j.Logger.ROOT_LOGGER_NAME : name);
		if (level == null || !(logger instanceof Logger)) {
			map.put("$success", "false");
			return;
		}
		((Logger) logger).setLevel(Level.toLevel(level, Level.INFO));
		map.put("$success", "true");
	}
}
