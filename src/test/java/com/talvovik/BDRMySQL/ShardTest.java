/*
 * Checks how MySQLWrapper finds and opens a repository's shard databases. Repository 2 uses
 * PostgreSQL schemas in the main database, and repository 3 uses SQLite files under its repository
 * path. setUp gives each shard a different value, so a lookup's result shows which database it
 * reached. For example, chunk 7 has status 4 in the backup folder, 5 in the host1 folder and 2 in
 * the moved file. Tests also cover the host-name folder, DATABASE_LOCATION_DETAILS overrides, the
 * per-wrapper connection cache and shard connections supplied by the caller.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A repository's shard databases on the PostgreSQL and the SQLite layouts. */
class ShardTest
{
	/**
	 * Main database connection; the SQLite files are opened only briefly in setUp.
	 */
	static Connection db;
	static Path repo;
	static Path backupDir;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase("bdr_shard_test");
		// PostgreSQL layout: repository 2, shard schema shard_b1, sub level VM-1 in shard_b1_vm1
		Fixture.pgShard(db, "shard_b1");
		// Second schema, used by sub level VM-1.
		Fixture.pgShard(db, "shard_b1_vm1");
		Fixture.repository(db, 2, 11, "client1", "backup1", "/unused", MySQLWrapper.POSTGRES_SHARD_DATABASE, "shard_b1");
		Fixture.subLevel(db, "client1", "backup1", "VM-1", "shard_b1_vm1");
		Fixture.exec(db, "INSERT INTO shard_b1.CHUNK_STAT_INFO (CHUNK_FILE_ID, STATUS) VALUES (5, 3)");
		// Three seek rows for chunk 5, but the block count for VM-1 comes out as 2, so the SBID -1
		// row is not counted.
		Fixture.exec(db, "INSERT INTO shard_b1_vm1.BLOCK_SEEK_POS (CFID, SBID) VALUES (5, 0), (5, 1), (5, -1)");
		Fixture.exec(db, "INSERT INTO shard_b1.BACKUP_HOST_MASTER VALUES (11, 44, 'agent-44', 'h44')");
		Fixture.exec(db, "INSERT INTO shard_b1.DATA_SRC_MACHINES VALUES (44, 'h44')");

