/*
 * Builds one repository with a sub level on the SQLite shard layout, then drives MySQLWrapper
 * through several chunk database tasks: reading a chunk's valid seek positions, copying the valid
 * blocks into a temp database, swapping that in for the original, counting blocks, and doing the
 * same work through a local cache copy. setUp fills the sub level's recovery metadata so that
 * blocks 0, 2 and 3 of chunks 51 and 52 are valid, and chunkDB gives each chunk database four
 * blocks at 0, 110, 220 and 330. Every test shares the static db and backupDir, and each one opens
 * and finalizes its own wrapper.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import org.javatuples.Pair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rewriting a chunk database on the SQLite layout, and the block counts read from it. */
class ChunkDBTest
{
	static Connection db;
	static Path backupDir;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase("bdr_chunkdb_test");
		Path l_oRepo = Fixture.freshDir("repo-chunk");
		// The tests expect the shard databases under DBs/ and the chunk databases under chunks/ of
		// this directory.
		backupDir = l_oRepo.resolve("1/client2/backup2");
		Fixture.repository(db, 3, 21, "client2", "backup2", l_oRepo.toString(), MySQLWrapper.SQLITE_SHARD_DATABASE, "s2");
		Fixture.subLevel(db, "client2", "backup2", "VM-2", "d2");
		Fixture.sqliteShard(backupDir.resolve("DBs/s2_sgchunk.db")).close();
		Fixture.sqliteShard(backupDir.resolve("DBs/s2_sgbackup.db")).close();
		// Blocks 0, 2 and 3 of each chunk are valid; block 1 is gone from the recovery metadata
		try (Connection l_oSub = Fixture.sqliteShard(backupDir.resolve("DBs/d2_backupdiskschema.db"))) {
			for (int l_iCFID : new int[] { 51, 52 }) {
				Fixture.exec(l_oSub, "INSERT INTO RECOVERY_META_DATA VALUES (1, ?, 0), (2, ?, 2), (1, ?, 3)", l_iCFID, l_iCFID, l_iCFID);
			}
			Fixture.exec(l_oSub, "INSERT INTO GUID_META_DATA VALUES (1, 7, 1, 'g1'), (2, 8, 2, 'g2')");
			// Sub level seek positions 50, 100 and 200 put the blocks in the order 3, 0, 2, which
			// is the order GetBlocksForChunkFileID and GetSeekPosDetailsSet are expected to
			// return.
			Fixture.exec(l_oSub, "INSERT INTO CHUNK_META_DATA (CFID, BIDX, SPOS) VALUES (51, 3, 50), (51, 0, 100), (51, 2, 200)");
			Fixture.exec(l_oSub, "INSERT INTO MERGED_CHUNK_DETAILS VALUES (51, 1, 2)");
			// This row at 300 is the one that the duplicate-block call in
			// countsAndSeekPositionsOfTheChunkDatabase turns into ISDEL -1 with SSPOS 100.
			Fixture.exec(l_oSub, "INSERT INTO BLOCK_SEEK_POS (CFID, SPOS) VALUES (51, 300)");
		}
		Files.createDirectories(backupDir.resolve("chunks"));
		chunkDB(backupDir.resolve("chunks/c51.db"), 51);
		chunkDB(backupDir.resolve("chunks/c52.db"), 52);
	}

	/** A chunk database with four blocks 110 apart. */
	static void chunkDB(Path a_oFile, int a_iCFID) throws Exception
	{
		try (Connection l_oConn = DriverManager.getConnection("jdbc:sqlite:" + a_oFile)) {
			Fixture.exec(l_oConn, Files.readString(Paths.get("data/chunkmetadataschema.sql")));
			for (int l_iBIDX = 0; l_iBIDX < 4; l_iBIDX++) {
				// The first value is FILE_VERSION_ID (2 for block 2, 1 otherwise), and SPOS is 110
				// times the block index, which puts the blocks at 0, 110, 220 and 330 with
				// checksums sum0 to sum3.
				Fixture.exec(l_oConn, "INSERT INTO CHUNK_META_DATA VALUES (?, ?, ?, ?, 100, 10, 1, 100, ?)",
						l_iBIDX == 2 ? 2 : 1, a_iCFID, l_iBIDX, 110.0 * l_iBIDX, "sum" + l_iBIDX);
			}
		}
	}

	static List<String> blocks(Path a_oFile) throws Exception
	{
		try (Connection l_oConn = DriverManager.getConnection("jdbc:sqlite:" + a_oFile)) {
			// Each row reads as index:position:version:checksum, for example 2:110:2:sum2; the
			// cast makes 110.0 print as 110.
			return Fixture.column(l_oConn, "SELECT BIDX || ':' || CAST(SPOS AS INTEGER) || ':' || FILE_VERSION_ID || ':' || BLK_CHKSUM FROM CHUNK_META_DATA ORDER BY BIDX");
		}
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		db.close();
	}

	static MySQLWrapper subLevelWrapper()
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper(3);
		l_oWrapper.SetSubLevelName("VM-2");
		// VM-2 is the sub level that setUp registered through Fixture.subLevel with shard d2, and
		// 3 is the same value setUp passes to Fixture.repository.
		l_oWrapper.CreateShardDBConnection(true, backupDir.toString());
		return l_oWrapper;
	}

	/** Copies the valid blocks of the open chunk into the new database, packed from 0. */
	static void copyValidBlocks(MySQLWrapper a_oWrapper, int a_iCFID)
	{
		List<Pair<Double, Integer>> l_aValid = a_oWrapper.GetSeekPosSetWithFileVersionID(a_iCFID, 0, 1000, 0, 0);
		a_oWrapper.BeginTransaction();
		for (int i = 0; i < l_aValid.size(); i++) {
			// The old position gives back the block index, and the new positions are packed 110
			// apart: old 0, 220 and 330 give indexes 0, 2 and 3 at new positions 0, 110 and 220.
			int l_iBIDX = (int) (l_aValid.get(i).getValue0() / 110);
			a_oWrapper.InsertValidBlocksToNewDB(a_iCFID, l_iBIDX, 110.0 * i, 100, 10, 1, 100, l_aValid.get(i).getValue1(), "sum" + l_iBIDX);
		}
		a_oWrapper.EndTransaction();
	}

	@Test
	void validBlocksReplaceTheChunkDatabase() throws Exception
	{
		MySQLWrapper l_oWrapper = subLevelWrapper();
		String l_strChunk = backupDir + "/chunks/c51.sgcf";
		l_oWrapper.CreateChunkDBConnection(l_strChunk);
		// Opens c51_temp.db beside c51.db; the assertion below checks for that temp name.
		l_oWrapper.CreateNewChunkDBConnAndTable(l_strChunk);
		assertTrue(Files.exists(backupDir.resolve("chunks/c51_temp.db")));
		assertFalse(l_oWrapper.GetValidBlockSeekPosQuery(51, false).isEmpty());
		// Chunk 99 has no recovery rows, so no query is built and an empty string comes back.
		assertEquals("", l_oWrapper.GetValidBlockSeekPosQuery(99, false));

		assertEquals(List.of(0.0, 220.0, 330.0), l_oWrapper.GetSeekPosSet(51, 0, 1000, 0, 0));
		// The bounds keep only positions from 200 to 300, so of 0, 220 and 330 only 220 remains.
		assertEquals(List.of(220.0), l_oWrapper.GetSeekPosSet(51, 200, 300, 0, 0));
		assertEquals(List.of(Pair.with(0.0, 1), Pair.with(220.0, 2), Pair.with(330.0, 1)), l_oWrapper.GetSeekPosSetWithFileVersionID(51, 0, 1000, 0, 0));
		assertEquals(Map.of(0.0, 1, 220.0, 2, 330.0, 1), l_oWrapper.GetBlockSeekPosSet(51, 0, 0, 0, 0));
		assertEquals(List.of(3, 0, 2), l_oWrapper.GetBlocksForChunkFileID(51));
		// FBID comes through GUID_META_DATA: blocks 3 and 0 carry recovery id 1, which maps to 7,
		// and block 2 carries 2, which maps to 8.
		assertEquals(List.of(7, 7, 8), l_oWrapper.GetSeekPosDetailsSet(51).stream().map(d -> d.FBID).toList());
		assertEquals(List.of(3, 0, 2), l_oWrapper.GetSeekPosDetailsSet(51).stream().map(d -> d.SBID).toList());

		copyValidBlocks(l_oWrapper, 51);
		l_oWrapper.DeleteOriginalDB();
		assertFalse(Files.exists(backupDir.resolve("chunks/c51.db")));
		// The temp database takes the name c51.db, so blocks reads the packed rows from it.
		l_oWrapper.RenameNewDBasOriDB();
		assertFalse(Files.exists(backupDir.resolve("chunks/c51_temp.db")));
		assertEquals(List.of("0:0:1:sum0", "2:110:2:sum2", "3:220:1:sum3"), blocks(backupDir.resolve("chunks/c51.db")));
		// A block that can no longer be written to the new database is reported
		assertThrows(RuntimeException.class, () -> l_oWrapper.InsertValidBlocksToNewDB(51, 1, 0, 100, 10, 1, 100, 1, "sum1"));
		l_oWrapper.Finalize();
	}

	@Test
	void countsAndSeekPositionsOfTheChunkDatabase() throws Exception
	{
		Path l_oChunkDB = backupDir.resolve("chunks/c53.db");
		// c53's rows carry chunk file id 51, so chunk 51's recovery metadata decides which of its
		// four blocks are valid.
		chunkDB(l_oChunkDB, 51);
		MySQLWrapper l_oWrapper = subLevelWrapper();
		String l_strChunk = backupDir + "/chunks/c53.sgcf";
		l_oWrapper.CreateChunkDBConnection(l_strChunk);
		assertEquals("CHUNK_META_DATA", l_oWrapper.GetCorrespondingCollection("c53.sgcf"));
		assertEquals(4, l_oWrapper.GetTotalBlockCount("c53.sgcf", 51));
		assertEquals(2, l_oWrapper.GetDeletedBlockCount("c53.sgcf", 51));
		// Four blocks of 100 + 10 + 100, plus 8 for each of the four rows, counted once per row
		assertEquals(4 * (210 + 32), l_oWrapper.GetChunkFileSize(51));
		// Moves the block at 330 to 300 with the duplicate flag 0, so the valid positions then
		// read back as 0, 220 and 300.
		l_oWrapper.UpdateBulkForTheBlock("", 0, 330, 300, 0, 51);
		assertEquals(List.of(0.0, 220.0, 300.0), l_oWrapper.GetSeekPosSet(51, 0, 1000, 0, 0));
		// A duplicate block is marked in the sub level's BLOCK_SEEK_POS
		l_oWrapper.UpdateBulkForTheBlock("", 0, 300, 100, 1, 51);
		assertEquals(List.of("-1:100"), Fixture.column(l_oWrapper.subShardDBConn, "SELECT ISDEL || ':' || CAST(SSPOS AS INTEGER) FROM BLOCK_SEEK_POS"));
		l_oWrapper.CloseChunkDBConnection();
		l_oWrapper.CloseNewChunkDbConnection();
		l_oWrapper.DeleteFile(l_oChunkDB.toString());
		assertFalse(Files.exists(l_oChunkDB));
		l_oWrapper.Finalize();
	}

	@Test
	void localCacheWorksOnACopyAndCopiesTheResultBack() throws Exception
	{
		Path l_oCache = Fixture.freshDir("dbcache");
		Path l_oLocal = l_oCache.resolve("1/client2/backup2");
		// Only DBs/ is copied into the cache, under the same 1/client2/backup2 layout, so the
		// cached chunks/c52.db asserted below is put there by the wrapper.
		org.apache.commons.io.FileUtils.copyDirectory(backupDir.resolve("DBs").toFile(), l_oLocal.resolve("DBs").toFile());
		// This cache element stays in force for every wrapper created until the finally block
		// rewrites the configuration without it.
		Fixture.writeConf(2, "bdr_chunkdb_test", "<DBLocalCacheLocation Option=\"1\" Path=\"" + l_oCache + "/\"/>");
		try {
			MySQLWrapper l_oWrapper = subLevelWrapper();
			String l_strChunk = backupDir + "/chunks/c52.sgcf";
			assertTrue(l_oWrapper.IsNaasOrMountedDriveBackupJob(l_strChunk));
			l_oWrapper.CreateChunkDBConnection(l_strChunk);
			// A temp database left in the cache by an interrupted run is replaced
			chunkDB(l_oLocal.resolve("chunks/c52_temp.db"), 52);
			l_oWrapper.CreateNewChunkDBConnAndTable(l_strChunk);
			assertTrue(Files.exists(l_oLocal.resolve("chunks/c52.db")));
			assertTrue(Files.exists(l_oLocal.resolve("chunks/c52_temp.db")));
			// The work runs on the cache copy, so no temp database appears in the backup
			// directory.
			assertFalse(Files.exists(backupDir.resolve("chunks/c52_temp.db")));

			copyValidBlocks(l_oWrapper, 52);
			l_oWrapper.DeleteOriginalDB();
			l_oWrapper.RenameNewDBasOriDB();
			assertEquals(List.of("0:0:1:sum0", "2:110:2:sum2", "3:220:1:sum3"), blocks(l_oLocal.resolve("chunks/c52.db")));
			// The same rows in the backup directory show that the rewritten database was copied
			// back from the cache.
			assertEquals(List.of("0:0:1:sum0", "2:110:2:sum2", "3:220:1:sum3"), blocks(backupDir.resolve("chunks/c52.db")));
			l_oWrapper.Finalize();
		} finally {
			Fixture.writeConf(2, "bdr_chunkdb_test", "");
		}
	}

	@Test
	void failuresOfTheChunkDatabasesAreReported() throws Exception
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper(3);
		// No sub level is open
		assertThrows(RuntimeException.class, () -> l_oWrapper.GetBlocksForChunkFileID(51));
		assertThrows(RuntimeException.class, () -> l_oWrapper.GetSeekPosDetailsSet(51));
		// Moving the schema file away makes creating the new chunk table fail; finally puts it
		// back because chunkDB reads the same file.
		Files.move(Paths.get("data/chunkmetadataschema.sql"), Paths.get("data/schema.moved"));
		try {
			assertThrows(RuntimeException.class, () -> l_oWrapper.CreateNewChunkDBConnAndTable(backupDir + "/chunks/c55.sgcf"));
		} finally {
			Files.move(Paths.get("data/schema.moved"), Paths.get("data/chunkmetadataschema.sql"));
			l_oWrapper.Finalize();
		}
	}

	@Test
	void naasAndMountedDrivePaths()
	{
		MySQLWrapper l_oWrapper = Fixture.wrapper();
		// A UNC path and a path under /mnt count as network or mounted, while a drive-letter path
		// does not.
		assertTrue(l_oWrapper.IsNaasOrMountedDriveBackupJob("\\\\server\\share\\c.db"));
		assertTrue(l_oWrapper.IsNaasOrMountedDriveBackupJob("/mnt/share/c.db"));
		assertFalse(l_oWrapper.IsNaasOrMountedDriveBackupJob("C:/data/c.db"));
	}
}
