/*
 * Reads each directory's metadata through service and compares its id with every candidate's id.
 * Read failures are logged as warnings and count as not duplicate.
 */
package iw.test.generate;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.logging;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

// Accepts directories whose metadata id matches the id of one of the candidates.
final class DuplicateIdFilter implements FileFilter {

	/**
	 * Stored by reference as given; accept reads it on every call.
	 */
	private IData[] candidates;

	DuplicateIdFilter(IData[] candidates) {
		this.candidates = candidates;
	}

	public final boolean accept(File file) {
		IData meta;
		IDataMap map;
		String fileId;
		boolean duplicate = false;
		if(file.isDirectory()) {
			try {
				// Directories without metadata return false without checking candidates.
				if((meta = service.readMetaData(file)) != null) {
					map = new IDataMap(meta);
					fileId = map.getAsNonEmptyString("id");
					for(IData candidate : this.candidates) {
						map = new IDataMap(candidate);
						String candidateId = map.getAsNonEmptyString("id");
						// A candidate without an id never matches, and the loop keeps scanning
						// after a match.
						if((candidateId != null) && (candidateId.equals(fileId)))
							duplicate = true;
					}
				}
			} catch(IOException ioe) {
				service.log(Level.WARN, String.format(logging.getMessage("gn34"), file.getPath(), "/", file.getName()));
			}
		}
		// Every file is traced, including non-directories, which always return false.
		service.log(Level.TRACE, String.format(logging.getMessage("gn35"), file.getName(), duplicate));
		return duplicate;
	}

}
