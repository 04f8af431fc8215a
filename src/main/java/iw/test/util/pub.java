package iw.test.util;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public final class pub
{
	// Invokes the service on this server, or through pub.remote:invoke when the pipeline holds a remote $alias.
	// Outputs are put into the given pipeline; failures are reported in $success and $message.
	public static void invoke(String service, IData pipeline) {
		IDataMap map = new IDataMap(pipeline);
		String alias = map.getAsNonEmptyString("$alias");
		boolean remote = alias != null && !alias.equals("(local)");
		try {
			if (remote) {
				map.put("$service", service);
			}
			Service.doInvoke(NSName.create(remote ? "pub.remote:invoke" : service), pipeline);
		} catch (Exception e) {
			map.put("$success", "false");
			map.put("$message", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		if (remote) {
			map.remove("$service");
			map.put("$alias", alias);
		}
	}
}
