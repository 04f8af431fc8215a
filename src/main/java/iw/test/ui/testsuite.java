/*
 * Backs the test UI: it lists test suite services as a package/interface tree, saves and removes
 * test suites, and reports per-package test statistics. A cache of suite definitions, keyed
 * "package/service", is built by asking the server for every service that depends on
 * iw.test.execution.pub:execute and invoking each with definition-only set. Saves and removals
 * rewrite or delete the suite's flow service, delete its data files, and add package names to two
 * dirty sets. Later listing or statistics calls drain those sets, re-caching suite packages and
 * recomputing statistics for the packages of the tested services. The statistics are built from
 * the cached definitions, so the cache is loaded before they are computed.
 */
package iw.test.ui;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;

import iw.test.generate.service;
import iw.test.logging;
import iw.test.util.idata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services in this class are backend services that are used in the UI: listing test suites in a hierarchical
 * way, saving and removing test suites, and test statistics.
 */
public final class testsuite {
    /**
     * Test suite definitions, keyed by "package/service".
     * <pre>
     * {
     *     package/service:  (IData)
     *       {
     *         name:            (String) NSName of the test suite service
     *         test-suite-name: (String)
     *         type:            (String) Test suite type
     *         test-cases:      (IData[]) name, service-under-test, disabled
     *       }
     * }
     * </pre>
     */
    static IDataMap suiteDefinitions = new IDataMap();

    /**
     * True when the cache has been loaded
     */
    private static boolean cacheLoaded = false;

    /**
     * Data about services, broken down by package. The key is the package name. It contains IData[], one entry per
     * service and test case.
     */
    static IDataMap serviceStats = new IDataMap();

    /**
     * Data about packages, based on the filled serviceStats
     * pkg:
     * - pkg nr of services
     * - pkg nr of services with tests + type (Test Suite service)
     * - total nr of tests
     * - nr of enabled
     * - nr of disabled
     */
    static IDataMap packageStats = new IDataMap();

    /**
     * Packages whose test suite cache entries must be refreshed
     */
    private static Set dirtyPackages = ConcurrentHashMap.newKeySet();

    /**
     * Packages whose statistics must be recalculated
     */
    static Set statsDirtyPackages = ConcurrentHashMap.newKeySet();

    /**
     * Have we registered the listener for packages
     */
    private static ServiceListener packageListener = null;

    /**
     * Rebuilds the whole definition cache; passing null to cacheServices means every package,
     * which replaces suiteDefinitions wholesale and sets cacheLoaded. The pipeline is ignored.
     */
    public static final void cache(IData pipeline) {
        cacheServices(null);
    }

    /**
     * Only the per-service rows are dropped; packageStats and both dirty sets are left as they
     * are. getStatistics keeps returning the old package totals until a recalculation, while
     * getPackageDetails refills a package on its next call because its row array is then null.
     */
    public static final void clearStatistics(IData pipeline) {
        serviceStats.clear();
        logging.log(testsuite.class.getName(), Level.INFO, "[stats] Statistics cleared");
    }

    /**
     * @param pipeline
     * <ul>
     *    <li>input [String packageName] The name of the package
     *    <li>input [Boolean recalcuate] True to force a recalculate, otherwise the cache is used where possible
     *    <li>output services [IData[]] Test statistics details for the package
     * </ul>
     */
    public static final void getPackageDetails(IData pipeline) {
        // The flag is read under the key "recalcuate", spelled as in the javadoc, so callers must
        // send that exact key for a forced recalculation.
        IDataMap map = new IDataMap(pipeline);
        String pkg = map.getAsNonEmptyString("packageName");
        boolean recalculate = map.getAsBoolean("recalcuate");

        // Check for dirty packages and update
        flushDirtyPackages();

        // create stats if needed
        IData[] statsArray = serviceStats.getAsIDataArray(pkg);
        // The package's rows are rebuilt when they were never computed, when a save or removal
        // marked the package dirty, or when the caller forces it. fillPackageStats returns early
        // for an unknown package, so the array can still be null here; it then becomes an empty
        // array and the UI always gets an array.
        if (statsArray == null || statsDirtyPackages.contains(pkg) || recalculate) {
            fillPackageStats(pkg);
            statsArray = serviceStats.getAsIDataArray(pkg);
            if (statsArray == null) {
                statsArray = new IData[0];
            }
        }
        // remove the dirty flag so that we don't have to check the same package over and over again
        statsDirtyPackages.remove(pkg);

        // Each row is either one test case that targets a service of the package, or a single row
        // for a service with no test case (see fillPackageStats).
        map.put("services", statsArray);
    }

    /**
     * Returns one aggregated IData per package, sorted; recalculate forces a scan of all enabled
     * non-system packages instead of only the dirty ones.
     */
    public static final void getStatistics(IData pipeline) {
        IDataMap map = new IDataMap(pipeline);
        IData[] statsArray = computeStatistics(map.getAsBoolean("recalculate"));
        map.put("statistics", statsArray);
    }

    /**
     * Builds the UI's suite listing in three steps: filter the cached definitions into one entry
     * per package, collect the non-system packages of the services under test, then turn each
     * package's flat list of suite services into a folder tree under "items".
     */
    public static final void list(IData pipeline) {
        IDataMap pipelineIn = new IDataMap(pipeline);
        String packageFilter = pipelineIn.getAsNonEmptyString("packageFilter");
        String interfaceFilter = pipelineIn.getAsNonEmptyString("interfaceFilter");
        String serviceFilter = pipelineIn.getAsNonEmptyString("serviceFilter");
        String type = pipelineIn.getAsNonEmptyString("type");
        Boolean refresh = pipelineIn.getAsBoolean("refresh");
        // Refresh throws away the cache, the statistics and the package listener, so
        // filterTestSuites below sees cacheLoaded false and reloads every package.
        if (refresh) {
            clearCache();
        }

        // The filters are regular expressions matched against the whole package, interface and
        // service names; the type filter is an exact match (see filterTestSuites).
        IData[] testPackages = filterTestSuites(packageFilter, interfaceFilter, serviceFilter, type);
        pipelineIn.put("test-packages", testPackages);

        // Build data structure for UI
        Object[] targetPackages = getUniquePackages(testPackages, true);
        // Packages of the services under test, not of the test suites; services from packages
        // whose manifest marks them as system packages are left out.
        pipelineIn.put("target-packages", targetPackages);


        // Each suite service is placed in its own package's tree; the tree lives in the same IData
        // as the package entry, so "items" ends up next to "package" and "test-suite-service".
        for (int i = 0; i < testPackages.length; i++) {
            IDataMap testPackage = new IDataMap(testPackages[i]);
            IData[] testSuiteServices = testPackage.getAsIDataArray("test-suite-service");
            for (int j = 0; j < testSuiteServices.length; j++) {
                IDataMap testSuiteService = new IDataMap(testSuiteServices[j]);
                String testSuiteServiceName = testSuiteService.getAsNonEmptyString("name");
                // A null last interface starts at the top level, so the first folder's interface
                // is the first segment of the service name.
                addToTree(testPackages[i], testSuiteServices[j], testSuiteServiceName, null);
            }

            // now convert all ArrayList to IData[]
            arrayListToIDataArray(testPackages[i]);
        }
        // The listing is always reported as successful; a failure while caching a single suite is
        // only logged in cacheServices and that suite is left out.
        pipelineIn.put("$success", "true");
        if (refresh) {
            pipelineIn.put("$message", "Refreshed test suite registry");
        }
    }

    /**
     * Deletes a whole test suite, or only the test cases at the given positions, and reports the
     * outcome in $success and $message instead of throwing.
     */
    public static final void remove(IData pipeline) {
        IDataMap pipelineIn = new IDataMap(pipeline);

        String testSuiteService = pipelineIn.getAsNonEmptyString("test-suite-service");
        // Data files on disk are deleted unless the caller sends false.
        Boolean removeDataOnDisk = pipelineIn.getAsBoolean("remove-data-on-disk", true);
        // Optional comma-separated, zero-based test case positions such as "0,2"; when missing,
        // the whole suite is removed.
        String index = pipelineIn.getAsNonEmptyString("index");

        String $success = "true";
        // The success message is formatted before the attempt and is replaced in the catch block
        // on failure.
        String $message = String.format(logging.getMessage("ts1"), testSuiteService);

        try {
            removeTestSuite(testSuiteService, index, removeDataOnDisk);
            logging.log(testsuite.class.getName(), Level.INFO, $message);
        } catch (Exception e) {
            // Any exception, including the server's own, is turned into a false $success with the
            // exception class and message in $message.
            $success = "false";
            $message = String.format(logging.getMessage("ts2"), testSuiteService, e.getClass().getName() + ": " + e.getMessage());
            logging.log(testsuite.class.getName(), Level.ERROR, $message);
            // Logs at most five frames: the check comes after logging, so frames 0 to 4 are
            // written and the loop breaks once i is 4.
            StackTraceElement[] ste = e.getStackTrace();
            for (int i = 0; i < ste.length; i++) {
                logging.log(testsuite.class.getName(), Level.ERROR, ste[i].toString());
                if (i > 3) {
                    break;
                }
            }
        }

        pipelineIn.put("$success", $success);
        pipelineIn.put("$message", $message);
    }

