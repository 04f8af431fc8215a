/*
 * Turns recorded runs of a service into test suite services. download fetches the runs from an
 * agent through the iw.test.agent.manage.testrun services and writes each new run as a numbered
 * directory. Each run directory holds test-input/output/error XML files and a meta.xml, and its
 * stub recordings go under stub-<service> folders, which are then deduplicated.
 * createTestSuiteData scans such a directory into a test-suite IData of test cases and stub sets,
 * and createTestSuiteService turns that IData into a flow service that invokes
 * iw.test.execution.pub:execute, either registering it anew or merging test cases into the
 * existing flow. The pipeline services report their outcome as $success and $message, and all
 * logging goes to the iw.test.suite.generator logger with texts looked up by message key.
 */
package iw.test.generate;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowManager;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceSetupException;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathInfo;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import iw.test.AdminStatus;
import iw.test.admin;
import iw.test.config;
import iw.test.logging;
import iw.test.ui.testsuite;
import iw.test.util.pub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public final class service

{
	/**
	 * Removes duplicate stub recordings from the directory given in 'stub-dir'.
	 *
	 * @param pipelineIn The input pipeline
	 */
	public static final void cleanseStubData (IData pipelineIn)
	{
	  // --- <<IS-START(cleanseStubData)>> ---
	  // pipeline
	  IDataMap pipeline = new IDataMap(pipelineIn);
	  // A missing stub-dir and a path that does not exist both end with $success 'false' and a
	  // message. Any existing path reaches the cleanse, which logs its own problems instead of
	  // throwing, so $success is 'true' whenever it runs.
	  String stubDir = pipeline.getAsNonEmptyString("stub-dir");
	  if (stubDir != null) {
	    File sd = new File(stubDir);
	    if (! sd.exists()) {
	      pipeline.put("$success", "false");
	      pipeline.put("$message", "Cannot cleanse stub directory "+stubDir+" does not exist");
	      return;
	    }
	    cleanseStubDirectory(sd);
	    pipeline.put("$success","true");
	  } else {
	    pipeline.put("$success", "false");
	    pipeline.put("$message", "Cannot cleanse stub directory: no directory specified");
	    return;
	  }
	  // --- <<IS-END>> ---

                
	}



	public static final void createTestSuiteData (IData pipelineIn)
	{
	  // --- <<IS-START(createTestSuiteData)>> ---
	  
	  IDataMap pipeline = new IDataMap(pipelineIn);
	  String serviceName = pipeline.getAsNonEmptyString("service-name");
	  String testSuitePath = pipeline.getAsNonEmptyString("test-suite-path");
	  IData[] runs = pipeline.getAsIDataArray("runs");

	  String success = "true";
	  String result;

	  // When test-suite-name is not given, it defaults to the service name with ':' replaced by
	  // '.', so 'a.b:c' gives 'a.b.c'. It stays null if service-name is missing, and
	  // buildTestSuiteData then rejects the missing service name first.
	  String testSuiteName = pipeline.getAsNonEmptyString("test-suite-name", serviceName == null ? null : serviceName.replace(":", "."));
	  // Any exception from building, including missing inputs and unreadable meta.xml files,
	  // becomes $success 'false' with a formatted message instead of propagating. The same message
	  // is logged at ERROR on failure and at INFO on success.
	  try {
	    pipeline.put("test-suite", buildTestSuiteData(serviceName, testSuitePath, testSuiteName, runs));
	    result = String.format(logging.getMessage("gn4"), serviceName, testSuitePath, testSuiteName);
	  } catch (Exception e) {
	    success = "false";
	    result = String.format(logging.getMessage("gn3"), serviceName, testSuitePath, testSuiteName, e.getMessage());
	  }
	  pipeline.put("$success", success);
	  pipeline.put("$message", result);
	  
	  Level lvl = Level.INFO;
	  if ("false".equals(success))
		  lvl = Level.ERROR;
	  logging.log("iw.test.suite.generator", lvl, result);
	  // --- <<IS-END>> ---

                
	}

	/**
	 * Checks its inputs in a fixed order: service name, path, runs, then the directory's
	 * existence, and throws on the first that fails. It then makes one test case from each
	 * subdirectory that the DuplicateIdFilter built from the runs accepts. The runs array is only
	 * used to build that filter.
	 */
	private static IData buildTestSuiteData(String serviceName, String testSuitePath, String testSuiteName, IData[] testCaseData) throws ServiceException, IOException {
		if (serviceName == null)
			throw new ServiceException(logging.getMessage("gn29"));

		if (testSuitePath == null)
			throw new ServiceException(logging.getMessage("gn30"));

		if (testCaseData == null || testCaseData.length == 0) 
			throw new ServiceException(logging.getMessage("gn31"));

		IDataMap testSuiteData = new IDataMap();
		File tsDir = new File(testSuitePath);
		if (! tsDir.exists())
			throw new ServiceException(logging.getMessage("gn32"));
		
		logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn33"), testSuitePath) );
		
		testSuiteData.put("name", testSuiteName);
		
		// listFiles returns null when the path cannot be listed as a directory. That case is only
		// logged as a warning, and the suite is then returned with a name but no 'test-cases' key.
		File[] dirs = tsDir.listFiles(new DuplicateIdFilter(testCaseData));
		
		if (dirs != null) {
			IData[] testCases = new IData[dirs.length];
			int i = 0;
			for (File dir : dirs) {
				IData testCase = buildTestCaseData(dir, serviceName);
				logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn36"), dir.getName()) );
				testCases[i++] = testCase;
			}
			// Sorting with NameComparator gives the test cases a fixed order, independent of the
			// order in which listFiles happens to return the directories.
			Arrays.sort(testCases, new NameComparator());
			testSuiteData.put("test-cases", testCases);
		} else {
			logging.log("iw.test.suite.generator", Level.WARN, String.format(logging.getMessage("gn361"), testSuitePath) );
		}
		logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn37"), tsDir.getName()) );
		return testSuiteData.getIData();
	}

    

	/**
	 * Builds one test case from a run directory. Its id and name come from the directory's
	 * meta.xml. Every file reference is relative to the test suite directory, that is, the run
	 * directory name plus the file name, such as '00004/test-input.xml'. Each stub subdirectory
	 * becomes one stub set.
	 */
	private static IData buildTestCaseData(File testcaseDir, String serviceName) throws ServiceException, IOException {
		IDataMap testCaseData = new IDataMap();
		IDataMap metaData = new IDataMap(readMetaData(testcaseDir));
		testCaseData.put("id", metaData.getAsString("id"));
		testCaseData.put("name", metaData.getAsString("name"));
		testCaseData.put("service", serviceName);
		
		IDataMap inputData = new IDataMap();
		IDataMap expectedData = new IDataMap();

		File[] trFiles = testcaseDir.listFiles(new TestResultNonDirFilter());
		if (trFiles != null) {
			for (File f : trFiles) {
				// Report paths relative to the test suite directory
				if (f.getName().equals("test-input.xml")) {
					inputData.put("file-name", testcaseDir.getName() + "/" + f.getName());
				}
				// The output file and the error file both set the same 'file-name' key of the
				// expected data, so if both exist, whichever listFiles returns later wins.
				if (f.getName().equals("test-output.xml")) {
					expectedData.put("file-name", testcaseDir.getName() + "/" + f.getName());
				}
				if (f.getName().equals("test-error.xml")) {
					expectedData.put("file-name", testcaseDir.getName() + "/" + f.getName());
				}
			}
			
			testCaseData.put("input", inputData);

			// Stub sets are only added when at least one stub directory exists; otherwise the test
			// case has no 'stubs' key at all.
			File[] stubDirs = testcaseDir.listFiles(new StubDirFilter());
			if (stubDirs != null && stubDirs.length > 0) {
				IData[] stubSets = new IData[stubDirs.length];
				int i = 0;
				for (File sbd : stubDirs) {
					IDataMap stubSet = new IDataMap();
					File[] itd = sbd.listFiles(new SubdirFilter());
					if (itd != null && itd.length != 0) {
						// Exactly one instance directory makes a fixed stub that points at that
						// instance's output or error file. Two or more make a dynamic stub that
						// refers to the whole stub directory instead of single files.
						if (itd.length == 1) {
							// Fixed instance
							stubSet.put("service-to-stub", toServiceName(sbd.getName()));
							File[] ttdFiles = itd[0].listFiles(new TestResultFileFilter());
							for (File ttdf : ttdFiles) {
								if (ttdf.getName().equals("test-output.xml")) {
									IDataMap pipeline = new IDataMap();
									// For example, this gives
									// '00004/stub-a.b.c/00001/test-output.xml'. The error branch
									// below builds the same kind of path but stores it under
									// 'exception' instead of 'pipeline'.
									pipeline.put("file-name", testcaseDir.getName() + "/" + sbd.getName() + "/" + itd[0].getName() + "/test-output.xml");
									stubSet.put("pipeline", pipeline.getIData());
								}
								if (ttdf.getName().equals("test-error.xml")) {
									IDataMap pipeline = new IDataMap();
									pipeline.put("file-name", testcaseDir.getName()
											+ "/" + sbd.getName() + "/" + itd[0].getName()
											+ "/test-error.xml");
									stubSet.put("exception", pipeline.getIData());
								}
							}
						} else {
							// Dynamic
							stubSet.put("service-to-stub", toServiceName(sbd.getName()));
							IDataMap dynamic = new IDataMap();
							// Dynamic recording has this kind of paths
							dynamic.put("stub-base-dir",sbd.getParentFile().getName()+"/"+sbd.getName());
							stubSet.put("dynamic", dynamic.getIData());
						}
					}
					// A stub directory without instance subdirectories still adds an empty stub
					// set, which keeps stubSets exactly as long as stubDirs with no null slots.
					stubSets[i++] = stubSet.getIData();
				}
				testCaseData.put("stubs", stubSets);
			}
			testCaseData.put("expected", expectedData.getIData());
		} else {
			// A run directory whose contents cannot be listed fails the whole suite build, and
			// createTestSuiteData reports that failure.
			throw new ServiceException(String.format(logging.getMessage("gn362"),testcaseDir));
		}
		
		return testCaseData.getIData();
	}

	// Reads meta.xml of a test case directory; null if there is none
	static IData readMetaData(File testcaseDir) throws IOException {
		File metaFile = new File(testcaseDir, "meta.xml");
		IData result = null;
		if (metaFile.exists()) {
			IDataXMLCoder coder = new IDataXMLCoder();
			result = coder.readFromFile(metaFile);
		}
		return result;
	}

	static void log(Level level, String message) {
		logging.log("iw.test.suite.generator", level, message);
	}
    
	public static final void download (IData pipelineIn)
	{
	  // --- <<IS-START(download)>> ---
	  IDataMap pipeline = new IDataMap(pipelineIn);
	  String alias = pipeline.getAsNonEmptyString("$alias");
	  String serviceName = pipeline.getAsNonEmptyString("service-name");
	  String targetPackage = pipeline.getAsNonEmptyString("target-package");
	  String testSuiteServiceName = pipeline.getAsNonEmptyString("test-suite-service-name");
	  String testCaseName = pipeline.getAsNonEmptyString("test-case-name");
	  // do-not-delete defaults to 'false'. keepTestRuns is true for every value except exactly
	  // 'false', so any other value keeps the runs on the agent after download.
	  String doNotDelete = pipeline.getAsNonEmptyString("do-not-delete", "false");
	  String mode = pipeline.getAsNonEmptyString("mode");
	  
	  try {
		// When the agent is unavailable, invalid or locked, canDownload writes its own $success
		// and $message, so nothing more is written here in that case.
		if (canDownload(pipelineIn)) {
			  downloadServiceRuns(serviceName, alias, targetPackage, mode, testSuiteServiceName, testCaseName, !"false".equals(doNotDelete), pipeline);
		  }
	  } catch (Exception e) {
		// Any exception, from name validation to file writes and agent calls, is reported with its
		// class name. The message key depends on whether an alias was given.
		String message;
		if (alias == null)
			message = String.format(logging.getMessage("gn1"), e.getClass().getName()+": "+e.getMessage());
		else
			message = String.format(logging.getMessage("gn2"), alias, e.getClass().getName()+": "+e.getMessage());
		  
		logging.log("iw.test.suite.generator", Level.ERROR, message);
		pipeline.put("$success", "false");
		pipeline.put("$message", message);
	  }
	  // --- <<IS-END>> ---

                
	}

	/**
	 * Returns default values for generating a test suite for the service
	 * 'service-name' located in 'package'.
	 *
	 * @param pipelineIn The input pipeline
	 */
	public static final void getDefaults (IData pipelineIn)
	{
	  // --- <<IS-START(getDefaults)>> ---
	  IDataMap pipeline = new IDataMap(pipelineIn);
	  String serviceName = pipeline.getAsNonEmptyString("service-name");
	  String packageName = pipeline.getAsNonEmptyString("package");
	  
	  if (serviceName == null) {
		pipeline.put("$success", "false");
		pipeline.put("$message", "'service-name' is a required input");
		return;
	  }
	  if (packageName == null) {
		pipeline.put("$success", "false");
		pipeline.put("$message", "'package' is a required input");
		return;
	  }
	  
	  try {
		IDataMap defaults = new IDataMap();
		// toTestSuiteServiceName throws for names that have neither '.' nor ':'. That failure ends
		// in the catch below with $success 'false'.
		String testSuiteServiceName = toTestSuiteServiceName(serviceName);
		defaults.put("test-suite-service-name", testSuiteServiceName);
		// If the suite service already exists, its package is proposed, so a regenerated suite
		// stays where it is. Otherwise the source package name plus the configured suffix is
		// proposed.
		BaseService existingService = Namespace.getService(NSName.create(testSuiteServiceName));
		if (existingService != null) {
			defaults.put("target-package", existingService.getPackageName());
		} else {
			String suffix = config.getProperties().getProperty("generate.test.package.suffix");
			defaults.put("target-package", packageName + suffix);
		}
		defaults.put("test-suite-name", serviceName.replace(":", "."));
		// 'merge' is proposed as the default mode: it keeps the test cases already in the suite
		// and only adds ones with new ids.
		defaults.put("mode", "merge");
		pipeline.put("defaults", defaults.getIData());
		pipeline.put("$success", "true");
		pipeline.put("$message", "Successfully returned default values for generating a test suite for service '"+serviceName+"'");
	  } catch (ServiceException e) {
		pipeline.put("$success", "false");
		pipeline.put("$message", e.getMessage());
	  }
	  // --- <<IS-END>> ---
	}

	// Derives the test suite service name by inserting the configured infix after
	// the first name part and appending the configured suffix
	public static String toTestSuiteServiceName(String serviceName) throws ServiceException {
		Properties properties = config.getProperties();
		String infix = properties.getProperty("generate.test.suite.service.infix");
		String suffix = properties.getProperty("generate.test.suite.service.suffix");
		// The split point is the first '.', or the first ':' when there is no dot. For example,
		// 'a.b:c' gives 'a' + infix + '.b:c' + suffix, and 'a:c' gives 'a' + infix + ':c' +
		// suffix.
		int p = serviceName.indexOf(".");
		if (p < 0) {
			p = serviceName.indexOf(":");
		}
		if (p < 0) {
			throw new ServiceException("'"+serviceName+"' is not a valid service name");
		}
		return serviceName.substring(0, p) + infix + serviceName.substring(p) + suffix;
	}

	/**
	 * Creates and registers a test suite flow service, or updates an existing
	 * test suite service using one of the modes
	 * 'abort-if-exists', 'merge', 'overwrite' or 'merge-overwrite'.
	 *
	 * @param pipelineIn The input pipeline
	 */
	public static final void createTestSuiteService (IData pipelineIn)
	{
	  // --- <<IS-START(createTestSuiteService)>> ---
	  
	  IDataMap pipeline = new IDataMap(pipelineIn);
	  String targetPackage = pipeline.getAsNonEmptyString("target-package");
	  String testSuiteServiceName = pipeline.getAsNonEmptyString("test-suite-service-name");
	  String testSuitePath = pipeline.getAsNonEmptyString("test-suite-path");
	  IData testSuite = pipeline.getAsIData("test-suite");
	  // Without a mode, an existing suite service is never changed: the default 'abort-if-exists'
	  // makes createOrMergeTestSuite throw.
	  String mode = pipeline.getAsNonEmptyString("mode", "abort-if-exists");
	  
	  String success = "true";
	  String result;
	  
	  // Only ServiceException is caught here, so validation, registration and save failures all
	  // arrive as $success 'false' with the exception message, which is also logged at ERROR.
	  try {
		result = createOrMergeTestSuite(targetPackage, testSuiteServiceName, testSuite, testSuitePath, mode);
	  } catch (ServiceException e) {
		  success = "false";
		  result = e.getMessage();
	  }
	  
	  pipeline.put("$success", success);
	  pipeline.put("$message", result);
	  
	  Level lvl = Level.INFO;
	  if ("false".equals(success))
		  lvl = Level.ERROR;
	  logging.log("iw.test.suite.generator", lvl, result);
	  // --- <<IS-END>> ---

                
	}

	private static String createOrMergeTestSuite(String targetPackage, String testSuiteServiceName, IData testSuite, String testSuitePath, String mode) throws ServiceException {
		String message = "";
		if (testSuiteServiceName == null) {
			throw new ServiceException(logging.getMessage("gn9"));
		}
		NSName sn = NSName.create(testSuiteServiceName);
		BaseService existingService = Namespace.getService(sn);
		// A service that already exists keeps its package, and the requested target package is
		// replaced by it. The null check on targetPackage below therefore only matters for new
		// services.
		if (existingService != null) {
			String existingPackage = existingService.getPackageName();
			if (! existingPackage.equals(targetPackage)) {
				// Use existing, ignore requested
				targetPackage = existingPackage;
			}
		}
		
		if (targetPackage == null)
			throw new ServiceException(logging.getMessage("gn8"));
		
		if (testSuite == null)
			throw new ServiceException(logging.getMessage("gn10"));
		
		if (testSuitePath == null)
			throw new ServiceException(logging.getMessage("gn11"));
		
		// validateName returns null for a valid name and otherwise a reason text. That reason is
		// put into the thrown message.
		String invalidReason = NSName.validateName(testSuiteServiceName);
		IDataMap tsMap = new IDataMap(testSuite);
		
		if (invalidReason != null) {
			throw new ServiceException( String.format(logging.getMessage("gn12"), invalidReason));
		}
		
		// For a new service the flow is registered first, and only then is the suite recorded
		// through testsuite.registerTestSuite. A registration failure throws before the suite is
		// recorded.
		if (existingService == null) {
			// New service do the create
			logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn13"), testSuiteServiceName));
			registerTestSuiteService(targetPackage, testSuiteServiceName, testSuite, testSuitePath);
			message = String.format(logging.getMessage("gn14"), testSuiteServiceName);
			testsuite.registerTestSuite(targetPackage, testSuiteServiceName, tsMap.getAsString("name"), tsMap.getAsNonEmptyString("type"), tsMap.getAsIDataArray("test-cases"));
		} else {
			if ("abort-if-exists".equals(mode)) {
				throw new ServiceException( String.format(logging.getMessage("gn15"), testSuiteServiceName));
			}
			// Overwrite replaces the whole flow with a new one built from the incoming suite, so
			// test cases that only existed in the old flow are dropped.
			if ("overwrite".equals(mode)) {
				logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn16"), testSuiteServiceName));
				registerTestSuiteService(targetPackage, testSuiteServiceName, testSuite, testSuitePath);
				message = String.format(logging.getMessage("gn17"), testSuiteServiceName);
				testsuite.registerTestSuite(targetPackage, testSuiteServiceName, tsMap.getAsString("name"), tsMap.getAsNonEmptyString("type"), tsMap.getAsIDataArray("test-cases"));
			} else if ("merge".equals(mode) || "merge-overwrite".equals(mode)) {
				logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn18"), testSuiteServiceName, mode));
				if (existingService instanceof FlowSvcImpl) {
					FlowSvcImpl fsvc = (FlowSvcImpl)existingService;
					FlowMapSet inputFlowMapSet = findTestSuiteInputMap(fsvc,tsMap.getAsNonEmptyString("name"));
					if (inputFlowMapSet != null) {
						IData existingTestSuite = (IData)inputFlowMapSet.getInput();
						
						mergeTestCases(existingTestSuite,testSuite,mode);
					} else {
						logging.log("iw.test.suite.generator", Level.WARN, "Could not locate call to iw.test.execution.pub:execute: TODO: add separate invoke");
					}
					// saveFlow runs even when no 'test-suite' input map was found. A
					// ServiceSetupException from it is rethrown as ServiceException.
					try {
						FlowManager.saveFlow(fsvc);
					} catch (ServiceSetupException e) {
						throw new ServiceException(e);
					}
				}
				message = String.format(logging.getMessage("gn19"), testSuiteServiceName);
			}
		}
		// For an existing service with a mode other than the four handled ones, nothing is changed
		// and the returned message is the empty string.
		return message;
	}

	/**
	 * 
	 * @param targetPackage The package where 'testSuiteServiceName' must be created.
	 * @param testSuiteServiceName The full name of the test suite service to register
	 * @param testSuite The definition of the test suite.
	 * @param testSuitePath The testSuitePath for the resource directory
	 */
	private static void registerTestSuiteService(String targetPackage,
			String testSuiteServiceName, IData testSuite, String testSuitePath) throws ServiceException {
		
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(targetPackage);
		
		if (pkg == null) {
			throw new ServiceException(String.format(logging.getMessage("gn20"), targetPackage));
		}
		
		// The name must contain ':' to separate the folder from the service. The folder part, for
		// example 'a.b' from 'a.b:c', is added to the package as an interface node when its
		// description path does not exist yet, before the service is registered into it.
		int p = testSuiteServiceName.indexOf(":");
		
		if (p < 0) {
			throw new ServiceException(String.format(logging.getMessage("gn20"), testSuiteServiceName));
		}
		
		String folderName = testSuiteServiceName.substring(0, p);
		Interface tsInterface = new Interface(NSName.create(folderName));
		
		if (! pkg.getStore().descriptionPathExists(tsInterface.getNSName())) {
			Namespace.current().putNode(tsInterface, pkg);
		}
		
		// Create input/output signature
		
		NSRecord inSignature = new NSRecord(null, "in", 0);
	
		// Three optional inputs let callers run only some test cases, get just the definition
		// back, or run against a remote alias. downloadServiceRuns uses definition-only to read
		// base-dir.
		NSField fIndex = new NSField(null, "index", 1, 0);
		fIndex.setComment("Specify a comma-separated list of indices if you want run a subset of the test cases");
		fIndex.setOptional(true);
		
		NSField fDefinitionOnly = new NSField(null, "definition-only", 1, 0);
		fDefinitionOnly.setComment("If set to 'true' then the test suite won't be executed but only the definition will be returned. Defaults to 'false'");
		fDefinitionOnly.setStringOptions(new String[] {"true","false"});
		fDefinitionOnly.setOptional(true);
		
		NSField fRemoteAlias = new NSField(null, "remote-alias", 1, 0);
		fRemoteAlias.setComment("Set a valid remote alias in order to execute the test suite against another IS");
		fRemoteAlias.setOptional(true);
		
		inSignature.addField(fIndex);
		inSignature.addField(fDefinitionOnly);
		inSignature.addField(fRemoteAlias);
		
		NSRecord outSignature = new NSRecord(null, "out", 0);
		// The only output is 'test-suite', a reference to the iw.test.doc:testSuite record.
		outSignature.addField(new NSRecordRef(null, "test-suite", (NSRecord)Namespace.current().getNode(NSName.create("iw.test.doc:testSuite")), 0));
		
		NSSignature serviceSignature = new NSSignature(inSignature,outSignature);
		
		FlowRoot rootNode = createTestSuiteFlow(testSuitePath, testSuite);
		
		try {
			// After registration, testsuite.registerDirtyPackage receives the suite's test cases
			// for the package. A ServiceSetupException from registration is rethrown as
			// ServiceException.
			ServerAPI.registerFlowService(targetPackage,NSName.create(testSuiteServiceName), rootNode, serviceSignature);
			IDataMap tsMap = new IDataMap(testSuite);
			testsuite.registerDirtyPackage(targetPackage, tsMap.getAsIDataArray("test-cases"));
		} catch (ServiceSetupException e) {
			throw new ServiceException(e);
		}
	}

	// Name for our static frame work test suite execution service.
	private static final String FRAMEWORK_TEST_SUITE_EXECUTE_SERVICE = "iw.test.execution.pub:execute"; //$NON-NLS-1$

	/**
	 * Constructs the flow of a test suite service: a single INVOKE of
	 * iw.test.execution.pub:execute whose input map sets 'test-suite' to the
	 * test suite and, when given, 'base-dir' to the test suite path.
	 *
	 * @param testSuitePath The test suite data directory, may be null
	 * @param testSuite The definition of the test suite
	 * 
	 * @return The root of the flow
	 */
	private static FlowRoot createTestSuiteFlow( 
			final String testSuitePath, final IData testSuite) {
		
		FlowRoot root = new FlowRoot( new Values( new Object[][] { { "type", "ROOT" } } ) );  //$NON-NLS-1$//$NON-NLS-2$
		
		Values v;
		
		IDataMap tsMap = new IDataMap(testSuite);

		v = new Values();
		v.put("type","INVOKE"); //$NON-NLS-1$ //$NON-NLS-2$
		v.put("comment", "-- Call the frame work test suite execution service --"); //$NON-NLS-1$ //$NON-NLS-2$
		// The INVOKE's label is the suite name. Later lookups do not use it: findExecuteInvoke
		// matches on the invoked service instead.
		v.put("label", tsMap.getAsNonEmptyString("name")); //$NON-NLS-1$ //$NON-NLS-2$
		v.put("service", FRAMEWORK_TEST_SUITE_EXECUTE_SERVICE);

		FlowInvoke invoke = new FlowInvoke(v);
		root.addNode(invoke);
		
		FlowMap inputMap = new FlowMap(null);
		FlowMapSet mapSet;
		
		mapSet = new FlowMapSet(null);
		// The whole test suite IData becomes the literal value set into 'test-suite', typed by
		// iw.test.doc:testSuite. This stored value is what merge mode later finds through
		// findTestSuiteInputMap and edits.
		mapSet.setField(WmPathInfo.getPath("test-suite", 4, 0, NSName.create("iw.test.doc:testSuite")));
		mapSet.setInput(testSuite);
		mapSet.setOverwrite(true);
		inputMap.addNode(mapSet);

		// base-dir is only set when a path was given. downloadServiceRuns reads base-dir back from
		// a definition-only run of an existing suite and throws when it is missing.
		if (testSuitePath != null) {
			mapSet = new FlowMapSet(null);
			mapSet.setField("base-dir", 1, 0);
			mapSet.setInput(testSuitePath);
			mapSet.setOverwrite(true);
			inputMap.addNode(mapSet);
		}
		
		invoke.setInputMap(inputMap);
		
		
		return root;
	}

	/**
	 * Combines the test cases by id. For example, existing [A, B] and importing [B, C] give [A,
	 * old B, C] in 'merge' mode and [A, new B, C] in 'merge-overwrite' mode. Existing test cases
	 * keep their positions, and new ones are appended in import order.
	 */
	private static void mergeTestCases(IData existingTestSuite, IData testSuite, String mode) {
		IDataMap existingMap = new IDataMap(existingTestSuite);
		IDataMap testSuiteMap = new IDataMap(testSuite);
		String testSuiteName = existingMap.getAsNonEmptyString("name");
		List<IData> testCases = new ArrayList<IData>();
		IData[] existingTestCases = existingMap.getAsIDataArray("test-cases");
		IData[] importingTestCases = testSuiteMap.getAsIDataArray("test-cases");
		
		if (existingTestCases != null)
			for (IData tcd : existingTestCases)
				testCases.add(tcd);
		
		String id;
		IDataMap tcMap;
		boolean exists;
		int existingIndex;
		if (importingTestCases != null) {
			for (IData tcd : importingTestCases) {
				tcMap = new IDataMap(tcd);
				// Ids are compared by equals on the existing id, so an imported test case without
				// an id never matches and is always appended.
				id = tcMap.getAsNonEmptyString("id");
				exists = false;
				existingIndex = 0;
				for (IData etcd : testCases) {
					IDataMap etcdMap = new IDataMap(etcd);
					String existingId = etcdMap.getAsNonEmptyString("id");
					if (existingId != null && existingId.equals(id)) {
						exists = true;
						break;
					}
					// existingIndex is only meaningful when a match breaks the loop; it is then
					// the position of the matching test case that merge-overwrite replaces.
					existingIndex++;
				}
				if (! exists) {
					testCases.add(tcd);
					logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn22"),id,testSuiteName));
				} else if ("merge-overwrite".equals(mode)) {
					testCases.set(existingIndex, tcd);
					logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn23"),id,testSuiteName));
				} else {
					logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn24"),id,testSuiteName));
				}
			}
		}

		IData[] testCasesArray = new IData[testCases.size()];
		
		for (int i = 0; i < testCasesArray.length; i++)
			testCasesArray[i] = testCases.get(i);
		
		// The merged array goes into the existing suite map, and then all existing entries are
		// copied over the incoming suite map. The existing suite's name and other keys therefore
		// win over the imported ones.
		existingMap.put("test-cases", testCasesArray);
		testSuiteMap.putAll(existingMap);
	}
	

	/**
	 * Returns the first set-map of the execute INVOKE whose field path contains 'test-suite', or
	 * null if there is none. The suite name only appears in the log messages.
	 */
	private static FlowMapSet findTestSuiteInputMap(FlowSvcImpl flowSvcImpl, String testSuiteName) {
		// Search for the iw.test.execution.pub:execute invoke
		FlowMapSet result = null;
		FlowRoot root = flowSvcImpl.getFlowRoot();
		FlowElement invoke = findExecuteInvoke(root);
		if (invoke != null && invoke instanceof FlowInvoke) {
			logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn251"),FRAMEWORK_TEST_SUITE_EXECUTE_SERVICE,testSuiteName));
			for (FlowMapSet fms : invoke.getInputMap().getSetMaps()) {
				if (fms.getField().contains("test-suite")) {
					result = fms;
					break;
				}
			}
			logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn25"),flowSvcImpl.getNSName(),testSuiteName));
		} else {
			logging.log("iw.test.suite.generator", Level.WARN, String.format(logging.getMessage("gn252"),FRAMEWORK_TEST_SUITE_EXECUTE_SERVICE,testSuiteName));
		}
		return result;
	}

    /**
     * Looks for the first INVOKE of the execute service. Each level's children are checked in
     * order, and an INVOKE of another service is passed over. The first other step that has
     * children becomes the new level, and the rest of its siblings are not visited. The result is
     * null once a level is checked to its end without a match.
     */
    public static FlowElement findExecuteInvoke(FlowElement element) {
        FlowElement result = null;
        search:
        while (element != null) {
            for (FlowElement el : element.getNodes()) {
                if (el instanceof FlowInvoke) {
                    if (FRAMEWORK_TEST_SUITE_EXECUTE_SERVICE.equals(((FlowInvoke)el).getService().getFullName())) {
                        result = el;
                        break search;
                    }
                } else if (el.getNodes().length > 0) {
                    // Continue the search in the children of this step
                    element = el;
                    continue search;
                }
            }
            element = null;
        }
        return result;
    }


	/**
	 * Checks the agent status in order: available, then valid, then not locked. The first failing
	 * check decides the message. On failure the outcome is also logged at WARN.
	 */
	private static boolean canDownload(IData input) {
		IDataMap pipeline = new IDataMap(input);
		boolean result;
		String message = null;
		AdminStatus agentStatus = admin.getStatus();
		
		if (! agentStatus.isAvailable()) {
			message = String.format(logging.getMessage("gn5") );
			result = false;
		} else if (! agentStatus.isValid()) {
			message = String.format(logging.getMessage("gn6"),agentStatus.getName());
			result = false;
		} else if (agentStatus.isLocked()) {
			message = String.format(logging.getMessage("gn7"));
			result = false;
		} else {
			result = true;
		}
		
		if (! result) {
			pipeline.put("$success", "false");
			pipeline.put("$message", message);
			logging.log("iw.test.suite.generator", Level.WARN, message);
		}
		return result;
	}

	/**
	 * Downloads the recorded runs of a service into the test suite directory
	 * of the test suite service and reports the result in 'map'.
	 */
	private static void downloadServiceRuns(String serviceName,
			String alias, String targetPackage, String mode, String testSuiteServiceName, String testCaseName, boolean keepTestRuns, IDataMap map) throws Exception {
		
		if (serviceName == null)
			throw new ServiceException(logging.getMessage("gn38"));
		
		if (testSuiteServiceName == null)
			throw new ServiceException(logging.getMessage("gn39"));
		
		String invalidMessage = NSName.validateName(testSuiteServiceName);
		
		if (invalidMessage != null) {
			throw new ServiceException(String.format(logging.getMessage("gn40"),testSuiteServiceName,invalidMessage));
		}
		
		// The pattern needs dot-separated word parts followed by one ':' part. 'a.b:c' matches,
		// while 'a.b' and 'a:b:c' do not, and neither does any name containing '-'.
		String servicePattern = "(\\w+)(\\.\\w+)*(:\\w+)";
		
		if (! testSuiteServiceName.matches(servicePattern)) {
			throw new ServiceException(String.format(logging.getMessage("gn41"),testSuiteServiceName,servicePattern));
		}
		
		NSName sn = NSName.create(testSuiteServiceName);
		BaseService existingService = Namespace.getService(sn);
		
		String testSuitePath = null;
		// For an existing suite, its package wins over the requested one. The suite directory is
		// read from base-dir after invoking the service with definition-only set, so nothing is
		// executed. If base-dir is missing, the download throws.
		if (existingService != null) {
			String existingPackage = existingService.getPackageName();
			if (! existingPackage.equals(targetPackage)) {
				// Use existing, ignore requested
				if (existingPackage != null) {
					logging.log("iw.test.suite.generator", Level.WARN, String.format(logging.getMessage("gn42"), serviceName, existingPackage, targetPackage, testSuiteServiceName));
				}
				targetPackage = existingPackage;
			}
			
			// Get the base-dir
			IDataMap startPipeline = new IDataMap();
			// Indicate we just want the definition back
			startPipeline.put("definition-only", "true");
			existingService.invoke(startPipeline.getIData());
			testSuitePath = startPipeline.getAsNonEmptyString("base-dir");
			if (testSuitePath == null)
				throw new ServiceException(String.format(logging.getMessage("gn60"),testSuiteServiceName));
		}
		
		if (targetPackage == null)
			throw new ServiceException(logging.getMessage("gn43"));

		IData input = IDataFactory.create();

		IDataCursor idc = input.getCursor();
		idc.insertAfter("service-name", serviceName);
		idc.insertAfter("$alias", alias);

		pub.invoke("iw.test.agent.manage.testrun:list", input);

		IDataMap output = new IDataMap(input);
		int downloaded = 0;
		int skipped = 0;
		
		// A $success of 'false' from the list service aborts the download. Any other result
		// without exactly one services entry, or without runs, downloads nothing and reports zero.
		if ("false".equals(output.getAsNonEmptyString("$success"))) {
			throw new ServiceException(output.getAsNonEmptyString("$message"));
		} else {
			IData[] idata = output.getAsIDataArray("services");
			
			if (idata != null && idata.length == 1) {
				IDataMap mgmtService = new IDataMap(idata[0]);
				IData[] runs = mgmtService.getAsIDataArray("runs");
								
				if (runs != null) {
					List<IData> availableRuns = new ArrayList<IData>();
					// Only a new suite needs the package and directory set up. Its path is
					// 'packages/<package>/<folder>/<suite name with ':' replaced by '.'>', for
					// example ending in 'a.b.c' for 'a.b:c'.
					if (existingService == null) {
						logging.log("iw.test.suite.generator", Level.DEBUG, "Not an existing service. Preparing package and test suite path");
						// No existing service to update
						NSPackage pkg;
						if ( (pkg = Namespace.current().getPackage(targetPackage)) == null) {
							// targetPackage a new package. Create it.
							createPackage(targetPackage);
						} else {
							logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn56"), targetPackage));
						}
						File testDir = new File("packages/"+targetPackage+"/"+config.getProperties().getProperty("generate.test.package.folder"));
						if (! testDir.exists()) {
							// Only this one folder level is created here. The suite directory
							// itself is created by mkdirs for the first new run directory.
							testDir.mkdir();
							logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn57"), testDir.getPath()));
						}
						
						testSuitePath = "packages/"+targetPackage+"/"+
								config.getProperties().getProperty("generate.test.package.folder")+"/"+testSuiteServiceName.replace(":",".");
					}
					logging.log("iw.test.suite.generator", Level.DEBUG, "Downloading using test-suite-path: "+testSuitePath);
					
					map.put("test-suite-path",testSuitePath);
					
					// Overwrite deletes the whole suite directory first, so no run ids are known
					// afterwards and numbering restarts at '00001'.
					if ("overwrite".equals(mode)) {
						// Clear all existing test execution data
						File existingTestSuiteDir = new File(testSuitePath);
						if (existingTestSuiteDir.exists()) {
							deleteOrThrow(new File(testSuitePath));
						}
						logging.log("iw.test.suite.generator", Level.WARN, String.format(logging.getMessage("gn44"), testSuitePath));
					}
					
					// Collect the ids of the runs that have already been downloaded
					Set<String> downloadedRunIds = readExistingRunIds(testSuitePath);
					logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn61"),downloadedRunIds.size()));

					// Find the max index of already downloaded runs
					int index = findMaxRunIndex(testSuitePath);
					String logAlias = ((alias != null && alias.length() != 1) ? alias : "(local)");
					
					for (IData run : runs) {
						IDataMap runData = new IDataMap(run);
						String runID = runData.getAsNonEmptyString("id");
						boolean isDownloadedRun;
						logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn62"), runID,index));
						
						// Runs without an id are skipped as well
						isDownloadedRun = (runID == null || downloadedRunIds.contains(runID));
						
						if (isDownloadedRun) {
							logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn47"), runID, serviceName));
							skipped++;
							continue;
						}
						

						// The index only advances for runs that are actually downloaded. For
						// example, with 00001 to 00003 present, the next two new runs go to 00004
						// and 00005.
						String runIndex = String.format("%05d", ++index);
						
						String runPath = testSuitePath + "/" + runIndex;
						File runDir = new File(runPath);
						// mkdirs returns false when the directory already exists. The download
						// then throws, and the runs written before it stay on disk.
						if (! runDir.mkdirs())
							throw new ServiceException( String.format( logging.getMessage("gn46"), runDir.getPath() ));
						
						downloadServiceRun(runDir, serviceName, runID, alias, testCaseName);
						
						// A run is only removed from the agent after its files have been written,
						// and only when do-not-delete was left as 'false'.
						if (! keepTestRuns) {
							input = IDataFactory.create();
							idc = input.getCursor();
							
							idc.insertAfter("service-name", serviceName);
							idc.insertAfter("service-run-id", runID);
							idc.insertAfter("$alias", alias);
							
							pub.invoke("iw.test.agent.manage.testrun:remove", input);
							
							logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn45"),runID,logAlias));
						}
						downloaded++;
						availableRuns.add(run);
					}
					// 'runs' lists only the runs downloaded in this call, not the skipped ones.
					map.put("runs", availableRuns.toArray(new IData[availableRuns.size()]));
				}
			}
		}
		
		logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn48"),downloaded, serviceName, skipped));
		
		map.put("downloaded",String.valueOf(downloaded));
		map.put("skipped", String.valueOf(skipped));
		
		String message = null;
		// The message key depends on the count: one key for a single run, another for several and
		// a third for none. The skipped count is appended on a new line when it is above zero.
		if (downloaded == 1) {
			message = String.format(logging.getMessage("gn49"),downloaded, serviceName);
		} else if (downloaded > 1) {
			message = String.format(logging.getMessage("gn50"),downloaded, serviceName);
		} else {
			message = String.format(logging.getMessage("gn51"),serviceName);
		}
		if (skipped > 0)
			message += "\n" + String.format(logging.getMessage("gn52"),skipped);
		
		map.put("$success","true");
		map.put("$message", message);
	}

	/**
	 * Fetches one run with the get service, writes its input, output, error and meta.xml into
	 * runDir, and then writes each stub's recorded instances into stub-<service>/<00001..>
	 * directories.
	 */
	private static void downloadServiceRun(File runDir, String serviceName, String runId, String alias, String testCaseName) throws Exception {
		logging.log("iw.test.suite.generator", Level.INFO, "Start downloading service run");
		// Assume exists and is empty

		IDataMap input = new IDataMap();
		input.put("$alias",alias);
		input.put("service-name",serviceName);
		input.put("service-run-id",runId);
		pub.invoke("iw.test.agent.manage.testrun:get", input.getIData());

		IData serviceRun = input.getAsIData("service-run");

		writeRunFiles(serviceRun, runDir, runId, testCaseName);

		IDataMap runData = new IDataMap(serviceRun);
		IData[] stubs = runData.getAsIDataArray("stubs");

		if (stubs != null) {
			for (IData stub : stubs) {
				IDataMap stubData = new IDataMap(stub);
				String stubbedService = stubData.getAsNonEmptyString("service");
				// The stub directory name is 'stub-' plus the service name with ':' replaced by
				// '.', for example 'stub-a.b.c'; toServiceName reads this name back.
				File stubDir = new File(runDir, "stub-" + stubbedService.replace(":", "."));
				// Conflicts with existing directory
				if (! stubDir.mkdir())
					throw new ServiceException(String.format(
							logging.getMessage("gn54"),stubDir.getPath()));
				logging.log("iw.test.suite.generator", Level.DEBUG, "Created stub directory "+stubDir.getName());
				IData[] instances = stubData.getAsIDataArray("instances");

				int iIndex = 0;
				// Instances are numbered from 00001 in recording order; the zero padding makes the
				// later sort in the cleanse match this numeric order.
				for (IData instance : instances) {
					String instancePath = String.format("%05d", (iIndex + 1));
	                
					File instanceDir = new File(stubDir, instancePath);
					if (! instanceDir.mkdir())
						throw new ServiceException(
								String.format(logging.getMessage("gn53"), instanceDir.getPath()));
					// No id is passed for stub instances, so no meta.xml is written in their
					// directories and readExistingRunIds never counts them.
					writeRunFiles(instance, instanceDir, null, null);
					iIndex++;
				}
				
					// Try to make our life easy and get rid of duplicate recordings
				cleanseStubDirectory(stubDir);
			}
		}
		
		logging.log("iw.test.suite.generator", Level.INFO, String.format(logging.getMessage("gn55"), runId,serviceName,alias));
	}
    

	/**
	 * Creates the package and then activates it. Any failure of either call is wrapped with the
	 * exception class name and the package name.
	 */
	private static void createPackage(String targetPackage) throws ServiceException {
		IDataMap packageData = new IDataMap();
		packageData.put("package", targetPackage);
		try {
			// Create package
			Service.doInvoke(NSName.create("wm.server.packages:packageCreate"), packageData.getIData());
			// Activate package
			Service.doInvoke(NSName.create("wm.server.packages:packageActivate"), packageData.getIData());
		} catch (Exception e) {
			throw new ServiceException( String.format(logging.getMessage("gn58"), targetPackage, e.getClass().getName()+":"+e.getMessage()));
		}
	}


	// Delete file recursively; throws when a file cannot be deleted.
	private static void deleteOrThrow(File file) throws IOException {
		// Deletes depth-first so that directories are empty when deleted. It throws at the first
		// file that cannot be deleted, and what was deleted before that stays deleted.
		if (file.isDirectory()) {
			for (File d : file.listFiles()) {
				deleteOrThrow(d);
			}
		}
		if (! file.delete())
			throw new IOException("Could not delete file: "+file.getName()+" Is it in use perhaps?");
	}
	
	/**
	 * Collects the 'id' from the meta.xml of each child directory of the suite. A path that cannot
	 * be listed gives an empty set.
	 */
	private static Set<String> readExistingRunIds(String testSuitePath) throws IOException {
		Set<String> result = new HashSet<String>();
		File tsd = new File(testSuitePath);
		File[] runDirs = tsd.listFiles(new ChildDirFilter());
		if (runDirs != null) {
			for (File runDir : runDirs) {
				File metaFile = new File(runDir,"meta.xml");
				if (metaFile.exists()) {
					IDataXMLCoder coder = new IDataXMLCoder();
					IDataMap meta = new IDataMap(coder.readFromFile(metaFile));
					String id = meta.getAsNonEmptyString("id");
					if (id != null)
						result.add(id);
				}
			}
		}
		return result;
	}




    /**
     * Takes the text between the first '-' and the last '.' as the folder and the rest as the
     * service, so 'stub-a.b.c' gives 'a.b:c'.
     */
    private static String toServiceName(String name) {
		int pdash = name.indexOf("-");
		int psep = name.lastIndexOf(".");
		return name.substring(pdash+1,psep)+":"+name.substring(psep+1);
	}


	/**
	 * Parses each numeric directory name and keeps the largest, so '00003' counts as 3. Without
	 * such directories the result is 0, and numbering starts at 00001.
	 */
	private static int findMaxRunIndex(String testSuitePath) {
		int result = 0;
		int val;
		File dir = new File(testSuitePath);
		File[] dc = dir.listFiles(new NumericDirFilter());
		
		if (dc != null) {
			for (File d : dc) {
				val = Integer.parseInt(d.getName());
				result = (val > result ? val : result);
			}
		}
		return result;
	}


	/**
	 * For example, 'output' gives the file test-output.xml in dir.
	 */
	private static File testFileFor(File dir, String baseFilename) {
		return new File(dir,"test-"+baseFilename+".xml");
	}


	/**
	 * Writes each of input, output and error only when present. meta.xml is written only when an
	 * id is given; its name defaults to the directory name in brackets, such as '[00004]'.
	 */
	private static void writeRunFiles(IData stateData, File testcaseDir, String testCaseId, String testCaseName) throws IOException {
		IDataMap data = new IDataMap(stateData);
		IDataXMLCoder coder = new IDataXMLCoder();
	    File tcf;
	    
		IData input = data.getAsIData("input");
		if (input != null) {
			tcf = testFileFor(testcaseDir,"input");
			coder.writeToFile(tcf, input);
			logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"),tcf.getPath()));
		}
		
		IData output = data.getAsIData("output");
		if (output != null) {
			tcf = testFileFor(testcaseDir,"output");
			coder.writeToFile(tcf, output);
			logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"),tcf.getPath()));
		}
		
		IData error = data.getAsIData("error");
		if (error != null) {
			tcf = testFileFor(testcaseDir,"error");
			coder.writeToFile(tcf, error);
			logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"),tcf.getPath()));
		}

		if (testCaseId != null) {
			File tcm = new File(testcaseDir,"meta.xml");
			IDataMap metaMap = new IDataMap();
			metaMap.put("id", testCaseId);
			if (testCaseName == null)
				testCaseName = "["+testcaseDir.getName()+"]";
			metaMap.put("name", testCaseName);
			coder.writeToFile(tcm, metaMap.getIData());
			logging.log("iw.test.suite.generator", Level.DEBUG, String.format(logging.getMessage("gn59"),tcm.getPath()));
		}
	}
	
	/**
	 * Compares the recorded inputs of every pair of instance directories and deletes later
	 * duplicates. It then either empties the input of a single remaining instance, or adds a
	 * 'default' instance and renumbers the remaining ones.
	 */
	private static void cleanseStubDirectory(File stubDirectory) {
		// Find duplicate stubs and remove duplicate recordings
		if (stubDirectory.exists()) {
			logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] Start: "+stubDirectory.getPath());
					
			boolean bRemoved;
			File[] instanceFiles = stubDirectory.listFiles( new DirOnlyFilter() );
			// Instance names are zero-padded, so sorting by path puts them in numeric order, and
			// the earliest recording is always index 0.
			Arrays.sort(instanceFiles);
			int nonDuplicateCount = instanceFiles.length;
			
			File ifile;
			File jfile;
			
			IDataXMLCoder coder = new IDataXMLCoder();
			
			try {
				for (int i = 0; i < instanceFiles.length-1; i++) {
					// An instance already deleted as a duplicate of an earlier one is not used as
					// a reference again.
					if (! instanceFiles[i].exists())
						continue;
					for (int j = i+1; j < instanceFiles.length; j++) {
						ifile = new File(instanceFiles[i],"test-input.xml");
						jfile = new File(instanceFiles[j],"test-input.xml");
						try {
							logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] ifile: "+ifile.getPath());
							logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] jfile: "+jfile.getPath());
							
							if (ifile.exists() && jfile.exists()) {
							
								IData idatJ = coder.readFromFile(jfile);
								IData idatI = coder.readFromFile(ifile);
								ArrayList<Object> errors = new ArrayList<Object>();
								// Two instances are duplicates when compare reports their recorded
								// inputs equal. Only the later one (j) is deleted, so index 0
								// always survives and each group of equal inputs keeps its
								// earliest recording.
								boolean equal = iw.test.assertion.pub.compare(idatI.getCursor(), idatJ.getCursor(), "", false, false, errors, null);
								if (equal) {
									bRemoved = deleteRecursively(instanceFiles[j]);
									if (bRemoved) {
										logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] equal: removed "+instanceFiles[j]);
										nonDuplicateCount--;
									} else {
										logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] equal, but could not remove "+instanceFiles[j]+"; check privileges");
									}
								} else {
									logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] ifile != jfile");
								}
							} else {
								if (! ifile.exists())
									logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stub] incomplete stub: "+ifile.getPath()+" does not exists");
								if (! jfile.exists())
									logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stub] incomplete stub: "+jfile.getPath()+" does not exists");
							}
						} catch (IOException e) {
							logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] Could not read pipeline from "+ifile+" or "+jfile);
						}
					}
				}
			} catch (Exception e) {
				// Any other exception stops the pairwise pass. The steps below still run, using
				// the duplicate count reached so far.
				logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] Could not cleanse stub data: "+e.getClass()+": "+e.getMessage());
				// Frames are logged until max drops below zero: the counts 3, 2, 1, 0 and -1 are
				// checked after each frame, so at most five frames are logged.
				int max = 3;
				for (StackTraceElement el : e.getStackTrace()) {
					logging.log("iw.test.suite.generator", Level.ERROR, el.toString());
					if (max-- < 0) break;
				}
			}
			
			// With one instance left, that instance is always index 0. Its input is replaced by an
			// empty pipeline because it is the default.
			if (nonDuplicateCount == 1) {
				// Only one stub recording left; clear it out because it is the default
				ifile = new File(instanceFiles[0],"test-input.xml");
				try {
					coder.writeToFile(ifile, IDataFactory.create());
					logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] single stub instance left: removing contents of "+ifile.getPath());
				} catch (IOException e) {
					logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] Could write empty pipeline to "+ifile);
				}				
			} else if (nonDuplicateCount > 1) {
				// With several instances left, a 'default' instance is added. It has an empty
				// input and a copy of the output, or else the error, of the last surviving
				// instance.
				File defaultsDir = new File(stubDirectory,"default");
				
				// Create default stub: the stub data at the last remaining position with an empty input.
				if (defaultsDir.mkdir()) {
					logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] Created "+defaultsDir);
					try {
	   					File df = new File(defaultsDir,"test-input.xml");
						coder.writeToFile(df, IDataFactory.create());
						logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] Created "+df);
						int last = instanceFiles.length-1;
						while (! instanceFiles[last].exists()) last--;
						File ef = new File(instanceFiles[last],"test-output.xml");
						
						if (! ef.exists())
							ef = new File(instanceFiles[last],"test-error.xml");
							
						if (ef.exists()) {
							File df2 = new File(defaultsDir,ef.getName());
							FileUtils.copyFile(ef, df2);
							logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] Copied "+df2);
						}
					} catch (IOException e) {
						logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] Could not create 'default' files: "+e.getClass().getName()+": "+e.getMessage());
					}
				} else {
					logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] Could not create directory '"+defaultsDir+"'"); 
				}
				// Renumbering runs even when creating the default files failed, so the surviving
				// numbered instances still close their gaps.
				renumberInstanceDirs(stubDirectory);
			}
			logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata]   End: "+stubDirectory.getPath());
		} else {
			logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] Cannot proceed: "+stubDirectory.getPath()+"  does not exist");
		}
	}

	/**
	 * Renames the instance directories in sorted order to 00001, 00002 and so on. For example,
	 * 00001, 00003 and 00004 become 00001, 00002 and 00003. Each target name is free because it is
	 * never larger than the current name. The first failed rename stops the renumbering.
	 */
	private static void renumberInstanceDirs(File stubDirectory) {
		// Create sorted list of directories
		File[] instanceDirs = stubDirectory.listFiles(new InstanceDirFilter());
		int i = 0;
		Arrays.sort(instanceDirs);
		for (File id : instanceDirs) {
			String newName = String.format("%05d", (i+1));
			if (! id.getName().equals(newName)) {
				File newDir = new File(stubDirectory,newName);
				boolean bRenamed = id.renameTo(newDir);
				if (! bRenamed) {
					logging.log("iw.test.suite.generator", Level.ERROR, "[cleanse-stubdata] Could not rename '"+id.getName()+"' to '"+newName+"': quiting renumbering dynamic stub instance directories.");
					break;
				} else {
					logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] Renamed '"+id.getName()+"' to '"+newName+"'");
				}
			} else {
				logging.log("iw.test.suite.generator", Level.DEBUG, "[cleanse-stubdata] Skipping renaming of '"+id.getName()+"': same name");
			}
			i++;
		}
	}


	/**
	 * Returns only whether dir itself was deleted. A child that cannot be deleted leaves dir
	 * non-empty, so the result is then false.
	 */
	private static boolean deleteRecursively(File dir) {
		boolean bRemoved = false;
		if ( dir != null && dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File chf : files) {
					deleteRecursively(chf);
				}
			}
			bRemoved = dir.delete();
		}
		return bRemoved;
	}

}
