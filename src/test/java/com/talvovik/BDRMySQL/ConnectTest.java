package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectTest
{
	static final String DB = "bdr_connect_test";
	static Connection db;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase(DB);
		Fixture.exec(db, "INSERT INTO BACKUP_SERVER_CONFIGURATIONS VALUES (?)", "bdr-one");
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		db.close();
	}

	@Test
	void postgresConnectsReadsAndCloses()
	{
		String l_strURL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		assertEquals(MySQLWrapper.POSTGRES_MAIN_DATABASE, l_oWrapper.GetDBType());
		assertEquals(1, MySQLWrapper.activeConnections.get(l_strURL));
		assertEquals("bdr-one", l_oWrapper.GetBDRServerName());
		l_oWrapper.Finalize();
		assertNull(MySQLWrapper.activeConnections.get(l_strURL));
	}
}
