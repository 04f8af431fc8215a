/*
 * Read-only holder of a package name and three flags that the constructor sets once;
 * admin.getStatus fills it to report whether the agent package is loaded, version-matched and
 * disabled.
 */
package iw.test;

public final class AdminStatus
{
	private String name;
	private boolean available;
	private boolean valid;
	private boolean locked;

	public AdminStatus(String name, boolean available, boolean valid, boolean locked) {
		this.name = name;
		this.available = available;
		this.valid = valid;
		this.locked = locked;
	}

	public String getName() {
		return name;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isLocked() {
		return locked;
	}
}
