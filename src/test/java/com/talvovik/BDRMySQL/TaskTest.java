/*
 * Tests MySQLWrapper calls on tasks, notifications, partner proxy settings, column text
 * replacement and transactions against a PostgreSQL database made fresh for this class, with shard
 * schema shard_b1 holding repository 2 of group 11. The static connection db seeds rows and reads
 * results back, while the one wrapper built in setUp serves every test and is finalized in
 * tearDown. Rows a test adds are not removed, so the tests keep to separate tables or keys.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import org.javatuples.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Immutability schedule, delete tasks, menu notifications, partner proxy, column replace, main
 * database transactions, debug stack print.
 */
class TaskTest
{
	static Connection db;
	static MySQLWrapper wrapper;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase("bdr_task_test");
		Fixture.pgShard(db, "shard_b1");
		Fixture.repository(db, 2, 11, "client1", "backup1", "/unused", MySQLWrapper.POSTGRES_SHARD_DATABASE, "shard_b1");
		wrapper = Fixture.wrapper(2);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		wrapper.Finalize();
		db.close();
	}

	@Test
	void scheduleDetailsHoldTheBackupDirectoriesAndHosts() throws Exception
	{
		Fixture.exec(db, "INSERT INTO BACKUP_GROUP_DETAILS (SG_GROUP_ID, BACKUP_PLUGIN_TYPE) VALUES (11, 14)");
		Fixture.exec(db, "INSERT INTO DATA_SRC_MACHINES VALUES (21, 'uuid-21', '10.1.1.21', 1), (22, 'uuid-22', '10.1.1.22', 1)");
		Fixture.exec(db, "INSERT INTO BACKUP_HOST_MASTER VALUES (11, 21, 'agent-21', '10.1.1.21'), (11, 22, 'agent-22', 'elsewhere')");
		Fixture.exec(db, "INSERT INTO shard_b1.BACKUP_ENTITY_MASTER VALUES (1, 0, 'host-a'), (2, 0, 'host-b')");
		// These rows pair with the schedule rows below: (2, 200, 1, 2) matches (2, 1, 2, 6000),
		// giving directory 200 expiration 6000, and (2, 300, 2, 1) matches (2, 2, 1, 7000).
		Fixture.exec(db, "INSERT INTO shard_b1.BACKUP_ENTITY_INCREMENTAL_MASTER VALUES (1, 100, 1, 1), (2, 200, 1, 2), (2, 300, 2, 1), (1, 100, 2, 1)");
		Fixture.exec(db, "INSERT INTO shard_b1.IMMUTABILITY_BACKUP_SCHEDULE_DETAILS VALUES (1, 1, 1, 5000), (2, 1, 2, 6000), (2, 2, 1, 7000), (1, 2, 1, 5500)");

		ScheduleAndEntityDetails l_oDetails = new ScheduleAndEntityDetails();
		wrapper.PopulateRecentBackupDetails(l_oDetails, 11);
		wrapper.PopulateRecentScheduleBackupExpirationDetails(l_oDetails, 11);
		wrapper.PopulateHostDetailsMapForFileBackup(l_oDetails, 11);
		assertEquals(List.of("backup1", "client1", "14"), List.of(l_oDetails.m_backupName, l_oDetails.m_clientName, "" + l_oDetails.m_pluginType));
		// Directory 100 is in fulls 1 and 2; the newest expiration stays
		assertEquals(Map.of(100, Pair.with(5500L, 0), 200, Pair.with(6000L, 0), 300, Pair.with(7000L, 0)), l_oDetails.m_mDirIDAndExpirationDetails);
		assertEquals(Map.of("agent-21", 21), l_oDetails.m_mHostUUIDAndDataSrcMacID);

		ScheduleAndEntityDetails l_oNone = new ScheduleAndEntityDetails();
		wrapper.PopulateRecentBackupDetails(l_oNone, 99);
		// An unknown group leaves the backup name at the empty string, not null.
		assertEquals("", l_oNone.m_backupName);

		String l_strDBName = wrapper.GetBackupLevelDBName("client1", "backup1");
		assertEquals("shard_b1", l_strDBName);
		assertEquals("", wrapper.GetBackupLevelDBName("client1", "nobackup"));
		// Entity 2 has expirations 6000 and 7000 and the call gives 6000; an entity with no
		// schedule row gives 0, as does an unknown directory for GetEntityIDFromDirID.
		assertEquals(6000, wrapper.GetExpirationTimeForTheEntityWithVacuumEligibleChunks(l_strDBName, 2));
		assertEquals(0, wrapper.GetExpirationTimeForTheEntityWithVacuumEligibleChunks(l_strDBName, 9));
		assertEquals(2, wrapper.GetEntityIDFromDirID(300, l_strDBName));
		assertEquals(0, wrapper.GetEntityIDFromDirID(999, l_strDBName));
	}

	static List<Integer> orderedTasks()
	{
		return wrapper.getOrderedDeleteTasks().stream().map(t -> t.taskId).toList();
	}

	@Test
	void deleteTasksRunOldestFirst() throws Exception
	{
		Fixture.exec(db, "INSERT INTO TASK_MANAGER (TASK_ID, TASK_TYPE) VALUES (1, 5), (2, 5), (3, 5), (4, 3), (5, 5)");
		Fixture.exec(db, "INSERT INTO TASK_DETAILS (ID, CREATED_TIME, TASK_STATUS, TASK_INPUTS, GROUP_ID, HOST_NAME) VALUES (1, 300, 0, 'in1', 11, 'h1'), (2, 100, 4, 'in2', 11, 'h2'), (3, 200, 1, 'in3', 11, 'h3'), (4, 50, 0, 'in4', 11, 'h4'), (5, 150, 2, 'in5', 11, 'h5')");
		List<MySQLWrapper.DeleteTask> l_aTasks = wrapper.getOrderedDeleteTasks();
		// Task 4 is left out as type 3 although it is the oldest, and tasks 3 and 5 for their
		// statuses 1 and 2; the rest are ordered by created time, 2 at 100 before 1 at 300.
		assertEquals(List.of(2, 1), l_aTasks.stream().map(t -> t.taskId).toList());
		assertEquals(List.of("in2", "100", "4", "11", "h2", "1"), List.of(l_aTasks.get(0).taskInputs, "" + l_aTasks.get(0).createdTime,
				"" + l_aTasks.get(0).taskStatus, "" + l_aTasks.get(0).groupId, l_aTasks.get(0).hostName, "" + l_aTasks.get(0).managedServerId));

		// START_TIME is in whole seconds, so the check compares against the clock divided by 1000.
		long l_lBefore = System.currentTimeMillis() / 1000;
		assertTrue(wrapper.markTaskAsStarted(2));
		assertEquals(List.of(1), orderedTasks());
		assertTrue(Long.parseLong(Fixture.column(db, "SELECT START_TIME FROM TASK_DETAILS WHERE ID = 2").get(0)) >= l_lBefore);
		// The arguments become END_TIME 999, TASK_STATUS 2 and REMARKS 'done', as the query below
		// reads back; an unknown ID returns false.
		assertTrue(wrapper.updateTaskStatus(2, 999, 2, "done"));
		assertFalse(wrapper.updateTaskStatus(99, 999, 2, "done"));
		assertEquals(List.of("999:2:done"), Fixture.column(db, "SELECT END_TIME || ':' || TASK_STATUS || ':' || REMARKS FROM TASK_DETAILS WHERE ID = 2"));

		// The interrupted task 3 goes back to waiting
		assertTrue(wrapper.updateInterruptedTaskAsYetToStart());
		assertEquals(List.of(3, 1), orderedTasks());
		// Task 2 now has status 2 and is not reset, so once task 3 is back a second call finds
		// nothing and returns false.
		assertFalse(wrapper.updateInterruptedTaskAsYetToStart());
		assertFalse(wrapper.markTaskAsStarted(99));
	}

	@Test
	void menuNotificationIsStoredFoundAndDeleted() throws Exception
	{
		// A one-element array acts as an out parameter for the read flag; the -1 shows whether the
		// call wrote it.
		int[] l_aIsRead = { -1 };
		// The message is stored as JSON and read with ->>; text that is not JSON gives 0 rows
		// instead of an exception.
		assertEquals(1, wrapper.InsertIntoMenuNotifications(11, 42, "{\"msg\":\"disk full\"}", 1, 1));
		assertEquals(List.of("disk full:42:1"), Fixture.column(db, "SELECT (MESSAGE->>'msg') || ':' || CODE || ':' || TO_SHOW FROM MENU_NOTIFICATION WHERE SG_GROUP_ID = 11"));
		assertEquals(0, wrapper.InsertIntoMenuNotifications(11, 43, "not json", 0, 1));
		assertTrue(wrapper.IsEntryExistsinMenuNotifications(11, 42, "", l_aIsRead));
		assertEquals(1, l_aIsRead[0]);
		assertFalse(wrapper.IsEntryExistsinMenuNotifications(11, 43, "", l_aIsRead));
		// With the last argument 0 nothing is deleted and 0 is returned; with 1 the row goes.
		assertEquals(0, wrapper.DeleteFromMenuNotifications(11, 42, "", 0));
		assertEquals(1, wrapper.DeleteFromMenuNotifications(11, 42, "", 1));
		assertFalse(wrapper.IsEntryExistsinMenuNotifications(11, 42, "", l_aIsRead));
	}

	@Test
	void partnerProxyIsReadOrDefaultsToConfigOne() throws Exception
	{
		// With no PARTNER_INFO row the ID is empty and the proxy details fall back to config 1
		// with no proxy.
		assertEquals("", wrapper.GetPartnerID());
		MySQLWrapper.PartnerProxyDetails l_oProxy = wrapper.GetPartnerProxyDetails();
		assertEquals(1, l_oProxy.m_proxyConfigID);
		assertFalse(l_oProxy.m_isProxyAvailable);
		assertEquals("", l_oProxy.m_proxyName);

		Fixture.exec(db, "INSERT INTO PARTNER_INFO VALUES ('P1', 'P0')");
		Fixture.exec(db, "INSERT INTO PARTNER_SCHEDULE_INFO VALUES ('P1', 3)");
		Fixture.exec(db, "INSERT INTO PARTNER_PROXY_INFO VALUES (3, 'proxy.local', 3128, 1, 'user', 'pw')");
		assertEquals("P1", wrapper.GetPartnerID());
		// P1 reaches proxy config 3 through PARTNER_SCHEDULE_INFO; an unknown partner gives 0, and
		// a negative config ID gives no proxy.
		assertEquals(3, wrapper.GetPartnerConfigID("P1"));
		assertEquals(0, wrapper.GetPartnerConfigID("P9"));
		l_oProxy = wrapper.GetPartnerProxyDetails();
		assertTrue(l_oProxy.m_isProxyAvailable);
		assertEquals(List.of("3", "proxy.local", "3128", "1", "user", "pw"), List.of("" + l_oProxy.m_proxyConfigID, l_oProxy.m_proxyName,
				"" + l_oProxy.m_proxyPort, "" + l_oProxy.m_proxyType, l_oProxy.m_proxyUserName, l_oProxy.m_proxyPassword));
		assertFalse(wrapper.GetPartnerProxyDetails(-5).m_isProxyAvailable);
	}

	@Test
	void textIsReplacedOnlyInPlainlyNamedColumns() throws Exception
	{
		Fixture.exec(db, "INSERT INTO SG_REPOSITORY_PATH_DETAILS VALUES (51, 51, '/old/disk/a'), (52, 52, '/new/disk/b'), (53, 53, '/mnt/old/c')");
		// Each occurrence of /old/ is replaced, even mid-path as in /mnt/old/c, and rows without
		// it stay as they were.
		wrapper.UpdateOrReplaceAColumn("SG_REPOSITORY_PATH_DETAILS", "REPOSITORY_BACKUP_PATH", "/old/", "/old/", "/moved/");
		assertEquals(List.of("/moved/disk/a", "/new/disk/b", "/mnt/moved/c"), Fixture.column(db, "SELECT REPOSITORY_BACKUP_PATH FROM SG_REPOSITORY_PATH_DETAILS WHERE REPOSITORY_ID > 50 ORDER BY REPOSITORY_ID"));
		// A table name with extra SQL text, and a column argument naming more than one column,
		// change no row: the values read back below are the same, and no exception is raised.
		wrapper.UpdateOrReplaceAColumn("SG_REPOSITORY_PATH_DETAILS SET REPOSITORY_ID = 0 --", "REPOSITORY_BACKUP_PATH", "/", "/", "x");
		wrapper.UpdateOrReplaceAColumn("SG_REPOSITORY_PATH_DETAILS", "REPOSITORY_BACKUP_PATH = 'x', REPOSITORY_ID", "/", "/", "x");
		assertEquals(List.of("/moved/disk/a", "/new/disk/b", "/mnt/moved/c"), Fixture.column(db, "SELECT REPOSITORY_BACKUP_PATH FROM SG_REPOSITORY_PATH_DETAILS WHERE REPOSITORY_ID > 50 ORDER BY REPOSITORY_ID"));
	}

	@Test
	void mainDatabaseTransactionCommitsOrRollsBack() throws Exception
	{
		wrapper.BeginTransactionInMainDB();
		wrapper.InsertIntoMenuNotifications(61, 1, "{}", 0, 1);
		wrapper.InsertIntoMenuNotifications(61, 2, "{}", 0, 1);
		wrapper.EndTransactionInMainDB();
		wrapper.BeginTransactionInMainDB();
		// This insert is not yet committed, so the separate db connection still counts two rows.
		wrapper.InsertIntoMenuNotifications(61, 3, "{}", 0, 1);
		assertEquals(2, Fixture.column(db, "SELECT CODE FROM MENU_NOTIFICATION WHERE SG_GROUP_ID = 61").size());
		wrapper.RollBackTransactionInMainDB();
		assertEquals(List.of("1", "2"), Fixture.column(db, "SELECT CODE FROM MENU_NOTIFICATION WHERE SG_GROUP_ID = 61 ORDER BY CODE"));
		// Rollback restores autocommit, so later single statements on the shared wrapper commit at
		// once.
		assertTrue(wrapper.conn.getAutoCommit());
		// A batch whose commit fails on a lost connection is reported, not passed off as committed
		MySQLWrapper l_oLost = Fixture.wrapper();
		l_oLost.InitializeServerDB();
		l_oLost.BeginTransactionInMainDB();
		l_oLost.InsertIntoMenuNotifications(61, 4, "{}", 0, 1);
		l_oLost.conn.close();
		assertThrows(RuntimeException.class, l_oLost::EndTransactionInMainDB);
		assertEquals(List.of("1", "2"), Fixture.column(db, "SELECT CODE FROM MENU_NOTIFICATION WHERE SG_GROUP_ID = 61 ORDER BY CODE"));
		l_oLost.Finalize();

		PreparedStatement l_oStmt = wrapper.conn.prepareStatement("SELECT 1");
		ResultSet l_oRows = l_oStmt.executeQuery();
		// Closes both the statement and its result set.
		wrapper.CleanUpResources(l_oStmt, l_oRows);
		assertTrue(l_oStmt.isClosed());
		assertTrue(l_oRows.isClosed());
	}

	@Test
	void debugFunctionPrintsTheCallersStack()
	{
		// Standard output is swapped for a buffer and restored in finally, so a failing call
		// cannot leave it redirected.
		PrintStream l_oOut = System.out;
		ByteArrayOutputStream l_oPrinted = new ByteArrayOutputStream();
		System.setOut(new PrintStream(l_oPrinted, true));
		try {
			wrapper.DebugFunction();
		} finally {
			System.setOut(l_oOut);
		}
		String l_strPrinted = l_oPrinted.toString();
		assertTrue(l_strPrinted.startsWith("Debug stack trace:"));
		// The trace holds DebugFunction's own frame as well as the calling test's.
		assertTrue(l_strPrinted.contains("\tat com.talvovik.BDRMySQL.MySQLWrapper.DebugFunction("));
		assertTrue(l_strPrinted.contains("\tat com.talvovik.BDRMySQL.TaskTest.debugFunctionPrintsTheCallersStack("));
	}
}
