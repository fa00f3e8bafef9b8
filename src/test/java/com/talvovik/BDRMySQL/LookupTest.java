/*
 * Checks MySQLWrapper's lookups against one PostgreSQL database shared by every test. setUp fills
 * repository 2 (backup group 11, client1/backup1, shard schema shard_b1) and adds
 * chunk-repository, rotated-volume and server-name rows. It then opens one wrapper on repository
 * 2, which every test reuses and tearDown finalizes. Each lookup is checked once with present keys
 * and once with absent keys such as 99, which pins the default value each method returns. Rows
 * that later tests insert stay in the shared database for the tests after them.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Repository and backup lookups, mongo-era lookups, sub levels, hosts and data sources. */
class LookupTest
{
	/**
	 * Fixture connection used to seed rows; closed after the wrapper in tearDown.
	 */
	static Connection db;
	/**
	 * Opened with repository 2 set before InitializeServerDB, so its shard connections to shard_b1
	 * are open for the mongo and host lookups.
	 */
	static MySQLWrapper wrapper;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase("bdr_lookup_test");
		Fixture.pgShard(db, "shard_b1");
		// Creates client group 10 (11 - 1) holding backup group 11 and path
		// /mnt/disk1/sgstorage/repo2, with POSTGRES_SHARD_DATABASE as the backup's DB type.
		Fixture.repository(db, 2, 11, "client1", "backup1", "/mnt/disk1/sgstorage/repo2", MySQLWrapper.POSTGRES_SHARD_DATABASE, "shard_b1");
		// Plugin 14 and backup type 3 are what GetPluginID and GetBackupType must return for group
		// 11.
		Fixture.exec(db, "INSERT INTO BACKUP_GROUP_DETAILS (SG_GROUP_ID, BACKUP_PLUGIN_TYPE, BACKUP_TYPE) VALUES (11, 14, 3)");
		// The asserts read the name repo-two, the types 2, 4 and 6, the disk-level status 1 and
		// the global id 9 from this single row.
		Fixture.exec(db, "INSERT INTO SG_CHUNK_REPOSITORY_DETAILS VALUES (2, 'repo-two', 2, 9, 1, 1, 4, 6, 0)");
		// Two volumes under global repository 9; they come back in the order guid-a, guid-b.
		Fixture.exec(db, "INSERT INTO ROTATED_REPOSITORY_VOLUME_DETAILS VALUES (9, 'guid-a'), (9, 'guid-b')");
		Fixture.exec(db, "INSERT INTO BACKUP_SERVER_CONFIGURATIONS VALUES ('bdr-lookup')");
		wrapper = Fixture.wrapper(2);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		wrapper.Finalize();
		db.close();
	}

	@Test
	void repositoryLookupsReturnTheRow()
	{
		assertEquals(11, wrapper.GetBackupGroupID(2));
		assertEquals(new TreeMap<>(Map.of("backup1", "client1")), wrapper.GetBackupAndClientNameUsingRepoID(2));
		assertEquals("backup1", wrapper.GetBackupNameUsingGroupID(11));
		assertEquals(14, wrapper.GetPluginID(11));
		assertEquals(3, wrapper.GetBackupType(11));
		assertEquals("/mnt/disk1/sgstorage/repo2", wrapper.GetAllRepoDetails().get(2));
		assertEquals("/mnt/disk1/sgstorage/repo2", wrapper.GetRepoBackupPath(2));
		assertEquals("/mnt/disk1/sgstorage/repo2", wrapper.GetRepoBackupPathWithVolumeId(2));
		assertEquals(2, wrapper.GetBackupRepositoryType(2));
		assertEquals(4, wrapper.GetBackupStorageFormat(2));
		assertEquals(6, wrapper.GetRepoStorageType(2));
		assertEquals(9, wrapper.GetGlobalRepoID(2));
		assertEquals(9, wrapper.GetGlobalRepoIDFromRepoID(2));
		assertEquals("repo-two", wrapper.GetObjectRepositoryName(2));
		assertEquals("bdr-lookup", wrapper.GetBDRServerName());
		// GetCloudConnection returns the backup's DB type from BACKUP_LEVEL_DBTYPE.
		assertEquals(MySQLWrapper.POSTGRES_SHARD_DATABASE, wrapper.GetCloudConnection("backup1", "client1"));
		assertEquals(1, wrapper.GetDiskLevelDBStorageStatus(2));
		assertEquals(List.of("guid-a", "guid-b"), wrapper.GetGUIDForVolumesUnderRotatedRepository(9));
	}

	@Test
	void repositoryLookupsFallBackToTheirDefaults()
	{
		// Defaults differ by method: 1 here, 0 for plugin and backup type, -1 for repository
		// columns, "" for names and paths, and empty collections.
		assertEquals(1, wrapper.GetBackupGroupID(99));
		assertTrue(wrapper.GetBackupAndClientNameUsingRepoID(99).isEmpty());
		assertEquals("", wrapper.GetBackupNameUsingGroupID(99));
		assertEquals(0, wrapper.GetPluginID(99));
		assertEquals(0, wrapper.GetBackupType(99));
		assertEquals("", wrapper.GetRepoBackupPath(99));
		assertEquals("", wrapper.GetRepoBackupPathWithVolumeId(99));
		assertEquals(-1, wrapper.GetBackupRepositoryType(99));
		assertEquals(-1, wrapper.GetBackupStorageFormat(99));
		assertEquals(-1, wrapper.GetRepoStorageType(99));
		assertEquals(-1, wrapper.GetGlobalRepoID(99));
		assertEquals(-1, wrapper.GetGlobalRepoIDFromRepoID(99));
		assertEquals("", wrapper.GetObjectRepositoryName(99));
		// An unknown backup gives 1, not the -1 used by the repository lookups.
		assertEquals(1, wrapper.GetCloudConnection("nobackup", "noclient"));
		assertEquals(0, wrapper.GetDiskLevelDBStorageStatus(99));
		assertTrue(wrapper.GetGUIDForVolumesUnderRotatedRepository(99).isEmpty());
		// The conf has no DBLocalCacheLocation element, so the temp path is empty.
		assertEquals("", wrapper.GetTempDBPath());
	}

	@Test
	void actualRepoPathKeepsTheDriveBeforeSgstorage()
	{
		// Everything before "sgstorage" in /mnt/disk1/sgstorage/repo2 is kept ("/mnt/disk1/");
		// then "/" and the relative path are appended, which is where the double slash comes from.
		assertEquals("/mnt/disk1//1/c/b/x.sgcf", wrapper.ConstructActualRepoPath(2, "1/c/b/x.sgcf"));
		// An empty relative path or an unknown repository gives "" rather than a partial path.
		assertEquals("", wrapper.ConstructActualRepoPath(2, ""));
		assertEquals("", wrapper.ConstructActualRepoPath(99, "1/c/b/x.sgcf"));
	}

	@Test
	void objectStorageTypesAreElevenToFifteen()
	{
		// The values 10 and 16 bracket the range: only 11 to 15 count as object storage.
		assertFalse(wrapper.IsObjectStorageRepositoryBasedOnRepoType(10));
		for (int l_iType = 11; l_iType <= 15; l_iType++) {
			assertTrue(wrapper.IsObjectStorageRepositoryBasedOnRepoType(l_iType));
		}
		assertFalse(wrapper.IsObjectStorageRepositoryBasedOnRepoType(16));
	}

	@Test
	void hostNameAndTempPathComeFromTheCaller() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.SetHostName("host9");
		assertEquals("host9", l_oWrapper.GetHostName());
		// The path is read from the conf by InitializeServerDB; the finally block restores the
		// plain conf so that later wrappers do not pick up the cache location.
		Fixture.writeConf(2, "bdr_lookup_test", "<DBLocalCacheLocation Option=\"1\" Path=\"/tmp/dbcache/\"/>");
		try {
			l_oWrapper.InitializeServerDB();
			assertEquals("/tmp/dbcache/", l_oWrapper.GetTempDBPath());
			l_oWrapper.Finalize();
		} finally {
			Fixture.writeConf(2, "bdr_lookup_test", "");
		}
	}

	@Test
	void mongoNamesAreSortedIntoDedupeAndBlockInfo() throws Exception
	{
		Fixture.exec(db, "INSERT INTO MONGO_SERVERS VALUES (1, '10.0.0.5')");
		// bdr_other matches neither prefix, and bdr_dedupedb_9, whose fourth column is 0, is left
		// out even though its name matches, so the split depends on more than the name.
		Fixture.exec(db, "INSERT INTO SG_MONGO_MASTER VALUES ('bdr_dedupedb_1', 11, 2, 1, 1), ('bdr_blockinfo_1', 12, 2, 2, 1), ('bdr_other', 13, 2, 1, 1), ('bdr_dedupedb_9', 14, 2, 0, 1)");
		// Written into shard_b1, which the wrapper reaches through its shard connection.
		Fixture.exec(db, "INSERT INTO shard_b1.CHUNK_STAT_INFO (CHUNK_FILE_ID, MONGO_IDS) VALUES (8, 'm1,m2')");
		assertEquals("bdr_dedupedb_1", wrapper.GetDBNameForBlock(11));
		assertNull(wrapper.GetDBNameForBlock(99));
		ArrayList<String> l_aDedupe = new ArrayList<>();
		ArrayList<String> l_aBlockInfo = new ArrayList<>();
		wrapper.GetDedupeDBSAndBlockInfoDBs(2, "bdr", l_aDedupe, l_aBlockInfo);
		assertEquals(List.of("bdr_dedupedb_1"), l_aDedupe);
		assertEquals(List.of("bdr_blockinfo_1"), l_aBlockInfo);
		assertEquals("10.0.0.5", wrapper.GetShardMongoDBHostName("bdr_blockinfo_1"));
		assertNull(wrapper.GetShardMongoDBHostName("none"));
		assertEquals("m1,m2", wrapper.GetMongoIDStrForChunk(8));
		assertNull(wrapper.GetMongoIDStrForChunk(99));
	}

	@Test
	void subLevelNamesOfBackupAndVM() throws Exception
	{
		// Adds three named sub levels next to the empty one that repository created.
		Fixture.subLevel(db, "client1", "backup1", "VM-7-disk0", "d70");
		Fixture.subLevel(db, "client1", "backup1", "VM-7-disk1", "d71");
		Fixture.subLevel(db, "client1", "backup1", "VM-8-disk0", "d80");
		Fixture.exec(db, "INSERT INTO DATA_SRC_MACHINES VALUES (7, 'uuid-7', '10.1.1.7', 1)");
		// The empty sub level is not among the names returned.
		assertEquals(List.of("VM-7-disk0", "VM-7-disk1", "VM-8-disk0"), wrapper.GetSubLevelNamesOfBackup("client1", "backup1"));
		// Only the sub levels whose name starts with the VM name are returned.
		assertEquals(List.of("VM-8-disk0"), wrapper.GetSubLevelNamesOfVM("client1", "backup1", "VM-8"));
		// The UUID resolves through DATA_SRC_MACHINES to machine 7, whose sub levels VM-7-disk0
		// and VM-7-disk1 are returned.
		assertEquals(List.of("VM-7-disk0", "VM-7-disk1"), wrapper.GetSubLevelNamesOfVMForEndPoints("client1", "backup1", "uuid-7"));
		assertTrue(wrapper.GetSubLevelNamesOfVMForEndPoints("client1", "backup1", "uuid-none").isEmpty());
	}

	@Test
	void hostsAndDataSourcesLeaveInactiveMachinesOut() throws Exception
	{
		// Machine 22 has 0 in its last column, so the host and data-source lookups below skip it.
		Fixture.exec(db, "INSERT INTO DATA_SRC_MACHINES VALUES (21, 'uuid-21', '10.1.1.21', 1), (22, 'uuid-22', '10.1.1.22', 0)");
		Fixture.exec(db, "INSERT INTO DATA_SRC_MACHINES_ODR_BDR_MAPPING VALUES (121, 'uuid-21')");
		Fixture.exec(db, "INSERT INTO BACKUP_HOST_MASTER VALUES (11, 21, 'agent-21', '10.1.1.21'), (11, 22, 'agent-22', '10.1.1.22')");
		Fixture.exec(db, "INSERT INTO DATA_SRC_DETAILS VALUES (301, 21, 'vm-a'), (302, 22, 'vm-b')");
		Fixture.exec(db, "INSERT INTO shard_b1.BACKUP_HOST_MASTER VALUES (11, 21, 'agent-21', '10.1.1.21')");
		Fixture.exec(db, "INSERT INTO shard_b1.DATA_SRC_MACHINES VALUES (21, '10.1.1.21')");

		// Only machine 21 comes back, paired with its mapping id 121 from
		// DATA_SRC_MACHINES_ODR_BDR_MAPPING.
		assertEquals(List.of(new MySQLWrapper.HostUUIDAndDSMId("uuid-21", 21, 121)), wrapper.GetBackupHostDetails(11));
		assertEquals(Map.of(21, 301), wrapper.GetDataSrcDetails("uuid-21", "vm-a"));
		assertTrue(wrapper.GetDataSrcDetails("uuid-22", "vm-b").isEmpty());
		// This lookup still finds machine 22, so it does not filter on the machine's last column
		// the way the lookups above do.
		assertEquals(22, wrapper.GetDataSrcMcIdFromBackupHostMaster("agent-22", 11));
		assertEquals(-1, wrapper.GetDataSrcMcIdFromBackupHostMaster("agent-22", 99));
		assertEquals(21, wrapper.GetDataSrcMachineIdByDataSrcId(301));
		assertEquals(-1, wrapper.GetDataSrcMachineIdByDataSrcId(999));
		// Resolved from the shard_b1 copies of BACKUP_HOST_MASTER and DATA_SRC_MACHINES; an
		// unknown agent gives 0, not -1.
		assertEquals(21, wrapper.GetDataSrcMacIDForHostUsingAgentUUID("agent-21", 11));
		assertEquals(0, wrapper.GetDataSrcMacIDForHostUsingAgentUUID("agent-none", 11));
	}
}
