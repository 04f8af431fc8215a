/*
 * Tests the iw.test.generate.service services on a test server that holds the flow service
 * acme.orders:create in package Acme. The tests cover deriving default names, downloading recorded
 * runs into test cases, building test suite data, creating the test suite service in each mode,
 * and cleansing recorded stub data. Recorded calls are written as IData XML files with
 * IDataXMLCoder. All tests share one server, so a test suite service one test creates may still
 * exist in another.
 */
package iw.test.generate;

import static iw.test.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.TestServer;
import iw.test.logging;
import iw.test.util.idata;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GenerateTest {
	static final String SERVICE = "acme.orders:create";
	/**
	 * Follows the names getDefaults derives: the first namespace part gains _test and the service
	 * name gains _ts.
	 */
	static final String SUITE = "acme_test.orders:create_ts";

	@BeforeAll
	static void start() throws Exception {
		TestServer.reset();
		// The node.ndf is written before Host.load, so the load finds acme.orders:create in
		// package Acme.
		write(new File("packages/Acme/ns/acme/orders/create/node.ndf"), "svc_type", "flow");
		host.Host.load();
	}

	/**
	 * Writes a one-key document; parent folders are made first because run and instance folders do
	 * not exist yet.
	 */
	static void write(File file, String key, String value) throws IOException {
		file.getParentFile().mkdirs();
		new IDataXMLCoder().writeToFile(file, IDataFactory.create(new Object[][] {{key, value}}));
	}

	// a recorded call: test-input.xml and test-output.xml in dir
	static void recordCall(File dir, String input, String output) throws IOException {
		write(new File(dir, "test-input.xml"), "in", input);
		write(new File(dir, "test-output.xml"), "out", output);
	}

	/**
	 * idNames alternates id and name, so suite("2", "b2", "3", "c") gives two test cases. An odd
	 * count drops the last item, because length / 2 rounds down.
	 */
	static IData suite(String... idNames) {
		IData[] testCases = new IData[idNames.length / 2];
		for (int i = 0; i < testCases.length; i++) {
			testCases[i] = IDataFactory.create(new Object[][] {{"id", idNames[2 * i]}, {"name", idNames[2 * i + 1]}, {"service", SERVICE}});
		}
		return IDataFactory.create(new Object[][] {{"name", "acme.orders.create"}, {"test-cases", testCases}});
	}

	/**
	 * Calls the test suite service with definition-only true to read its stored definition, then
	 * picks one value by its path.
	 */
	static Object definition(String suite, String path) throws Exception {
		return idata.getValue(invoke(suite, "definition-only", "true").getIData(), path);
	}

	@Test
	void getDefaultsDerivesNamesFromTheService() throws Exception {
		// For acme.orders:cancel in Acme, the expected results are acme_test.orders:cancel_ts,
		// package Acme_Test, and the suite name acme.orders.cancel (the service name with the
		// colon turned into a dot).
		IData defaults = invoke("iw.test.generate.service:getDefaults", "service-name", "acme.orders:cancel", "package", "Acme").getAsIData("defaults");
		assertEquals("acme_test.orders:cancel_ts", idata.getValue(defaults, "test-suite-service-name"));
		assertEquals("Acme_Test", idata.getValue(defaults, "target-package"));
		assertEquals("acme.orders.cancel", idata.getValue(defaults, "test-suite-name"));
	}

	@Test
	void downloadBuildsTestCasesAndCreatesTheTestSuiteService() throws Exception {
		// A run holds the call's input and output; each stubbed call is recorded under
		// stub-<service>/<five-digit instance>.
		File run = new File("pipeline/acme.orders.create/run-1");
		recordCall(run, "42", "ok");
		recordCall(new File(run, "stub-acme.db.insert/00001"), "row", "id-1");

		IDataMap download = invoke("iw.test.generate.service:download", "service-name", SERVICE, "target-package", "AcmeTests",
				"test-suite-service-name", SUITE, "mode", "merge");
		assertEquals("true", download.get("$success"), download.getAsString("$message"));
		// One run was recorded, so one is downloaded, and it becomes the test case folder 00001
		// under test-suite-path.
		assertEquals("1", download.get("downloaded"));
		String path = download.getAsString("test-suite-path");
		assertTrue(new File(path, "00001/meta.xml").exists());
		// After a download, the run must be gone from the agent's pipeline folder.
		assertFalse(run.exists(), "the run is removed from the agent");
		assertTrue(PackageManager.getPackage("AcmeTests").isEnabled());

		// The runs list from download is passed on as it is, linking the two calls.
		IDataMap data = invoke("iw.test.generate.service:createTestSuiteData", "service-name", SERVICE, "test-suite-path", path,
				"runs", download.getAsIDataArray("runs"));
		IData suite = data.getAsIData("test-suite");
		// File names in the test suite are relative to test-suite-path.
		assertEquals("00001/test-input.xml", idata.getValue(suite, "test-cases[0]/input/file-name"));
		// a stub with a single recorded instance is a fixed instance
		assertEquals("00001/stub-acme.db.insert/00001/test-output.xml", idata.getValue(suite, "test-cases[0]/stubs[0]/pipeline/file-name"));

		IDataMap created = invoke("iw.test.generate.service:createTestSuiteService", "target-package", "AcmeTests",
				"test-suite-service-name", SUITE, "test-suite-path", path, "test-suite", suite);
		assertEquals("true", created.get("$success"), created.getAsString("$message"));
		// The created service keeps test-suite-path as its base-dir.
		assertEquals(path, definition(SUITE, "base-dir"));
		assertEquals("00001/test-input.xml", definition(SUITE, "test-suite/test-cases[0]/input/file-name"));
		IData defaults = invoke("iw.test.generate.service:getDefaults", "service-name", SERVICE, "package", "Acme").getAsIData("defaults");
		// Once a test suite exists, getDefaults names its package, AcmeTests, in place of the
		// derived Acme_Test.
		assertEquals("AcmeTests", idata.getValue(defaults, "target-package"), "the package of the existing test suite");
	}

	@Test
	void createTestSuiteDataNeedsServiceName() throws Exception {
		IDataMap data = invoke("iw.test.generate.service:createTestSuiteData", "test-suite-path", "packages");
		assertEquals("false", data.get("$success"));
		// endsWith is used, so text may come before the gn29 message.
		assertTrue(data.getAsString("$message").endsWith(logging.getMessage("gn29")));
	}

	@Test
	void createTestSuiteServiceModes() throws Exception {
		String name = "acme_test.modes:create_ts";
		// The fixed inputs shared by every call below; each call appends its test suite and mode.
		Object[] in = {"target-package", "Acme", "test-suite-service-name", name, "test-suite-path", "packages/Acme"};
		assertEquals("true", invoke("iw.test.generate.service:createTestSuiteService", append(in, "test-suite", suite("1", "a"))).get("$success"));

		// Without a mode, creating over an existing service is refused with gn15, and the
		// definition below still holds test case a.
		IDataMap abort = invoke("iw.test.generate.service:createTestSuiteService", append(in, "test-suite", suite("2", "b")));
		assertEquals(String.format(logging.getMessage("gn15"), name), abort.get("$message"));
		assertEquals("a", definition(name, "test-suite/test-cases[0]/name"));

		// overwrite replaces all test cases: only b remains, and there is no second entry.
		invoke("iw.test.generate.service:createTestSuiteService", append(in, "test-suite", suite("2", "b"), "mode", "overwrite"));
		assertEquals("b", definition(name, "test-suite/test-cases[0]/name"));
		assertEquals(null, definition(name, "test-suite/test-cases[1]"));

		// merge keeps the stored test case with id 2 as b, ignoring b2, and appends the new id 3
		// as c.
		invoke("iw.test.generate.service:createTestSuiteService", append(in, "test-suite", suite("2", "b2", "3", "c"), "mode", "merge"));
		assertEquals("b", definition(name, "test-suite/test-cases[0]/name"), "merge keeps a test case with the same id");
		assertEquals("c", definition(name, "test-suite/test-cases[1]/name"));

		// merge-overwrite replaces the test case with the same id 2 by b2 and keeps c, which this
		// call does not contain.
		invoke("iw.test.generate.service:createTestSuiteService", append(in, "test-suite", suite("2", "b2"), "mode", "merge-overwrite"));
		assertEquals("b2", definition(name, "test-suite/test-cases[0]/name"));
		assertEquals("c", definition(name, "test-suite/test-cases[1]/name"));
	}

	/**
	 * Joins a and then b into a new array; for example, six fixed inputs plus two extra items give
	 * eight.
	 */
	static Object[] append(Object[] a, Object... b) {
		Object[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void cleanseStubDataRemovesDuplicatesMakesDefaultAndRenumbers() throws Exception {
		// Four recorded instances, whose inputs a, a, b, b make two duplicate pairs.
		File stub = new File("cleanse/stub-acme.db.insert");
		recordCall(new File(stub, "00001"), "a", "out-1");
		recordCall(new File(stub, "00002"), "a", "out-2");
		recordCall(new File(stub, "00003"), "b", "out-3");
		recordCall(new File(stub, "00004"), "b", "out-4");

		assertEquals("true", invoke("iw.test.generate.service:cleanseStubData", "stub-dir", stub.getPath()).get("$success"));
		String[] left = stub.list();
		Arrays.sort(left);
		// One instance is left per distinct input, renumbered from 00001, plus a default folder.
		assertArrayEquals(new String[] {"00001", "00002", "default"}, left);
		IDataXMLCoder coder = new IDataXMLCoder();
		// Instance 00002 now holds input b, and the default answers with out-3. So the first of
		// each pair (00001 and 00003) is kept and the later duplicates are dropped.
		assertEquals("b", new IDataMap(coder.readFromFile(new File(stub, "00002/test-input.xml"))).get("in"));
		assertTrue(new IDataMap(coder.readFromFile(new File(stub, "default/test-input.xml"))).isEmpty());
		// the default answers as the last instance left
		assertEquals("out-3", new IDataMap(coder.readFromFile(new File(stub, "default/test-output.xml"))).get("out"));
	}

	@Test
	void downloadRefusesWrongAgentVersionDisabledAgentAndUnknownAlias() throws Exception {
		// The agent manifest is changed in place on the shared server, so version and enabled are
		// set back before the next check and for later tests.
		Values manifest = PackageManager.getPackage("IwTestAgent").getManifest().getProperties();
		Object[] in = {"service-name", SERVICE, "target-package", "AcmeTests", "test-suite-service-name", SUITE};
		manifest.put("version", "0.0.1");
		// Version 0.0.1 is refused with gn6, which names the agent package.
		assertEquals(String.format(logging.getMessage("gn6"), "IwTestAgent"), invoke("iw.test.generate.service:download", in).get("$message"));
		manifest.put("version", "1.0.0");
		manifest.put("enabled", "no");
		assertEquals(logging.getMessage("gn7"), invoke("iw.test.generate.service:download", in).get("$message"));
		manifest.put("enabled", "yes");
		IDataMap unknownAlias = invoke("iw.test.generate.service:download", append(in, "$alias", "nope"));
		assertEquals("false", unknownAlias.get("$success"));
		// An unknown alias gives $success false, with a message that ends with the remote server's
		// error.
		assertTrue(unknownAlias.getAsString("$message").endsWith("Unknown remote server alias: nope"));
	}
}