    /**
     * Validates the given test suite and writes it into the suite's flow service; the outcome goes
     * to $success and $message.
     */
    public static final void save(IData pipeline) {
        IDataMap pipelineIn = new IDataMap(pipeline);

        String testSuiteService = pipelineIn.getAsNonEmptyString("test-suite-service");
        // base-dir is optional; when it is null the base directory setter of the flow service is
        // left untouched.
        String baseDir = pipelineIn.getAsString("base-dir");
        IData testSuite = pipelineIn.getAsIData("test-suite");

        String $success = "true";
        String $message = String.format(logging.getMessage("ts12"), testSuiteService);

        try {
            saveTestSuite(testSuiteService, baseDir, testSuite);
            logging.log(testsuite.class.getName(), Level.INFO, $message);
        } catch (ServiceException ex) {
            // ServiceExceptions come from the checks in saveTestSuite and validateTestSuite and
            // already carry a formatted message, so it is passed on unchanged.
            $success = "false";
            $message = ex.getMessage();
            logging.log(testsuite.class.getName(), Level.ERROR, $message);
        } catch (Exception ex) {
            $success = "false";
            // Any other exception is wrapped in the message with its class name, and up to five
            // stack frames are logged below.
            $message = String.format(logging.getMessage("ts13"), testSuiteService, ex.getClass().getName() + ": " + ex.getMessage());
            logging.log(testsuite.class.getName(), Level.ERROR, $message);
            // Same five-frame limit as in remove: the break happens after frame 4 is logged.
            StackTraceElement[] ste = ex.getStackTrace();
            for (int i = 0; i < ste.length; i++) {
                logging.log(testsuite.class.getName(), Level.ERROR, ste[i].toString());
                if (i > 3) {
                    break;
                }
            }
        }

        pipelineIn.put("$success", $success);
        pipelineIn.put("$message", $message);
    }

    /**
     * @param pipeline<br/>input [String test-suite-service] The name of the test suite service; when missing it is taken from the call stack<br/>input [Object value]
     *        The object to save<br/>input [String path] The path inside the test suite IData that the value should be used for<br/>output
     */
    public static final void savePartial(IData pipeline) {
        // Changes one value inside a test suite, addressed by a path, and saves the suite again;
        // only a failure writes $success and $message, a success leaves the pipeline without them.
        IDataMap pipelineIn = new IDataMap(pipeline);

        String testSuiteService = pipelineIn.getAsNonEmptyString("test-suite-service");
        String path = pipelineIn.getAsNonEmptyString("path");
        Object value = pipelineIn.get("value");

        try {
            updatePartial(testSuiteService, path, value);
        } catch (Exception e) {
            logging.log(testsuite.class.getName(), Level.ERROR, "Could not partially update test suite service " + testSuiteService + "; path: " + path + ": " + e.getClass().getName() + ": " + e.getMessage());
            pipelineIn.put("$success", "false");
            pipelineIn.put("$message", e.getClass().getName() + ": " + e.getMessage());
        }
    }

    public static final void uncache(IData pipeline) {
        clearCache();
    }

    /**
     * Resolves the suite service from the call stack when none is given, reads its current
     * definition by invoking it with definition-only, sets the value at the path, and saves
     * through saveTestSuite, so the same validation and cache marking apply.
     */
    private static void updatePartial(String testSuiteService, String path, Object value) throws Exception {
        if (testSuiteService == null) {
            // The test suite service is the caller of iw.test.execution.pub:execute
            String previousService = null;
            // The elements are iterated in insertion order, oldest call first.
            Stack stack = InvokeState.getCurrentState().getCallStack();
            int i = 0;
            for (Iterator iterator = stack.iterator(); iterator.hasNext(); ) {
                Object s = iterator.next();
                BaseService bs = (BaseService) s;
                logging.log(testsuite.class.getName(), Level.DEBUG, "stack element: type: " + bs.getClass().getName() + "; value: " + bs.toString());
                // Only the first two stack entries are examined: the first is remembered, and it
                // is taken as the suite service when the second is iw.test.execution.pub:execute.
                // Example: a stack of my.tests:suite, iw.test.execution.pub:execute, and then the
                // current services resolves to my.tests:suite. If the execute service is anywhere
                // else, nothing is resolved.
                if (i == 0) {
                    previousService = bs.toString();
                }
                if (i == 1 && "iw.test.execution.pub:execute".equals(bs.toString())) {
                    testSuiteService = previousService;
                    break;
                }
                i++;
            }
        }

        // Still null means the name was neither given nor found on the stack, so there is nothing
        // to save.
        if (testSuiteService == null) {
            throw new ServiceException("Cannot locate test suite service: " + testSuiteService + "; path: " + path);
        }

        logging.log(testsuite.class.getName(), Level.DEBUG, "[save-test-suite-service-partial] path: " + path + "; value: " + value);

        // Read test suite
        IDataMap testsuite = new IDataMap();
        // With definition-only set, the suite service's output pipeline is read for "test-suite"
        // and "base-dir" instead of running the tests.
        testsuite.put("definition-only", "true");
        Service.doInvoke(NSName.create(testSuiteService), testsuite.getIData());

        // Update
        idata.setValue(testsuite.getIData(), path, value);

        // Save it
        String baseDir = testsuite.getAsNonEmptyString("base-dir");
        // The base directory comes from the suite's own output, so a partial save keeps the
        // directory the suite already uses.
        saveTestSuite(testSuiteService, baseDir, testsuite.getAsIData("test-suite"));
    }

