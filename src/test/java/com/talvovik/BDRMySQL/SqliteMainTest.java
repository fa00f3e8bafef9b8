package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A SQLite file as the main database: J1's SQLite part. */
class SqliteMainTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		Fixture.workDir(0, "");
		for (String l_strFile : new String[] { "data/sgcloud.db", "data/sgclient.db" }) {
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
}
