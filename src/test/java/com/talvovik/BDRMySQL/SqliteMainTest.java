/*
 * Runs MySQLWrapper with SQLite files as the main database. setUp creates two files, each holding
 * stub tables and one configuration row with the file's own path, which GetBDRServerName later
 * returns. The tests follow the static activeConnections count per JDBC URL through initialize and
 * Finalize. They also cover a read-only URL that refuses a delete, and vacuum reports that are
 * posted to a receiver process or stored locally when posting fails or no URL is configured.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A SQLite file as the main database: connecting and closing, and posted vacuum reports. */
class SqliteMainTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		Fixture.workDir(0, "");
		for (String l_strFile : new String[] { "data/sgcloud.db", "data/sgclient.db" }) {
			// Starting from a fresh file keeps the insert below from adding a second configuration
			// row on a rerun.
			Files.deleteIfExists(Paths.get(l_strFile));
			try (Connection l_oConn = DriverManager.getConnection("jdbc:sqlite:" + l_strFile)) {
				Fixture.stubTables(l_oConn, "BACKUP_SERVER_CONFIGURATIONS", "VACUUM_REPORT", "CLOUD_UPLOAD_FILE_MASTER");
				Fixture.exec(l_oConn, "INSERT INTO BACKUP_SERVER_CONFIGURATIONS VALUES (?)", l_strFile);
			}
		}
	}

	@Test
	void sqliteFileOpensReadsAndCloses()
	{
		assertTrue(MySQLWrapper.IsSqliteConnection());
		assertEquals(MySQLWrapper.SQLITE_MAIN_DATABASE, MySQLWrapper.ParseAndGetDBType());
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeCloudDB();
		assertEquals(MySQLWrapper.SQLITE_MAIN_DATABASE, l_oWrapper.GetDBType());
		// Keyed by the full file: URL; one initialize counts 1, and Finalize removes the key
		// rather than leaving 0.
		assertEquals(1, MySQLWrapper.activeConnections.get("jdbc:sqlite:file:data/sgcloud.db"));
		assertEquals("data/sgcloud.db", l_oWrapper.GetBDRServerName());
		assertTrue(l_oWrapper.DeleteFromCloudUploadFileMaster(1));
		l_oWrapper.Finalize();
		assertNull(MySQLWrapper.activeConnections.get("jdbc:sqlite:file:data/sgcloud.db"));

		l_oWrapper.InitializeClientDB();
		assertEquals("data/sgclient.db", l_oWrapper.GetBDRServerName());
		l_oWrapper.Finalize();
	}

	@Test
	void readOnlyConnectionRefusesWrites()
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		// Set before InitializeCloudDB, which then opens the ?mode=ro URL; Finalize clears the
		// flag again.
		l_oWrapper.SetIsReadOnlyConnection(true);
		assertTrue(l_oWrapper.GetIsReadOnlyConnection());
		l_oWrapper.InitializeCloudDB();
		assertEquals(1, MySQLWrapper.activeConnections.get("jdbc:sqlite:file:data/sgcloud.db?mode=ro"));
		assertEquals("data/sgcloud.db", l_oWrapper.GetBDRServerName());
		assertFalse(l_oWrapper.DeleteFromCloudUploadFileMaster(1));
		l_oWrapper.Finalize();
		assertFalse(l_oWrapper.GetIsReadOnlyConnection());
		assertNull(MySQLWrapper.activeConnections.get("jdbc:sqlite:file:data/sgcloud.db?mode=ro"));
	}

	static int freePort() throws Exception
	{
		// Port 0 lets the system choose; closing the socket frees the port for the receiver
		// process.
		try (ServerSocket l_oSocket = new ServerSocket(0)) {
			return l_oSocket.getLocalPort();
		}
	}

	static List<String> localReports(int a_iSessionID) throws Exception
	{
		try (Connection l_oConn = DriverManager.getConnection("jdbc:sqlite:data/sgcloud.db")) {
			return Fixture.column(l_oConn, "SELECT CHUNK_FILE_ID FROM VACUUM_REPORT WHERE SESSION_ID = ?", a_iSessionID);
		}
	}

	@Test
	void reportIsPostedAndWrittenLocallyOnlyWhenThePostFails() throws Exception
	{
		int l_iPort = freePort();
		Path l_oReceived = Paths.get("received-reports.txt").toAbsolutePath();
		Files.deleteIfExists(l_oReceived);
		Process l_oReceiver = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				Fixture.ROOT.resolve("stubs/VacuumReportServer.java").toString(), "" + l_iPort, l_oReceived.toString()).inheritIO().start();
		Fixture.writeConf(0, "", "<VacuumReport URL=\"http://127.0.0.1:" + l_iPort + "/vacuum\"/>");
		try {
			// Up to 300 probes 100 ms apart, about 30 s, until the receiver accepts a connection;
			// if it never does, the loop just ends.
			for (int i = 0; i < 300; i++) {
				try (Socket l_oProbe = new Socket("127.0.0.1", l_iPort)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			MySQLWrapper l_oWrapper = Fixture.wrapper();
			l_oWrapper.InitializeCloudDB();
			l_oWrapper.VacuumReport(81, 3, 5000, 3200, 41, 100, 200, 9);
			// The form-encoded body lists the eight arguments in call order, and a successful post
			// stores no local row.
			assertEquals(List.of("CHUNK_FILE_ID=81&REPOSITORY_ID=3&SIZE_BEFORE=5000&SIZE_AFTER=3200&SESSION_ID=41&VACUUM_START_TIME=100&VACUUM_END_TIME=200&DATA_SRC_MC_ID=9"),
					Files.readAllLines(l_oReceived));
			assertEquals(List.of(), localReports(41));

			// With the receiver gone, posting chunk 82 fails and the report lands in VACUUM_REPORT
			// instead.
			l_oReceiver.destroy();
			l_oReceiver.waitFor();
			l_oWrapper.VacuumReport(82, 3, 5000, 3200, 41, 100, 200, 9);
			assertEquals(List.of("82"), localReports(41));

			// Without a URL in the conf the report is written locally at once
			Fixture.writeConf(0, "", "");
			l_oWrapper.VacuumReport(83, 3, 5000, 3200, 41, 100, 200, 9);
			assertEquals(List.of("82", "83"), localReports(41));
			l_oWrapper.Finalize();
		} finally {
			// Runs even after a failed assertion, so no receiver process or report URL is left
			// behind for later tests.
			l_oReceiver.destroy();
			Fixture.writeConf(0, "", "");
		}
	}
}
