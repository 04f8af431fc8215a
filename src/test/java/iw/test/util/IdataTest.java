/*
 * Tests idata path access. getValue follows slash-separated keys and [n] indexes into IData
 * arrays, and gives null for an index or key that is not there. setValue writes into the nested
 * documents, creating any that are missing.
 */
package iw.test.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.jupiter.api.Test;

class IdataTest {
	@Test
	void pathsReachIntoArrayElementsAndSetCreatesDocuments() {
		IData tc = IDataFactory.create(new Object[][] {{"name", "b"}});
		IData doc = IDataFactory.create(new Object[][] {{"test-suite", IDataFactory.create(new Object[][] {{"test-cases", new IData[] {IDataFactory.create(), tc}}})}});
		assertEquals("b", idata.getValue(doc, "test-suite/test-cases[1]/name"));
		assertNull(idata.getValue(doc, "test-suite/test-cases[2]/name"));
		assertNull(idata.getValue(doc, "test-suite/missing/name"));

		idata.setValue(doc, "test-suite/test-cases[1]/disabled", "true");
		// Reading tc itself shows that setValue changed the array element in place.
		assertEquals("true", idata.getValue(tc, "disabled"));
		idata.setValue(doc, "test-suite/options/retries", "3");
		assertEquals("3", idata.getValue(doc, "test-suite/options/retries"));
	}
}
