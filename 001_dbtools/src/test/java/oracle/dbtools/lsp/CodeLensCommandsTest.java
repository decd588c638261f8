package oracle.dbtools.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

class CodeLensCommandsTest {
	// the servers' databases may still be open when the class ends
	@TempDir(cleanup = CleanupMode.NEVER)
	static Path databases;

	@BeforeAll
	static void standIn() {
		System.setProperty("oracle.standin.dir", databases.toString());
	}

	static String connect(String service) {
		return "connect hr/hr@\"jdbc:oracle:thin:@localhost:1521/" + service + "\"\n";
	}

	/** runs the lens with that index in the document's lenses */
	static String run(LspClient client, String uri, int index) {
		return client.request("workspace/executeCommand", "{\"command\":\"dbtools.codeLens\",\"arguments\":[\"" + uri + "\",\"" + index + "\"]}");
	}

	/** the client sends the document's new text */
	static void change(LspClient client, String uri, String text) {
		client.notify("textDocument/didChange", "{\"textDocument\":{\"uri\":\"" + uri + "\"},\"contentChanges\":[{\"text\":\""
				+ oracle.dbtools.parser.json.Util.sugarcoatText(text) + "\"}]}");
	}

	@Test
	void sqlLenses() throws Exception {
		try (LspClient client = new LspClient()) {
			client.request("initialize", "{\"rootUri\":\"file:///ws\"}");
			String uri = "file:///ws/s.sql";
			client.open(uri, connect("lenses") + "create table emp(id number(10), name varchar2(20));\ninsert into emp values (1, 'Anné, A');\n"
					+ "select * from emp;\nset grid json\nset grid insert\nset autocommit off\nselect value from emp;\n"
					+ "select sum(x) from system_range(1, 2000000000);\nselect sum(x) from system_range(1, 10000000);\n");
			client.open("file:///ws/w.sql", "select 1 from dual;\n");
			run(client, uri, 5);
			client.await("window/showMessage", "Not connected");

			run(client, uri, 1);
			client.await("\"newText\":\"connect hr@\\\"jdbc:oracle:thin:@localhost:1521/lenses\\\"\\n\\n\\n- Tables:");
			Connection conn = (Connection) client.server.getLastConnection();
			assertNotNull(conn);
			run(client, uri, 3);
			client.await("Statement finished");
			client.received.clear();
			run(client, uri, 4);
			client.await("Statement finished");
			run(client, uri, 5);
			client.await("file:///ws/s.sql.output.csv", "\"newText\":\"ID,NAME\\n1,\\\"Anné, A\\\"\\n\"");
			// finished, the statement and the query show their normal titles again
			client.await("Query finished");
			String lenses = client.request("textDocument/codeLens", LspClient.doc(uri));
			assertFalse(lenses.contains("Cancel"), lenses);

			run(client, uri, 6);
			run(client, uri, 5);
			client.await("file:///ws/s.sql.output.json", "\\\"NAME\\\": \\\"Anné, A\\\"");
			run(client, uri, 7);
			run(client, uri, 5);
			client.await("file:///ws/s.sql.output.sql", "insert into EMP (ID,NAME) values (1,'Anné, A');");
			for (int i = 0; i < 50 && client.server.parsers.get("\"file:///ws/s.sql.output.sql\"") == null; i++) {
				Thread.sleep(20);
			}
			assertEquals(conn, client.server.parsers.get("\"file:///ws/s.sql.output.sql\"").getRegistry().getConnection());

			// the output goes beside the lens's document, whatever request comes meanwhile
			client.received.clear();
			run(client, uri, 11);
			client.request("textDocument/documentSymbol", LspClient.doc("file:///ws/w.sql"));
			client.await("file:///ws/s.sql.output.sql", "50000005000000");
			assertFalse(client.received.stream().anyMatch(m -> m.contains("w.sql.output")), client.received.toString());

			run(client, uri, 8);
			assertFalse(conn.getAutoCommit());

			// a failing statement becomes a diagnostic at the database's error position
			client.received.clear();
			run(client, uri, 9);
			change(client, uri, client.server.parsers.get("\"" + uri + "\"").text);
			client.await("publishDiagnostics", "\"start\": { \"line\": 7, \"character\": 7 }", "ORA-00900");

			// clicking a running query cancels it, also once the client has sent the bumped text
			run(client, uri, 10);
			client.received.clear();
			change(client, uri, client.server.parsers.get("\"" + uri + "\"").text + "\t");
			client.await("publishDiagnostics");
			assertTrue(run(client, uri, 10).endsWith("\"result\":\"OK\"}"));
			change(client, uri, client.server.parsers.get("\"" + uri + "\"").text);
			client.await("publishDiagnostics", "\"start\": { \"line\": 8, \"character\": 0 }", "ORA-01013");

			run(client, uri, 2);
			assertTrue(conn.isClosed());
			assertNull(client.server.getLastConnection());
			// a failure is not shown once the text it ran in has changed
			client.received.clear();
			change(client, uri, connect("lenses"));
			client.await("publishDiagnostics", "s.sql\",\"diagnostics\":[]");
		}
	}

