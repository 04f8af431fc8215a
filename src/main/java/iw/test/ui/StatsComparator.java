/*
 * Uses String.compareTo, so ordering is case-sensitive: uppercase names sort before lowercase
 * ones.
 */
package iw.test.ui;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Comparator;

/**
 * Orders package statistics by package name.
 */
final class StatsComparator implements Comparator<IData> {
    @Override
    public int compare(IData stats1, IData stats2) {
        return new IDataMap(stats1).getAsString("package").compareTo(new IDataMap(stats2).getAsString("package"));
    }
}
