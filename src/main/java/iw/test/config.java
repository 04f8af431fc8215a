/*
 * Holds the tool's settings in one static Properties object, loaded from config/iw-test.cnf when
 * the class initialises and rewritten in full by save after each change. getProperties reloads
 * when the map is empty and fills in defaults for missing keys on every call. set validates each
 * submitted setting, stores only the valid ones, and saves. It then forwards the same pipeline to
 * iw.test.agent.config:set on the local agent and, when distributed mode is on, on each configured
 * alias. The package-private setters change single entries, and each one saves at once.
 */
package iw.test;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.util.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public final class config
{
	/**
	 * Shared by every method of the class: load fills it, save writes it out, and getProperties
	 * hands out this same instance.
	 */
	private static Properties settings;

	static {
		// The map must exist before load runs, because load copies file entries into it.
		settings = new Properties();
		load();
	}

	/**
	 * Copies every property, defaults included, into the pipeline under its own key; for example,
	 * logger.level=info becomes the pipeline string logger.level.
	 */
	public static final void get(IData inData)
	{
		IDataMap inputs = new IDataMap(inData);
		Properties properties = getProperties();
		for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
			String key = (String)keys.nextElement();
			inputs.put(key, properties.getProperty(key));
		}
	}

	public static final void set(IData inData)
	{
		// Loads the file first if the map is empty, so the checks below fall back to stored values
		// rather than an empty map.
		if (settings.size() == 0) {
			load();
		}

		IDataMap inputs = new IDataMap(inData);

		// generate.test.package.suffix
		String generate_test_package_suffix = inputs.getAsNonEmptyString("generate.test.package.suffix", "");

		// generate.test.package.folder
		String generate_test_package_folder = inputs.getAsNonEmptyString("generate.test.package.folder");

		// generate.test.suite.service.suffix
		String generate_test_suite_service_suffix = inputs.getAsNonEmptyString("generate.test.suite.service.suffix", "");

		// generate.test.suite.service.infix
		String generate_test_suite_service_infix = inputs.getAsNonEmptyString("generate.test.suite.service.infix", "");

		// record.storage.location
		String record_storage_location = inputs.getAsNonEmptyString("record.storage.location");

		// record.services.use.service.signature
		String record_services_use_service_signature = inputs.getAsNonEmptyString("record.services.use.service.signature");

		// record.stubs.use.service.signature
		String record_stubs_use_service_signature = inputs.getAsNonEmptyString("record.stubs.use.service.signature");

		// record.sample.interval.ms
		String record_sample_interval_ms = inputs.getAsNonEmptyString("record.sample.interval.ms");

		// execute.expand.file.assertions
		String execute_expand_file_assertions = inputs.getAsNonEmptyString("execute.expand.file.assertions");

		// assertion.datatype.ignore
		String assertion_datatype_ignore = inputs.getAsNonEmptyString("assertion.datatype.ignore");

		// ui.distributed.enabled
		String ui_distributed_enabled = inputs.getAsNonEmptyString("ui.distributed.enabled");

		// ui.update.check
		String ui_update_check = inputs.getAsNonEmptyString("ui.update.check");

		// logger.level
		String logger_level = inputs.getAsNonEmptyString("logger.level");

		// logger.retention.days
		String logger_retention_days = inputs.getAsNonEmptyString("logger.retention.days");

		// execute.coverage.enabled
		String execute_coverage_enabled = inputs.getAsNonEmptyString("execute.coverage.enabled");

		// validate
		String success = "true";
		// success stays true only while no check fails. issues collects one message per failure,
		// separated by newlines, and a failed check leaves that stored value unchanged.
		StringBuffer issues = new StringBuffer();

		// generate test suite infix/suffix
		if (!generate_test_suite_service_infix.equals("") || !generate_test_suite_service_suffix.equals("")) {
			// At least one of infix and suffix must be non-empty, and then both are stored; so an
			// empty infix with suffix _ts stores an empty infix.
			settings.put("generate.test.suite.service.infix", generate_test_suite_service_infix);
			settings.put("generate.test.suite.service.suffix", generate_test_suite_service_suffix);
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co5"), "generate.test.suite.service.infix", "generate.test.suite.service.suffix"));
		}
		
		// generate.test.package.suffix
		settings.put("generate.test.package.suffix", generate_test_package_suffix);

		// generate.test.package.folder
		if (generate_test_package_folder != null) {
			settings.put("generate.test.package.folder", generate_test_package_folder);
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co6"), "generate.test.package.folder"));
		}

		// record.storage.location
		// in case it's invalid, reset it to the old value
		if (record_storage_location != null) {
			// Only a relative location is accepted; a value beginning with a slash or backslash is
			// rejected.
			if (record_storage_location.startsWith("/") || record_storage_location.startsWith("\\")) {
				success = "false";
				if (issues.length() > 0) {
					issues.append("\n");
				}
				issues.append(String.format(logging.getMessage("co61"), "record.storage.location"));
				// Puts the stored value back into the pipeline, so the caller and the agents
				// called below see the old location and not the rejected one.
				inputs.put("record.storage.location", settings.get("record.storage.location"));
			} else {
				settings.put("record.storage.location", record_storage_location);
			}
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co6"), "record.storage.location"));
			// A missing location likewise restores the stored value in the pipeline.
			inputs.put("record.storage.location", settings.get("record.storage.location"));
		}

		// record.services.use.service.signature
		if (record_services_use_service_signature != null && ("true".equals(record_services_use_service_signature) || "false".equals(record_services_use_service_signature))) {
			// Boolean settings accept only the exact lowercase strings true and false, so True or
			// yes fails with the co7 message.
			settings.put("record.services.use.service.signature", record_services_use_service_signature);
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co7"), "record.services.use.service.signature"));
		}

		// record.stubs.use.service.signature
		if (record_stubs_use_service_signature != null && ("true".equals(record_stubs_use_service_signature) || "false".equals(record_stubs_use_service_signature))) {
			settings.put("record.stubs.use.service.signature", record_stubs_use_service_signature);
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co7"), "record.stubs.use.service.signature"));
		}

		// execute.expand.file.assertions
		if (execute_expand_file_assertions != null && ("true".equals(execute_expand_file_assertions) || "false".equals(execute_expand_file_assertions))) {
			settings.put("execute.expand.file.assertions", execute_expand_file_assertions);
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co7"), "execute.expand.file.assertions"));
		}

		// assertion.datatype.ignore
		if (assertion_datatype_ignore != null && ("true".equals(assertion_datatype_ignore) || "false".equals(assertion_datatype_ignore))) {
			settings.put("assertion.datatype.ignore", assertion_datatype_ignore);
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co7"), "assertion.datatype.ignore"));
		}

		// ui.distributed.enabled
		if (ui_distributed_enabled != null && ("true".equals(ui_distributed_enabled) || "false".equals(ui_distributed_enabled))) {
			settings.put("ui.distributed.enabled", ui_distributed_enabled);
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co7"), "ui.distributed.enabled"));
		}

		// ui.update.check
		if (ui_update_check == null || !("off".equals(ui_update_check) || "check".equals(ui_update_check) || "update".equals(ui_update_check))) {
			// The accepted values are off, check and update.
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co7"), "ui.update.check"));
		} else if (!ui_update_check.equals(settings.getProperty("ui.update.check"))) {
			// The value is stored, and the update check restarted, only when it differs from the
			// current one, so resubmitting the same value causes no restart.
			settings.put("ui.update.check", ui_update_check);

			// settings have changed
			admin.restartUpdateCheck();
		}

		// record.sample.interval.ms
		if (record_sample_interval_ms != null) {
			try {
				// A value that parses to zero or more is stored exactly as typed: 0 and 2000 pass,
				// -1 gets the co8 message, and 2.5, a missing value or a number too large for int
				// gets co9.
				Integer i = Integer.parseInt(record_sample_interval_ms);
				if (i >= 0) {
					settings.put("record.sample.interval.ms", record_sample_interval_ms);
				} else {
					success = "false";
					if (issues.length() > 0) {
						issues.append("\n");
					}
					issues.append(String.format(logging.getMessage("co8"), "record.sample.interval.ms"));
				}
			} catch (NumberFormatException e) {
				success = "false";
				if (issues.length() > 0) {
					issues.append("\n");
				}
				issues.append(String.format(logging.getMessage("co9"), "record.sample.interval.ms"));
			}
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co9"), "record.sample.interval.ms"));
		}

		// logger.level
		if (logger_level == null || !(
				logger_level.equals("trace") ||
				logger_level.equals("debug") ||
				logger_level.equals("info") ||
				logger_level.equals("warn") ||
				logger_level.equals("error") ||
				logger_level.equals("off")
			)) {
			// a missing or invalid logging level falls back to the default "info" level
			logger_level = "info";
		}
		// An invalid level is replaced without failing the request. The corrected value is written
		// back so that the agents called below receive it too.
		inputs.put("logger.level", logger_level);

		// change the level for this agent
		IDataMap levelInputs = new IDataMap();
		levelInputs.put("level", logger_level);
		levelInputs.put("logger", "iw.test");
		// Sets the level of the iw.test logger through the agent logging service before the
		// setting is stored.
		pub.invoke("iw.test.agent.logging:setLevel", levelInputs.getIData());
		settings.put("logger.level", logger_level);

		// logger.retention.days
		if (logger_retention_days != null) {
			try {
				// Same rule as the sample interval: a non-negative integer, stored as given.
				Integer i = Integer.parseInt(logger_retention_days);
				if (i >= 0) {
					settings.put("logger.retention.days", logger_retention_days);
				} else {
					success = "false";
					if (issues.length() > 0) {
						issues.append("\n");
					}
					issues.append(String.format(logging.getMessage("co8"), "logger.retention.days"));
				}
			} catch (NumberFormatException e) {
				success = "false";
				if (issues.length() > 0) {
					issues.append("\n");
				}
				issues.append(String.format(logging.getMessage("co9"), "logger.retention.days"));
			}
		} else {
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(String.format(logging.getMessage("co9"), "logger.retention.days"));
		}
		
		// execute.coverage.enabled
		//
		// check if flowmap support is available
		if ("true".equals(execute_coverage_enabled) || "false".equals(execute_coverage_enabled)) {
			// Coverage changes only when the value is exactly true or false; any other or missing
			// value is ignored without an error.
			try {
				// Loading this class probes the runtime for flow-map support; when the class is
				// absent, the setting stays as it was.
				Class.forName("com.wm.lang.flow.FlowMapForEach");
				settings.put("execute.coverage.enabled", execute_coverage_enabled);
			} catch (ClassNotFoundException e) {
				success = "false";
				if (issues.length() > 0) {
					issues.append("\n");
				}
				issues.append("Code coverage not supported: IS version too old");
			}
		}

		// save
		if (!save()) {
			// The in-memory settings keep the new values even when the file could not be written,
			// and the agents below are still called.
			success = "false";
			if (issues.length() > 0) {
				issues.append("\n");
			}
			issues.append(logging.getMessage("co15"));
		}

		// notify agent
		if (issues.length() == 0) {
			// When no check failed, the co10 message is used as $message instead.
			issues.append(logging.getMessage("co10"));
		}
		
		// lookup all peer agents to set the config
		String targets = "(local)";
		// The flag is read after the validation above, so a value stored by this call already
		// decides whether peers are included.
		if (getProperties().getProperty("ui.distributed.enabled").equals("true")) {
			targets += ";" + settings.getProperty("ui.resource.aliases");
		}
		// Entries may be separated by semicolons, commas or whitespace. With aliases peer1:x;peer2
		// the targets are (local), peer1:x and peer2. With no aliases, split drops the trailing
		// empty piece of (local);, leaving only (local).
		String[] aliases = targets.split(";|,|\\s+");
		
		// notify all agents
		for (String alias : aliases) {
			// The qualifier is stripped, so peer1:x is addressed as peer1.
			String aliasName = alias.split(":")[0];
			
			// set parameter: alias
			inputs.put("$alias", aliasName);
			
			// invoke peer service
			pub.invoke("iw.test.agent.config:set", inData);
			// The agent service's $success and $message are read back from this same map. A failed
			// agent marks the whole request as failed, but the loop goes on to the remaining
			// agents.
			if (!"true".equals(inputs.getAsNonEmptyString("$success"))) {
				success = "false";
				issues.append('\n');
				issues.append(String.format(logging.getMessage("co11"), aliasName, inputs.getAsNonEmptyString("$message")));
				logging.log("iw.test.config", Level.ERROR, String.format(logging.getMessage("co11"), aliasName, inputs.getAsNonEmptyString("$message")));
			} else {
				// The local target, named (local) or empty, gets its own log message.
				if (aliasName == null || aliasName.equals("") || aliasName.equals("(local)")) {
					logging.log("iw.test.config", Level.INFO, logging.getMessage("co12"));
				} else {
					logging.log("iw.test.config", Level.INFO, String.format(logging.getMessage("co13"), aliasName));
				}
			}
			
			// unset parameter: alias
			inputs.remove("$alias");

		}
		
		// These final values replace whatever $success and $message the last agent left in the
		// pipeline.
		inputs.put("$success", success);
		inputs.put("$message", issues.toString());
	}

	/**
	 * Records the outcome of an update check as three entries and writes the file at once.
	 */
	static void saveLatestVersion(String latestVersion, String latestReleaseUrl, String checkDate) {
		settings.put("latest.version", latestVersion);
		settings.put("latest.url", latestReleaseUrl);
		settings.put("latest.check-date", checkDate);
		save();
	}

	/**
	 * Environment entries live under an environment. prefix, so key host is stored as
	 * environment.host; each set or remove rewrites the file.
	 */
	static void setEnvironmentProperty(String key, String value) {
		settings.put("environment." + key, value);
		save();
	}
	static void removeEnvironmentProperty(String key) {
		settings.remove("environment." + key);
		save();
	}
	/**
	 * Reads the in-memory map directly, without reloading or applying defaults.
	 */
	static String getEnvironmentProperty(String key) {
		return settings.getProperty("environment." + key);
	}
	
	/**
	 * Replaces the whole alias string and saves; callers pass it already joined with semicolons.
	 */
	static void setResourceAliases(String aliases) {
		settings.put("ui.resource.aliases", aliases);
		save();
	}

	/**
	 * Writes every property to config/iw-test.cnf, relative to the working directory, then logs
	 * each key and value at debug level. It returns false instead of throwing on any failure.
	 */
	private static boolean save()
	{
		OutputStream fos = null;
		try {
			fos = new FileOutputStream("config/iw-test.cnf");
			// Properties.store writes the second argument as a comment line at the top of the
			// file.
			settings.store(fos, "utf-8");
			fos.close();

			// log the contents of the config file
			for (String key : settings.stringPropertyNames()) {
				logging.log("iw.test.config", Level.DEBUG, String.format(logging.getMessage("co2"), key, settings.getProperty(key)));
			}

			logging.log("iw.test.config", Level.INFO, logging.getMessage("co3"));
			return true;

		} catch (Exception e) {
			// Logs the exception and at most five stack frames, since the loop stops after index
			// 4.
			logging.log("iw.test.config", Level.ERROR, "Could not save config: " + e.getClass().getName() + ": " + e.getMessage());
			StackTraceElement[] ste = e.getStackTrace();
			for (int i = 0; i < ste.length; i++) {
				logging.log("iw.test.config", Level.ERROR, ste[i].toString());
				if (i > 3) {
					break;
				}
			}
			return false;
		} finally {
			// Closes the stream if the write failed before the close in the try; a second close
			// after success has no effect.
			if (fos != null) try { fos.close(); } catch (IOException ioe) {};
		}
	}



	/**
	 * Returns the shared map itself, so changes made by a caller reach every reader. setDefaults
	 * runs on each call but adds only keys that are absent.
	 */
	public static Properties getProperties() {
		if (settings.size() == 0) {
			load();
		}

		// add default properties if they don't exist yet
		// this also takes care of adding new/missing entries to the properties for existing users
		setDefaults();
		
		return settings;
	}

	/**
	 * Reads the file into a separate Properties first, then copies each entry over. A file entry
	 * overwrites the in-memory value, while keys held only in memory remain.
	 */
	private static void load()
	{
		File configFile = new File("config/iw-test.cnf");
		if (configFile.exists()) {
			Properties p = new Properties();
			InputStream fis = null;
			try {
				fis = new FileInputStream(configFile);
				p.load(fis);
				fis.close();
				
				// copy over properties read from file
				for (String key : p.stringPropertyNames()) {
					settings.put(key, p.getProperty(key));
				}
				
				// drop obsolete setting
				settings.remove("ui.update.check.enabled");

				logging.log("iw.test.config", Level.DEBUG, logging.getMessage("co4"));
			} catch (Exception e) {
				// load runs only while the map is empty, so after a read error the map holds
				// nothing but the defaults added next.
				logging.log("iw.test.config", Level.ERROR, String.format(logging.getMessage("co14"), e.getMessage()));
					
				// cannot read config, fall back to defaults
				setDefaults();
				logging.log("iw.test.config", Level.INFO, logging.getMessage("co1"));			
			} finally {
				if (fis != null) try { fis.close(); } catch (IOException ioe) {};
			}
		} else {
			// use default set of properties
			setDefaults();
			logging.log("iw.test.config", Level.INFO, String.format(logging.getMessage("co1")));
		}
	}
	
	/**
	 * Adds each missing key with its default and never overwrites an existing value, which lets it
	 * run on every getProperties call. ui.resource.aliases defaults to an empty string, which
	 * getAliases turns into an empty array.
	 */
	private static void setDefaults() {
		if (!settings.containsKey("generate.test.package.suffix")) {
			settings.put("generate.test.package.suffix", "_Test");
		}
		if (!settings.containsKey("generate.test.package.folder")) {
			settings.put("generate.test.package.folder", "testfiles");
		}
		if (!settings.containsKey("generate.test.suite.service.suffix")) {
			settings.put("generate.test.suite.service.suffix", "_ts");
		}
		if (!settings.containsKey("generate.test.suite.service.infix")) {
			settings.put("generate.test.suite.service.infix", "_test");
		}
		if (!settings.containsKey("record.storage.location")) {
			settings.put("record.storage.location", "pipeline");
		}
		if (!settings.containsKey("record.services.use.service.signature")) {
			settings.put("record.services.use.service.signature", "true");
		}
		if (!settings.containsKey("record.stubs.use.service.signature")) {
			settings.put("record.stubs.use.service.signature", "true");
		}
		if (!settings.containsKey("record.sample.interval.ms")) {
			settings.put("record.sample.interval.ms", "2000");
		}
		if (!settings.containsKey("execute.expand.file.assertions")) {
			settings.put("execute.expand.file.assertions", "true");
		}
		if (!settings.containsKey("assertion.datatype.ignore")) {
			settings.put("assertion.datatype.ignore", "false");
		}
		if (!settings.containsKey("ui.resource.aliases")) {
			settings.put("ui.resource.aliases", "");
		}
		if (!settings.containsKey("ui.distributed.enabled")) {
			settings.put("ui.distributed.enabled", "false");
		}
		if (!settings.containsKey("ui.update.check")) {
			settings.put("ui.update.check", "update");
		}
		if (!settings.containsKey("logger.level")) {
			settings.put("logger.level", "info");
		}
		if (!settings.containsKey("logger.retention.days")) {
			settings.put("logger.retention.days", "30");
		}
		if (!settings.containsKey("execute.coverage.enabled")) {
			settings.put("execute.coverage.enabled", "false");
		}
	}
}
