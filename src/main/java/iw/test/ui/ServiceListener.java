package iw.test.ui;

import com.wm.app.b2b.server.PackageListener;

/**
 * Marks changed packages dirty for the test suite registry and the statistics.
 */
final class ServiceListener implements PackageListener {
    @Override
    public void packageChanged(String pkg) {
        // Deleting a node ends up here, so the next suite list leaves it out.
        testsuite.registerDirtyPackage(pkg, null);
        testsuite.statsDirtyPackages.add(pkg);
    }
}
