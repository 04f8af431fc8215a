/*
 * Accepts file names starting with iwtest.log or iwtest-agent.log, but not ones ending in .zip.
 */
package iw.test;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter
{
	@Override
	public final boolean accept(File dir, String name) {
		if ((name.startsWith("iwtest.log") || name.startsWith("iwtest-agent.log")) && !name.endsWith(".zip"))
			return true;
		else
			return false;
	}
}
