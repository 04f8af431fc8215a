// Stand-in for the IwTestAgent package's service iw.test.execution.pub:execute (runs a test suite).
package iw.test.execution;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

public final class pub {
	private pub() {
	}

	// iw.test.execution.pub:execute: with definition-only the pipeline (test-suite, base-dir) is the answer
	public static void execute(IData pipeline) throws ServiceException {
		// Unlike IwTestAgent, this stub runs no suite.
		if (!"true".equals(new IDataMap(pipeline).getAsNonEmptyString("definition-only"))) {
			throw new ServiceException("Running a test suite is the work of IwTestAgent and not part of this stand-in");
		}
	}
}
