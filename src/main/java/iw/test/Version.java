/*
 * Holds a version string and, when it has the form digits.digits.digits, its numeric parts,
 * ordering versions by major, then minor, then patch.
 */
package iw.test;

public final class Version implements Comparable
{
	private int major;
	private int minor;
	private int patch;
	private String versionString;

	public Version(String str) {
		versionString = str;
		// Any other form, such as "1.2" or "1.2.3-beta", leaves every part at 0, so it compares
		// equal to 0.0.0.
		if (str.matches("^\\d+\\.\\d+\\.\\d+$")) {
			String[] parts = str.split("\\.");
			major = Integer.parseInt(parts[0]);
			minor = Integer.parseInt(parts[1]);
			patch = Integer.parseInt(parts[2]);
		} else {
			// unparsable versions are kept as 0.0.0
		}
	}

	public final int compareVersion(Version v) {
		if (major == v.major && minor == v.minor && patch == v.patch) {
			// same version
			return 0;
		} else if (major > v.major || major == v.major && minor > v.minor || major == v.major && minor == v.minor && patch > v.patch) {
			// this version > other version
			return 1;
		} else {
			// Reached when the first differing part is smaller, e.g. 1.4.9 against 1.5.0 gives -1.
			return -1;
		}

	}

	@Override
	public final String toString() {
		return versionString;
	}

	@Override
	public final int compareTo(Object v2) {
		return compareVersion((Version) v2);
	}
}
