/*
 * Tests the iw.test.config services against one shared test server. get returns every setting. set
 * checks each value, saves the valid ones to config/iw-test.cnf and to the agent copy
 * config/iw-test-agent.cnf, applies the logger level, sends settings through each stored alias and
 * can start an update check. Each set call starts from the VALID settings, so what a test reads
 * from the files depends on the last successful set before it.
 */
package iw.test;

import static iw.test.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.softwareag.util.IDataMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ConfigTest {
	/**
	 * Name/value pairs laid out flat, as TestServer.invoke expects them: even indexes hold setting
	 * names and odd indexes hold their values.
	 */
	static final String[] VALID = {"generate.test.package.suffix", "_Test", "generate.test.package.folder", "testfiles",
		"generate.test.suite.service.suffix", "_ts", "generate.test.suite.service.infix", "_test", "record.storage.location", "recordings",
		"record.services.use.service.signature", "true", "record.stubs.use.service.signature", "true", "record.sample.interval.ms", "1000",
		"execute.expand.file.assertions", "true", "assertion.datatype.ignore", "false", "ui.distributed.enabled", "false",
		"ui.update.check", "update", "logger.level", "debug", "logger.retention.days", "7", "execute.coverage.enabled", "true"};

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	// config:set with the valid settings, some of them replaced
	static IDataMap set(String... replaced) throws Exception {
		// Cloning leaves VALID unchanged, so every call starts from the same settings.
		Object[] in = VALID.clone();
		// Replacements also come as name/value pairs. For example, set("ui.update.check", "check")
		// finds the name at index 22 and writes check to index 23. A name that is not in VALID
		// changes nothing.
		for (int i = 0; i < replaced.length; i += 2) {
			// j steps by two, so only names are compared and a replacement name can never match a
			// value such as true.
			for (int j = 0; j < in.length; j += 2) {
				if (in[j].equals(replaced[i])) {
					in[j + 1] = replaced[i + 1];
				}
			}
		}
		return invoke("iw.test.config:set", in);
	}

	static Properties read(String file) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	@Test
	void getAnswersAllSettings() throws Exception {
		IDataMap out = invoke("iw.test.config:get");
		assertEquals("testfiles", out.get("generate.test.package.folder"));
		// The input pipeline is empty, so an equal size shows that get adds exactly one entry per
		// stored property and nothing else.
		assertEquals(config.getProperties().size(), out.size());
	}

	@Test
	void setSavesSettingsAndPassesThemToTheAgent() throws Exception {
		IDataMap out = set();
		assertEquals("true", out.get("$success"));
		assertEquals(logging.getMessage("co10"), out.get("$message"));
		assertEquals("recordings", read("config/iw-test.cnf").getProperty("record.storage.location"));
		assertEquals("recordings", read("config/iw-test-agent.cnf").getProperty("record.storage.location"));
		// The debug level from VALID must reach the logback logger named iw.test.
		assertEquals(Level.DEBUG, ((Logger) LoggerFactory.getLogger("iw.test")).getLevel());
	}

	@Test
	void setRejectsBadValuesAndKeepsTheOldOnes() throws Exception {
		set();
		// One bad value per check: empty infix and suffix together, which give a single co5
		// message naming both; an empty folder; an absolute storage path; a non-boolean flag; a
		// negative interval; a non-numeric retention; and an unknown update check mode.
		IDataMap out = set("generate.test.suite.service.infix", "", "generate.test.suite.service.suffix", "", "generate.test.package.folder", "",
				"record.storage.location", "/abs", "record.stubs.use.service.signature", "yes", "record.sample.interval.ms", "-1",
				"logger.retention.days", "many", "ui.update.check", "sometimes");
		assertEquals("false", out.get("$success"));
		String message = out.getAsString("$message");
		for (String issue : new String[] {String.format(logging.getMessage("co5"), "generate.test.suite.service.infix", "generate.test.suite.service.suffix"),
				String.format(logging.getMessage("co6"), "generate.test.package.folder"), String.format(logging.getMessage("co61"), "record.storage.location"),
				String.format(logging.getMessage("co7"), "record.stubs.use.service.signature"), String.format(logging.getMessage("co8"), "record.sample.interval.ms"),
				String.format(logging.getMessage("co9"), "logger.retention.days"), String.format(logging.getMessage("co7"), "ui.update.check")}) {
			// All issues must appear in the one $message; the expected issue text is also passed
			// as the failure message.
			assertTrue(message.contains(issue), issue);
		}
		// The returned pipeline carries the stored value, recordings, in place of the rejected
		// /abs.
		assertEquals("recordings", out.get("record.storage.location"), "the old value is handed back");
		Properties saved = read("config/iw-test.cnf");
		assertEquals("_test", saved.getProperty("generate.test.suite.service.infix"));
		assertEquals("recordings", saved.getProperty("record.storage.location"));
		assertEquals("1000", saved.getProperty("record.sample.interval.ms"));
		assertEquals("7", saved.getProperty("logger.retention.days"));
		assertEquals("update", saved.getProperty("ui.update.check"));
	}

	@Test
	void setPassesSettingsThroughEachAliasAndReportsFailures() throws Exception {
		// qa:remote and nope are stored as aliases so that set passes the settings through each of
		// them.
		config.setResourceAliases("qa:remote;nope");
		// Deleting the agent file first means the final check only passes if this set call writes
		// the file again.
		new File("config/iw-test-agent.cnf").delete();
		IDataMap out = set("ui.distributed.enabled", "true");
		// The aliases are cleared right after the call, before any assertion can fail, so later
		// tests start without them.
		config.setResourceAliases("");
		assertEquals("false", out.get("$success"));
		String[] lines = out.getAsString("$message").split("\n");
		// Two message lines are expected, and the second must start with the co11 text for alias
		// nope.
		assertEquals(2, lines.length);
		assertTrue(lines[1].startsWith(String.format(logging.getMessage("co11"), "nope", "")), lines[1]);
		assertEquals("true", read("config/iw-test-agent.cnf").getProperty("ui.distributed.enabled"));
	}

	@Test
	void updateCheckStoresTheLatestRelease() throws Exception {
		// Points the update check at a release feed file under stubs.dir, given as a file URI.
		System.setProperty("iw.test.update.url", new File(System.getProperty("stubs.dir"), "release-feed.properties").toURI().toString());
		assertEquals("true", set("ui.update.check", "check").get("$success"));
		// The check finishes apart from the set call, so this polls every 50 ms, up to 100 times
		// (about 5 seconds), until latest.check-date appears.
		for (int i = 0; i < 100 && config.getProperties().getProperty("latest.check-date") == null; i++) {
			Thread.sleep(50);
		}
		IDataMap out = invoke("iw.test.config:get");
		assertEquals("1.1.0", out.get("latest.version"));
		assertEquals(LocalDate.now().toString(), out.get("latest.check-date"));
		assertTrue(out.getAsString("latest.url").contains("1.1.0"));
		set("ui.update.check", "off");
	}
}
