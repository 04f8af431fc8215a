/*
 * Orders IData records by their name field, for sorting lists of records.
 */
package iw.test.generate;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Comparator;

final class NameComparator implements Comparator {

	public final int compare(Object object1, Object object2) {
		IData idata1 = (IData) object1;
		IData idata2 = (IData) object2;
		// String compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		return (new IDataMap(idata1)).getAsNonEmptyString("name").compareTo((new IDataMap(idata2)).getAsNonEmptyString("name"));
	}

}
