/*
 * Checks how MySQLWrapper opens and closes its main-database connection, and how it keeps a
 * per-URL count in the static activeConnections map. setUp builds a fresh PostgreSQL database
 * holding one BACKUP_SERVER_CONFIGURATIONS row, so a working connection shows up as that name read
 * back. Each test writes the conf, opens wrappers, and checks that the count rises with each open.
 * It also checks that the URL's entry is gone once the last wrapper is finalized. The MariaDB test
 * builds its own database and writes a conf with UseODBC 1.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connecting and closing on PostgreSQL and MariaDB main databases. */
class ConnectTest
{
	/**
	 * Database name used by setUp and by every conf the tests write; the URL keys checked in
	 * activeConnections are built from it.
	 */
	static final String DB = "bdr_connect_test";
	/**
	 * The fixture's own connection is not in activeConnections: the tests expect a count of 1 for
	 * one wrapper while it is open.
	 */
	static Connection db;

	@BeforeAll
	static void setUp() throws Exception
	{
		// freshDatabase also writes a UseODBC 2 conf and parses the DB type before any test runs.
		db = Fixture.freshDatabase(DB);
		// The server name that GetBDRServerName must read back through a wrapper's connection.
		Fixture.exec(db, "INSERT INTO BACKUP_SERVER_CONFIGURATIONS VALUES (?)", "bdr-one");
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		db.close();
	}

	@Test
	void postgresConnectsReadsAndCloses() throws Exception
	{
		// Rewritten per test because the MariaDB test leaves a UseODBC 1 conf behind.
		Fixture.writeConf(2, DB, "");
		String l_strURL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		assertEquals(MySQLWrapper.POSTGRES_MAIN_DATABASE, l_oWrapper.GetDBType());
		assertEquals(1, MySQLWrapper.activeConnections.get(l_strURL));
		assertEquals("bdr-one", l_oWrapper.GetBDRServerName());
		l_oWrapper.Finalize();
		// Finalize removes the URL's entry instead of leaving a zero, so get returns null.
		assertNull(MySQLWrapper.activeConnections.get(l_strURL));
	}

	@Test
	void wrappersOnOneDatabaseShareTheCount() throws Exception
	{
		Fixture.writeConf(2, DB, "");
		String l_strURL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
		MySQLWrapper l_oFirst = Fixture.wrapper();
		MySQLWrapper l_oSecond = Fixture.wrapper();
		// Initialize("", -1) opens the main connection too, as the count of 2 below shows.
		l_oFirst.Initialize("", -1);
		l_oSecond.Initialize("", -1);
		assertEquals(2, MySQLWrapper.activeConnections.get(l_strURL));
		l_oFirst.Finalize();
		assertEquals(1, MySQLWrapper.activeConnections.get(l_strURL));
		l_oSecond.Finalize();
		assertNull(MySQLWrapper.activeConnections.get(l_strURL));
	}

	@Test
	void closedConnectionIsReopenedAndCountedOnce() throws Exception
	{
		Fixture.writeConf(2, DB, "");
		String l_strURL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		// An open connection is left alone, so the call reports false.
		assertFalse(l_oWrapper.CheckAndUpdateConnection());
		l_oWrapper.conn.close();
		// After the close the connection is reopened and true is returned; the count stays 1, so a
		// reopen is not counted again.
		assertTrue(l_oWrapper.CheckAndUpdateConnection());
		assertEquals("bdr-one", l_oWrapper.GetBDRServerName());
		assertEquals(1, MySQLWrapper.activeConnections.get(l_strURL));
		l_oWrapper.Finalize();
		assertNull(MySQLWrapper.activeConnections.get(l_strURL));

		// Finalize after a drop, with no reopen, still takes the count off
		l_oWrapper.InitializeServerDB();
		// The connection is dropped here and not reopened before Finalize.
		l_oWrapper.conn.close();
		l_oWrapper.Finalize();
		assertNull(MySQLWrapper.activeConnections.get(l_strURL));
	}

	@Test
	void dbTypeIsReadOnceFromTheConf()
	{
		// Expects PostgreSQL, the type parsed from the UseODBC 2 conf that setUp wrote.
		assertEquals(MySQLWrapper.POSTGRES_MAIN_DATABASE, MySQLWrapper.ParseAndGetDBType());
		assertFalse(MySQLWrapper.IsSqliteConnection());
	}

	@Test
	void mariaDBConnectsReadsAndCloses() throws Exception
	{
		try (Connection l_oAdmin = DriverManager.getConnection(Fixture.MARIADB, "root", "")) {
			Fixture.exec(l_oAdmin, "DROP DATABASE IF EXISTS " + DB);
			Fixture.exec(l_oAdmin, "CREATE DATABASE " + DB);
		}
		try (Connection l_oMaria = DriverManager.getConnection(Fixture.MARIADB + DB, "root", "")) {
			Fixture.stubTables(l_oMaria, "BACKUP_SERVER_CONFIGURATIONS");
			Fixture.exec(l_oMaria, "INSERT INTO BACKUP_SERVER_CONFIGURATIONS VALUES (?)", "bdr-maria");
		}
		// The count is keyed on the port 3306 URL even though writeConf always puts PortNo 5432 in
		// the conf.
		Fixture.writeConf(1, DB, "");
		String l_strURL = Fixture.MARIADB + DB;
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		assertEquals(MySQLWrapper.MYSQL_MAIN_DATABASE, l_oWrapper.GetDBType());
		assertEquals(1, MySQLWrapper.activeConnections.get(l_strURL));
		assertEquals("bdr-maria", l_oWrapper.GetBDRServerName());
		l_oWrapper.Finalize();
		assertNull(MySQLWrapper.activeConnections.get(l_strURL));
	}
}
