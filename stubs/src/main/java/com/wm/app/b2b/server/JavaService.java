// Stands in for webMethods Integration Server: a Java service, a public static method taking the pipeline.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaService extends BaseService {
	private final Method method;

	public JavaService(Package pkg, NSName name, Method method) {
		super(pkg, name);
		this.method = method;
	}

	@Override
	protected void run(IData pipeline) throws Exception {
		try {
			method.invoke(null, pipeline);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}
}
