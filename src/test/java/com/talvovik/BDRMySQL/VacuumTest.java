/*
 * Tests how MySQLWrapper picks chunk files to vacuum, counts their blocks and rewrites their seek
 * positions, on two layouts in one fresh PostgreSQL database. Repository 2 keeps chunk rows in
 * schema shard_b1 and block rows in sub level schema shard_b1_vm1; repository 3 keeps chunk and
 * replication rows in SQLite files under its own folder. The static sqliteChunk connection stays
 * open so tests can add chunks there. Rows persist across tests, so tests use their own chunk IDs
 * or undo their changes in finally.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Choosing the chunks to vacuum, counting a chunk's blocks and rewriting a chunk on the PostgreSQL
 * layout; the replication filter of getValidCFIDsAndPath on the SQLite layout.
 */
class VacuumTest
{
	static Connection db;
	static Connection sqliteChunk;
	static Path pgRepo;
	static Path sqRepo;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase("bdr_vacuum_test");
		// PostgreSQL layout: repository 2, shard schema shard_b1, block rows in sub level VM-1
		pgRepo = Fixture.freshDir("repo-pg");
		Fixture.pgShard(db, "shard_b1");
		Fixture.pgShard(db, "shard_b1_vm1");
		// The folder is stored as the repository path, so returned paths are it plus each chunk's
		// stored path.
		Fixture.repository(db, 2, 11, "client1", "backup1", pgRepo.toString(), MySQLWrapper.POSTGRES_SHARD_DATABASE, "shard_b1");
		Fixture.subLevel(db, "client1", "backup1", "VM-1", "shard_b1_vm1");
		Fixture.exec(db, "INSERT INTO SG_CHUNK_REPOSITORY_DETAILS (REPOSITORY_ID, REPOSITORY_NAME, REPOSITORY_TYPE, DEDUPE_STATUS) VALUES (2, 'repo-pg', 1, 1), (3, 'repo-sq', 1, 0)");