	@Test
	void runScriptLogsEachOutcomeInOrder() throws Exception {
		try (LspClient client = new LspClient()) {
			client.request("initialize", "{\"rootUri\":\"file:///ws\"}");
			String uri = "file:///ws/run.sql";
			client.open(uri, connect("script") + "create table u as select sum(x) s from system_range(1, 5000000);\n"
					+ "create table t(n number);\ninsert into t values (1);\ninsert into nosuch values (2);\ninsert into t values (3);\n");
			run(client, uri, 1);
			client.await("dbobjects.dict");
			// a statement still running from its own lens runs again in the script, once it has finished
			run(client, uri, 3);
			run(client, uri, 0);
			String log = client.await("file:///ws/run.sql.log", "newText");
			assertTrue(log.contains("\"newText\":\"create table u as select sum(x) s from system_range(1, 5000000)\\n-- ORA-00955: Table \\\"U\\\" already exists"), log);
			assertTrue(log.contains("create table t(n number)\\n-- OK\\ninsert into t values (1)\\n-- OK\\n"
					+ "insert into nosuch values (2)\\n-- ORA-00942: Table \\\"NOSUCH\\\" not found\\ninsert into t values (3)\\n-- OK\\n"), log);
			ResultSet rs = ((Connection) client.server.getLastConnection()).createStatement().executeQuery("select count(*) from t");
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	void dictionaryLenses() throws Exception {
		DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/dict", "scott", "tiger").close();
		try (LspClient client = new LspClient()) {
			client.request("initialize", "{\"rootUri\":\"file:///ws\"}");
			String uri = "file:///ws/d.sql";
			client.open(uri, connect("dict") + "create table emp(id number(10) not null, name varchar2(20));\n"
					+ "create sequence emp_seq start with 5 increment by 2;\n");
			run(client, uri, 1);
			run(client, uri, 3);
			client.await("Statement finished");
			run(client, uri, 4);
			String dict = "file:///ws/Dictionary/hr ~localhost_1521_dict/dbobjects.dict";
			client.open(dict, "connect hr@\"jdbc:oracle:thin:@localhost:1521/dict\"\n\n- Tables: \n\n+ Views: \n    - OLD\n\n"
					+ "- Other Users: \n    - SCOTT\n- Other Datatypes: \n");
			client.received.clear();
			run(client, dict, 0);
			client.await("\"newText\":\"+\"}", "{\"range\":{ \"start\": { \"line\": 3, \"character\": 0 }, \"end\": { \"line\": 3, \"character\": 0 } },\"newText\":\"    - EMP\\n\"}");
			run(client, dict, 1);
			client.await("{\"range\":{ \"start\": { \"line\": 5, \"character\": 0 }, \"end\": { \"line\": 6, \"character\": 0 } },\"newText\":\"\"}");
			run(client, dict, 2);
			client.await("{\"range\":{ \"start\": { \"line\": 7, \"character\": 0 }, \"end\": { \"line\": 7, \"character\": 1 } },\"newText\":\"+\"}",
					"\"newText\":\"    - SCOTT\\n\"");
			run(client, dict, 3);
			client.await("\"newText\":\"\\n        - Tables: \\n        - Views: ");
			// the headings under Other Datatypes as the server writes them
			run(client, dict, 4);
			String headings = client.await("\"newText\":\"\\n        - Indexes: ").replaceAll("(?s).*\"newText\":\"(.*?)\"}.*", "$1");
			String text = "connect hr@\\\"jdbc:oracle:thin:@localhost:1521/dict\\\"\\n\\n+ Tables: \\n    - EMP\\n    - NOPE\\n+ Other Datatypes: " + headings;
			client.notify("textDocument/didChange", "{\"textDocument\":{\"uri\":\"" + dict + "\",\"version\":2},\"contentChanges\":[{\"text\":\"" + text + "\"}]}");
			client.await("publishDiagnostics", "dbobjects.dict\",\"diagnostics\":[]");
			run(client, dict, 9);
			String item = "            - EMP_SEQ\\n";
			client.await("\"newText\":\"" + item + "\"");
			client.received.clear();
			client.notify("textDocument/didChange", "{\"textDocument\":{\"uri\":\"" + dict + "\",\"version\":3},\"contentChanges\":[{\"text\":\""
					+ text.replace("- Sequences: \\n", "+ Sequences: \\n" + item) + "\"}]}");
			client.await("publishDiagnostics", "dbobjects.dict\",\"diagnostics\":[]");
			String location = client.request("textDocument/definition", LspClient.at(dict, 3, 7));
			assertTrue(location.contains("\"uri\": \"file:///ws/Dictionary/hr ~localhost_1521_dict/TABLES/EMP.sql\""), location);
			client.await("TABLES/EMP.sql", "\"newText\":\"connect hr@\\\"jdbc:oracle:thin:@localhost:1521/dict\\\"\\n\\nCREATE TABLE HR.EMP (\\n  ID NUMBER(10) NOT NULL,");
			client.request("textDocument/definition", LspClient.at(dict, 4, 7));
			client.await("window/showMessage", "Object NOPE not found");
			location = client.request("textDocument/definition", LspClient.at(dict, 14, 15));
			assertTrue(location.contains("Other Datatypes/SEQUENCES/EMP_SEQ.sql"), location + client.received);
			client.await("EMP_SEQ.sql", "CREATE SEQUENCE HR.EMP_SEQ START WITH 5 INCREMENT BY 2");
			// a table name in a SQL file opened once connected leads to the same file
			client.open("file:///ws/e.sql", "select * from emp;\n");
			assertTrue(client.request("textDocument/definition", LspClient.at("file:///ws/e.sql", 0, 15)).contains("TABLES/EMP.sql"));
		}
	}

	@Test
	void arboriLenses() throws Exception {
		try (LspClient client = new LspClient()) {
			client.request("initialize", "{\"rootUri\":\"file:///ws\"}");
			client.open("file:///ws/t.sql", "select a from emp, dept;\n");
			String uri = "file:///ws/t.arbori";
			client.open(uri, "connect \"t.sql\"\ntables: [t) table_name;\n");
			run(client, uri, 1);
			client.await("window/showMessage", "Not connected");
			run(client, uri, 0);
			client.await("file:///ws/t.sql.tree", "*** Lexical Analysis:\\n  0    [0,6) select <IDENTIFIER>", "*** ParseTree:\\n[0,7) query_stmt");
			run(client, uri, 1);
			client.await("file:///ws/t.arbori.output.csv", "\"newText\":\"t\\n\\\"[3,4) identifier table_name");
		}
	}
}
