/*
 * Removes the environment property stored under the given alias, through config.
 */
package iw.test;

import com.wm.app.b2b.server.ServiceException;

public final class environment
{
	public static void removeAlias(String alias) throws ServiceException {
		config.removeEnvironmentProperty(alias);
	}
}
