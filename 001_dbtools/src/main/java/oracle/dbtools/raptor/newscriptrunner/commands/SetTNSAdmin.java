/*
 * Implements two commands that share the JVM system property oracle.net.tns_admin: handleEvent
 * sets or clears it for "set tns", and handleShow reads it back for "show tns". handleShow reports
 * the wallet archive location (if the context holds one), then either the TNS_ADMIN directory or
 * the lookup locations, then the sorted entries from writeEntries. For "show tnsping", each listed
 * TCP entry is also test-connected through testURL and its latency or failure is reported.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.jdbc.wallet.TNSEntry;
import oracle.dbtools.jdbc.wallet.TNSNames;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.jdbc.pool.OracleDataSource;

@Restricted(level = Restricted.Level.R4)
public class SetTNSAdmin extends CommandListener implements IShowCommand {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// The check runs on the lowered text with whitespace removed, so "set tns_admin ..."
		// matches as well. The split of the original text keeps the path's case, with "set" and
		// "tns" in the first two tokens.
		if (cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("settns")) {
			String[] parts = cmd.getSQLOrig().split(" ");
			if (parts.length < 3) {
				ctx.write(Messages.getString("TNS_USAGE"));
				return true;
			}
			// "off" stores an empty string rather than removing the property; handleShow treats
			// empty the same as unset and falls back to the lookup locations.
			if (parts[2].equalsIgnoreCase("off")) {
				System.setProperty("oracle.net.tns_admin", "");
			} else {
				StringBuilder sb = new StringBuilder();
				// Rejoins every token from index 2 with single spaces, so a path with spaces
				// survives the split. For example, "set tns C:\My Files" becomes "C:\My Files ".
				for (int i = 2; i < parts.length; i++) {
					sb.append(parts[i]).append(" ");
				}

				// The rebuilt path has a trailing space, trimmed for the check and the property.
				File f = new File(sb.toString().trim());
				// Only an existing directory is accepted; otherwise the property keeps its old
				// value and the message shows the absolute path that was tried.
				if (f.exists() && f.isDirectory()) {
					ctx.write(MessageFormat.format(Messages.getString("TNS_LOCATION"), sb.toString().trim()) + "\n");
					System.setProperty("oracle.net.tns_admin", sb.toString().trim());
				} else {
					ctx.write(MessageFormat.format(Messages.getString("TNS_INVALID"), f.getAbsolutePath()) + "\n");
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

	}

	@Override
	public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// "show tnsping" yields exactly two tokens and turns pinging on; "show tns" or extra words
		// leave it off.
		String[] bits = cmd.getSql().trim().split("\\s");
		boolean pingDB = bits.length == 2 && bits[1].equalsIgnoreCase("tnsping");
		ArrayList<TCPTNSEntry> entries = TNSHelper.getTNSEntries();
		ArrayList<String> usedLocations = new ArrayList<String>();

		// A wallet archive stored in the context supplies its own TNS names; without one, tnsNames
		// stays null and only TNSHelper entries are listed.
		TNSNames tnsNames = ctx
				.getProperty("script.runner.walletarchive.zip") != null
						? ((OracleWalletArchive) ctx
								.getProperty(
										"script.runner.walletarchive.zip"))
								.getTNSNames()
						: null;

		// Write out the wallet archive location
		if (tnsNames != null) {
			// When the archive property is set, the location property is expected to hold its URL.
			String archiveLocation = ((URL) ctx.getProperty(
					"script.runner.walletarchive.location"))
							.toString();
			String message = MessageFormat
					.format(Messages.getString("CLOUD_LOCATION"),
							archiveLocation);
			ctx.write(message);
			usedLocations.add(archiveLocation);
		}

		// Write out TNS_ADMIN location
		String tnsAdminLocation = System.getProperty("oracle.net.tns_admin");
		if (tnsAdminLocation == null || tnsAdminLocation.length() <= 0) {
			// List all possible locations; the last one is the one used
			Iterator<String> it = TNSHelper.getTNSLookupLocations().keySet().iterator();
			ctx.write("\n");
			ctx.write(underline(Messages.getString("TNS_LOOKUP_LOCATIONS"), "\n"));
			ctx.write("\n");
			int i = 1;
			while (it.hasNext()) {
				String key = it.next();
				// Every key except the last is printed with a number. With three keys, two are
				// listed as 1 and 2, and the third key's value goes only into the used list.
				if (it.hasNext()) {
					ctx.write(MessageFormat.format("{0}.  {1}\n\t{2}\n", i, key, TNSHelper.getTNSLookupLocations().get(key)));
					i++;
				} else {
					usedLocations.add(TNSHelper.getTNSLookupLocations().get(key));
				}

			}
		} else {
			String message = MessageFormat.format(Messages.getString("TNS_LOCATION"), tnsAdminLocation);
			ctx.write(message);
			usedLocations.add(tnsAdminLocation);
		}
		ctx.write("\n");
		// The singular heading is chosen only for exactly one location; a wallet plus a TNS_ADMIN
		// directory gives two and the plural heading.
		ctx.write(underline(Messages.getString(usedLocations.size() != 1 ? "TNS_LOOKUP_LOCATIONS_USED" : "TNS_LOOKUP_LOCATION_USED"), "\n"));
		ctx.write("\n");
		int i = 1;
		for (String location : usedLocations) {
			ctx.write(MessageFormat.format("{0}.  {1}\n", i, location));
			i++;
		}

		// Write out the entries
		writeEntries(ctx, entries, tnsNames, pingDB);

		return true;
	}

	@Override
	public String[] getShowAliases() {
		return new String[] { "tns", "tnsadmin", "tns_admin", "tnsping" };
	}

	@Override
	public boolean needsDatabase() {
		return false;
	}

	@Override
	public boolean inShowAll() {
		return true;
	}

	/**
	 * Looks up the JDBC Oracle Thin URL of a TNS entry and tests it
	 */
	public static String test(String entry_name) {
		// Resolves the alias through TNSHelper and reports on its JDBC URL, returning the status
		// text rather than throwing on connect errors.
		return testURL(TNSHelper.getEntry(entry_name).getJDBCUrl());
	}

	/**
	 * Tests an Oracle Thin URL
	 */
	private static String testURL(String url) {
		StringBuilder sb = new StringBuilder();
		Connection pconnection = null;
		long ping = 0;
		long start = 0;
		try {
			OracleDataSource ods = new OracleDataSource();
			ods.setURL(url);
			// Timing starts just before getConnection, so the latency covers only the connect
			// attempt.
			start = System.currentTimeMillis();
			pconnection = ods.getConnection();
			ping = System.currentTimeMillis() - start;
			sb.append("\t").append(Messages.getString("TNS_PING_DATABASE_UP")).append("\n\t");
			sb.append(MessageFormat.format(Messages.getString("TNS_PING_LATENCY"), ping));
		} catch (SQLException e) {
			int errorCode = e.getErrorCode();
			// Each recognised error code maps to its own message key; any other code is reported
			// together with the number and the URL.
			switch (errorCode) {
			case 1017:
				// Invalid credentials: the database answered, so measure the round trip
				ping = System.currentTimeMillis() - start;
				sb.append("\t");
				sb.append(Messages.getString("TNS_PING_DATABASE_UP"));
				sb.append("\n");
				sb.append("\t");
				sb.append(MessageFormat.format(Messages.getString("TNS_PING_LATENCY"), ping));
				break;
			case 12514:
				sb.append("\t");
				sb.append(Messages.getString("TNS_PING_DATABASE_DOWN"));
				break;
			case 17002:
				sb.append("\t");
				sb.append(Messages.getString("TNS_PING_LISTENER_DOWN"));
				break;
			case 17067:
				sb.append("\t");
				sb.append(MessageFormat.format(Messages.getString("TNS_PING_INVALID_CONNECT_URL"), url));
				break;
			default:
				sb.append("\t");
				sb.append(MessageFormat.format(Messages.getString("TNS_PING_CONNECT_ERROR"), errorCode, url));
				break;
			}
		} finally {
			// A failure while closing is ignored so it does not replace the status text already
			// built.
			try {
				if (pconnection != null) {
					pconnection.close();
				}
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}

	private void writeEntries(ScriptRunnerContext ctx, ArrayList<TCPTNSEntry> entries, TNSNames walletTNSNames, boolean pingDB) {
		ctx.write("\n");
		ctx.write(underline(Messages.getString("TNS_LOOKUP_AVAILABLE"), "\n"));
		ctx.write("\n");
		
		// The TreeMap orders output by name (case-sensitive order), while upperAliases removes
		// duplicates ignoring case.
		TreeMap<String, Object> availableEntries = new TreeMap<String, Object>();
		TreeSet<String> upperAliases = new TreeSet<String>();

		// Start with the wallet names
		if (walletTNSNames != null) {
			// Wallet entries go in first, so a file entry whose name differs only in case is
			// skipped. For example, wallet "db_high" hides file "DB_HIGH".
			for (String tnsName : walletTNSNames.nsNames()) {
				TNSEntry tnsEntry = walletTNSNames.getTNSEntry(tnsName);
				upperAliases.add(tnsName.toUpperCase());
				availableEntries.put(tnsName, tnsEntry);
			}
		}

		// Lastly grab the remaining entries
		for (TCPTNSEntry tnsEntry : entries) {
			String tnsName = tnsEntry.getName();
			String upperTNSName = tnsName.toUpperCase();
			if (!upperAliases.contains(upperTNSName)) {
				upperAliases.add(upperTNSName);
				availableEntries.put(tnsName, tnsEntry);
			}
		}

		// Write out the connect strings
		for(Map.Entry<String, Object> entry : availableEntries.entrySet()) {
			ctx.write(entry.getKey() + "\n");
			// Only TCPTNSEntry values carry a JDBC URL here, so other wallet entries are listed
			// without a ping.
			if(pingDB && entry.getValue() instanceof TCPTNSEntry) {
				ctx.write(testURL(((TCPTNSEntry)entry.getValue()).getJDBCUrl()) + "\n");
			}
		}
	}

	/**
	 * Creates an underline of the given text, separated from the text by the
	 * given alignment string
	 */
	private String underline(String text, String alignment) {
		// Returns the text, the alignment string, then one dash per character of the text. For
		// example, "Abc" with "\n" gives "Abc\n---".
		StringBuilder sb = new StringBuilder(text);
		sb.append(alignment);
		char[] array = new char[text.length()];
		Arrays.fill(array, '-');
		sb.append(new String(array));
		return sb.toString();
	}
}
