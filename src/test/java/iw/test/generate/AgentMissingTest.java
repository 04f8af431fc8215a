/*
 * Checks that download fails with message gn5 when the IwTestAgent package is gone. It resets the
 * server, deletes that package folder and reloads the host, so the server no longer has the
 * package.
 */
package iw.test.generate;

import static iw.test.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.softwareag.util.IDataMap;

import iw.test.TestServer;
import iw.test.logging;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class AgentMissingTest {
	@Test
	void downloadRefusesWithoutTheAgentPackage() throws Exception {
		TestServer.reset();
		FileUtils.deleteDirectory(new File("packages/IwTestAgent"));
		host.Host.load();
		IDataMap out = invoke("iw.test.generate.service:download", "service-name", "acme.orders:create", "test-suite-service-name", "acme_test.orders:create_ts");
		assertEquals("false", out.get("$success"));
		assertEquals(logging.getMessage("gn5"), out.get("$message"));
	}
}