    /**
     * Checks that the service exists and is a flow service, checks the base directory, validates
     * and strips UI-only keys, then writes the suite into the input map of the invoke found in the
     * flow, registers the changed service with its package and marks packages dirty.
     */
    private static void saveTestSuite(String testSuiteService, String baseDir, IData testSuite) throws Exception {
        // Verify test suite exists. If not throw exception
        BaseService baseService = Namespace.getService(NSName.create(testSuiteService));
        // A missing service gives a ServiceException, which save passes to the UI unchanged.
        if (baseService == null) {
            throw new ServiceException(String.format(logging.getMessage("ts14"), testSuiteService));
        }
        // Only flow services have a flow tree whose invoke input map can be rewritten below.
        if (!(baseService instanceof FlowSvcImpl)) {
            throw new ServiceException(String.format(logging.getMessage("ts15"), testSuiteService));
        }

        // The base directory is accepted as given, or else relative to the service's package
        // folder. Example: "resources/test" that does not exist from the working directory is
        // checked as packages/MyPkg/resources/test. The string stored in the flow is the one
        // given, not the resolved path.
        if (baseDir != null) {
            File bd = new File(baseDir);
            if (!bd.exists()) {
                File newBaseDir = new File("packages/" + baseService.getPackageName(), baseDir);
                if (!newBaseDir.exists()) {
                    throw new ServiceException(String.format(logging.getMessage("ts16"), baseDir));
                }
            }
        }

        // Verify test suite - if there are errors an exception will be thrown
        validateTestSuite(testSuiteService, testSuite);


        // validateTestSuite has already rejected a missing name, so this check repeats that rule
        // on the same data.
        IDataMap map = new IDataMap(testSuite);
        String name = map.getAsNonEmptyString("name");
        if (name == null) {
            throw new ServiceException(String.format(logging.getMessage("ts18")));
        }
        // Type and test cases are read before the UI keys are removed; both may be null, and each
        // case is handled by the setter logic below.
        String type = map.getAsNonEmptyString("type");
        IData[] testCases = map.getAsIDataArray("test-cases");

        // clean
        cleanTestSuiteData(testSuite);

        // store
        FlowSvcImpl flowSvcImpl = (FlowSvcImpl) baseService;


        // - build values map (input)
        FlowRoot flowRoot = flowSvcImpl.getFlowRoot();
        // When the flow has no matching invoke, or the element found is not a FlowInvoke, the
        // method returns without saving and without marking any package dirty.
        FlowElement executeInvoke = service.findExecuteInvoke(flowRoot);
        if (executeInvoke != null && executeInvoke instanceof FlowInvoke) {
            logging.log(testsuite.class.getName(), Level.DEBUG, "[save] Locate invoke in " + testSuiteService);
            FlowMap inputMap = executeInvoke.getInputMap();
            boolean testSuiteSetFound = false;
            for (FlowMapSet setNode : inputMap.getSetMaps()) {
                // The field path is compared as an exact string; a match means the whole
                // test-suite document is set by one setter, which receives the full IData.
                if (setNode.getField().equals("/test-suite;4;0;iw.test.doc:testSuite")) {
                    logging.log(testsuite.class.getName(), Level.DEBUG, "Located 'test-suite' setter");
                    testSuiteSetFound = true;
                    setNode.setInput(testSuite);
                }
                // Any setter whose field path contains "base-dir" gets the new directory,
                // independent of whether the test suite is set as one document.
                if (baseDir != null && setNode.getField().contains("base-dir")) {
                    logging.log(testsuite.class.getName(), Level.DEBUG, "Located 'base-dir' setter");
                    setNode.setInput(baseDir);
                }

            }

            // Without a single document setter the suite is assumed to be set field by field: the
            // name, type and test-cases setters are updated in place, and a missing type or
            // test-cases setter is added afterwards.
            if (!testSuiteSetFound) {
                // The test suite is set field by field
                boolean foundTypeDeletable = false;
                boolean foundTestcasesSetDeletable = false;
                for (FlowMapSet setNode : inputMap.getSetMaps()) {
                    logging.log(testsuite.class.getName(), Level.DEBUG, "Field: " + setNode.getField());
                    // The name setter is only updated when it exists; no new name setter is added
                    // when none is present.
                    if (setNode.getField().equals("/test-suite;4;0;iw.test.doc:testSuite/name;1;0")) {
                        logging.log(testsuite.class.getName(), Level.DEBUG, "Located 'test-suite/name' setter; value: " + name);
                        setNode.setInput(name);
                    }
                    // A null type removes the existing setter, so the saved flow no longer sets a
                    // type.
                    if (setNode.getField().equals("/test-suite;4;0;iw.test.doc:testSuite/type;1;0")) {
                        logging.log(testsuite.class.getName(), Level.DEBUG, "Located 'test-suite/type' setter; value: " + type);
                        foundTypeDeletable = true;
                        if (type != null) {
                            setNode.setInput(type);
                        } else {
                            inputMap.deleteNode(setNode);
                        }
                    }
                    // Test cases go in as one array; a null array removes the setter instead of
                    // storing an empty value.
                    if (setNode.getField().equals("/test-suite;4;0;iw.test.doc:testSuite/test-cases;4;1;iw.test.doc:testCase")) {
                        logging.log(testsuite.class.getName(), Level.DEBUG, "Located 'test-suite/test-cases' setter");
                        foundTestcasesSetDeletable = true;
                        if (testCases != null) {
                            setNode.setInput(testCases);
                        } else {
                            inputMap.deleteNode(setNode);
                        }
                    }
                }
                // No type setter was present, so a new overwriting setter is appended to the
                // invoke's input map.
                if (!foundTypeDeletable) {
                    FlowMapSet node = new FlowMapSet(null);
                    node.setField("/test-suite;4;0;iw.test.doc:testSuite/type;1;0");
                    node.setInput(type);
                    node.setOverwrite(true);
                    inputMap.addNode(node);
                }
                // Same for test cases: an overwriting setter is appended when the flow had none
                // for this field.
                if (!foundTestcasesSetDeletable) {
                    FlowMapSet node = new FlowMapSet(null);
                    node.setField("/test-suite;4;0;iw.test.doc:testSuite/test-cases;4;1;iw.test.doc:testCase");
                    node.setInput(testCases);
                    node.setOverwrite(true);
                    inputMap.addNode(node);
                }

            }


            // Save service
            PackageManager.registerBaseService(PackageManager.getPackage(flowSvcImpl.getPackageName()), flowSvcImpl, true, true);
            // The service has just been re-registered with its package, which stores the changed
            // flow.
            logging.log(testsuite.class.getName(), Level.DEBUG, "Saved flow " + baseService.getNSName());

            // The suite's package is re-cached on the next listing, and the packages of the
            // services under the saved test cases get their statistics recomputed.
            registerDirtyPackage(flowSvcImpl.getPackageName(), testCases);
        }
    }

