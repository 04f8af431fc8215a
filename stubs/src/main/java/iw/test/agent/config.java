// Stand-in for the IwTestAgent package's service iw.test.agent.config:set (the agent's settings).
package iw.test.agent;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class config {
	static final String FILE = "config/iw-test-agent.cnf";

	private config() {
	}

	// iw.test.agent.config:set: merges the given settings into config/iw-test-agent.cnf
	public static void set(IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		try {
			Properties settings = load();
			for (String key : map.keySet()) {
				Object value = map.get(key);
				if (!key.startsWith("$") && value instanceof String) {
					settings.setProperty(key, (String) value);
				}
			}
			File file = new File(FILE);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				settings.store(out, "IwTestAgent settings");
			}
			map.put("$success", "true");
			map.put("$message", "Agent settings saved");
		} catch (IOException e) {
			map.put("$success", "false");
			map.put("$message", "Could not save agent settings: " + e.getMessage());
		}
	}

	// the agent's settings as stored now (empty when there are none)
	static Properties load() throws IOException {
		Properties settings = new Properties();
		File file = new File(FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			}
		}
		return settings;
	}

	// one setting, or the given default (not a service: it takes no pipeline)
	public static String get(String key, String def) {
		try {
			return load().getProperty(key, def);
		} catch (IOException e) {
			return def;
		}
	}
}
