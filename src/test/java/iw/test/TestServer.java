package iw.test;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSName;

import java.io.File;

import org.apache.commons.io.FileUtils;

// The stand-in server for the tests: the working directory (target/test-server) as a fresh copy of
// stubs/server, loaded as the host loads it.
public final class TestServer {
	/**
	 * The working directory. reset() empties it, so tests must run with it set to a scratch
	 * folder.
	 */
	public static final File DIR = new File("").getAbsoluteFile();

	public static void reset() throws Exception {
		FileUtils.cleanDirectory(DIR);
		FileUtils.copyDirectory(new File(System.getProperty("stubs.dir"), "server"), DIR);
	}

	public static void start() throws Exception {
		reset();
		host.Host.load();
	}

	// invokes the service as the host does, on a pipeline of the given name/value pairs
	public static IDataMap invoke(String service, Object... nameValues) throws Exception {
		IDataMap pipeline = new IDataMap();
		for (int i = 0; i < nameValues.length; i += 2) {
			// nameValues must have an even length. A name without a value throws
			// ArrayIndexOutOfBoundsException.
			pipeline.put((String) nameValues[i], nameValues[i + 1]);
		}
		Service.doInvoke(NSName.create(service), pipeline.getIData());
		// The service writes its outputs into this same pipeline.
		return pipeline;
	}
}
