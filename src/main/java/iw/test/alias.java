/*
 * Keeps the semicolon-separated alias list stored under ui.resource.aliases in config, where each
 * entry is a name or name:qualifier. add, remove, list and getRemoteThisAlias read their input
 * from the service pipeline through IDataMap, and the ones that change the list report back as
 * $success and $message strings. Reads go through getAliases or config.getProperties. Every change
 * is written back as a whole by saveAliases, which passes the joined string to
 * config.setResourceAliases. add first checks the name against the server's remote aliases, and
 * remove calls environment.removeAlias before saving.
 */
package iw.test;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class alias
{

	// ---( server methods )---

	/**
	 * @param inData the service input
	 */
	public static final void add(IData inData)
	{
		IDataMap inputs = new IDataMap(inData);

		String input = inputs.getAsNonEmptyString("alias");
		if (input == null) {
			inputs.put("$success", "false");
			inputs.put("$message", String.format(logging.getMessage("al4")));
			logging.log("iw.test.admin", Level.ERROR, String.format(logging.getMessage("al4")));
		} else {
			try {
				// For input peer1:remote, alias is peer1 and qualifier is remote; without a colon
				// the qualifier is null. The full input string, not just these parts, is what gets
				// stored.
				String[] parts = input.split(":");
				String alias = parts[0];
				String qualifier = parts.length > 1 ? parts[1] : null;

				// alias must exist
				if (!isServerAlias(alias)) {
					inputs.put("$success", "false");
					inputs.put("$message", String.format(logging.getMessage("al2"), alias));
					logging.log("iw.test.admin", Level.ERROR, String.format(logging.getMessage("al2"), alias));
				} else {
					// get existing aliases
					String aliasesStr = config.getProperties().getProperty("ui.resource.aliases");
					// getProperties applies defaults, so this is at least an empty string, which
					// splits into one empty element that the length check below skips.
					String[] aliases = aliasesStr.split(";");
					
					// build a new set, without any other entries with the same name (servername:myalias replaces any myalias)
					Set<String> aliasesNew = new HashSet<String>();
					// The new entry goes in first, and the loop keeps an existing entry only if
					// its name differs. With stored peer1;peer2:x and input peer1:y, the result
					// holds peer1:y and peer2:x.
					if (qualifier != null) aliasesNew.add(input);
					else aliasesNew.add(alias);
					for (String s : aliases) {
						if (s.length() > 0 && !s.split(":")[0].equals(alias)) {
							aliasesNew.add(s);
						}
					}
				
					// save the new alias set and notify the user
					saveAliases(aliasesNew);
					inputs.put("$success", "true");
					inputs.put("$message", String.format(logging.getMessage("al1"), alias));
					logging.log("iw.test.admin", Level.INFO, String.format(logging.getMessage("al1"), alias));
				}
				
			} catch (Exception e) {
				// An exception here, including a failed remote-alias lookup, is reported with its
				// message, and the stored list is not changed before saveAliases runs.
				inputs.put("$success", "false");
				inputs.put("$message", String.format(logging.getMessage("al3"), e.getMessage()));
				logging.log("iw.test.admin", Level.ERROR, String.format(logging.getMessage("al3"), e.getMessage()));
			}
		}
	}

	/**
	 * @param inData the service input
	 */
	public static final void getRemoteThisAlias(IData inData)
	{
		// Looks up the qualifier stored for a name: with entries peer1;peer2:x and alias peer2,
		// remote-this-alias becomes x.
		IDataMap inputs = new IDataMap(inData);

		// "" means no remote-this-alias found
		String s = "";
		
		String alias = inputs.getAsNonEmptyString("alias");
		if (alias != null) {
			String[] aliases = getAliases();
			for (String entry : aliases) {
				String[] parts = entry.split(":");
				// Only two-part entries can match; a bare name or an entry with more colons is
				// passed over and the search goes on.
				if (parts.length == 2 && parts[0].equals(alias)) {
					s = parts[1];
					break;
				}
			}
		}
		// The key is always written, and it is empty when the alias is missing or unmatched.
		inputs.put("remote-this-alias", s);
	}

	/**
	 * @param inData the service input
	 */
	public static final void list(IData inData)
	{
		// Returns the stored entries as they are, qualifiers included, in stored order.
		IDataMap inputs = new IDataMap(inData);
		inputs.put("aliases", getAliases());
	}

	/**
	 * This method can be used to remove aliases.
	 * 
	 * @param inData the service input
	 */
	public static final void remove(IData inData)
	{
		// Unlike add, this does not check the name against the server's remote aliases; any
		// qualifier in the input is dropped, and every entry with that name is removed.
		IDataMap inputs = new IDataMap(inData);

		String alias = inputs.getAsNonEmptyString("alias");
		if (alias == null) {
			inputs.put("$success", "false");
			inputs.put("$message", String.format(logging.getMessage("al7")));
		} else {
			String[] parts = alias.split(":");
			String name = parts[0];
			
			// get existing aliases
			String aliasesStr = config.getProperties().getProperty("ui.resource.aliases");
			String[] aliases = aliasesStr.split(";");
			
			// build new set, without this one
			Set<String> aliasesNew = new HashSet<String>();
			for (String s : aliases) {
				if (!s.split(":")[0].equals(name)) {
					aliasesNew.add(s);
				}
			}

			try {
				// The environment entry is removed first; if that throws ServiceException, the
				// alias list is not saved and the failure message carries the exception text.
				environment.removeAlias(name);

				// save new aliases
				saveAliases(aliasesNew);

				// inform user
				inputs.put("$success", "true");
				String message = String.format(logging.getMessage("al5"), name);
				inputs.put("$message", message);
				logging.log("iw.test.admin", Level.INFO, message);

			} catch (ServiceException e) {
				inputs.put("$success", "false");
				inputs.put("$message", String.format(logging.getMessage("al6"), name, e.getMessage()));
			}
		}
	}

	// --- <<IS-START-SHARED>> ---

  public static String[] getAliases()
  {
  	// Splits the property on semicolons; a null or empty property yields an empty array rather
  	// than one empty entry.
  	ArrayList<String> list = new ArrayList<String>();

		String allAliases = config.getProperties().getProperty("ui.resource.aliases");
  	if (allAliases != null && allAliases.length() > 0) {
  		String[] aliases = allAliases.split(";");
  		for(String s : aliases) {
  			list.add(s);
  		}
  	}
		String[] arr = new String[list.size()];
		return list.toArray(arr);
  }

	/**
	 * Joins entries with semicolons and strips the trailing one, so {a, b:c} becomes a;b:c, and an
	 * empty set saves an empty string. Order follows HashSet iteration, so the stored order can
	 * change with each save.
	 */
	private static void saveAliases(Set<String> aliases) {
		StringBuffer str = new StringBuffer();
		for (String s : aliases) {
			str.append(s);
			str.append(";");
		}
		if (aliases.size() > 0) {
			str.deleteCharAt(str.length() - 1);
		}

		// setResourceAliases also rewrites the whole config file.
		config.setResourceAliases(str.toString());
	}

	/**
	 * Calls wm.server.remote:getServerAliases with an empty input and compares each entry of its
	 * servers array to the name exactly, case included; invocation errors propagate to the caller.
	 */
	private static boolean isServerAlias(String aliasName) throws Exception {
		IDataMap inputs = new IDataMap(Service.doInvoke(NSName.create("wm.server.remote:getServerAliases"), IDataFactory.create()));
		String[] serverAliases = inputs.getAsStringArray("servers");
		
		boolean remotePeerAliasExists = false;
		for (String s : serverAliases) {
			if (s.equals(aliasName)) {
				remotePeerAliasExists = true;
				break;
			}
		}
		return remotePeerAliasExists;
	}
	// --- <<IS-END-SHARED>> ---
}