		// SQLite layout: repository 3, shard s2, chunks 1 to 6 in replication status 0 to 5, chunk 7 without one
		sqRepo = Fixture.freshDir("repo-sq");
		// Shard files lie in the DBs folder below repository/1/client/backup, named with the shard
		// name s2 as prefix.
		Path l_oDBs = sqRepo.resolve("1/client2/backup2/DBs");
		Fixture.repository(db, 3, 21, "client2", "backup2", sqRepo.toString(), MySQLWrapper.SQLITE_SHARD_DATABASE, "s2");
		Fixture.sqliteShard(l_oDBs.resolve("s2_sgbackup.db")).close();
		sqliteChunk = Fixture.sqliteShard(l_oDBs.resolve("s2_sgchunk.db"));
		try (Connection l_oRepl = Fixture.sqliteShard(l_oDBs.resolve("s2_chunkreplication.db"))) {
			for (int l_iCFID = 1; l_iCFID <= 7; l_iCFID++) {
				chunk(sqliteChunk, l_iCFID, 3, "/1/client2/backup2/c" + l_iCFID + ".sgcf");
				if (l_iCFID <= 6) {
					// Chunk N gets replication status N - 1, so chunk 1 has 0 and chunk 6 has 5;
					// chunk 7 gets no row.
					Fixture.exec(l_oRepl, "INSERT INTO REPLICATION_FILE_MASTER VALUES (?, 1, ?)", l_iCFID, l_iCFID - 1);
				}
			}
		}
	}

	static void chunk(Connection a_oConn, int a_iCFID, int a_iRepoID, String a_strPath) throws Exception
	{
		// Lock status 2, with the repository ID also used as both volume IDs; the same insert
		// serves the SQLite and PostgreSQL chunk tables.
		Fixture.exec(a_oConn, "INSERT INTO SG_CHUNK_FILE_MASTER (CHUNK_FILE_ID, CHUNK_FILE_PATH, LOCK_STATUS, REPOSITORY_ID, VOLUME_ID, REPO_VOLUME_ID) VALUES (?,?,2,?,?,?)",
				a_iCFID, a_strPath, a_iRepoID, a_iRepoID, a_iRepoID);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		sqliteChunk.close();
		db.close();
	}

	/** A wrapper on repository 2 with the sub level's connection open. */
	static MySQLWrapper pgWrapper()
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper(2);
		// Set before CreateShardDBConnection, so the sub level name is in place when the
		// connection is opened.
		l_oWrapper.SetSubLevelName("VM-1");
		l_oWrapper.CreateShardDBConnection(true, "");
		return l_oWrapper;
	}

	static List<Integer> ids(ResultSet a_oRows) throws Exception
	{
		List<Integer> l_aIDs = new ArrayList<>();
		while (a_oRows.next()) {
			l_aIDs.add(a_oRows.getInt("CHUNK_FILE_ID"));
		}
		var l_oStatement = a_oRows.getStatement();
		// Closing the result set must close its statement too, so callers handed a result set only
		// close that.
		a_oRows.close();
		assertTrue(l_oStatement.isClosed());
		return l_aIDs;
	}

	@Test
	void replicationRulesChooseTheChunks()
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper(3);
		// With statuses 0 to 5 on chunks 1 to 6: mode 0 keeps statuses 0, 1 and 4 plus chunk 7
		// with no row, mode 1 keeps 1, 4 and 5, mode 2 keeps 1 and 4, and -1 ignores replication.
		assertEquals(List.of(1, 2, 5, 7), List.copyOf(l_oWrapper.getValidCFIDsAndPath(3, 0).keySet()));
		assertEquals(List.of(2, 5, 6), List.copyOf(l_oWrapper.getValidCFIDsAndPath(3, 1).keySet()));
		assertEquals(List.of(2, 5), List.copyOf(l_oWrapper.getValidCFIDsAndPath(3, 2).keySet()));
		Map<Integer, String> l_mAll = l_oWrapper.getValidCFIDsAndPath(3, -1);
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), List.copyOf(l_mAll.keySet()));
		assertEquals(sqRepo + "/1/client2/backup2/c3.sgcf", l_mAll.get(3));

		assertTrue(l_oWrapper.IsChunkFileIdEligibleForVacuum(3, 6, 1));
		assertFalse(l_oWrapper.IsChunkFileIdEligibleForVacuum(3, 6, 2));
		assertTrue(l_oWrapper.IsChunkFileIdEligibleForVacuum(3, 1, 0));
		// Unlike the map for mode 0, the single-chunk check rejects chunk 7, which has no
		// replication row.
		assertFalse(l_oWrapper.IsChunkFileIdEligibleForVacuum(3, 7, 0));
		l_oWrapper.Finalize();
	}

	@Test
	void pathsRefusedBySecurityChecksAreLeftOut() throws Exception
	{
		// Rejected below: a .. step, a .txt extension and a semicolon; chunk 11 with .fbm is kept.
		chunk(sqliteChunk, 8, 3, "/1/client2/backup2/../c8.sgcf");
		chunk(sqliteChunk, 9, 3, "/1/client2/backup2/c9.txt");
		chunk(sqliteChunk, 10, 3, "/1/client2/backup2/c10;x.sgcf");
		chunk(sqliteChunk, 11, 3, "/1/client2/backup2/c11.fbm");
		try {
			MySQLWrapper l_oWrapper = Fixture.wrapper(3);
			assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 11), List.copyOf(l_oWrapper.getValidCFIDsAndPath(3, -1).keySet()));
			// A path outside the repository's folder is refused too
			Fixture.exec(db, "UPDATE SG_CHUNK_REPOSITORY_DETAILS SET REPOSITORY_NAME = 'elsewhere' WHERE REPOSITORY_ID = 3");
			assertTrue(l_oWrapper.getValidCFIDsAndPath(3, -1).isEmpty());
			l_oWrapper.Finalize();
		} finally {
			// Undone in finally so the other tests still see seven chunks under the original name.
			Fixture.exec(sqliteChunk, "DELETE FROM SG_CHUNK_FILE_MASTER WHERE CHUNK_FILE_ID > 7");
			Fixture.exec(db, "UPDATE SG_CHUNK_REPOSITORY_DETAILS SET REPOSITORY_NAME = 'repo-sq' WHERE REPOSITORY_ID = 3");
		}
	}

	@Test
	void postgresLayoutChoosesChunksAndStopsAtARefusedPath() throws Exception
	{
		// Points unqualified inserts at shard_b1; reset below so later statements on db use public
		// again.
		Fixture.exec(db, "SET search_path TO shard_b1");
		chunk(db, 1, 2, "/1/client1/backup1/c1.sgcf");
		chunk(db, 2, 2, "/1/client1/backup1/c2.sgcf");
		chunk(db, 3, 2, "/1/client1/backup1/../c3.sgcf");
		chunk(db, 4, 2, "/1/client1/backup1/c4.sgcf");
		// Chunk 1 gets status 5 and chunk 2 status 1; chunks 3 and 4 get no row.
		Fixture.exec(db, "INSERT INTO REPLICATION_FILE_MASTER VALUES (1, 1, 5), (2, 1, 1)");
		Fixture.exec(db, "SET search_path TO public");
		MySQLWrapper l_oWrapper = Fixture.wrapper(2);
		// Mode 1 keeps statuses 5 and 1, mode 2 only 1; chunks 3 and 4 are left out either way.
		assertEquals(Map.of(1, pgRepo + "/1/client1/backup1/c1.sgcf", 2, pgRepo + "/1/client1/backup1/c2.sgcf"), l_oWrapper.getValidCFIDsAndPathPSQL(2, 1));
		assertEquals(List.of(2), List.copyOf(l_oWrapper.getValidCFIDsAndPathPSQL(2, 2).keySet()));
		// Disabled leaves chunk 1 (status 5) out and keeps chunk 2; chunk 3 (no row, read as 0) has a
		// refused path, which ends the scan before chunk 4
		assertEquals(List.of(2), List.copyOf(l_oWrapper.getValidCFIDsAndPathPSQL(2, 0).keySet()));
		// With replication ignored chunk 3 is a candidate too, and the result is empty rather than
		// holding chunks 1 and 2.
		assertTrue(l_oWrapper.getValidCFIDsAndPathPSQL(2, -1).isEmpty());
		l_oWrapper.Finalize();
	}

	@Test
	void callerReadsTheChunksToVacuum() throws Exception
	{
		Fixture.exec(db, "SET search_path TO shard_b1");
		chunk(db, 21, 2, "/1/client1/backup1/c21.sgcf");
		chunk(db, 22, 2, "/1/client1/backup1/c22.sgcf");
		chunk(db, 23, 4, "/1/client1/backup1/c23.sgcf");
		chunk(db, 24, 2, "/1/client1/backup1/c24.sgcf");
		Fixture.exec(db, "INSERT INTO CHUNK_STAT_INFO VALUES (21, 2, 60, 0, 'a'), (22, 2, 100, 0, 'b'), (23, 4, 100, 2, 'c'), (24, 2, 100, 1, 'd')");
		Fixture.exec(db, "SET search_path TO public");
		MySQLWrapper l_oWrapper = Fixture.wrapper(2);
		// Chunk 22 with 100 comes before 21 with 60, and chunk 24, with 1 as its fourth value, is
		// left out; the 100Pt variant keeps only the row at 100.
		assertEquals(List.of(22, 21), ids(l_oWrapper.GetCFIDAndChunkNameMapToVacuum(2)));
		assertEquals(List.of(22), ids(l_oWrapper.GetCFIDAndChunkNameMapToVacuum100Pt(2)));
		// The repository asked for, not the one the wrapper was set up with
		assertEquals(List.of(23), ids(l_oWrapper.GetCFIDAndChunkNameMapToVacuum100Pt(4)));
		// The interrupted set holds the chunks with a nonzero fourth value, 23 and 24, whatever
		// their repository.
		assertEquals(Set.of(23, 24), l_oWrapper.GetVacuumInterruptedCFIDs());
		// The boxed argument picks the overload that returns the chunk's stored value, 2; the int
		// overload used in the next test answers for a repository instead.
		assertEquals(2, l_oWrapper.GetVacuumStatus(Integer.valueOf(23)));
		l_oWrapper.Finalize();
	}

	@Test
	void repositoryVacuumSettings() throws Exception
	{
		Fixture.exec(db, "INSERT INTO REPOSITORY_REPLICATION_DETAILS VALUES (2, 2)");
		Fixture.exec(db, "INSERT INTO VGAPPB_RETENTION_STATUS VALUES (2, 3), (3, 1)");
		Fixture.exec(db, "INSERT INTO VO365B_RETENTION_STATUS VALUES (3, 3)");
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		l_oWrapper.InitializeServerDB();
		assertTrue(l_oWrapper.GetVacuumStatus(2));
		assertFalse(l_oWrapper.GetVacuumStatus(3));
		assertEquals(2, l_oWrapper.GetReplicationEnabledStatus(2));
		assertEquals(-1, l_oWrapper.GetReplicationEnabledStatus(3));
		// Plugin type 14 reads VGAPPB_RETENTION_STATUS and 47 reads VO365B_RETENTION_STATUS; only
		// a stored 3 counts as interrupted, and a repository with no row does not.
		assertTrue(l_oWrapper.CheckIfVacuumInterrupted(14, 2));
		assertFalse(l_oWrapper.CheckIfVacuumInterrupted(14, 3));
		assertTrue(l_oWrapper.CheckIfVacuumInterrupted(47, 3));
		assertFalse(l_oWrapper.CheckIfVacuumInterrupted(47, 2));
		l_oWrapper.Finalize();
	}

	@Test
	void fullBackupsOnTheCurrentVolume() throws Exception
	{
		Fixture.exec(db, "INSERT INTO shard_b1.FULL_BACKUP_DETAILS VALUES (1, 'client1', 'backup1', 'full1'), (2, 'client1', 'backup1', 'full2'), (3, 'client9', 'backup9', 'full3')");
		Files.createDirectories(pgRepo.resolve("1/client1/backup1/full1"));
		MySQLWrapper l_oWrapper = Fixture.wrapper(2);
		assertEquals(new TreeMap<>(Map.of(1, "full1", 2, "full2")), l_oWrapper.GetFullBackupIDAndDirNames("client1", "backup1"));
		assertEquals(List.of("full1", "full2"), l_oWrapper.GetFullBackupCountForRepoIds(2, "client1", "backup1"));
		// Only full1 has a folder on disk, and only full backup 1 is listed; full3 belongs to
		// another backup.
		assertEquals(List.of(1), l_oWrapper.GetFullBackupsUnderCurrentRotatedRepoVolume());
		l_oWrapper.Finalize();
	}

	@Test
	void rotatedRepositoryWithNoFullBackupOnTheVolume() throws Exception
	{
		Fixture.exec(db, "INSERT INTO SG_CHUNK_REPOSITORY_DETAILS (REPOSITORY_ID, REPOSITORY_TYPE) VALUES (5, 2)");
		Fixture.exec(db, "INSERT INTO shard_b1_vm1.MERGED_CHUNK_DETAILS VALUES (34, 9, 1)");
		MySQLWrapper l_oWrapper = pgWrapper();
		// Switched to repository 5, type 2, which has no full backup folders, after the
		// connections are open.
		l_oWrapper.SetRepoID(5);
		assertTrue(l_oWrapper.GetFullBackupsUnderCurrentRotatedRepoVolume().isEmpty());
		// contains rather than equals, since other tests add merged rows to the same schema.
		assertTrue(l_oWrapper.GetDistinctDeletedCFIDs().contains(34));
		l_oWrapper.Finalize();
	}

	@Test
	void blockCountsIncludeMergedDeletedBlocks() throws Exception
	{
		MySQLWrapper l_oWrapper = pgWrapper();
		// Read first because other tests add block rows to this schema; the check below looks only
		// at the increase.
		long l_lBlocksBefore = l_oWrapper.GetTotalBlockCountForDB();
		Fixture.exec(db, "INSERT INTO shard_b1_vm1.BLOCK_SEEK_POS (CFID, SBID, SPOS, BLEN, MDLEN, ISDEL) VALUES (31, 0, 0, 1000, 20, 0), (31, 1, 1120, 500, 10, 1), (31, 2, 1730, 300, 10, 0), (32, 0, 0, 100, 0, 1), (32, -1, 0, 100, 0, 1)");
		Fixture.exec(db, "INSERT INTO shard_b1_vm1.MERGED_CHUNK_DETAILS VALUES (31, 1, 4), (31, 1, 3), (33, 1, 2)");
		// Chunk 31 has one deleted row among three, plus 4 + 3 = 7 from its merged rows, so 8
		// deleted and 10 in all.
		assertEquals(1 + 7, l_oWrapper.GetDeletedBlockCount("c31.sgcf", 31));
		assertEquals(3 + 7, l_oWrapper.GetTotalBlockCount("c31.sgcf", 31));
		Map<Integer, Map<Integer, Double>> l_mCounts = l_oWrapper.GetBlockCountsAndCFID();
		// Each chunk maps its total to its deleted count: 31 has 3 rows with 1 deleted, 32 has 2
		// rows both deleted.
		assertEquals(Map.of(3, 1.0), l_mCounts.get(31));
		assertEquals(Map.of(2, 2.0), l_mCounts.get(32));
		assertEquals(l_lBlocksBefore + 4, l_oWrapper.GetTotalBlockCountForDB());
		// Live rows only: (1000 + 20 + 100) + (300 + 10 + 100), plus 8 for each live row, counted once per row
		assertEquals(1120 + 410 + 2 * 8 * 2, l_oWrapper.GetChunkFileSize(31));
		assertEquals("BLOCK_SEEK_POS", l_oWrapper.GetCorrespondingCollection("c31.sgcf"));
		assertEquals("FULL_BACKUP_CHUNK_DETAILS", l_oWrapper.GetCorrespondingCollection("x.fbm"));
		assertEquals("BACKUP_DIRECTORIES_CHUNK_DETAILS", l_oWrapper.GetCorrespondingCollection("x.bdm"));
		assertTrue(l_oWrapper.GetDistinctDeletedCFIDs().containsAll(List.of(31, 32, 33)));
		l_oWrapper.Finalize();
	}

	@Test
	void chunkRewriteMovesSeekPositionsAndRollsBack() throws Exception
	{
		Fixture.exec(db, "INSERT INTO shard_b1_vm1.BLOCK_SEEK_POS (CFID, FBID, ICID, SBID, BIDX, FGUID, SPOS, ISDEL) VALUES (41, 1, 1, 10, 0, 'g0', 0, 0), (41, 1, 2, 11, 1, 'g1', 100, 1), (41, 1, 3, 12, 2, 'g2', 200, 0), (41, 1, 4, 13, 3, 'g3', 300, 0)");
		Fixture.exec(db, "INSERT INTO shard_b1.BACKUP_DIRECTORIES_CHUNK_DETAILS VALUES (41, 700, 0)");
		Fixture.exec(db, "INSERT INTO shard_b1_vm1.BACKUP_DIRECTORIES_CHUNK_DETAILS VALUES (41, 800, 1), (41, 900, 0)");
		MySQLWrapper l_oWrapper = pgWrapper();
		// Live blocks only (fourth argument 0) up to the bound 250: 0 and 200, while 300 is past
		// the bound and 100 is deleted.
		assertEquals(List.of(0.0, 200.0), l_oWrapper.GetSeekPosSet(41, 0, 250, 0, 0));
		assertEquals(Map.of(0.0, 0, 200.0, 2, 300.0, 3), l_oWrapper.GetBlockSeekPosSet(41, 0, 0, 0, 0));
		List<MySQLWrapper.BlockSeekPosDetails> l_aDetails = l_oWrapper.GetSeekPosDetailsSet(41, 0, 0);
		assertEquals(List.of(10, 12, 13), l_aDetails.stream().map(d -> d.SBID).toList());
		// With the last argument 1 the SBID field holds the block index instead, 0, 2 and 3.
		assertEquals(List.of(0, 2, 3), l_oWrapper.GetSeekPosDetailsSet(41, 0, 1).stream().map(d -> d.SBID).toList());
		assertEquals("g2", l_aDetails.get(1).FileGUID);

		// A rolled back rewrite leaves the rows as they were
		l_oWrapper.BeginTransaction();
		l_oWrapper.UpdateBulkForTheBlock("", 0, 200, 100, 0, 41);
		l_oWrapper.CleanAllDeletedBlocks(41, ".sgcf");
		l_oWrapper.RollBackTransaction();
		assertEquals(List.of(0.0, 200.0, 300.0), l_oWrapper.GetSeekPosSet(41, 0, 1000, 0, 0));
		// Deleted block 100 is still there, so CleanAllDeletedBlocks was undone as well.
		assertEquals(List.of(100.0), l_oWrapper.GetSeekPosSet(41, 0, 1000, 1, 0));

		l_oWrapper.BeginTransaction();
		l_oWrapper.UpdateBulkForTheBlock("", 0, 200, 100, 0, 41);
		// Traced by the query below: fifth argument 0 moves block 2 from 200 to 100 in both SPOS
		// and SSPOS, while 1 writes 200 only to SSPOS of block 3 and marks it -1, so only 0 and
		// 100 stay live.
		l_oWrapper.UpdateBulkForTheBlock("", 0, 300, 200, 1, 41);
		l_oWrapper.CleanAllDeletedBlocks(41, ".sgcf");
		// The .sgcf call removes deleted block 1; the .bdm call removes the deleted sub level row
		// at 800, leaving 900.
		l_oWrapper.CleanAllDeletedBlocks(41, ".bdm");
		// This update reaches shard_b1, moving 700 to 350 and setting ISDEL to -1.
		l_oWrapper.UpdateBDMFBMSeekPos("BACKUP_DIRECTORIES_CHUNK_DETAILS", 41, 700, 350);
		l_oWrapper.EndTransaction();
		assertEquals(List.of(0.0, 100.0), l_oWrapper.GetSeekPosSet(41, 0, 1000, 0, 0));
		assertEquals(List.of("0:0::0", "2:100:100:0", "3:300:200:-1"), Fixture.column(db,
				"SELECT BIDX || ':' || SPOS::int || ':' || COALESCE(SSPOS::int::text, '') || ':' || ISDEL FROM shard_b1_vm1.BLOCK_SEEK_POS WHERE CFID = 41 ORDER BY BIDX"));
		assertEquals(List.of("900"), Fixture.column(db, "SELECT SPOS::int FROM shard_b1_vm1.BACKUP_DIRECTORIES_CHUNK_DETAILS"));
		assertEquals(List.of("350:-1"), Fixture.column(db, "SELECT SPOS::int || ':' || ISDEL FROM shard_b1.BACKUP_DIRECTORIES_CHUNK_DETAILS"));

		// A failed move is reported, and so is a commit that fails on a lost connection; nothing of the batch stays
		l_oWrapper.BeginTransaction();
		l_oWrapper.UpdateBulkForTheBlock("", 0, 100, 50, 0, 41);
		assertThrows(RuntimeException.class, () -> l_oWrapper.UpdateBDMFBMSeekPos("NO_SUCH_TABLE", 41, 350, 300));
		l_oWrapper.subShardDBConn.close();
		// Closing the sub level connection makes the commit throw, and the move to 50 never lands:
		// live positions are still 0 and 100.
		assertThrows(RuntimeException.class, l_oWrapper::EndTransaction);
		assertEquals(List.of("0", "100"), Fixture.column(db, "SELECT SPOS::int FROM shard_b1_vm1.BLOCK_SEEK_POS WHERE CFID = 41 AND ISDEL = 0 ORDER BY SPOS"));
		l_oWrapper.Finalize();
	}
}
