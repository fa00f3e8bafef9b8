package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class MySQLWrapper {
	Connection conn = null; // Main database connection.

	Connection shardDBConn = null;
	// Shard part of the main database.

	Connection subShardDBConn = null;
	// Sub shard part of the main database.

	Connection chunkReplDBConn = null;
	// Replication part of the main database.

	Statement stmt = null;
	/**
	 * Shared by the query methods, so they must not run at the same time on one instance.
	 */
	ResultSet rSet = null;

	String m_chunkNameForOriDb; // stores the name of the original db support vaccuum
	String m_chunkNameForNewDb; // stores the name of the new db for support vaccuum
	String m_chunkDB;
	TreeMap<String, String> m_mOriChunkDBPathAndLocalDrivePath = null;
	SGLogger log4j;
	public static int SQLITE_MAIN_DATABASE = 0;

	private static class ChunkInfo {
		int chunkId = 0;
		String chunkFilePath = "";
		int repoVolumeId = 0;

		ChunkInfo() {
		}

		ChunkInfo(int chunkId, String chunkFilePath, int repoVolumeId) {
			this.chunkId = chunkId;
			// Stores "" in place of a null path so that the string concatenation in
			// buildFullChunkPath never produces "null".
			this.chunkFilePath = (chunkFilePath != null ? chunkFilePath : "");
			this.repoVolumeId = repoVolumeId;
		}
	}

	public enum REPLICATION_STATUS {
		REPLICATION_DISABLED(0),
		REPLICATION_ENABLED(1),
		REPLICATION_PAUSED(2),
		/**
		 * The numeric values match the REPLICATION_ENABLED column. -1 is returned when a
		 * repository has no replication row.
		 */
		REPLICATION_NOT_YET_CONFIGURED(-1);

		private final int value;

		private REPLICATION_STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	public void UpdateStatus(int sCFID, int status) {
		// Generate SQL Query
		PreparedStatement stmt;
		int index;
		try {
			String Query = "UPDATE CHUNK_STAT_INFO SET STATUS = ? WHERE CHUNK_FILE_ID = ?";
			stmt = shardDBConn.prepareStatement(Query);
			index=1;
			stmt.setInt(index++,status);
			stmt.setInt(index++,sCFID);
			stmt.executeUpdate();
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException ex) {
			String error = "Error while updating CHUNK_STAT_INFO for cFID:" + sCFID + ":status:" + status + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}

	public void DeleteMergedChunkEntry(int cFID) {
		// Generate SQL Query
		String query;
		PreparedStatement stmt;
		int index;
		try {
			query = "DELETE FROM MERGED_CHUNK_DETAILS WHERE CHUNK_FILE_ID=?";
			stmt = subShardDBConn.prepareStatement(query);
			index =1;
			stmt.setInt(index++,cFID);
			int ok = stmt.executeUpdate();
			log4j.info("DELETE FROM MERGED_CHUNK_DETAILS Success or Failure : " + ok);

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException ex) {
			String error = "Error while deleting entry from MERGED_CHUNK_DETAILS CFID:" + cFID + ":Error:"
					+ ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}

	/**
	 * The first two deletes go through the shard connection and the third through the replication
	 * connection. A failure part way leaves the earlier deletes in place unless the connection
	 * runs them in a transaction.
	 */
	public void DeleteChunk(int sCFID, int repoID, int a_ReplicationStatus) {
		// Generate SQL Query
		String query;
		PreparedStatement stmt;
		int index, result;

		try {
			// DELETE FROM CHUNK_STAT_INFO
			query = "DELETE FROM CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=? AND REPOSITORY_ID=?";
			stmt = shardDBConn.prepareStatement(query);
			index = 1;
			stmt.setInt(index++, sCFID);
			stmt.setInt(index++, repoID);
			result = stmt.executeUpdate();
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			// DELETE FROM SG_CHUNK_FILE_MASTER
			query = "DELETE FROM SG_CHUNK_FILE_MASTER WHERE CHUNK_FILE_ID=? AND REPOSITORY_ID=?";
			stmt = shardDBConn.prepareStatement(query);
			index = 1;
			stmt.setInt(index++, sCFID);
			stmt.setInt(index++, repoID);
			result = stmt.executeUpdate();
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			// DELETE FROM REPLICATION_FILE_MASTER, only if replication has been
			// configured
			if (a_ReplicationStatus != REPLICATION_STATUS.REPLICATION_NOT_YET_CONFIGURED.getValue()) {
				query = "DELETE FROM REPLICATION_FILE_MASTER WHERE FILE_ID=? AND FILE_TYPE=1";
				stmt = chunkReplDBConn.prepareStatement(query);
				index = 1;
				stmt.setInt(index++, sCFID);
				result = stmt.executeUpdate();
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}

		} catch (SQLException ex) {
			String error = "Error while deleting chunk details from chunk related tables for cFID:" + sCFID + ":error:"
					+ ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}

	/**
	 * The chunk connection is closed before the delete so the database file is no longer held
	 * open. A missing file is only logged.
	 */
	public void DeleteOriginalDB() {
		CloseChunkDBConnection();
		try {
			if (Files.exists(Paths.get(m_chunkNameForOriDb))) {
				Files.delete(Paths.get(m_chunkNameForOriDb));
				System.out.println("Deleted the original database file: " + m_chunkNameForOriDb);
				log4j.info("Deleted the original database file: " + m_chunkNameForOriDb);
			} else {
				System.out.println("Original file does not exist: " + m_chunkNameForOriDb);
				log4j.error("Original file does not exist: " + m_chunkNameForOriDb);
			}
		} catch (IOException e) {
			System.err.println("Error deleting the original database file: " + e.getMessage());
			log4j.error("Error deleting the original database file: " + e.getMessage());
		}
	}

	/**
	 * The new database must be closed before it is moved. The target name comes from swapping
	 * "_temp.db" for ".db". If the name has no such suffix, the target is the same path.
	 */
	public void RenameNewDBasOriDB() {

		CloseNewChunkDbConnection();

		m_chunkDB = m_chunkNameForNewDb.replace("_temp.db", ".db");

		try {
			if (Files.exists(Paths.get(m_chunkNameForNewDb))) {
				Files.move(
						Paths.get(m_chunkNameForNewDb),
						Paths.get(m_chunkDB),
						StandardCopyOption.REPLACE_EXISTING);
				System.out.println("Renamed the file from '" + m_chunkNameForNewDb + "' to '" + m_chunkDB + "'.");
				log4j.info("Renamed the file from '" + m_chunkNameForNewDb + "' to '" + m_chunkDB + "'.");

				// Copy the file back to its original location, if one is mapped
				String l_strOriginalNaasPath = m_mOriChunkDBPathAndLocalDrivePath.get(m_chunkDB);
				if (l_strOriginalNaasPath != null) {
					log4j.info("Found the Original Naas Path From the Map :: " + l_strOriginalNaasPath);
					Files.copy(Paths.get(m_chunkDB), Paths.get(l_strOriginalNaasPath), StandardCopyOption.REPLACE_EXISTING);
					log4j.info(
							"Copied the file from '" + m_chunkDB + "' to '" + l_strOriginalNaasPath + "'.");
				}
			} else {
				System.out.println("New file does not exist: " + m_chunkNameForNewDb);
				log4j.error("New file does not exist: " + m_chunkNameForNewDb);
			}
		} catch (IOException e) {
			System.err.println("Error renaming the file: " + e.getMessage());
			log4j.error("Error renaming the file: " + e.getMessage());
		}
	}

	public void VacuumReport(int sCFID, int repoID, int sizeBefore, int sizeAfter,
			int sessionID, long vacStart, long vacEnd, int a_iDataSrcMcId) {
		// Generate SQL Query
		try {
			// On the SQLite main database, a successful HTTP post replaces the local write. If the
			// post returns false, the report falls through to the VACUUM_REPORT table.
			if (GetDBType() == SQLITE_MAIN_DATABASE && HttpPostHelper.PostVacuumReport(sCFID, repoID, sizeBefore, sizeAfter, sessionID, vacStart, vacEnd, a_iDataSrcMcId))
				return;

			String commonCrit = " where SESSION_ID=? and REPOSITORY_ID=? and CHUNK_FILE_ID=? AND DATA_SRC_MC_ID=?";
			String isExistQry = "select * from VACUUM_REPORT " + commonCrit;

			// The subtraction is done in int before widening to long. Example: sizeBefore 5000 and
			// sizeAfter 3200 give 1800.
			long spacesaved = sizeBefore - sizeAfter;
			boolean isexist = false;

			PreparedStatement stmt = conn.prepareStatement(isExistQry);
			int index = 1;
			stmt.setInt(index++, sessionID);
			stmt.setInt(index++, repoID);
			stmt.setInt(index++, sCFID);
			stmt.setInt(index++, a_iDataSrcMcId);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				isexist = true;
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			// A repeat report for the same session, repository, chunk and source machine adds its
			// sizes and savings to the existing totals and moves the end time forward. The start
			// time keeps its first value.
			if (isexist) { // Chk is already exist in table
				String updateQry =
						"UPDATE VACUUM_REPORT SET VACUUM_END_TIME=?,"
								+ "SIZE_BEFORE=SIZE_BEFORE+?, SIZE_AFTER=SIZE_AFTER+?, SPACE_SAVED=SPACE_SAVED+?"
								+ commonCrit;

				stmt = conn.prepareStatement(updateQry);
				index = 1;
				stmt.setLong(index++, vacEnd);
				stmt.setInt(index++, sizeBefore);
				stmt.setInt(index++, sizeAfter);
				stmt.setLong(index++, spacesaved);
				stmt.setInt(index++, sessionID);
				stmt.setInt(index++, repoID);
				stmt.setInt(index++, sCFID);
				stmt.setInt(index++, a_iDataSrcMcId);
				stmt.executeUpdate();
			} else { // Entry not exist in Table
				// The insert lists values by position, so their order must match the column order
				// of VACUUM_REPORT: 11 values, with two of them fixed at 0.
				String query =
						"Insert into VACUUM_REPORT Values(?,?,?,?,?,?,?,?,?,?,?)";
				PreparedStatement preparedStatement = conn.prepareStatement(query);
				index = 1;
				preparedStatement.setInt(index++, sessionID);
				preparedStatement.setLong(index++, vacStart);
				preparedStatement.setLong(index++, vacEnd);
				preparedStatement.setInt(index++, repoID);
				preparedStatement.setInt(index++, sCFID);
				preparedStatement.setInt(index++, sizeBefore);
				preparedStatement.setInt(index++, sizeAfter);
				preparedStatement.setLong(index++, spacesaved);
				preparedStatement.setLong(index++, 0);
				preparedStatement.setLong(index++, a_iDataSrcMcId);
				preparedStatement.setLong(index++, 0);
				preparedStatement.executeUpdate();
				if (preparedStatement != null) {
					preparedStatement.close();
					preparedStatement = null;
				}
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The next session id is the table's MAX(SESSION_ID) plus 1. On an empty table, MAX returns
	 * SQL NULL, getInt reads it as 0, and the result is 1. Any SQL error also gives 1.
	 */
	public int GETSessionID() {
		int sessionID = 1;
		String query;
		PreparedStatement stmt;

		try {
			query = "SELECT MAX(SESSION_ID) from VACUUM_REPORT";
			stmt = conn.prepareStatement(query);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				sessionID = rSet.getInt(1);
				sessionID++;
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException ex) {
			sessionID = 1;
		}
		return sessionID;
	}

	/**
	 * Returns group id 1 when the repository has no row or the query fails.
	 */
	public int GetBackupGroupID(int repoID) {
		// Get the GroupID from SG_GROUP_REPOSITORY_DETAILS
		String query;
		PreparedStatement stmt;
		int index;
		int bGID = 1;
		try {
			query = "SELECT GROUP_ID from SG_GROUP_REPOSITORY_DETAILS where REPOSITORY_ID=?";
			stmt = conn.prepareStatement(query);
			index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				bGID = rSet.getInt("GROUP_ID");
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return bGID;
	}

	/**
	 * Returns -1 (REPLICATION_NOT_YET_CONFIGURED) when the repository has no replication row.
	 * Unlike the lookups above, a SQL error here is rethrown.
	 */
	public int GetReplicationEnabledStatus(int repoID) {
		int repEnabled = REPLICATION_STATUS.REPLICATION_NOT_YET_CONFIGURED.getValue();
		String query;
		PreparedStatement stmt;
		int index;
		try {
			query = "SELECT REPLICATION_ENABLED FROM REPOSITORY_REPLICATION_DETAILS WHERE REPOSITORY_ID=?";
			stmt = conn.prepareStatement(query);
			index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				repEnabled = rSet.getInt("REPLICATION_ENABLED");
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException ex) {
			String error = "Error while getting replication enable status from database:" + repoID + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
		return repEnabled;

	}

	/**
	 * Checks one chunk with the same status rules as canIncludeChunkForVacuum. If the chunk has no
	 * REPLICATION_FILE_MASTER row, or the query fails, the result is false, so the chunk is
	 * skipped.
	 */
	public boolean IsChunkFileIdEligibleForVacuum(int repoID, int chunkFileId, int replEnabledStatus) {
		log4j.info("IsChunkFileIdEligibleForVacuum repoID::" + repoID + "::chunkFileId::" + chunkFileId
				+ ":replEnabledStatus:" + replEnabledStatus);
		Boolean IsEligibleChunk = false;
		try {
			PreparedStatement stmt = null;
			// FILE_TYPE 1 is the chunk file type, the same filter used in DeleteChunk and
			// getReplicationStatusForChunks.
			String query = "SELECT REPLICATION_STATUS FROM REPLICATION_FILE_MASTER WHERE FILE_TYPE = " + 1
					+ " AND FILE_ID = ?";
			stmt = chunkReplDBConn.prepareStatement(query);
			int index = 1;
			stmt.setInt(index++, chunkFileId);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				int chunkRepStatus = 0;
				chunkRepStatus = rSet.getInt("REPLICATION_STATUS");
				if (replEnabledStatus == REPLICATION_STATUS.REPLICATION_ENABLED.getValue()) {
					if (chunkRepStatus == 1 || chunkRepStatus == 4 || chunkRepStatus == 5)
					// *Replication_status* should be '1' or '4' or '5' for item to vacuum wit
					// replication is enable
					{
						IsEligibleChunk = true;
					}

				}

				else if (replEnabledStatus == REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) {
					if (chunkRepStatus == 1 || chunkRepStatus == 0 || chunkRepStatus == 4)
					// *Replication_status* should be '1' or '0' or '4' for item to vacuum wit
					// replication is
					// disabled.
					{
						IsEligibleChunk = true;
					}

				}

				else

				// *Replication_status* should be '1' or '4' for item to vacuum wit replication
				// is paused.
				if (replEnabledStatus == REPLICATION_STATUS.REPLICATION_PAUSED.getValue()) {
					if (chunkRepStatus == 1 || chunkRepStatus == 4)
					{
						IsEligibleChunk = true;
					}
				}
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		if (IsEligibleChunk == false) {
			log4j.info("Vacuum Skipped ForUnReplicated and Unseeded Chunks During Replication Pause::IsEligibleChunk"
					+ IsEligibleChunk + ":CHUNK_FILE_ID:" + chunkFileId);
		}
		return IsEligibleChunk;
	}

	/**
	 * Returns chunk file id to full path for locked (LOCK_STATUS 2) chunks of the repository that
	 * pass the replication filter and isPathValid. The TreeMap keeps the ids in ascending order.
	 * Any exception is logged and ends the scan, and the entries gathered so far are still
	 * returned, so an empty map can mean either "none found" or "failed early".
	 */
	public Map<Integer, String> getValidCFIDsAndPath(int repoID, int replEnabled) {
		log4j.info("getValidCFIDsAndPath repoID::" + repoID + " ::replEnabled::" + replEnabled);
		Map<Integer, String> cFIDnPath = new TreeMap<>();
		try {
			Map<Integer, ChunkInfo> chunkInfoMap = getAllFilledChunksOfJob(repoID);
			log4j.info("[Stage 1] Total chunks fetched from SG_CHUNK_FILE_MASTER: " + chunkInfoMap.size());
			System.out.println("[Stage 1] Total chunks fetched: " + chunkInfoMap.size());

			if (chunkInfoMap.isEmpty()) {
				log4j.info("No chunks found for repoID " + repoID);
				return cFIDnPath;
			}

			Map<Integer, Integer> replStatusMap = new HashMap<>();
			// The replication lookup only runs for enabled (1) or paused (2). For disabled (0) or
			// not configured (-1), every chunk is kept regardless of its replication status.
			if (replEnabled > REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) {
				List<Integer> chunkIds = new ArrayList<>(chunkInfoMap.keySet());
				replStatusMap = getReplicationStatusForChunks(chunkIds);
				log4j.info("[Stage 2] Total replication status entries fetched from REPLICATION_FILE_MASTER: " + replStatusMap.size());
				System.out.println("[Stage 2] Total replication status fetched: " + replStatusMap.size());
			}

			Map<Integer, String> l_mRepoVolumeIdAndPath = new HashMap<>();
			int repoType = GetBackupRepositoryType(repoID);
			String l_strBackupRepoName = GetObjectRepositoryName(repoID);
			int includedCount = 0, excludedCount = 0;
			for (Integer chunkId : chunkInfoMap.keySet()) {
				if (replEnabled > REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) {
					// A chunk with no REPLICATION_FILE_MASTER row counts as status 0. Status 0 is
					// rejected when replication is enabled or paused, so such chunks are excluded.
					int replStatus = replStatusMap.getOrDefault(chunkId, 0);
					boolean canAdd = canIncludeChunkForVacuum(replStatus, replEnabled);
					if (!canAdd) {
						excludedCount++;
						continue;
					}
				}
				ChunkInfo info = chunkInfoMap.get(chunkId);
				String chunkFilePath = buildFullChunkPath(info, l_mRepoVolumeIdAndPath, repoID, repoType);
				if (isPathValid(chunkFilePath, repoID, l_strBackupRepoName)) {
					cFIDnPath.put(chunkId, chunkFilePath);
					includedCount++;
				} 
				else excludedCount++;
			}

			log4j.info("[Stage 3] Valid chunks included: " + includedCount + " | Excluded: " + excludedCount);
			System.out.println("[Stage 3] Included: " + includedCount + " | Excluded: " + excludedCount);

		} catch (Exception e) {
			log4j.error("Error in getValidCFIDsAndPath:", e);
		}

		log4j.info("Final cfids size: " + cFIDnPath.size());
		System.out.println("Final cfids size: " + cFIDnPath.size());
		return cFIDnPath;
	}

	/**
	 * The repository id is matched against the VOLUME_ID column. If two rows share a
	 * CHUNK_FILE_ID, the later row overwrites the earlier one in the map.
	 */
	private Map<Integer, ChunkInfo> getAllFilledChunksOfJob(int repoID) throws SQLException {
		Map<Integer, ChunkInfo> result = new HashMap<>();
		String query = "SELECT CHUNK_FILE_ID, CHUNK_FILE_PATH, REPO_VOLUME_ID FROM SG_CHUNK_FILE_MASTER WHERE LOCK_STATUS = 2 AND VOLUME_ID = ?";
		try (PreparedStatement stmt = shardDBConn.prepareStatement(query)) {
			stmt.setInt(1, repoID);
			try (ResultSet rs = stmt.executeQuery()) {
				int count = 0;
				while (rs.next()) {
					ChunkInfo info = new ChunkInfo();
					info.chunkId = rs.getInt("CHUNK_FILE_ID");
					info.chunkFilePath = rs.getString("CHUNK_FILE_PATH");
					info.repoVolumeId = rs.getInt("REPO_VOLUME_ID");
					result.put(info.chunkId, info);
					count++;
					log4j.info("[Chunk Fetch] ID=" + info.chunkId + ", Path=" + info.chunkFilePath + ", RepoVolID=" + info.repoVolumeId);
				}
				log4j.info("[Chunk Fetch] Total chunks fetched for repoID " + repoID + ": " + count);
			}
		}
		return result;
	}

	/**
	 * Reads REPLICATION_STATUS for chunk files (FILE_TYPE 1) in batches of at most 1000 ids, each
	 * batch as one IN list with one placeholder per id. For example, 2500 ids run three queries of
	 * 1000, 1000 and 500. Ids with no row are left out of the result map.
	 */
	private Map<Integer, Integer> getReplicationStatusForChunks(List<Integer> chunkIds) throws SQLException {
		Map<Integer, Integer> result = new HashMap<>();
		if (chunkIds.isEmpty()) {
			return result;
		}
		String baseQuery = "SELECT FILE_ID, REPLICATION_STATUS FROM REPLICATION_FILE_MASTER WHERE FILE_TYPE="
				+ 1 +" AND FILE_ID IN ";
		int batchSize = 1000;
		// subList is a view over chunkIds, so the list must not change while the loop runs.
		for (int i = 0; i < chunkIds.size(); i += batchSize) {
			int end = Math.min(i + batchSize, chunkIds.size());
			List<Integer> batch = chunkIds.subList(i, end);

			// Create placeholder string and PreparedStatement
			String placeholders = batch.stream().map(x -> "?").collect(Collectors.joining(","));
			String query = baseQuery + "(" + placeholders + ")";

			try (PreparedStatement stmt = chunkReplDBConn.prepareStatement(query)) {
				for (int j = 0; j < batch.size(); j++) {
					stmt.setInt(j + 1, batch.get(j));
				}
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						result.put(rs.getInt(1), rs.getInt(2));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same status rules as IsChunkFileIdEligibleForVacuum. Disabled (0) accepts 0, 1 and 4;
	 * enabled (1) accepts 1, 4 and 5; paused (2) accepts 1 and 4. Any other setting, including -1
	 * (not configured), accepts nothing.
	 */
	private boolean canIncludeChunkForVacuum(int chunkRepStatus, int replEnabled) {
		switch (replEnabled) {

		case 0:
			return chunkRepStatus == 1 || chunkRepStatus == 0 || chunkRepStatus == 4;

		case 1:
			return chunkRepStatus == 1 || chunkRepStatus == 4 || chunkRepStatus == 5;

		case 2:
			return chunkRepStatus == 1 || chunkRepStatus == 4;

		default:
			return false;
		}
	}

	/**
	 * Builds the chunk path as the volume base path plus the stored relative path. A repoVolumeId
	 * of 0 or less means no base path, so only the stored path is used. Volume paths are cached in
	 * the map the caller passes in, so each volume id is looked up once per getValidCFIDsAndPath
	 * call.
	 */
	private String buildFullChunkPath(ChunkInfo info, Map<Integer, String> l_mRepoVolumeIdAndPath, int repoID, int repoType) {
		String repoPath = "";
		String fullPath = "";
		// Repository type 2 sends the joined path through ConstructActualRepoPath. If building the
		// path throws, the bare CHUNK_FILE_PATH from the table is returned instead of an empty
		// string.
		try {
			if (info.repoVolumeId > 0) {
				if (l_mRepoVolumeIdAndPath.containsKey(info.repoVolumeId)) {
					repoPath = l_mRepoVolumeIdAndPath.get(info.repoVolumeId);
				} else {
					repoPath = GetRepoBackupPathWithVolumeId(info.repoVolumeId);
					l_mRepoVolumeIdAndPath.put(info.repoVolumeId, repoPath);
				}
			}
			fullPath = repoPath + info.chunkFilePath;
			if (repoType == 2) {
				fullPath = ConstructActualRepoPath(repoID, fullPath);
			}
		} catch (Exception e) {
			log4j.error("Error building chunk path: " + e.getMessage());
			fullPath = info.chunkFilePath;
		}
		return fullPath;
	}

}