		// SQLite layout: repository 3, shard s2 under <repo>/1/client2/backup2/
		repo = Fixture.freshDir("repo-shard");
		// The folder the wrapper builds for client2/backup2 under repository 3's path.
		backupDir = repo.resolve("1/client2/backup2");
		Fixture.repository(db, 3, 21, "client2", "backup2", repo.toString(), MySQLWrapper.SQLITE_SHARD_DATABASE, "s2");
		Fixture.subLevel(db, "client2", "backup2", "VM-2", "d2");
		Fixture.subLevel(db, "client2", "backup2", "VM-3", "d3");
		try (Connection l_oChunk = Fixture.sqliteShard(backupDir.resolve("DBs/s2_sgchunk.db"));
				Connection l_oBackup = Fixture.sqliteShard(backupDir.resolve("DBs/s2_sgbackup.db"));
				Connection l_oHostChunk = Fixture.sqliteShard(backupDir.resolve("host1/DBs/s2_sgchunk.db"));
				Connection l_oSub2 = Fixture.sqliteShard(backupDir.resolve("DBs/d2_backupdiskschema.db"));
				Connection l_oSub3 = Fixture.sqliteShard(backupDir.resolve("DBs/d3_backupdiskschema.db"))) {
			// Only has to exist for host1's folder to be usable.
			Fixture.sqliteShard(backupDir.resolve("host1/DBs/s2_sgbackup.db")).close();
			Fixture.exec(l_oChunk, "INSERT INTO CHUNK_STAT_INFO (CHUNK_FILE_ID, STATUS) VALUES (7, 4)");
			Fixture.exec(l_oHostChunk, "INSERT INTO CHUNK_STAT_INFO (CHUNK_FILE_ID, STATUS) VALUES (7, 5)");
			Fixture.exec(l_oBackup, "INSERT INTO BACKUP_ENTITY_MASTER VALUES (1, 0, 'host-a')");
			Fixture.exec(l_oBackup, "INSERT INTO BACKUP_ENTITY_INCREMENTAL_MASTER (ENTITY_ID, BACKUP_DIRECTORY_ID) VALUES (1, 40)");
			// Sub level d2 gets two recovery rows and d3 one, so the block counts 2 and 1 show
			// which file is open.
			Fixture.exec(l_oSub2, "INSERT INTO RECOVERY_META_DATA VALUES (1, 7, 0), (1, 7, 1)");
			Fixture.exec(l_oSub3, "INSERT INTO RECOVERY_META_DATA VALUES (1, 7, 0)");
		}
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		db.close();
	}

	@Test
	void postgresShardConnectionsUseTheShardSchemas() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper(2);
		// Status 3 exists only in shard_b1, so the shard connection reached that schema.
		assertEquals(3, l_oWrapper.GetVacuumStatus(Integer.valueOf(5)));
		// The shard connection's search_path is set to the shard schema rather than to public.
		try (var l_oRows = l_oWrapper.shardDBConn.createStatement().executeQuery("SHOW search_path")) {
			l_oRows.next();
			assertEquals("shard_b1", l_oRows.getString(1));
		}
		// A reopened main connection leaves the shard connections as they were
		assertEquals(44, l_oWrapper.GetDataSrcMacIDForHostUsingAgentUUID("agent-44", 11));
		l_oWrapper.conn.close();
		assertTrue(l_oWrapper.CheckAndUpdateConnection());
		assertEquals(44, l_oWrapper.GetDataSrcMacIDForHostUsingAgentUUID("agent-44", 11));
		l_oWrapper.SetSubLevelName("VM-1");
		// For PostgreSQL the backup path is empty; setting VM-1 switches the sub-level connection
		// to schema shard_b1_vm1.
		l_oWrapper.CreateShardDBConnection(true, "");
		assertEquals(2, l_oWrapper.GetTotalBlockCountForDB());
		l_oWrapper.Finalize();
	}

	@Test
	void sqliteShardFilesOpenUnderTheRepositoryPath() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper(3);
		// Status 4 comes from DBs/s2_sgchunk.db directly under the backup folder.
		assertEquals(4, l_oWrapper.GetVacuumStatus(Integer.valueOf(7)));
		assertEquals(1, l_oWrapper.GetAllDirectoryDetails(14).size());
		// No _chunkreplication.db was there, so none is opened or created
		assertNull(l_oWrapper.chunkReplDBConn);
		assertFalse(Files.exists(backupDir.resolve("DBs/s2_chunkreplication.db")));
		l_oWrapper.Finalize();

		// Once the file exists, a new wrapper opens it.
		Fixture.sqliteShard(backupDir.resolve("DBs/s2_chunkreplication.db")).close();
		l_oWrapper = Fixture.wrapper(3);
		assertNotNull(l_oWrapper.chunkReplDBConn);
		l_oWrapper.Finalize();
	}

	@Test
	void hostNameAddsAFolder() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.SetRepoID(3);
		// Set before InitializeServerDB so that host1/ is added to the folder; chunk 7 then reads
		// 5 from the host1 copy.
		l_oWrapper.SetHostName("host1");
		l_oWrapper.InitializeServerDB();
		assertEquals("host1", l_oWrapper.GetHostName());
		assertEquals(5, l_oWrapper.GetVacuumStatus(Integer.valueOf(7)));
		l_oWrapper.Finalize();
	}

	@Test
	void locationRowOverridesTheBuiltPath() throws Exception
	{
		// A copy of the chunk shard in another folder, marked with status 2.
		Path l_oMoved = Fixture.freshDir("moved").resolve("DBs/s2_sgchunk.db");
		try (Connection l_oChunk = Fixture.sqliteShard(l_oMoved)) {
			Fixture.exec(l_oChunk, "INSERT INTO CHUNK_STAT_INFO (CHUNK_FILE_ID, STATUS) VALUES (7, 2)");
		}
		// Location row for backup group 21 with 3 in its second column; getLocationByBackupGroupId
		// below matches on that value.
		Fixture.exec(db, "INSERT INTO DATABASE_LOCATION_DETAILS VALUES (21, 3, ?)", l_oMoved.toString());
		try {
			MySQLWrapper l_oWrapper = Fixture.wrapper(3);
			assertEquals(2, l_oWrapper.GetVacuumStatus(Integer.valueOf(7)));
			// Group 21 is found from the client and backup names; unknown names give null.
			assertEquals(21, l_oWrapper.getBackupGroupIdWithClientNameAndBackupName("client2", "backup2"));
			assertNull(l_oWrapper.getBackupGroupIdWithClientNameAndBackupName("client2", "nobackup"));
			// With no backup group for these names, the built path is returned unchanged.
			assertEquals("/old/place/DBs/s2_sgchunk.db", l_oWrapper.GetFinalDBPath("/old/place/DBs/s2_sgchunk.db", "client2", "nobackup", "", "s2", "_sgchunk.db", 3));
			assertEquals(l_oMoved.toString(), l_oWrapper.getLocationByBackupGroupId(21, "s2", 3));
			// The same group with 1 in place of 3 finds no row and gives "".
			assertEquals("", l_oWrapper.getLocationByBackupGroupId(21, "s2", 1));
			// The folder before DBs/ comes from the location row, the rest from the built path
			assertEquals(l_oMoved.getParent().getParent() + "/DBs/s2_sgchunk.db",
					l_oWrapper.CompareAndGetPath("/old/place/DBs/s2_sgchunk.db", "s2", 3));
			// No location row for 1, so the built path stays.
			assertEquals("/old/place/DBs/s2_sgbackup.db", l_oWrapper.CompareAndGetPath("/old/place/DBs/s2_sgbackup.db", "s2", 1));
			l_oWrapper.Finalize();
		} finally {
			// Removed so that later tests see the built paths again.
			Fixture.exec(db, "DELETE FROM DATABASE_LOCATION_DETAILS");
		}
	}

	@Test
	void subLevelDatabaseIsServedFromTheThreadCache() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper(3);
		String l_strBackupPath = backupDir.toString();
		l_oWrapper.SetSubLevelName("VM-2");
		l_oWrapper.CreateShardDBConnection(true, l_strBackupPath);
		// The cache is keyed on the full file path: backup path + "/DBs/d2_backupdiskschema.db".
		Connection l_oSub2 = l_oWrapper.getThreadedConnectionFromCache(l_strBackupPath + "/DBs/d2_backupdiskschema.db");
		assertNotNull(l_oSub2);
		assertEquals(2, l_oWrapper.GetTotalBlockCountForDB());

		l_oWrapper.SetSubLevelName("VM-3");
		l_oWrapper.CreateShardDBConnection(true, l_strBackupPath);
		// Switching to VM-3 opens d3, which has one recovery row.
		assertEquals(1, l_oWrapper.GetTotalBlockCountForDB());

		l_oWrapper.SetSubLevelName("VM-2");
		l_oWrapper.CreateShardDBConnection(true, l_strBackupPath);
		// Going back to VM-2 reuses the cached connection object instead of opening a new one.
		assertSame(l_oSub2, l_oWrapper.subShardDBConn);
		assertEquals(2, l_oWrapper.GetTotalBlockCountForDB());

		// A second registration for the same path keeps the first connection
		Connection l_oOther = DriverManager.getConnection("jdbc:sqlite::memory:");
		l_oWrapper.registerThreadedConnection(l_strBackupPath + "/DBs/d2_backupdiskschema.db", l_oOther);
		assertSame(l_oSub2, l_oWrapper.getThreadedConnectionFromCache(l_strBackupPath + "/DBs/d2_backupdiskschema.db"));
		// An unknown path gives null.
		assertNull(l_oWrapper.getThreadedConnectionFromCache("/no/such.db"));
		l_oOther.close();

		// Finalize closes the cached connections and empties the cache
		l_oWrapper.Finalize();
		assertTrue(l_oSub2.isClosed());
		assertNull(l_oWrapper.getThreadedConnectionFromCache(l_strBackupPath + "/DBs/d2_backupdiskschema.db"));
	}

	@Test
	void callerHandsInAndClosesAShardConnection() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		Connection l_oShard = DriverManager.getConnection("jdbc:sqlite:" + backupDir.resolve("DBs/s2_sgchunk.db"));
		// No repository is set, so the caller sets the shard type and hands in an open SQLite
		// connection.
		l_oWrapper.SetBlockMetaDBType(MySQLWrapper.SQLITE_SHARD_DATABASE);
		l_oWrapper.setShardDBConn(l_oShard);
		assertEquals(4, l_oWrapper.GetVacuumStatus(Integer.valueOf(7)));
		// No backup group for the wrapper's names: the built path stays
		assertEquals("/old/place/DBs/s2_sgchunk.db", l_oWrapper.CompareAndGetPath("/old/place/DBs/s2_sgchunk.db", "s2", 3));
		// Closes the connection the caller passed in, before Finalize.
		l_oWrapper.CloseShardDBConnection(l_oShard);
		assertTrue(l_oShard.isClosed());
		l_oWrapper.Finalize();
	}
}
