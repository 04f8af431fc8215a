/*
 * Tests the iw.test.alias services against the test server: adding, listing, looking up and
 * removing resource aliases, checked by reading back the ui.resource.aliases property and the
 * environment settings in config. The server starts once for the whole class, and each test begins
 * with no stored aliases, so the tests do not depend on their order.
 */
package iw.test;

import static iw.test.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.softwareag.util.IDataMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AliasTest {
	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	@BeforeEach
	void noAliases() {
		// Clearing the aliases before each test keeps one test's additions out of the next. The
		// refusal test expects the empty string that this leaves behind.
		config.setResourceAliases("");
	}

	@Test
	void addStoresAliasAndPlainNameReplacesQualifiedOne() throws Exception {
		assertEquals("true", invoke("iw.test.alias:add", "alias", "qa:remote-qa").get("$success"));
		assertEquals("qa:remote-qa", config.getProperties().getProperty("ui.resource.aliases"));
		// Adding plain qa after qa:remote-qa leaves only qa stored, so a name is kept once,
		// whatever qualifier it had.
		assertEquals("true", invoke("iw.test.alias:add", "alias", "qa").get("$success"));
		assertEquals("qa", config.getProperties().getProperty("ui.resource.aliases"));
	}

	@Test
	void addRefusesAliasTheServerDoesNotKnow() throws Exception {
		IDataMap out = invoke("iw.test.alias:add", "alias", "prod");
		assertEquals("false", out.get("$success"));
		assertEquals(String.format(logging.getMessage("al2"), "prod"), out.get("$message"));
		assertEquals("", config.getProperties().getProperty("ui.resource.aliases"));
	}

	@Test
	void getRemoteThisAliasAnswersTheQualifier() throws Exception {
		invoke("iw.test.alias:add", "alias", "qa:remote-qa");
		assertEquals("remote-qa", invoke("iw.test.alias:getRemoteThisAlias", "alias", "qa").get("remote-this-alias"));
		// An alias that is not stored gives an empty string here, not null.
		assertEquals("", invoke("iw.test.alias:getRemoteThisAlias", "alias", "other").get("remote-this-alias"));
	}

	@Test
	void listAnswersStoredAliases() throws Exception {
		// Aliases are stored separated by semicolons; list keeps their order and any qualifier
		// after the colon.
		config.setResourceAliases("qa;dev:x");
		assertArrayEquals(new String[] {"qa", "dev:x"}, invoke("iw.test.alias:list").getAsStringArray("aliases"));
	}

	@Test
	void removeDropsAliasAndItsEnvironmentSetting() throws Exception {
		config.setResourceAliases("qa:remote-qa;dev");
		config.setEnvironmentProperty("qa", "http://localhost:5555");
		assertEquals("true", invoke("iw.test.alias:remove", "alias", "qa").get("$success"));
		assertEquals("dev", config.getProperties().getProperty("ui.resource.aliases"));
		assertNull(config.getEnvironmentProperty("qa"));
	}
}