    /**
     * Removes keys that were added by the UI. If not removed when saving, these keys may mess up the saved data because the names would
     * appear in the XML.
     *
     * @param testSuite the test suite data, on which the keys would be removed
     */
    private static void cleanTestSuiteData(IData testSuite) {
        // Works on the given IData in place, so the caller's test suite loses the UI keys before
        // it is stored in the flow.
        IDataMap testSuiteMap = new IDataMap(testSuite);
        IData[] testCases = testSuiteMap.getAsIDataArray("test-cases");
        if (testCases != null) {
            for (IData tc : testCases) {
                IDataMap testCaseMap = new IDataMap(tc);

                // Remove keys that were added by the UI:
                // - key
                // - dir
                testCaseMap.remove("key");
                // "key" and "dir" are dropped from each test case; the same "key" removal is
                // repeated for stubs, callbacks and assertions below.
                testCaseMap.remove("dir");

                // Stubs may be missing; each stub loses "key" and all "dynamic" entries except
                // "stub-base-dir".
                IData[] stubs = testCaseMap.getAsIDataArray("stubs");
                if (stubs != null) {
                    for (IData stub : stubs) {
                        IDataMap stubMap = new IDataMap(stub);

                        // Remove keys that were added by the UI:
                        // - key
                        stubMap.remove("key");

                        // remove all dynamic stub values except stub-base-dir
                        IData dynamic = stubMap.getAsIData("dynamic");
                        // A new cursor starts before the first entry, so the first pass sees no
                        // key and takes the else branch, which moves it onto the first entry.
                        // After a delete the cursor stands on the next entry, so the loop
                        // continues without calling next(); a null key after a delete means the
                        // last entry was removed.
                        if (dynamic != null) {
                            IDataCursor dynamicCursor = dynamic.getCursor();
                            while (true) {
                                String key = dynamicCursor.getKey();
                                if (key != null && !key.equals("stub-base-dir")) {
                                    dynamicCursor.delete();
                                    logging.log(testsuite.class.getName(), Level.TRACE, "[cleanse-tc][dynamic-stub] removed key: " + key);
                                    // deleting would change the position of the next key
                                    if (dynamicCursor.getKey() == null) {
                                        // last one has been deleted
                                        break;
                                    }
                                } else {
                                    // Logs the key that is kept, or the null key of the cursor's
                                    // starting position.
                                    logging.log(testsuite.class.getName(), Level.TRACE, "[cleanse-tc][dynamic-stub] left key: " + key);
                                    // next() returns false after the last entry, which ends the
                                    // scan.
                                    if (!dynamicCursor.next()) // move cursor past the kept key
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Callback assertions only lose their "key"; an empty assertions array is kept
                // here, unlike the one on the test case below.
                IData[] callbacks = testCaseMap.getAsIDataArray("callbacks");
                if (callbacks != null) {
                    for (IData cb : callbacks) {
                        IDataMap callbackMap = new IDataMap(cb);

                        // Remove keys that were added by the UI:
                        // - key
                        callbackMap.remove("key");

                        // Callbacks without an expected block have no assertions to clean.
                        IData expected = callbackMap.getAsIData("expected");
                        if (expected != null) {
                            IDataMap assertMap = new IDataMap(expected);
                            IData[] assertions = assertMap.getAsIDataArray("assertions");
                            if (assertions != null) {
                                for (IData assertion : assertions) {
                                    IDataMap assertionMap = new IDataMap(assertion);

                                    // Remove keys that were added by the UI:
                                    // - key
                                    assertionMap.remove("key");
                                }
                            }
                        }
                    }
                }

                // An empty assertions list on the test case is removed entirely rather than saved
                // as an empty array.
                IData expected = testCaseMap.getAsIData("expected");
                if (expected != null) {
                    IDataMap assertMap = new IDataMap(expected);
                    IData[] assertions = assertMap.getAsIDataArray("assertions");
                    if (assertions != null) {
                        if (assertions.length == 0) {
                            assertMap.remove("assertions");
                        } else {
                            for (IData assertion : assertions) {
                                IDataMap assertionMap = new IDataMap(assertion);

                                // Remove keys that were added by the UI:
                                // - key
                                assertionMap.remove("key");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * If invalid, an exception will be thrown
     *
     * @param testSuiteService the name of the test suite
     * @param testSuite        the test suite
     */
    private static void validateTestSuite(String testSuiteService, IData testSuite) throws ServiceException {
        // A missing suite, a missing name, a test case without a name, or two test cases with the
        // same name each throw a ServiceException with a message from the ts message keys.
        if (testSuite == null) {
            throw new ServiceException(String.format(logging.getMessage("ts17")));
        }
        IDataMap testSuiteMap = new IDataMap(testSuite);
        String name = testSuiteMap.getAsNonEmptyString("name");
        if (name == null) {
            throw new ServiceException(String.format(logging.getMessage("ts18")));
        }
        // A suite without test cases only produces a warning, so an empty suite can still be
        // saved.
        IData[] testCases = testSuiteMap.getAsIDataArray("test-cases");
        Set tcNames = new HashSet();
        if (testCases == null) {
            logging.log(testsuite.class.getName(), Level.WARN, String.format(logging.getMessage("ts19"), testSuiteService, name));
            return;
        }
        for (IData tc : testCases) {
            IDataMap testCase = new IDataMap(tc);
            String testCaseName = testCase.getAsNonEmptyString("name");
            if (testCaseName == null) {
                throw new ServiceException(String.format(logging.getMessage("ts20")));
            }
            // Names must be unique within one suite; two cases both named "happy path" fail on the
            // second one.
            if (tcNames.contains(testCaseName)) {
                throw new ServiceException(String.format(logging.getMessage("ts21"), testCaseName));
            }
            tcNames.add(testCaseName);
        }
    }

    /**
     * Parses the optional index list, reads the suite definition, deletes the chosen cases' files,
     * then either deletes the whole service or saves the remaining cases, and finally marks the
     * affected packages dirty.
     */
    private static void removeTestSuite(String testSuiteService, String index, boolean removeData) throws Exception {
        int[] indexIntArray = null;
        if (index != null) {
            // "0,2" becomes [0, 2]. Every part must parse as an integer, so "0, 2" with a space
            // fails and gives a ServiceException; a position beyond the number of test cases
            // simply matches nothing.
            String[] indexStringArray = index.split(",");
            indexIntArray = new int[indexStringArray.length];
            try {
                for (int i = 0; i < indexStringArray.length; i++) {
                    indexIntArray[i] = Integer.parseInt(indexStringArray[i]);
                }
            } catch (NumberFormatException e) {
                throw new ServiceException(String.format(logging.getMessage("ts29"), testSuiteService, index));
            }
        }
        // Read test suite definition
        IDataMap testSuiteDefInput = new IDataMap();
        testSuiteDefInput.put("definition-only", "true");
        // The service is invoked directly with definition-only set, and its output pipeline
        // supplies "test-suite" and "base-dir".
        BaseService bs = Namespace.getService(NSName.create(testSuiteService));
        String packageName = bs.getPackageName();
        bs.baseInvoke(testSuiteDefInput.getIData());

        IData testSuite = testSuiteDefInput.getAsIData("test-suite");
        IDataMap testSuiteMap = new IDataMap(testSuite);
        String baseDir = testSuiteDefInput.getAsNonEmptyString("base-dir");
        IData[] testCases = testSuiteMap.getAsIDataArray("test-cases");
        // Without test cases there is nothing to delete from disk, and with an index list the
        // suite node is deleted below, since no cases remain.
        if (testCases == null) {
            testCases = new IData[0];
        }

        // Remove test suite data associated with service
        if (removeData) {
            // File deletion happens before the service change, using the base directory read from
            // the suite itself.
            logging.log(testsuite.class.getName(), Level.DEBUG, String.format(logging.getMessage("ts3"), testSuiteMap.getAsNonEmptyString("name"), baseDir));
            // Remove the files of the selected test cases, or of all test cases when no index is given
            for (int i = 0; i < testCases.length; i++) {
                // With an index list only the cases at those positions are deleted; a position
                // listed twice is simply processed twice.
                if (indexIntArray != null) {
                    for (int j = 0; j < indexIntArray.length; j++) {
                        if (indexIntArray[j] == i) {
                            deleteTestFiles(baseDir, testCases[i]);
                        }
                    }
                } else {
                    deleteTestFiles(baseDir, testCases[i]);
                }
            }
        }

        // Remove node and data
        if (indexIntArray == null) {
            // No index list means the whole suite service is deleted and its cache entry removed.
            deleteTestSuiteNode(testSuiteService);
        } else {
            // Keeps every test case whose position is not listed, in the original order.
            List remainingTestCases = new ArrayList();
            for (int i = 0; i < testCases.length; i++) {
                boolean delTc = false;
                for (int j = 0; j < indexIntArray.length; j++) {
                    if (indexIntArray[j] == i) {
                        delTc = true;
                        break;
                    }
                }
                if (!delTc) {
                    remainingTestCases.add(testCases[i]);
                }
            }

            // Removing every case deletes the service instead of saving a suite with no test
            // cases. Example: three cases and index "0,1,2" leave none, so the node is deleted.
            if (remainingTestCases.size() == 0) {
                deleteTestSuiteNode(testSuiteService);
            } else {
                // The reduced array is put into the test suite read above before it is saved
                // again.
                testSuiteMap.put("test-cases", remainingTestCases.toArray(new IData[remainingTestCases.size()]));
                // saveTestSuite validates again, rewrites the flow and marks the packages dirty
                // itself.
                saveTestSuite(testSuiteService, baseDir, testSuite);
            }

        }

        // The full original list is used, so the packages of the services whose cases were just
        // removed also get their statistics recomputed.
        registerDirtyPackage(packageName, testCases);
    }

    /**
     * Deletes the namespace node through the built-in wm.server.ns:deleteNode service and then
     * drops its cache entry; marking packages dirty is left to the caller.
     */
    private static void deleteTestSuiteNode(String nsname) throws Exception {
        logging.log(testsuite.class.getName(), Level.DEBUG, String.format(logging.getMessage("ts4"), nsname));

        // Delete test suite node
        IDataMap m = new IDataMap();
        m.put("node_nsName", nsname);
        Service.doInvoke(NSName.create("wm.server.ns:deleteNode"), m.getIData());

        // cache
        removeCacheEntry(nsname);
    }

    /**
     * Deletes every file the test case refers to, relative to the base directory: input, expected,
     * an optional error file, meta.xml, stub pipelines, dynamic stub files and callback responses.
     * Each deletion also removes any directories it leaves empty.
     */
    private static void deleteTestFiles(String baseDir, IData testCase) {
        IDataMap map = new IDataMap(testCase);
        String dir = null;

        // Delete input file
        String inputFileName = (String) idata.getValue(testCase, "input/file-name");
        if (inputFileName != null) {
            deleteFileAt(baseDir, inputFileName);
            // The input file's directory is remembered for the error file and meta.xml that sit
            // next to it.
            dir = parentPath(inputFileName);
        }

        // Delete expected file
        String expectedFileName = (String) idata.getValue(testCase, "expected/file-name");
        if (expectedFileName != null) {
            deleteFileAt(baseDir, expectedFileName);
            // When both files are present, the expected file's directory wins.
            dir = parentPath(expectedFileName);
        }

        // Delete error file (may have been added separately).
        String errorMessage = (String) idata.getValue(testCase, "expected/exception/message");
        // test-error.xml is only looked for when the test case expects an exception and a
        // directory is known from the input or expected file.
        if (errorMessage != null) {
            if (dir != null) {
                deleteFileAt(baseDir, dir + File.separator + "test-error.xml");
            }
        }

        // Remove meta.xml
        if (dir != null) {
            // meta.xml is deleted from the same directory as the test case files.
            deleteFileAt(baseDir, dir + File.separator + "meta.xml");
        }

        // Remove stubs
        IData[] stubs = map.getAsIDataArray("stubs");
        if (stubs != null) {
            for (int i = 0; i < stubs.length; i++) {
                // Delete pipeline in file
                String pipelineIn = (String) idata.getValue(stubs[i], "pipeline/file-name");
                if (pipelineIn != null) {
                    deleteFileAt(baseDir, pipelineIn);
                }

                // Delete pipeline out file
                String pipelineOut = (String) idata.getValue(stubs[i], "service/file-name");
                if (pipelineOut != null) {
                    deleteFileAt(baseDir, pipelineOut);
                }

                // Delete dynamic files
                IData dynamicSet = (IData) idata.getValue(stubs[i], "dynamic");
                // Only entries whose value is an IData hold file names; plain values such as a
                // stub-base-dir string are skipped.
                if (dynamicSet != null) {
                    IDataCursor c2 = dynamicSet.getCursor();
                    // Each dynamic entry may list an input, output and error file, each deleted
                    // when present.
                    while (c2.next()) {
                        Object value = c2.getValue();
                        if (value instanceof IData) {
                            IDataMap md = new IDataMap((IData) value);
                            String dynInput = md.getAsNonEmptyString("input");
                            String dynOutput = md.getAsNonEmptyString("output");
                            String dynError = md.getAsNonEmptyString("error");
                            if (dynInput != null) {
                                deleteFileAt(baseDir, dynInput);
                            }
                            if (dynOutput != null) {
                                deleteFileAt(baseDir, dynOutput);
                            }
                            if (dynError != null) {
                                deleteFileAt(baseDir, dynError);
                            }
                        }
                    }
                }
            }
        }

        // Delete callbacks
        IData[] callbacks = map.getAsIDataArray("callbacks");
        // Each callback may have an expected response file, deleted when present.
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                // Delete expected response
                String cbm = (String) idata.getValue(callbacks[i], "expected/file-name");
                if (cbm != null) {
                    deleteFileAt(baseDir, cbm);
                }
            }
        }
    }

    /**
     * Get the parent path, or null if there is no parent path.
     */
    private static String parentPath(String fileName) {
        // Both '/' and '\' are accepted as separator
        int pos1 = fileName.lastIndexOf("/");
        // Both separators are searched and the later one wins. Example: "tc1/input.xml" gives
        // "tc1", and "a\b/c.xml" gives "a\b".
        int pos2 = fileName.lastIndexOf("\\");
        int pos = pos1 > pos2 ? pos1 : pos2;

        String dir = null;
        // A name with no separator, such as "input.xml", has no parent and yields null.
        if (pos != -1) {
            dir = fileName.substring(0, pos);
        }
        return dir;
    }

    /**
     * Resolves the file against the base directory and deletes it only when its canonical path
     * lies inside that directory. Either way, the file's now empty parent directories are removed
     * afterwards.
     */
    private static boolean deleteFileAt(String baseDir, String fileName) {
        File file = new File(baseDir, fileName);
        // A null base directory makes the file resolve against the working directory, and the
        // check then compares with the canonical working directory, from "".
        if (!isInsideDirectory(new File(baseDir == null ? "" : baseDir), file)) {
            logging.log(testsuite.class.getName(), Level.WARN, "File is outside of base directory " + baseDir + ", not deleted: " + file);
            return false;
        }
        File parent = file.getParentFile();
        boolean deleted = false;
        // Only an existing, writable regular file is deleted; a missing file is logged as a
        // warning and is not an error.
        if (file.isFile() && file.exists() && file.canWrite()) {
            deleted = file.delete();
            if (deleted) {
                logging.log(testsuite.class.getName(), Level.DEBUG, String.format(logging.getMessage("ts5"), file));
            } else {
                logging.log(testsuite.class.getName(), Level.WARN, String.format(logging.getMessage("ts6"), file));
            }
        } else {
            logging.log(testsuite.class.getName(), Level.WARN, String.format(logging.getMessage("ts7"), file));
        }

        // The parent chain is pruned even when nothing was deleted, so empty directories left
        // behind earlier also go.
        deleteDirectoryChain(parent);

        return deleted;
    }

    /**
     * Check that a file lies within the given directory.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        // The separator is appended so that a sibling with the same prefix does not pass;
        // /data/tests2/x.xml is not inside /data/tests. Canonical paths resolve "..", so
        // "../other/x.xml" is rejected as well.
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the file is not deleted.
            return false;
        }
    }

    /**
     * Delete all empty parent directories.
     */
    private static void deleteDirectoryChain(File dir) {
        // Deletes the directory when it holds nothing but entries whose names start with a dot,
        // then repeats on its parent. Climbing stops only at a directory with a visible entry, or
        // at a path that is not a directory.
        if (dir != null && dir.isDirectory()) {
            // Try to delete the directory.
            File[] files = dir.listFiles();
            // The count is taken before hidden entries are deleted, so it reflects what the
            // directory held at entry.
            int filesLength = files.length;
            // An empty directory also counts as all hidden, so it goes straight on to deletion.
            boolean allHidden = true;
            for (int i = 0; i < files.length; i++) {
                if (!files[i].getName().startsWith(".")) {
                    allHidden = false;
                    break;
                }
            }
            // Entries starting with a dot are deleted one by one, so the directory itself can then
            // be removed.
            if (allHidden) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
            // A directory with at least one visible entry is kept, and the climb stops here.
            if (filesLength != 0 && !allHidden) {
                logging.log(testsuite.class.getName(), Level.DEBUG, String.format(logging.getMessage("ts10"), dir, filesLength));
                return;
            }

            // The parent is taken before the delete; the recursion below continues even when this
            // delete fails.
            File parent = dir.getParentFile();
            if (dir.delete()) {
                logging.log(testsuite.class.getName(), Level.DEBUG, String.format(logging.getMessage("ts8"), dir));
            } else {
                logging.log(testsuite.class.getName(), Level.WARN, String.format(logging.getMessage("ts9"), dir));
            }

            // Try to delete the parent directory too.
            deleteDirectoryChain(parent);
        } else {
            // Reached for a null parent or a path that is not a directory, for example one that
            // was already removed.
            logging.log(testsuite.class.getName(), Level.WARN, String.format(logging.getMessage("ts11"), dir));
        }
    }

    // cache functions

    private static void cacheAllServices() {
        // Same as cacheServices(null): a full reload that replaces every entry.
        cacheServices(null);
    }

    /**
     * Collects suite definitions into a temporary map and then, under the suiteDefinitions lock,
     * either replaces the whole cache (pkg null) or swaps out only that package's entries. A
     * missing package or a failed dependency lookup leaves the cache untouched. The package
     * listener is registered once here.
     */
    private static void cacheServices(String pkg) {
        if (pkg == null) {
            logging.log(testsuite.class.getName(), Level.DEBUG, "[cache-test-suite-services] Start");
        } else {
            // An unknown package is only logged, so a package that has been removed keeps its old
            // entries until a full reload.
            com.wm.app.b2b.server.Package wxPkg = PackageManager.getPackage(pkg);
            if (wxPkg == null) {
                logging.log(testsuite.class.getName(), Level.WARN, "[cache-test-suite-services] " + "Cannot add services to cache for package " + pkg + " as it does not exist");
                return;
            }
            logging.log(testsuite.class.getName(), Level.DEBUG, "[cache-test-suite-services] Start (" + pkg + ")");
        }

        // Collect the suite definitions in a new map first; it is put into the cache afterwards
        IDataMap suiteDefinitionsTMP = new IDataMap();

        // get test suite services
        IDataMap idm = new IDataMap();
        // The dependency filter is empty for a full reload and limited to one package otherwise.
        IDataMap filter = new IDataMap();

        // if we only need to build the cache for a specific package (pkg != null)
        if (pkg != null) {
            filter.put("package", pkg);
        }

        idm.put("filter", filter.getIData());
        // Test suite services are found as the dependents of the execute service, so any service
        // that invokes it is treated as a suite.
        idm.put("node", "iw.test.execution.pub:execute");

        IDataMap result = null;
        try {
            // A failed lookup returns early, before the cache is touched.
            result = new IDataMap(Service.doInvoke(NSName.create("wm.server.ns.dependency:getDependent"), idm.getIData()));
        } catch (Exception e) {
            logging.log(testsuite.class.getName(), Level.ERROR, "[cache-test-suite-services] Error listing test suite services: " + e.getClass().getName() + ": " + e.getMessage());
            return;
        }
        IDataMap dependent = new IDataMap(result.getAsIData("dependent"));
        // Each entry's name has the form "package/service", for example "MyPkg/my.tests:suite":
        // the part after the slash is the service invoked, and the whole string becomes the cache
        // key.
        IData[] referencedBy = dependent.getAsIDataArray("referencedBy");

        Map pkgMap = new HashMap();
        if (referencedBy != null) {
            for (IData ref : referencedBy) {
                IDataMap service = new IDataMap(ref);
                String module = service.getAsNonEmptyString("name");
                String[] parts = module.split("/");

                logging.log(testsuite.class.getName(), Level.TRACE, "[cache-test-suite-services] Retrieving test suite defition for " + module);
                // definition-only is set so that each suite returns its definition instead of
                // running its tests.
                IData inputTS = IDataFactory.create(new String[][]{
                        {"definition-only", "true"}
                });
                try {
                    // Each suite is invoked separately, so one failing suite is logged and skipped
                    // while the others are still cached.
                    IDataMap definitionResult = new IDataMap(Service.doInvoke(NSName.create(parts[1]), inputTS));
                    IData testSuite = definitionResult.getAsIData("test-suite");
                    // A dependent that returns no "test-suite" is not a suite definition and is
                    // left out of the cache.
                    if (testSuite != null) {
                        IDataMap ts = new IDataMap(testSuite);
                        String name = ts.getAsNonEmptyString("name");
                        String type = ts.getAsNonEmptyString("type");
                        // idm is reused for the cache entry; the lookup input above is no longer
                        // needed.
                        idm = new IDataMap();
                        idm.put("name", parts[1]);
                        idm.put("test-suite-name", name);
                        idm.put("type", type);

                        IData[] testCases = ts.getAsIDataArray("test-cases");
                        if (testCases != null) {
                            IData[] testCaseEntries = new IData[testCases.length];
                            for (int j = 0; j < testCases.length; j++) {
                                IDataMap tc = new IDataMap(testCases[j]);
                                IDataMap tc2 = new IDataMap();
                                tc2.put("name", tc.getAsString("name"));
                                // this can be either 'service' or 'service-under-test'
                                String service_under_test = tc.getAsNonEmptyString("service-under-test");
                                if (service_under_test == null) {
                                    service_under_test = tc.getAsNonEmptyString("service");
                                }
                                tc2.put("service-under-test", service_under_test);
                                // The disabled flag is kept here so statistics can count enabled
                                // and disabled cases; entries from registerTestSuite lack it.
                                tc2.put("disabled", tc.getAsBoolean("disabled"));
                                testCaseEntries[j] = tc2.getIData();
                                logging.log(testsuite.class.getName(), Level.TRACE, "[caching] added tc for service  " + service_under_test + "; disabled: " + tc.getAsBoolean("disabled"));
                            }
                            idm.put("test-cases", testCaseEntries);
                        } else {
                            logging.log(testsuite.class.getName(), Level.TRACE, "[caching] Filling up test cases: there are only zero");
                            // An empty array, never null, so fillPackageStats can loop over
                            // test-cases without a null check.
                            idm.put("test-cases", new IData[0]);
                        }
                        // Keyed by the full "package/service" string, the key format
                        // filterTestSuites and fillPackageStats split on "/".
                        suiteDefinitionsTMP.put(module, idm.getIData());
                    }
                } catch (Exception ex) {
                    logging.log(testsuite.class.getName(), Level.ERROR, "[cache-test-suite-services] Error reading test suite definition for: " + parts[1] + ": " + ex.getClass().getName() + ": " + ex.getMessage());
                    ex.printStackTrace();
                }

            }
        }

        // The same lock is taken by registerTestSuite and removeCacheEntry, so readers of the map
        // see either the old or the new set of entries for a package.
        synchronized (suiteDefinitions) {
            // A full reload drops entries whose suite no longer exists and marks the cache as
            // loaded.
            if (pkg == null) {
                suiteDefinitions.clear();
                suiteDefinitions.putAll(suiteDefinitionsTMP);
                cacheLoaded = true;
            } else {
                // Update short term cache for this package
                Set set = suiteDefinitions.keySet();
                for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    String servicePackage = key.split("/")[0];
                    if (pkg.equals(servicePackage)) {
                        if (suiteDefinitions.containsKey(key)) {
                            suiteDefinitions.remove(key);
                            logging.log(testsuite.class.getName(), Level.TRACE, "[cache-test-suite-services] Removed from cache: " + key);
                        } else {
                            logging.log(testsuite.class.getName(), Level.DEBUG, "[cache-test-suite-services] New test suite service added to cache: " + key);
                        }
                    }
                }

                // add the values
                suiteDefinitions.putAll(suiteDefinitionsTMP);
            }

            // Register the package listener once
            if (packageListener == null) {
                // The listener is registered with the package manager only when none is
                // registered; clearCache removes it and resets the field, so the next cache build
                // registers it again.
                packageListener = new ServiceListener();
                PackageManager.addPackageListener(packageListener);
            }
        }

        if (pkg == null) {
            logging.log(testsuite.class.getName(), Level.INFO, "[cache-test-suite-services] Finished caching test suite services");
        } else {
            logging.log(testsuite.class.getName(), Level.INFO, "[cache-test-suite-services] Finished caching test suite services (" + pkg + ")");
        }
    }

    /**
     * Drains both dirty sets: suite packages are re-cached first, then statistics are refilled, so
     * the statistics read the updated definitions. Each name is removed before it is processed, so
     * a package marked dirty again during processing is kept for the next call.
     */
    private static void flushDirtyPackages() {
        Iterator it = dirtyPackages.iterator();
        while (it.hasNext()) {
            String pkg = (String) it.next();
            it.remove();
            logging.log(testsuite.class.getName(), Level.DEBUG, "[cache] Updated for package " + pkg);
            cacheServices(pkg);
        }

        it = statsDirtyPackages.iterator();
        while (it.hasNext()) {
            String pkg = (String) it.next();
            it.remove();
            fillPackageStats(pkg);
            logging.log(testsuite.class.getName(), Level.DEBUG, "[stats] Updated for package " + pkg);
        }
    }

    /**
     * Clear the test suite cache and the statistics, and remove the package listener.
     */
    private static void clearCache() {
        // The dirty sets are not cleared; names left in them are still processed on a later call.
        suiteDefinitions.clear();
        cacheLoaded = false;
        serviceStats.clear();
        packageStats.clear();
        // Dropping the listener means no package events are received until cacheServices registers
        // a new one.
        PackageManager.removePackageListener(packageListener);
        packageListener = null;
        logging.log(testsuite.class.getName(), Level.INFO, "[caching] Test suite services cache and statistics cleared");
    }

    /**
     * Ensures the cache is current, then keeps the definitions whose package, interface, service
     * and type pass the filters, grouped into one IData per package with its list of suite
     * definitions.
     */
    private static IData[] filterTestSuites(String pkg, String intfc, String svc, String type) {

        // Get all test suite services
        logging.log(testsuite.class.getName(), Level.DEBUG, "[filter-test-suite-services] package filter: " + pkg + "; interface filter: " + intfc + "; service filter: " + svc + "; type filter: " + type);
        // A first call loads everything; later calls only re-cache the packages marked dirty.
        if (!cacheLoaded) {
            cacheAllServices();
        } else {
            Iterator it = dirtyPackages.iterator();
            while (it.hasNext()) {
                String pkg2 = (String) it.next();
                it.remove();
                cacheServices(pkg2);
                logging.log(testsuite.class.getName(), Level.DEBUG, "[filter-test-suite-services] Updated for test suite service cache for package " + pkg2);
            }
        }

        // Filter test suite services
        Set keys = suiteDefinitions.keySet();
        // Temporary map of package name to an IData that maps "interface:service" to its
        // definition, used to group the matches.
        IDataMap ctx = new IDataMap();
        for (Iterator j = keys.iterator(); j.hasNext(); ) {
            String key = (String) j.next();
            logging.log(testsuite.class.getName(), Level.TRACE, "[filter-test-suite-services] " + key);
            IDataMap value = new IDataMap(suiteDefinitions.getAsIData(key));
            String typeValue = value.getAsNonEmptyString("type");
            String[] split = key.split("/");
            // Example key "MyPkg/my.tests:suite" gives package "MyPkg". The filters use
            // String.matches, a whole-string regular expression match, so "My" does not match
            // "MyPkg" while "My.*" does.
            String pkgValue = split[0];

            // filter on package
            if (pkg != null && !(pkgValue.matches(pkg))) {
                logging.log(testsuite.class.getName(), Level.TRACE, "[filter-test-suite-services] " + pkgValue + " doesn't match " + "package filter " + pkg);
                continue;
            }

            // "my.tests:suite" splits into interface "my.tests" and service "suite".
            String[] intfsvc = split[1].split(":");
            String intfValue = intfsvc[0];

            // filter on interface
            if (intfc != null && !(intfValue.matches(intfc))) {
                logging.log(testsuite.class.getName(), Level.TRACE, "[filter-test-suite-services] " + intfValue + " doesn't match " + "interface filter " + intfc);
                continue;
            }

            String svcValue = intfsvc[1];

            // filter on service
            if (svc != null && !(svcValue.matches(svc))) {
                logging.log(testsuite.class.getName(), Level.TRACE, "[filter-test-suite-services] " + svcValue + " doesn't match " + "service filter " + svc);
                continue;
            }

            // filter on type
            if (type != null && !type.equals(typeValue)) {
                // A type filter needs an exact match, so a suite with no type only passes when no
                // type filter is given.
                continue;
            }

            IDataMap valuePkg = null;
            // The package's group is created the first time one of its suites passes the filters.
            Object oval = ctx.get(pkgValue);
            if (oval != null) {
                valuePkg = new IDataMap((IData)oval);
            } else {
                valuePkg = new IDataMap();
            }
            if (oval == null) {
                ctx.put(pkgValue, valuePkg.getIData());
            }

            // The definition IData itself is stored, not a copy built here, and it becomes a leaf
            // of the UI tree in addToTree.
            valuePkg.put(split[1], value);
        }

        // One output entry per package that has at least one match, each with "package" and a
        // "test-suite-service" array.
        IData[] outarray = new IData[ctx.keySet().size()];
        int i = 0;
        for (Iterator j = ctx.keySet().iterator(); j.hasNext(); ) {
            String keyPkg = (String) j.next();
            IDataMap pkgVal = new IDataMap();
            pkgVal.put("package", keyPkg);
            IDataMap value = new IDataMap(ctx.getAsIData(keyPkg));

            IData[] outTS = new IData[value.keySet().size()];
            int j2 = 0;
            for (Iterator k = value.keySet().iterator(); k.hasNext(); ) {
                String keySvc = (String) k.next();
                outTS[j2] = value.getAsIData(keySvc);
                j2++;
            }
            pkgVal.put("test-suite-service", outTS);
            outarray[i] = pkgVal.getIData();
            i++;
        }

        return outarray;
    }

    /**
     * Splits the service name one segment at a time, adding or reusing a folder for each segment,
     * and appends the suite definition as a leaf under the last folder. Example: "my.tests:suite"
     * contains a dot, so "my" is split off first with the rest "tests:suite"; that has no dot, so
     * ":" splits off "tests"; "suite" ends at the leaf. The folders get the interfaces "my" and
     * "my.tests".
     */
    private static void addToTree(IData pkgIdata, IData node, String nameFrom, String lastIface) {
        IDataMap map = new IDataMap(pkgIdata);
        if (nameFrom.contains(":")) {
            // separator is either ':' or '.'
            String separator = ":";
            if (nameFrom.contains(".")) {
                separator = ".";
            }
            String nameTo = nameFrom.substring(nameFrom.indexOf(separator) + 1);
            String iface = nameFrom.substring(0, nameFrom.indexOf(separator));

            // Children are collected in an ArrayList while building; list converts them to IData
            // arrays afterwards with arrayListToIDataArray.
            List l = (List) map.get("items");
            if (l == null) {
                l = new ArrayList();
                map.put("items", l);
            }

            String iface2 = "";
            if (lastIface == null) {
                iface2 = iface;
            } else {
                iface2 = lastIface + "." + iface;
            }
            boolean match = false;
            for (Iterator j = l.iterator(); j.hasNext(); ) {
                IData o = (IData) j.next();
                IDataMap oNext = new IDataMap(o);
                String n = oNext.getAsNonEmptyString("name");
                String t = oNext.getAsNonEmptyString("type");
                // An existing folder with the same name is reused, so suites in the same interface
                // share one branch.
                if (iface.equals(n) && "folder".equals(t)) {
                    addToTree(o, node, nameTo, iface2);
                    match = true;
                }
            }

            // No matching folder yet, so one is created with its full dotted interface and the
            // descent continues into it.
            if (!match) {
                IDataMap newValue = new IDataMap();
                newValue.put("name", iface);
                newValue.put("interface", iface2);
                newValue.put("type", "folder");

                l.add(newValue.getIData());

                addToTree(newValue.getIData(), node, nameTo, iface2);
            }
        } else {
            List l = (List) map.get("items");
            if (l == null) {
                l = new ArrayList();
                map.put("items", l);
            }
            // No separator left, so this is the service part and the definition is added as a
            // leaf.
            l.add(node);
        }
    }

    /**
     * Walks an IData recursively and replaces each ArrayList value, as built by addToTree, with an
     * IData array, then descends into nested IData and IData arrays.
     */
    private static void arrayListToIDataArray(IData idata) {
        IDataCursor idc = idata.getCursor();
        while (idc.next()) {
            String key = idc.getKey();
            Object value = idc.getValue();
            if (value instanceof ArrayList) {
                ArrayList list = (ArrayList) value;
                // An empty list becomes an empty IData, not an empty array; a list whose first
                // element is not an IData is left as it is.
                if (list.size() == 0) {
                    idc.setValue(IDataFactory.create());
                } else if (list.get(0) instanceof IData) {
                    IData[] arr = (IData[]) (list.toArray(new IData[list.size()]));
                    idc.setValue(arr);
                    // The new array's elements are walked here, because the value read from the
                    // cursor was the list.
                    for (int j = 0; j < arr.length; j++) {
                        arrayListToIDataArray(arr[j]);
                    }
                }
            }
            // Nested documents and document lists are walked too, so folders at any depth are
            // converted.
            if (value instanceof IData) {
                arrayListToIDataArray((IData) value);
            }
            if (value instanceof IData[]) {
                IData[] id = ((IData[]) value);
                for (int j = 0; j < id.length; j++) {
                    arrayListToIDataArray(id[j]);
                }
            }
        }
    }

    /**
     * Collect the packages of the services under test, leaving out system packages.
     *
     * @param filtered the filtered test packages
     * @param sort     not used
     *
     * @return Array of Strings with unique packages
     */
    private static String[] getUniquePackages(IData[] filtered, boolean sort) {
        // A set, so a package with several tested services appears once, in no particular order.
        Set pkgs = new HashSet();
        if (filtered != null) {
            for (int i = 0; i < filtered.length; i++) {
                IDataMap m = new IDataMap(filtered[i]);
                IData[] targetServices = m.getAsIDataArray("test-suite-service");
                if (targetServices != null) {
                    for (int j = 0; j < targetServices.length; j++) {
                        IDataMap s = new IDataMap(targetServices[j]);
                        IData[] testCases = s.getAsIDataArray("test-cases");
                        if (testCases != null) {
                            for (int k = 0; k < testCases.length; k++) {
                                IDataMap testCase = new IDataMap(testCases[k]);
                                String cs = testCase.getAsNonEmptyString("service-under-test");
                                if (cs != null) {
                                    // A service under test that no longer exists is skipped.
                                    BaseService ns = Namespace.getService(NSName.create(cs));
                                    if (ns != null) {
                                        // Skip system packages
                                        NSPackage pack = ns.getPackage();
                                        // A package counts as a system package when its manifest
                                        // property system_package is "yes".
                                        boolean isSystemPackage = pack instanceof com.wm.app.b2b.server.Package
                                                && "yes".equals(((com.wm.app.b2b.server.Package)pack).getManifest().getProperties().getValue("system_package"));
                                        if (!isSystemPackage) {
                                            pkgs.add(ns.getPackageName());
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        // Duplicates are removed by the set; the sort flag has no effect on the result.
        return (String[]) pkgs.toArray(new String[pkgs.size()]);
    }

    /**
     * Register a test suite that will be used to fill the caches.
     *
     * @param packageName   The name of the package of the test suite.
     * @param serviceName   The service name (combination of interface and service) of the test suite.
     * @param testSuiteName The logical name of the test suite.
     * @param type          The type of the test suite (and of all test cases in the test suite).
     * @param testCases     An array of IDataCodable TestCase objects containing details of the test cases in the test suite (but not of their implied / default settings).
     */
    public static void registerTestSuite(String packageName, String serviceName, String testSuiteName, String type, IData[] testCases) {
        // Adds or replaces one cache entry under "package/service" without invoking the suite.
        // Unlike cacheServices, the type is left out when null and no disabled flag is stored, so
        // fillPackageStats counts these cases as enabled.
        IDataMap definition = new IDataMap();
        definition.put("name", serviceName);
        definition.put("test-suite-name", testSuiteName);
        if (type != null) {
            definition.put("type", type);
        }

        // A null test case array gives an empty one, so the entry always has a test-cases array.
        IData[] testCaseEntries = new IData[0];
        if (testCases != null) {
            testCaseEntries = new IData[testCases.length];
        }

        for (int j = 0; j < testCaseEntries.length; j++) {
            IDataMap tc = new IDataMap(testCases[j]);

            IDataMap tc2 = new IDataMap();
            // this can be either 'service' or 'service-under-test'
            String service_under_test = tc.getAsNonEmptyString("service-under-test");
            if (service_under_test == null) {
                service_under_test = tc.getAsNonEmptyString("service");
            }
            tc2.put("name", tc.getAsString("name"));
            tc2.put("service-under-test", service_under_test);
            testCaseEntries[j] = tc2.getIData();
            logging.log(testsuite.class.getName(), Level.TRACE, "[test-suite-services-list] Added test case; service-under-test: " + service_under_test);
        }
        definition.put("test-cases", testCaseEntries);

        // Locked like the other writers of the cache.
        synchronized (suiteDefinitions) {
            suiteDefinitions.put(packageName + "/" + serviceName, definition);
            logging.log(testsuite.class.getName(), Level.DEBUG, "[test-suite-services-list] Added or updated entry for " + serviceName);
        }
    }

    /**
     * Finds the first key ending in "/" plus the service name, then removes it under the cache
     * lock.
     */
    private static void removeCacheEntry(String serviceName) {
        Set set = suiteDefinitions.keySet();
        String keyToDelete = null;
        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            if (key.endsWith("/" + serviceName)) {
                keyToDelete = key;
                break;
            }
        }
        synchronized (suiteDefinitions) {
            suiteDefinitions.remove(keyToDelete);
            logging.log(testsuite.class.getName(), Level.TRACE, "[test-suite-services-list] Removed entry for " + serviceName);
        }
    }

    /**
     * Ensures the cache is loaded, recomputes statistics for all eligible packages when asked or
     * when none exist yet (otherwise only the dirty ones), and returns the package totals sorted
     * with StatsComparator.
     */
    private static IData[] computeStatistics(boolean recalculate) {
        logging.log(testsuite.class.getName(), Level.DEBUG, "[stats] Getting statistics. Recalculate: " + recalculate);
        // Get all test suite services
        if (!cacheLoaded) {
            cacheAllServices();
        }

        // Empty statistics, for example after clearCache, trigger the same full scan as an
        // explicit recalculation.
        if (recalculate || packageStats.isEmpty()) {
            // iterate Wx packages, and compute statistics
            NSPackage[] packages = Namespace.current().getAllPackages();

            for (NSPackage pkg : packages) {
                // The test framework's own packages, packages whose names start with "Wm", and
                // disabled packages are skipped.
                if ("IwTest".equals(pkg.getName()) ||
                        "IwTestAgent".equals(pkg.getName()) ||
                        pkg.getName().startsWith("Wm") || // system package
                        !((com.wm.app.b2b.server.Package) pkg).isEnabled()) {
                    continue;
                }
                logging.log(testsuite.class.getName(), Level.DEBUG, "[stats] Filling statistics for package " + pkg.getName());
                fillPackageStats(pkg.getName());
            }
        } else {
            // Without a full scan, only the packages marked dirty since the last call are
            // refreshed.
            flushDirtyPackages();
        }

        // order the output
        IData[] out = new IData[packageStats.size()];
        // Package totals are copied into an array so they can be sorted.
        int i = 0;
        Set set = packageStats.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            out[i] = packageStats.getAsIData(key);
            i++;
        }
        // StatsComparator decides the order of the packages in the output.
        Arrays.sort(out, new StatsComparator());
        return out;
    }

    /**
     * Fills the statistics of the services of a package: service name, package name, bool 'is test suite', and for each
     * test case of the service the test suite name, test suite service and package, test case name and disabled state.
     *
     * @param pkg the package name
     */
    private static void fillPackageStats(String pkg) {
        // Rows for each loaded service of the package are produced by scanning every cached suite
        // definition. Example: two cached test cases that both target my.svc:a give two rows for
        // it, each naming its suite and test case, while a service with no test case gets a single
        // row without test-suite fields.
        List idatas = new ArrayList(25);

        // An unknown package returns without touching serviceStats or packageStats, so any
        // previous figures remain.
        com.wm.app.b2b.server.Package p = PackageManager.getPackage(pkg);
        if (p == null) {
            return;
        }

        logging.log(testsuite.class.getName(), Level.DEBUG, "[stats] Start filling detailed service stats info : " + pkg);

        // Enumerates the names of the services loaded in the package.
        Enumeration enumPkg = p.getLoaded();
        while (enumPkg.hasMoreElements()) {
            String serviceName = (String) enumPkg.nextElement();
            logging.log(testsuite.class.getName(), Level.TRACE, "[stats] service: " + serviceName);

            // key is "package/service"
            Set keys = suiteDefinitions.keySet();
            IDataMap usp = new IDataMap();
            usp.put("pkg", pkg);
            usp.put("service", serviceName);
            boolean gotTestSuiteHits = false;
            boolean containsTestSuite = false;
            for (Iterator j = keys.iterator(); j.hasNext(); ) {
                String key = (String) j.next();
                IDataMap value = new IDataMap(suiteDefinitions.getAsIData(key));
                String type = value.getAsNonEmptyString("type");
                String[] parts = key.split("/");
                // The flag is set when the service itself is one of the cached suite services,
                // compared on the "interface:service" part of the key.
                if (serviceName.equals(parts[1])) {
                    containsTestSuite = true;
                }

                // Determine link with test suite service
                String testSuiteName = value.getAsString("test-suite-name");
                logging.log(testsuite.class.getName(), Level.TRACE, "[stats] assessing test suite [is-ts: " + containsTestSuite + "] : " + testSuiteName);
                IData[] tcs = value.getAsIDataArray("test-cases");
                // test-cases is never null here, since cacheServices and registerTestSuite both
                // store an array, empty when there are no cases.
                for (int k = 0; k < tcs.length; k++) {
                    IDataMap tcData = new IDataMap(tcs[k]);
                    String tcName = tcData.getAsString("name");
                    String serviceUnderTest = tcData.getAsString("service-under-test");
                    // A missing disabled flag, as in entries from registerTestSuite, counts as
                    // enabled.
                    boolean disabled = tcData.getAsBoolean("disabled", false);
                    logging.log(testsuite.class.getName(), Level.TRACE, "[stats] assessing test case '" + tcName + "'; disabled: " + disabled);
                    // Every test case whose service under test is this service adds one row, so
                    // the rows of one service are always adjacent.
                    if (serviceName.equals(serviceUnderTest)) {
                        gotTestSuiteHits = true;

                        usp = new IDataMap();
                        usp.put("service-name", serviceName);
                        usp.put("package-name", pkg);
                        usp.put("is-test-suite", containsTestSuite);
                        usp.put("test-suite-name", testSuiteName);
                        usp.put("test-suite-service-name", parts[1]);
                        usp.put("test-suite-package-name", parts[0]);
                        usp.put("test-case-name", tcName);
                        usp.put("disabled", disabled);

                        idatas.add(usp.getIData());
                    }
                }
            }
            // A service without any test case still gets one row, so it is counted in the package
            // totals.
            if (!gotTestSuiteHits) {
                usp = new IDataMap();
                usp.put("service-name", serviceName);
                usp.put("package-name", pkg);
                usp.put("is-test-suite", containsTestSuite);
                idatas.add(usp.getIData());
            }
        }


        // The rows are kept per package for getPackageDetails, then summarised into packageStats.
        IData[] data = (IData[]) idatas.toArray(new IData[idatas.size()]);
        serviceStats.put(pkg, data);
        storePackageStats(pkg, data);
        logging.log(testsuite.class.getName(), Level.INFO, "[stats] End filling detailed service stats info : " + pkg);
    }

    /**
     * Counts services and test cases from the rows of fillPackageStats, which relies on a
     * service's rows being adjacent. Example: rows A(tc1), A(tc2, disabled), B, S(is suite) give 3
     * services, 2 regular, 1 without and 1 with test cases, 1 suite service, 2 test cases, 1
     * enabled and 1 disabled.
     */
    private static void storePackageStats(String pkg, IData[] data) {
        // index: service name, package name, bool 'is test suite', test suite name
        IDataMap map = new IDataMap();
        map.put("package", pkg);
        int services = 0;
        int services_ts = 0;
        int services_no_ts = 0;
        int services_nots = 0;
        int tcs = 0;
        int tcs_disabled = 0;
        int tcs_enabled = 0;
        // handle nr of services + nr of services with test case(s)
        String previousService = null;
        for (int i = 0; i < data.length; i++) {
            IDataMap dm = new IDataMap(data[i]);
            String serviceName = dm.getAsString("service-name");
            // Every row carries is-test-suite, so the flag is read for both kinds of row.
            boolean isTestSuite = dm.getAsBoolean("is-test-suite");
            String testSuiteName = dm.getAsNonEmptyString("test-suite-name");
            // A repeated name is a further test case of the same service and is counted as a case
            // only; the first row is null-safe because equals is called on the service name.
            if (serviceName.equals(previousService)) {
                // service that has another (more than one) test case for the same service
                tcs++;
                boolean disabled = dm.getAsBoolean("disabled");
                if (disabled) {
                    tcs_disabled++;
                } else {
                    tcs_enabled++;
                }
            } else {
                // First row of a new service: it is counted once, as either a suite service or a
                // regular service.
                services++;
                if (isTestSuite) {
                    services_ts++;

                    // should never be the case
                    if (testSuiteName != null) {
                        logging.log(testsuite.class.getName(), Level.WARN, "Test Suite found that is tested by another Test Suite: " + serviceName);
                    }
                } else {
                    services_no_ts++;
                    // A regular service's first row without a suite name is the placeholder row of
                    // a service without test cases; with a name it is that service's first test
                    // case.
                    if (testSuiteName == null) {
                        services_nots++;
                    } else {
                        tcs++;
                        boolean disabled = dm.getAsBoolean("disabled");
                        if (disabled) {
                            tcs_disabled++;
                        } else {
                            tcs_enabled++;
                        }
                    }
                }
            }
            previousService = serviceName;
        }

        map.put("nr-of-services", services);
        map.put("nr-of-regular-services", services_no_ts);
        map.put("nr-of-services-without-test-cases", services_nots);
        // Regular services with test cases is the regular total minus the ones without; the
        // example above gives 2 - 1 = 1.
        map.put("nr-of-services-with-test-cases", services_no_ts - services_nots);
        map.put("nr-of-test-suite-services", services_ts);
        map.put("nr-of-test-cases", tcs);
        map.put("nr-of-enabled-test-cases", tcs_enabled);
        map.put("nr-of-disabled-test-cases", tcs_disabled);
        packageStats.put(pkg, map.getIData());
    }

    /**
     * Mark a package as 'dirty'. The dirty cache will be handled when filtering the cache for a certain value.
     * @param packageOfTS The package that contains/will contain the new Test Suite Service
     * @param testedServices The test cases of the Test Suite; the packages of their services under test are marked for new statistics
     */
    public static void registerDirtyPackage(String packageOfTS, IData[] testedServices) {
        // The suite's own package is re-cached at the next flushDirtyPackages or filterTestSuites
        // call.
        dirtyPackages.add(packageOfTS);
        logging.log(testsuite.class.getName(), Level.DEBUG, "[cache] registered dirty package: " + packageOfTS);

        // determine if stats package caches should be updated
        Set set = new HashSet();
        if (testedServices != null) {
            for (int i = 0; i < testedServices.length; i++) {
                IDataMap tc = new IDataMap(testedServices[i]);
                // this can be either 'service' or 'service-under-test'
                String service_under_test = tc.getAsNonEmptyString("service-under-test");
                if (service_under_test == null) {
                    service_under_test = tc.getAsNonEmptyString("service");
                }
                // Each test case's service under test is looked up, so its package can be marked
                // for new statistics.
                BaseService bs = Namespace.getService(NSName.create(service_under_test));
                // the service under test may not exist
                if (bs != null) {
                    // Services under test that are missing from the namespace are skipped, so
                    // their packages are not marked.
                    set.add(bs.getPackageName());
                }
            }
        }

        Iterator it = set.iterator();
        while (it.hasNext()) {
            String pkg = (String) it.next();
            // These packages are refilled by flushDirtyPackages or by getPackageDetails when their
            // details are next requested.
            statsDirtyPackages.add(pkg);
            logging.log(testsuite.class.getName(), Level.DEBUG, "[stats] registered dirty package: " + pkg);
        }
    }

}
