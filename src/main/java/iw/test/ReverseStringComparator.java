/*
 * Orders String objects descending by comparing the second against the first.
 */
package iw.test;

import java.util.Comparator;

final class ReverseStringComparator implements Comparator
{
	@Override
	public final int compare(Object o1, Object o2) {
		String s1 = (String)o1;
		String s2 = (String)o2;
		return s2.compareTo(s1);
	}
}
