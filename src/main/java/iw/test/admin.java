/*
 * Reports the state of the IwTest agent package and runs a daily check for newer IwTest releases.
 * Loading the class starts the check timer through restartUpdateCheck, which is synchronized and
 * replaces or stops any earlier timer when called again. checkForUpdate reads a properties feed
 * from the URL in a system property, stores the result through config.saveLatestVersion and logs
 * whether a newer release exists.
 */
package iw.test;

import ch.qos.logback.classic.Level;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Timer;

public final class admin
{
	private static Timer updateTimer;

	static {
		restartUpdateCheck();
	}

	public static AdminStatus getStatus() {
		Package agent = PackageManager.getPackage("IwTestAgent");
		// For valid to be true, the agent must be loaded and its manifest version must compare
		// equal to IwTest's.
		boolean valid = agent != null && new Version(getVersion("IwTestAgent")).compareTo(new Version(getVersion("IwTest"))) == 0;
		// Locked means loaded but disabled, so an absent agent reports all three flags false.
		return new AdminStatus("IwTestAgent", agent != null, valid, agent != null && !agent.isEnabled());
	}

	public static synchronized void restartUpdateCheck() {
		// Cancelling first keeps at most one timer alive, however often this is called.
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
		// Any value other than "off", including no value at all, turns the check on.
		if (!"off".equals(config.getProperties().getProperty("ui.update.check"))) {
			// A daemon thread, so the timer does not keep the JVM running.
			updateTimer = new Timer("IwTest update check", true);
			// The first run starts at once, then repeats every 86,400,000 ms (24 hours).
			updateTimer.schedule(new AdminRefreshTask(), 0, 24L * 60 * 60 * 1000);
		}
	}

	static void checkForUpdate(boolean force) {
		String today = LocalDate.now().toString();
		// Unforced checks stop here once a check has succeeded today, since the date is saved only
		// after a successful read.
		if (!force && today.equals(config.getProperties().getProperty("latest.check-date"))) {
			return;
		}
		String feed = System.getProperty("iw.test.update.url");
		if (feed == null) {
			logging.log("iw.test.admin", Level.WARN, "Update check skipped: system property iw.test.update.url is not set");
			return;
		}
		Properties release = new Properties();
		try (InputStream in = URI.create(feed).toURL().openStream()) {
			release.load(in);
			// Turning a feed without both keys into an IOException lets the single catch below log
			// it the same way as a network failure.
			if (release.getProperty("version") == null || release.getProperty("url") == null) {
				throw new IOException("'version' or 'url' is missing");
			}
		} catch (Exception e) {
			logging.log("iw.test.admin", Level.WARN, "Update check failed: cannot read release feed " + feed + ": " + e.getMessage());
			return;
		}
		String latest = release.getProperty("version");
		String installed = getVersion("IwTest");
		// Saved before comparing, so today's date is recorded whether or not the feed is newer.
		config.saveLatestVersion(latest, release.getProperty("url"), today);
		// Only a strictly greater feed version is reported as newer; equal or lower counts as up
		// to date.
		if (new Version(latest).compareTo(new Version(installed)) > 0) {
			logging.log("iw.test.admin", Level.INFO, "A newer IwTest release is available: " + latest + " (installed: " + installed + "): " + release.getProperty("url"));
		} else {
			logging.log("iw.test.admin", Level.INFO, "IwTest " + installed + " is up to date (latest release: " + latest + ")");
		}
	}

	// The manifest version of a package; "" when the package is not loaded
	private static String getVersion(String packageName) {
		Package pkg = PackageManager.getPackage(packageName);
		return pkg == null ? "" : String.valueOf(pkg.getManifest().getProperties().getValue("version"));
	}
}
