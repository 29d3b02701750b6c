/*
 * These are integration tests for a command-line tool that rewrites the maxFilesPerRun setting
 * inside the interface rows of META_TRANSFER_ACTIONS. Before each test the table is refilled with
 * one BSC row and one RNC row. Each test starts the tool through run, keeps its combined output
 * and exit code, then checks the table and the backup table through rows and backupExists. With
 * three arguments the tool changes the value, with two it rolls back, and with one it prints
 * usage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs MaxFilePerRunReduced as a child process against the database named in /eniq/sw/conf/ETLCServer.properties
public class MaxFilePerRunReducedTest {

	/**
	 * Each fixture is one ACTION_CONTENTS_01 value made of newline-separated key=value pairs. Its
	 * maxFilesPerRun=1 is what the tests replace to build the expected changed text.
	 */
	private static final String RNC = "interfaceName=INTF_DC_E_RNC\ninDir=${PMDATA_DIR}/oss_1/rnc/\nmaxFilesPerRun=1";
	private static final String BSC = "interfaceName=INTF_DC_E_BSC\ninDir=${PMDATA_DIR}/oss_1/bsc/\nmaxFilesPerRun=1";
	private Connection conn;
	private String output;

	@Before
	public void cleanTable() throws Exception {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream("/eniq/sw/conf/ETLCServer.properties")) {
			prop.load(in);
		}
		String user = prop.getProperty("ENGINE_DB_USERNAME");
		// The username is also passed as the password.
		conn = DriverManager.getConnection(prop.getProperty("ENGINE_DB_URL"), user, user);
		// Emptying the table first means rows sees exactly these two fixtures, plus whatever a
		// test inserts.
		conn.createStatement().execute("delete from META_TRANSFER_ACTIONS");
		for (String contents : new String[] { BSC, RNC }) {
			PreparedStatement insert = conn.prepareStatement("insert into META_TRANSFER_ACTIONS values (?)");
			insert.setString(1, contents);
			insert.execute();
		}
	}

	@After
	public void dropBackups() throws Exception {
		// Only the RNC backup is dropped, so no test inherits another test's backup.
		conn.createStatement().execute("drop table if exists \"META_TRANSFER_ACTIONS_TEMP_INTF_DC_E_RNC\"");
		conn.createStatement().execute("delete from META_TRANSFER_ACTIONS");
		conn.close();
	}

	private int run(String... args) throws Exception {
		// The child runs on the same JVM and classpath as the test, so it finds the same classes.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "MaxFilePerRunReduced"));
		command.addAll(Arrays.asList(args));
		// Error output is merged into the output stream. All of it is read before waitFor, so the
		// child cannot block on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	private List<String> rows(String table) throws Exception {
		List<String> rows = new ArrayList<>();
		// Sorting by contents makes comparisons independent of insertion order, and BSC sorts
		// before RNC. The table name is concatenated, so the mixed-case backup name must arrive
		// already quoted.
		ResultSet rs = conn.createStatement().executeQuery("select ACTION_CONTENTS_01 from " + table + " order by 1");
		while (rs.next()) {
			rows.add(rs.getString(1));
		}
		return rows;
	}

	private boolean backupExists(String intf) throws Exception {
		// to_regclass yields null for a missing relation. The quotes keep the case, so "GSM"
		// checks "META_TRANSFER_ACTIONS_TEMP_INTF_DC_E_GSM".
		PreparedStatement exists = conn.prepareStatement("select to_regclass(?) is not null");
		exists.setString(1, "\"META_TRANSFER_ACTIONS_TEMP_INTF_DC_E_" + intf + "\"");
		ResultSet rs = exists.executeQuery();
		rs.next();
		return rs.getBoolean(1);
	}

	@Test
	public void changeWritesNewValueIntoThatRowOnlyAndBacksItUp() throws Exception {
		assertEquals(output, 0, run("oss_1", "rnc", "7"));
		assertTrue(output, output.contains("Current maxFilesPerRun = 1"));
		assertTrue(output, output.contains("Updated ACTION_CONTENTS_01 with new MaxFilesPerRun = 7"));
		// the digits in inDir's oss_1 stay as they were
		assertEquals(Arrays.asList(BSC, RNC.replace("maxFilesPerRun=1", "maxFilesPerRun=7")), rows("META_TRANSFER_ACTIONS"));
		// The backup holds only the RNC row as it was before the change.
		assertEquals(Arrays.asList(RNC), rows("\"META_TRANSFER_ACTIONS_TEMP_INTF_DC_E_RNC\""));
	}

	@Test
	public void changeKeepsEachMatchingRowsOwnContents() throws Exception {
		// This row belongs to the same interface but has no maxFilesPerRun. It sorts last because
		// "source" follows "maxFilesPerRun=7".
		String noSetting = "interfaceName=INTF_DC_E_RNC\ninDir=${PMDATA_DIR}/oss_1/rnc/\nsource=2";
		PreparedStatement insert = conn.prepareStatement("insert into META_TRANSFER_ACTIONS values (?)");
		insert.setString(1, noSetting);
		insert.execute();
		assertEquals(output, 0, run("oss_1", "rnc", "7"));
		assertEquals(Arrays.asList(BSC, RNC.replace("maxFilesPerRun=1", "maxFilesPerRun=7"), noSetting), rows("META_TRANSFER_ACTIONS"));
	}

	@Test
	public void changeTrimsInterfaceName() throws Exception {
		assertEquals(output, 0, run("oss_1", " rnc ", "5"));
		assertEquals(Arrays.asList(BSC, RNC.replace("maxFilesPerRun=1", "maxFilesPerRun=5")), rows("META_TRANSFER_ACTIONS"));
	}

	@Test
	public void rollbackRestoresOldContents() throws Exception {
		assertEquals(output, 0, run("oss_1", "rnc", "7"));
		// The two-argument form restores from the backup written by the change above.
		assertEquals(output, 0, run("oss_1", "rnc"));
		assertTrue(output, output.contains("Rollback done successfully for = INTF_DC_E_RNC"));
		assertEquals(Arrays.asList(BSC, RNC), rows("META_TRANSFER_ACTIONS"));
	}

	@Test
	public void changeWithUnknownInterfaceOrEmptyValueLeavesRowsUnchanged() throws Exception {
		// An unknown interface gives exit code 1 and creates no backup table. An empty value also
		// fails, and no row is altered.
		assertEquals(output, 1, run("oss_1", "gsm", "7"));
		assertTrue(output, output.contains("META_TRANSFER_ACTIONS_TEMP_INTF_DC_E_GSM not created. Please check the inputs"));
		assertFalse(backupExists("GSM"));
		assertEquals(output, 1, run("oss_1", "rnc", ""));
		assertTrue(output, output.contains("The DB query did not return any value"));
		assertEquals(Arrays.asList(BSC, RNC), rows("META_TRANSFER_ACTIONS"));
	}

	@Test
	public void rollbackWithoutBackupFails() throws Exception {
		// The exit code is not checked here, only the message and the rows left untouched.
		run("oss_1", "rnc");
		assertTrue(output, output.contains("Rollback failed for interface = INTF_DC_E_RNC"));
		assertEquals(Arrays.asList(BSC, RNC), rows("META_TRANSFER_ACTIONS"));
	}

	@Test
	public void wrongArgumentCountShowsUsage() throws Exception {
		assertEquals(output, 1, run("oss_1"));
		assertTrue(output, output.contains("./set_maxper_run_value -change"));
		assertTrue(output, output.contains("./set_maxper_run_value -rollback"));
	}
}
