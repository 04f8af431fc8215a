/*
 * Loads message texts from messages.properties next to the class on first use and writes log lines
 * through SLF4J, passing this class as the caller boundary so location info points at the code
 * that called log.
 */
package iw.test;

import ch.qos.logback.classic.Level;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

public final class logging
{
	private static final Properties messages = new Properties();

	static {
		try (InputStream in = logging.class.getResourceAsStream("messages.properties")) {
			messages.load(in);
		} catch (Exception e) {
			log("iw.test", Level.ERROR, "Could not read iw/test/messages.properties: " + e);
		}
	}

	public static String getMessage(String key) {
		// An unknown key returns itself, so a missing text shows as its key.
		return messages.getProperty(key, key);
	}

	public static void log(String logger, Level level, String message) {
		((LocationAwareLogger) LoggerFactory.getLogger(logger)).log(null, logging.class.getName(), Level.toLocationAwareLoggerInteger(level), message, null, null);
	}
}
