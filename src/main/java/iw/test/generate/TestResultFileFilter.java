/*
 * Accepts only regular files named test-input, test-output or test-error with an xml ending;
 * directories never pass.
 */
package iw.test.generate;

import java.io.File;
import java.io.FileFilter;

final class TestResultFileFilter implements FileFilter {

	public final boolean accept(File file) {
		if((file.isFile()) && (file.getName().matches("^test-(input|output|error).xml$")))
			return true;
		return false;
	}

}
