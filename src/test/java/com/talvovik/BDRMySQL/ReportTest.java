/*
 * Checks what MySQLWrapper writes back to its databases. This covers vacuum reports and session
 * ids, disk-space totals, chunk removal across SQLite shard files, and disk, machine and group
 * size rollups. setUp builds PostgreSQL repository 2 and SQLite repository 3, whose files sit in
 * repo-report/1/client2/backup2/DBs. Each file name is the shard s2 or the sub-level shard d2
 * followed by a fixed suffix. Connections to three of those files stay open so the tests can seed
 * and inspect the rows the wrapper changes.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Recording a vacuumed chunk, and the disk metrics after a disk-level vacuum. */
class ReportTest
{
	static Connection db;
	/**
	 * Open for the whole class so rows can be seeded before, and read after, the wrapper's own
	 * connections act on the same files.
	 */
	static Connection sqliteChunk;
	static Connection sqliteRepl;
	static Connection sqliteSub;
	/**
	 * Folder handed to CreateShardDBConnection; its DBs/ subfolder holds the SQLite files.
	 */
	static Path backupDir;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase("bdr_report_test");
		Fixture.pgShard(db, "shard_b1");
		Fixture.repository(db, 2, 11, "client1", "backup1", "/unused", MySQLWrapper.POSTGRES_SHARD_DATABASE, "shard_b1");
		Path l_oRepo = Fixture.freshDir("repo-report");
		backupDir = l_oRepo.resolve("1/client2/backup2");
		Path l_oDBs = backupDir.resolve("DBs");
		Fixture.repository(db, 3, 21, "client2", "backup2", l_oRepo.toString(), MySQLWrapper.SQLITE_SHARD_DATABASE, "s2");
		Fixture.subLevel(db, "client2", "backup2", "VM-2", "d2");
		// Only has to exist for the wrapper on repository 3 to open, so it is closed at once.
		Fixture.sqliteShard(l_oDBs.resolve("s2_sgbackup.db")).close();
		sqliteChunk = Fixture.sqliteShard(l_oDBs.resolve("s2_sgchunk.db"));
		sqliteRepl = Fixture.sqliteShard(l_oDBs.resolve("s2_chunkreplication.db"));
		sqliteSub = Fixture.sqliteShard(l_oDBs.resolve("d2_backupdiskschema.db"));
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		sqliteChunk.close();
		sqliteRepl.close();
		sqliteSub.close();
		db.close();
	}

	@Test
	void secondReportOfASessionAddsUp() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		// Nothing has been reported yet on this database, so the session id starts at 1.
		assertEquals(1, l_oWrapper.GETSessionID());
		l_oWrapper.VacuumReport(61, 2, 5000, 3200, 5, 100, 200, 9);
		// Same chunk and session again: the sizes add to 6000 and 4000 (2000 saved), the start
		// time keeps the first report's 100, and the end time takes the latest 300.
		l_oWrapper.VacuumReport(61, 2, 1000, 800, 5, 150, 300, 9);
		// A different chunk gets its own row, so the query on chunk 61 sees a single merged row.
		l_oWrapper.VacuumReport(62, 2, 10, 4, 5, 100, 200, 9);
		assertEquals(List.of("5,100,300,2,61,6000,4000,2000,0,9,0"), Fixture.column(db,
				"SELECT concat_ws(',', SESSION_ID, VACUUM_START_TIME, VACUUM_END_TIME, REPOSITORY_ID, CHUNK_FILE_ID, SIZE_BEFORE, SIZE_AFTER, SPACE_SAVED, MANAGED_SERVER_ID, DATA_SRC_MC_ID, DATA_SRC_ID) FROM VACUUM_REPORT WHERE CHUNK_FILE_ID = 61"));
		// One past session 5, the session now recorded in VACUUM_REPORT.
		assertEquals(6, l_oWrapper.GETSessionID());

		Fixture.exec(db, "INSERT INTO BACKUP_GROUP_DETAILS (SG_GROUP_ID, DISK_SPACE_USED) VALUES (11, 500)");
		// Space used drops by the freed 120 (500 to 380), and both protected sizes are set to 900.
		assertTrue(l_oWrapper.UpdateDiskSpaceDetails(11, 900, 120));
		assertEquals(List.of("380,900,900"), Fixture.column(db, "SELECT concat_ws(',', DISK_SPACE_USED, ORIGINAL_SIZE_PROTECTED, ACTUAL_FILE_SIZE_PROTECTED) FROM BACKUP_GROUP_DETAILS WHERE SG_GROUP_ID = 11"));
		l_oWrapper.Finalize();
	}

	@Test
	void vacuumedChunkIsRecordedAndRemoved() throws Exception
	{
		VacuumTest.chunk(sqliteChunk, 71, 3, "/1/client2/backup2/c71.sgcf");
		VacuumTest.chunk(sqliteChunk, 72, 3, "/1/client2/backup2/c72.sgcf");
		// Both chunks start at status 0, and each has a replication row and a merged-chunk row
		// below.
		Fixture.exec(sqliteChunk, "INSERT INTO CHUNK_STAT_INFO (CHUNK_FILE_ID, REPOSITORY_ID, STATUS) VALUES (71, 3, 0), (72, 3, 0)");
		Fixture.exec(sqliteRepl, "INSERT INTO REPLICATION_FILE_MASTER VALUES (71, 1, 1), (72, 1, 1)");
		Fixture.exec(sqliteSub, "INSERT INTO MERGED_CHUNK_DETAILS VALUES (71, 1, 3), (72, 1, 3)");
		MySQLWrapper l_oWrapper = Fixture.wrapper(3);
		l_oWrapper.SetSubLevelName("VM-2");
		// With sub level VM-2 set, the sub-level shard d2_backupdiskschema.db is opened from
		// backupDir.
		l_oWrapper.CreateShardDBConnection(true, backupDir.toString());
		assertEquals(71, l_oWrapper.GetChunkFileIDFromName("/1/client2/backup2/c71.sgcf"));
		assertEquals(0, l_oWrapper.GetChunkFileIDFromName("/none.sgcf"));
		l_oWrapper.UpdateStatus(71, 3);
		assertEquals(3, l_oWrapper.GetVacuumStatus(Integer.valueOf(71)));
		assertTrue(l_oWrapper.UpdateImmutabilityTaskStatusOnChunkFile(71, 2));
		// No row for chunk 99, so the update reports false.
		assertFalse(l_oWrapper.UpdateImmutabilityTaskStatusOnChunkFile(99, 2));
		assertEquals(List.of("2"), Fixture.column(sqliteChunk, "SELECT IMMUTABILITY_TASK_STATUS FROM SG_CHUNK_FILE_MASTER WHERE CHUNK_FILE_ID = 71"));

		// A third argument of 1 also removes chunk 71's replication row; -1 below keeps chunk
		// 72's, while both lose their stat and master rows.
		l_oWrapper.DeleteChunk(71, 3, 1);
		l_oWrapper.DeleteChunk(72, 3, -1);
		// Only chunk 71's merged row is removed, so chunk 72's remains.
		l_oWrapper.DeleteMergedChunkEntry(71);
		assertEquals(List.of(), Fixture.column(sqliteChunk, "SELECT CHUNK_FILE_ID FROM CHUNK_STAT_INFO UNION ALL SELECT CHUNK_FILE_ID FROM SG_CHUNK_FILE_MASTER"));
		// Replication rows go only when replication is configured
		assertEquals(List.of("72"), Fixture.column(sqliteRepl, "SELECT FILE_ID FROM REPLICATION_FILE_MASTER"));
		assertEquals(List.of("72"), Fixture.column(sqliteSub, "SELECT CHUNK_FILE_ID FROM MERGED_CHUNK_DETAILS"));
		l_oWrapper.Finalize();
	}

	@Test
	void diskSizesGoDownAndRollUp() throws Exception
	{
		Fixture.exec(db, "INSERT INTO BACKUP_GROUP_DETAILS (SG_GROUP_ID, DISK_SPACE_USED) VALUES (31, 5000)");
		// Machine 2's sizes are already filled in, while machine 1's are zero until they are
		// re-evaluated from its disks.
		Fixture.exec(db, "INSERT INTO MACHINE_METRICS_PROPERTIES VALUES (1, 31, 21, 301, 0, 0, 0), (2, 31, 22, 302, 600, 300, 300)");
		Fixture.exec(db, "INSERT INTO DISK_METRICS_PROPERTIES VALUES (1, '0', 1000, 400, 400), (1, '1', 500, 200, 200)");
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		assertEquals(1, l_oWrapper.GetMachineMetricsId(31, 21, 301));
		assertEquals(0, l_oWrapper.GetMachineMetricsId(31, 21, 999));
		assertEquals(1000, l_oWrapper.GetOriginalSizeOfDisk(1, "0"));
		assertEquals(0, l_oWrapper.GetOriginalSizeOfDisk(1, "9"));
		// Subtracts from disk 0: original 1000 - 100 = 900, compressed and on-disk 400 - 50 = 350.
		l_oWrapper.UpdateDiskMetricsProperties(1, "0", 100, 50);
		assertEquals(List.of("900,350,350"), Fixture.column(db, "SELECT concat_ws(',', ORIGINAL_SIZE, COMPRESSED_SIZE, SIZE_ON_DISK) FROM DISK_METRICS_PROPERTIES WHERE DISK_NUMBER = '0'"));
		// Machine 1 becomes the sum of its disks: 900 + 500 = 1400 original, 350 + 200 = 550
		// compressed and on disk.
		l_oWrapper.ReEvaluateMachineMetricProperties(1);
		assertEquals(List.of("1400,550,550"), Fixture.column(db, "SELECT concat_ws(',', ORIGINAL_SIZE, COMPRESSED_SIZE, SIZE_ON_DISK) FROM MACHINE_METRICS_PROPERTIES WHERE MACHINE_METRICS_ID = 1"));
		// Group 31 sums its machines: 1400 + 600 = 2000 for both protected sizes, and 550 + 300 =
		// 850 replaces the 5000 used.
		l_oWrapper.ReEvaluateBackupGroupDetailsSize(31);
		assertEquals(List.of("2000,2000,850"), Fixture.column(db, "SELECT concat_ws(',', ORIGINAL_SIZE_PROTECTED, ACTUAL_FILE_SIZE_PROTECTED, DISK_SPACE_USED) FROM BACKUP_GROUP_DETAILS WHERE SG_GROUP_ID = 31"));
		l_oWrapper.Finalize();
	}

	@Test
	void eachDirectoryHasItsOwnHostAndVM() throws Exception
	{
		// Two hosts with parent 0, and VMs vm-a1 and vm-b1 whose parents are entities 1 and 2.
		Fixture.exec(db, "INSERT INTO shard_b1.BACKUP_ENTITY_MASTER VALUES (1, 0, 'host-a'), (2, 0, 'host-b'), (3, 1, 'vm-a1'), (4, 2, 'vm-b1')");
		Fixture.exec(db, "INSERT INTO shard_b1.BACKUP_ENTITY_INCREMENTAL_MASTER (ENTITY_ID, BACKUP_DIRECTORY_ID) VALUES (3, 100), (4, 200)");
		MySQLWrapper l_oWrapper = Fixture.wrapper(2);
		// With 1 each directory maps host to VM; with 14 it maps VM to an empty string.
		assertEquals(Map.of(100, Map.of("host-a", "vm-a1"), 200, Map.of("host-b", "vm-b1")), l_oWrapper.GetAllDirectoryDetails(1));
		assertEquals(Map.of(100, Map.of("vm-a1", ""), 200, Map.of("vm-b1", "")), l_oWrapper.GetAllDirectoryDetails(14));
		l_oWrapper.Finalize();
	}
}
