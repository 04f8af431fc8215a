// Stand-in for the IwTestAgent package's services iw.test.agent.manage.testrun:list/get/remove (the recorded runs).
package iw.test.agent.manage;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class testrun {
	private testrun() {
	}

	// iw.test.agent.manage.testrun:list: the recorded runs of service-name
	public static void list(IData pipeline) throws ServiceException {
		IDataMap map = new IDataMap(pipeline);
		String serviceName = serviceName(map);
		List<IData> runs = new ArrayList<>();
		for (File run : subdirs(serviceDir(serviceName))) {
			IDataMap entry = new IDataMap();
			entry.put("id", run.getName());
			runs.add(entry.getIData());
		}
		IDataMap service = new IDataMap();
		service.put("name", serviceName);
		service.put("runs", runs.toArray(new IData[0]));
		map.put("services", new IData[] { service.getIData() });
	}

	// iw.test.agent.manage.testrun:get: one recorded run with its stubbed service calls
	public static void get(IData pipeline) throws ServiceException {
		IDataMap map = new IDataMap(pipeline);
		String serviceName = serviceName(map);
		String runId = map.getAsNonEmptyString("service-run-id");
		File runDir = runDir(serviceName, runId);
		try {
			IDataMap run = readFiles(runDir);
			run.put("id", runId);
			List<IData> stubs = new ArrayList<>();
			for (File stubDir : subdirs(runDir)) {
				String name = stubDir.getName();
				if (!name.startsWith("stub-") || name.lastIndexOf('.') < 0) {
					continue;
				}
				name = name.substring("stub-".length());
				int dot = name.lastIndexOf('.');
				List<IData> instances = new ArrayList<>();
				for (File instanceDir : subdirs(stubDir)) {
					instances.add(readFiles(instanceDir).getIData());
				}
				IDataMap stub = new IDataMap();
				stub.put("service", name.substring(0, dot) + ":" + name.substring(dot + 1));
				stub.put("instances", instances.toArray(new IData[0]));
				stubs.add(stub.getIData());
			}
			run.put("stubs", stubs.toArray(new IData[0]));
			map.put("service-run", run.getIData());
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	// iw.test.agent.manage.testrun:remove: deletes one recorded run
	public static void remove(IData pipeline) throws ServiceException {
		IDataMap map = new IDataMap(pipeline);
		try {
			FileUtils.deleteDirectory(runDir(serviceName(map), map.getAsNonEmptyString("service-run-id")));
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	private static String serviceName(IDataMap map) throws ServiceException {
		String serviceName = map.getAsNonEmptyString("service-name");
		if (serviceName == null) {
			throw new ServiceException("Missing input: service-name");
		}
		return serviceName;
	}

	private static File serviceDir(String serviceName) {
		String location = iw.test.agent.config.get("record.storage.location", "pipeline");
		return new File(location, serviceName.replace(':', '.'));
	}

	private static File runDir(String serviceName, String runId) throws ServiceException {
		File dir = runId == null ? null : new File(serviceDir(serviceName), runId);
		if (dir == null || runId.contains("/") || runId.contains("\\") || runId.startsWith(".") || !dir.isDirectory()) {
			throw new ServiceException("Unknown run of " + serviceName + ": " + runId);
		}
		return dir;
	}

	// the sub folders of dir by name; none when dir does not exist
	private static File[] subdirs(File dir) {
		File[] dirs = dir.listFiles(File::isDirectory);
		if (dirs == null) {
			return new File[0];
		}
		Arrays.sort(dirs);
		return dirs;
	}

	// input, output and error of a recording folder (test-<kind>.xml), those that exist
	private static IDataMap readFiles(File dir) throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		IDataMap result = new IDataMap();
		for (String kind : new String[] { "input", "output", "error" }) {
			File file = new File(dir, "test-" + kind + ".xml");
			if (file.isFile()) {
				result.put(kind, coder.readFromFile(file));
			}
		}
		return result;
	}
}
