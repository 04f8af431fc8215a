/*
 * Tests the iw.test.ui.testsuite services, and the registry and statistics of testsuite, on a test
 * server. There, package Acme holds acme.orders:cancel and acme.orders:create, and an empty
 * package AcmeTest holds the test suites. Before each test, createTestSuiteService in overwrite
 * mode rebuilds SUITE with test cases 00001 (first) and 00002 (second), whose empty input and
 * output files are written under BASE. Because of this, tests that rename or remove test cases
 * always start again from the same suite.
 */
package iw.test.ui;

import static iw.test.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.TestServer;
import iw.test.logging;
import iw.test.util.idata;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TestSuiteTest {
	static final String SUITE = "acme_test.orders:create_ts";
	/**
	 * A path relative to the working directory, which is the test server folder.
	 */
	static final String BASE = "packages/AcmeTest/testfiles/suite";

	@BeforeAll
	static void start() throws Exception {
		TestServer.reset();
		for (String service : new String[] {"cancel", "create"}) {
			// An empty node.ndf per service is enough for the load to count two services in Acme,
			// as the statistics test expects.
			write("packages/Acme/ns/acme/orders/" + service + "/node.ndf");
		}
		// The AcmeTest folder must exist before the load so the package can receive the suite
		// service.
		new File("packages/AcmeTest").mkdirs();
		host.Host.load();
	}

	static void write(String file) throws Exception {
		new File(file).getParentFile().mkdirs();
		new IDataXMLCoder().writeToFile(new File(file), IDataFactory.create());
	}

	/**
	 * Writes the two empty files for dir and returns a test case whose file names are relative to
	 * BASE.
	 */
	static IData testCase(String dir, String name) throws Exception {
		write(BASE + "/" + dir + "/test-input.xml");
		write(BASE + "/" + dir + "/test-output.xml");
		return IDataFactory.create(new Object[][] {{"id", dir}, {"name", name}, {"service", "acme.orders:create"},
			{"input", IDataFactory.create(new Object[][] {{"file-name", dir + "/test-input.xml"}})},
			{"expected", IDataFactory.create(new Object[][] {{"file-name", dir + "/test-output.xml"}})}});
	}

	// a test suite of two test cases, in package AcmeTest, for service acme.orders:create of package Acme
	@BeforeEach
	void createTestSuite() throws Exception {
		IData suite = IDataFactory.create(new Object[][] {{"name", "acme.orders.create"},
			{"test-cases", new IData[] {testCase("00001", "first"), testCase("00002", "second")}}});
		IDataMap out = invoke("iw.test.generate.service:createTestSuiteService", "target-package", "AcmeTest", "test-suite-service-name", SUITE,
				"test-suite-path", BASE, "test-suite", suite, "mode", "overwrite");
		assertEquals("true", out.get("$success"), out.getAsString("$message"));
	}

	static IData definition() throws Exception {
		return invoke(SUITE, "definition-only", "true").getAsIData("test-suite");
	}

	/**
	 * Returns the statistics entry of pkg, or null if the package is not listed.
	 */
	static IData statistics(String pkg, boolean recalculate) throws Exception {
		for (IData stats : invoke("iw.test.ui.testsuite:getStatistics", "recalculate", String.valueOf(recalculate)).getAsIDataArray("statistics")) {
			if (pkg.equals(idata.getValue(stats, "package"))) {
				return stats;
			}
		}
		return null;
	}

	@Test
	void listAnswersTestSuitesAsFolderTree() throws Exception {
		IDataMap out = invoke("iw.test.ui.testsuite:list", "packageFilter", "AcmeTest");
		// The tree goes package, then namespace folders acme_test and orders, then the service's
		// full name as the leaf.
		IData pkg = out.getAsIDataArray("test-packages")[0];
		assertEquals("AcmeTest", idata.getValue(pkg, "package"));
		assertEquals("acme_test", idata.getValue(pkg, "items[0]/name"));
		assertEquals("orders", idata.getValue(pkg, "items[0]/items[0]/name"));
		assertEquals(SUITE, idata.getValue(pkg, "items[0]/items[0]/items[0]/name"));
		// target-packages lists Acme, the package of the service under test.
		assertArrayEquals(new Object[] {"Acme"}, (Object[]) out.get("target-packages"));
		// A type filter that matches no suite leaves no test packages.
		assertEquals(0, invoke("iw.test.ui.testsuite:list", "packageFilter", "AcmeTest", "type", "other").getAsIDataArray("test-packages").length);
	}

	@Test
	void uncacheClearsRegistryAndCacheLoadsItFromTheServer() throws Exception {
		invoke("iw.test.ui.testsuite:uncache");
		assertTrue(testsuite.suiteDefinitions.isEmpty());
		invoke("iw.test.ui.testsuite:cache");
		// cache refills the registry from the server, with keys of the form package/service.
		IData entry = testsuite.suiteDefinitions.getAsIData("AcmeTest/" + SUITE);
		assertEquals("second", idata.getValue(entry, "test-cases[1]/name"));
	}

	@Test
	void getStatisticsCountsServicesAndTestCasesPerPackage() throws Exception {
		// Acme has two services, of which only create has test cases, and its two test cases;
		// AcmeTest has one test suite service.
		IData acme = statistics("Acme", true);
		assertEquals(2, idata.getValue(acme, "nr-of-services"));
		assertEquals(1, idata.getValue(acme, "nr-of-services-with-test-cases"));
		assertEquals(2, idata.getValue(acme, "nr-of-test-cases"));
		assertEquals(1, idata.getValue(statistics("AcmeTest", true), "nr-of-test-suite-services"));
	}

	@Test
	void getPackageDetailsAndClearStatistics() throws Exception {
		IData[] services = invoke("iw.test.ui.testsuite:getPackageDetails", "packageName", "Acme", "recalcuate", "true").getAsIDataArray("services");
		// Three rows for the two services of Acme; the row at index 1 carries test case first and
		// its suite.
		assertEquals(3, services.length);
		assertEquals("first", idata.getValue(services[1], "test-case-name"));
		assertEquals(SUITE, idata.getValue(services[1], "test-suite-service-name"));
		invoke("iw.test.ui.testsuite:clearStatistics");
		assertTrue(testsuite.serviceStats.isEmpty());
	}

	@Test
	void removeWithIndexKeepsTheOtherTestCasesAndTheirFiles() throws Exception {
		// Removing index 0 deletes folder 00001, keeps 00002's files, and moves second to index 0
		// as the only test case left.
		assertEquals("true", invoke("iw.test.ui.testsuite:remove", "test-suite-service", SUITE, "index", "0").get("$success"));
		assertFalse(new File(BASE + "/00001").exists());
		assertTrue(new File(BASE + "/00002/test-input.xml").exists());
		assertEquals("second", idata.getValue(definition(), "test-cases[0]/name"));
		assertNull(idata.getValue(definition(), "test-cases[1]"));
	}

	@Test
	void removeDeletesTestSuiteServiceAndFiles() throws Exception {
		// Removing without an index deletes the service and the whole BASE folder, so AcmeTest no
		// longer appears in the list.
		assertEquals("true", invoke("iw.test.ui.testsuite:remove", "test-suite-service", SUITE).get("$success"));
		assertNull(Namespace.getService(NSName.create(SUITE)));
		assertFalse(new File(BASE).exists());
		assertEquals(0, invoke("iw.test.ui.testsuite:list", "packageFilter", "AcmeTest").getAsIDataArray("test-packages").length);
	}

	@Test
	void removeDeletesTestSuiteWithoutTestCases() throws Exception {
		// A suite with no test-cases key, which remove must still delete.
		IData suite = IDataFactory.create(new Object[][] {{"name", "empty"}});
		invoke("iw.test.generate.service:createTestSuiteService", "target-package", "AcmeTest", "test-suite-service-name", "acme_test.orders:empty_ts",
				"test-suite-path", BASE, "test-suite", suite);
		assertEquals("true", invoke("iw.test.ui.testsuite:remove", "test-suite-service", "acme_test.orders:empty_ts").get("$success"));
		assertNull(Namespace.getService(NSName.create("acme_test.orders:empty_ts")));
	}

	@Test
	void saveStoresEditedDefinitionUnlessInvalid() throws Exception {
		IData suite = definition();
		idata.setValue(suite, "test-cases[0]/name", "renamed");
		// A valid save answers ts12 and stores the new name.
		IDataMap out = invoke("iw.test.ui.testsuite:save", "test-suite-service", SUITE, "base-dir", BASE, "test-suite", suite);
		assertEquals(String.format(logging.getMessage("ts12"), SUITE), out.get("$message"));
		assertEquals("renamed", idata.getValue(definition(), "test-cases[0]/name"));

		suite = definition();
		// Renaming to second duplicates the name of the other test case, so save is refused with
		// ts21 and the stored name stays renamed.
		idata.setValue(suite, "test-cases[0]/name", "second");
		out = invoke("iw.test.ui.testsuite:save", "test-suite-service", SUITE, "test-suite", suite);
		assertEquals(String.format(logging.getMessage("ts21"), "second"), out.get("$message"));
		assertEquals("renamed", idata.getValue(definition(), "test-cases[0]/name"));
	}

	@Test
	void savePartialChangesOneValue() throws Exception {
		// Statistics are calculated first, so the read below without recalculation shows that
		// savePartial updated the stored counts.
		statistics("Acme", true);
		invoke("iw.test.ui.testsuite:savePartial", "test-suite-service", SUITE, "path", "test-suite/test-cases[1]/disabled", "value", "true");
		assertEquals("true", idata.getValue(definition(), "test-cases[1]/disabled"));
		assertEquals(1, idata.getValue(statistics("Acme", false), "nr-of-disabled-test-cases"));
	}

	@Test
	void packageListenerMarksChangedPackagesDirty() throws Exception {
		invoke("iw.test.ui.testsuite:list");
		invoke("iw.test.ui.testsuite:uncache");
		invoke("iw.test.ui.testsuite:list");
		// The registry was filled by list, and uncache was followed by a new list. After the node
		// is deleted, the next list must leave out the suite, which depends on the change marking
		// AcmeTest dirty.
		invoke("wm.server.ns:deleteNode", "node_nsName", SUITE);
		assertEquals(0, invoke("iw.test.ui.testsuite:list", "packageFilter", "AcmeTest").getAsIDataArray("test-packages").length);
	}
}
