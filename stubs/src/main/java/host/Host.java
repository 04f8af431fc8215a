// Stand-in for the webMethods Integration Server itself: this host plays the server's part. It loads the
// packages of a server directory (the working directory) and the Java services of IwTest and of the
// IwTestAgent stand-in into the in-memory namespace, then runs the invocations it reads from standard input.
package host;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Host {
	static final String[] IWTEST_CLASSES = { "iw.test.alias", "iw.test.config", "iw.test.generate.service", "iw.test.ui.testsuite" };
	static final String[] AGENT_CLASSES = { "iw.test.agent.config", "iw.test.agent.logging", "iw.test.agent.manage.testrun", "iw.test.execution.pub" };

	private Host() {
	}

	// loads packages/<name>/ of the working directory, then the Java services of IwTest and IwTestAgent
	public static void load() throws Exception {
		File[] packages = new File("packages").listFiles(File::isDirectory);
		if (packages != null) {
			Arrays.sort(packages);
			for (File dir : packages) {
				loadPackage(dir);
			}
		}
		registerJavaServices("IwTest", IWTEST_CLASSES);
		// the server starts the package's own work as it loads it: admin's static block starts the update check
		Class.forName("iw.test.admin", true, Host.class.getClassLoader());
		// the IwTestAgent stand-in answers where the IwTestAgent package is installed
		if (PackageManager.getPackage("IwTestAgent") != null) {
			registerJavaServices("IwTestAgent", AGENT_CLASSES);
		}
	}

	private static void loadPackage(File dir) throws Exception {
		Values manifest = new Values();
		manifest.put("enabled", "yes");
		File manifestFile = new File(dir, "manifest.v3");
		if (manifestFile.isFile()) {
			new IDataMap(manifest).putAll(new IDataMap(new IDataXMLCoder().readFromFile(manifestFile)));
		}
		Package pkg = PackageManager.createPackage(dir.getName(), manifest);
		loadNodes(pkg, new File(dir, "ns"), "");
	}

	// a folder holding node.ndf and no sub folders is a service; any other folder is an interface
	private static void loadNodes(Package pkg, File dir, String folder) throws Exception {
		File[] children = dir.listFiles(File::isDirectory);
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			boolean leaf = child.listFiles(File::isDirectory).length == 0;
			if (leaf && new File(child, "node.ndf").isFile()) {
				if (!folder.isEmpty()) {
					NSName name = NSName.create(folder + ":" + child.getName());
					// Only the name is registered; this stub never reads node.ndf, while the
					// server builds each service from that file.
					PackageManager.registerBaseService(pkg, new BaseService(pkg, name), false, false);
				}
			} else {
				String name = folder.isEmpty() ? child.getName() : folder + "." + child.getName();
				putFolder(pkg, name);
				loadNodes(pkg, child, name);
			}
		}
	}

	private static void putFolder(Package pkg, String folder) {
		NSName name = NSName.create(folder);
		if (Namespace.current().getNode(name) == null) {
			Namespace.current().putNode(new Interface(name), pkg);
		}
	}

	// every public static method taking one IData of the given classes, as service <class>:<method>
	private static void registerJavaServices(String packageName, String[] classNames) throws Exception {
		Package pkg = PackageManager.getPackage(packageName);
		if (pkg == null) {
			pkg = PackageManager.createPackage(packageName, new Values());
		}
		for (String className : classNames) {
			String[] parts = className.split("\\.");
			for (int i = 1; i < parts.length; i++) {
				putFolder(pkg, String.join(".", Arrays.copyOf(parts, i)));
			}
			putFolder(pkg, className);
			Class<?> cls = Class.forName(className, false, Host.class.getClassLoader());
			for (Method method : cls.getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (Modifier.isStatic(method.getModifiers()) && params.length == 1 && params[0] == IData.class) {
					NSName name = NSName.create(className + ":" + method.getName());
					PackageManager.registerBaseService(pkg, new JavaService(pkg, name, method), false, false);
				}
			}
		}
	}

	// reads "<service> [name=value ...] [@file.xml ...]" lines and prints each resulting pipeline
	public static void main(String[] args) throws Exception {
		load();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] words = line.split("\\s+");
			String service = words[0];
			try {
				IDataMap pipeline = new IDataMap(IDataFactory.create());
				for (int i = 1; i < words.length; i++) {
					if (words[i].startsWith("@")) {
						pipeline.putAll(new IDataMap(new IDataXMLCoder().readFromFile(new File(words[i].substring(1)))));
					} else {
						int eq = words[i].indexOf('=');
						if (eq <= 0) {
							throw new IllegalArgumentException("Not name=value or @file: " + words[i]);
						}
						pipeline.put(words[i].substring(0, eq), words[i].substring(eq + 1));
					}
				}
				IData result = Service.doInvoke(NSName.create(service), pipeline.getIData());
				ByteArrayOutputStream xml = new ByteArrayOutputStream();
				new IDataXMLCoder().encode(xml, result);
				System.out.println("== " + service);
				System.out.write(xml.toByteArray());
			} catch (Exception e) {
				System.out.println("!! " + service + ": " + e);
			}
			System.out.flush();
		}
		// the server's timers (the update check) end with it
		System.exit(0);
	}
}
