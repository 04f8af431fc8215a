/*
 * Tests pub.compare, which compares an expected and an actual IData cursor, adds one path-tagged
 * entry to the errors list for each difference and returns whether they matched. After the path
 * prefix, it takes two flags, the errors list and a set of paths to ignore.
 */
package iw.test.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CompareTest {
	/**
	 * Builds {order: {value, <extra>: "x", rows: [{id: "0"} … {id: rows-1}]}}, so differences can
	 * be placed in a value, a key and an array length.
	 */
	static IData doc(String value, String extra, int rows) {
		IData[] array = new IData[rows];
		for (int i = 0; i < rows; i++) {
			array[i] = IDataFactory.create(new Object[][] {{"id", String.valueOf(i)}});
		}
		return IDataFactory.create(new Object[][] {{"order", IDataFactory.create(new Object[][] {{"value", value}, {extra, "x"}, {"rows", array}})}});
	}

	@Test
	void reportsEachDifferenceWithItsPath() {
		ArrayList<Object> errors = new ArrayList<Object>();
		assertTrue(pub.compare(doc("1", "a", 2).getCursor(), doc("1", "a", 2).getCursor(), "", false, false, errors, null));
		assertFalse(pub.compare(doc("1", "a", 2).getCursor(), doc("2", "b", 1).getCursor(), "", false, false, errors, null));
		// One list serves both calls; a total of four shows that the equal documents added
		// nothing. The four are value 1 against 2, key a only in expected, key b only in actual,
		// and rows arrays of 2 and 1 elements.
		assertEquals(4, errors.size(), errors.toString());
		assertTrue(errors.toString().contains("/order/value"));
		assertTrue(errors.toString().contains("/order/a"));
		assertTrue(errors.toString().contains("/order/b"));
		assertTrue(errors.toString().contains("/order/rows"));
	}

	@Test
	void optionsLeaveOutDataTypeExtraKeysAndIgnoredPaths() {
		ArrayList<Object> errors = new ArrayList<Object>();
		IData expected = IDataFactory.create(new Object[][] {{"count", "3"}, {"time", "1"}});
		IData actual = IDataFactory.create(new Object[][] {{"count", 3}, {"time", "2"}, {"extra", "x"}});
		assertTrue(pub.compare(expected.getCursor(), actual.getCursor(), "", true, true, errors, Set.of("/time")), errors.toString());
		// Only the fourth argument changes from the passing call, so the String "3" against the
		// Integer 3 is what makes this fail.
		assertFalse(pub.compare(expected.getCursor(), actual.getCursor(), "", false, true, errors, Set.of("/time")));
	}
}
