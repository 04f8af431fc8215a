/*
 * On each timer run, calls admin.checkForUpdate with false.
 */
package iw.test;

import java.util.TimerTask;

final class AdminRefreshTask extends TimerTask
{
	@Override
	public final void run() {
		admin.checkForUpdate(false);
	}
}
