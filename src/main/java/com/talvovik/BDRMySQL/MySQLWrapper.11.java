package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MySQLWrapper {

	Connection conn;
	Connection shardDBConn;
	Connection subShardDBConn;
	Statement stmt;
	/**
	 * This is one result set shared by every method, so two calls on the same wrapper must not
	 * overlap. Each method closes it and sets it back to null when done.
	 */
	ResultSet rSet;
	int repoID;
	SGLogger log4j;

	/**
	 * The ordinal of each constant is what is stored in UPLOAD_STATUS and compared in the queries
	 * below. Add new states only at the end, because inserting or reordering shifts every later
	 * ordinal and breaks existing rows.
	 */
	public enum UPLOAD_STATUS {
		WAITING_TO_BE_QUEUED_FOR_UPLOAD, 							//0 - Waiting to be Queued for Upload
		QUEUED_FOR_UPLOAD, 											//1 - Queued for Upload
		UPLOADED_SUCCESSFULLY, 										//2 - Uploaded Successfully
		DELETED_FROM_LOCAL_CACHE, 									//3 - Deleted from Local Cache
		DELETION_FROM_LOCAL_CACHE_FAILED, 							//4 - Deletion from Local Cache Failed
		UPLOAD_FAILED, 												//5 - Upload Failed
		CHUNK_FILE_DOWNLOAD_INPROGRESS, 							//6 - Chunk File Download Inprogress
		CHUNK_FILE_DOWNLOADED, 										//7 - Chunk File Downloaded
		FILE_NOT_FOUND, 											//8 - File Not Found
		DO_NOT_PROCESS, 											//9 - DO Not Process this file further
	}

	/**
	 * Returns true when at least one row for this key and repository is still pending upload.
	 * Pending means waiting (0), queued (1) or failed (5). Any SQL error is logged and the method
	 * returns false.
	 */
	public boolean IsFileExistsInCloudFileMaster(String cloudFileKey, int globalRepoID) {
		PreparedStatement pStmt = null;
		boolean existsStatus = false;
		int index = 1;
		String query = "SELECT COUNT(*) FROM CLOUD_UPLOAD_FILE_MASTER WHERE "
				+ "CLOUD_FILE_KEY=? AND GLOBAL_REPO_ID=? AND UPLOAD_STATUS IN (?,?,?)";
		try {
			pStmt = conn.prepareStatement(query);
			pStmt.setString(index++, cloudFileKey);
			pStmt.setInt(index++, globalRepoID);
			pStmt.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			pStmt.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			pStmt.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
			rSet = pStmt.executeQuery();
		} catch (SQLException e) {
			System.out.println("Error while executing exists query of Cloud upload file master::" + cloudFileKey + "::"
					+ e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::" + cloudFileKey + "::"
					+ e.getMessage());
			log4j.error(e.getStackTrace());
		}
		try {
			// The query may have thrown before assigning the result set, so the read and close
			// steps only run when it is non-null.
			if (rSet != null) {
				if (rSet.next()) {
					int count = 0;
					count = rSet.getInt(1);
					if (count > 0) {
						existsStatus = true;
					}
				}
				rSet.close();
				rSet = null;
			}
			if (pStmt != null) {
				pStmt.close();
				pStmt = null;
			}

		} catch (SQLException e) {
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in IsFileExistsInCloudFileMaster::"
					+ cloudFileKey + "::" + e.getMessage());
		} catch (Throwable th) {
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in IsFileExistsInCloudFileMaster::"
					+ cloudFileKey + "::" + th.getMessage());
		}
		return existsStatus;
	}

	/**
	 * This will update the upload status for Deletion failed
	 * 
	 * @param sgGrpId
	 * @param fileName
	 * @param status
	 * @return
	 */
	public int UpdateUploadStatusForDeletionFailureChunks(int sgGrpId, String fileName, int status) {
		int numberOfRowsUpdated = 0;
		int index = 1;
		String updatefailureDelStatusQueryQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE LOCAL_FILE_NAME=? "
				+ "and UPLOAD_STATUS=? AND SG_GROUP_ID=?";
		try {

			PreparedStatement pStmt = conn.prepareStatement(updatefailureDelStatusQueryQuery);
			pStmt.setInt(index++, status);
			pStmt.setString(index++, fileName);
			// This acts as a guard, so a repeated call changes nothing once the first call has
			// moved the row out of state 1.
			pStmt.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			pStmt.setInt(index++, sgGrpId);
			numberOfRowsUpdated = pStmt.executeUpdate();
			if (pStmt != null) {
				pStmt.close();
				pStmt = null;
			}
		} catch (SQLException e) {
			System.out.println("Error while executing update upload status(Deletion Failed from Local Cache):" + status
					+ ": of fileName::" + fileName + "::in Cloud upload file master::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update upload status(Deletion Failed from Local Cache):" + status
					+ ": of fileName::" + fileName + "::in Cloud upload file master::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		return numberOfRowsUpdated;
	}

	/**
	 * Reads every directory and expiration pair from the shard and pushes each one into
	 * schDetails. The sub-shard connection is used when present; otherwise the shard connection is
	 * used. Rows come newest backup first, ordered by full and then incremental backup id
	 * descending.
	 */
	public void PopulateRecentScheduleBackupExpirationDetails(ScheduleAndEntityDetails schDetails, int bkpGrpID)
	{
		int dirID = 0;
		long expTime = 0;
		int idVal = 0;

		String getExpDetailsQuery = "select A.BACKUP_DIRECTORY_ID,C.expiration_time from backup_entity_incremental_master as A,immutability_backup_schedule_details as C where A.full_backup_id = C.full_backup_id and A.incremental_backup_id = C.incremental_backup_id and A.entity_id = C.entity_id and A.full_backup_id = C.full_backup_id order by (A.full_backup_id,A.incremental_backup_id) desc";
		try {
			if(subShardDBConn != null) {
				log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
				stmt = subShardDBConn.createStatement();
			} else {
				log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
				stmt = shardDBConn.createStatement();
			}
			rSet = stmt.executeQuery(getExpDetailsQuery);
			log4j.info("Query to execute::"+getExpDetailsQuery);
			while(rSet.next()) {
				dirID = rSet.getInt("BACKUP_DIRECTORY_ID");
				expTime = rSet.getLong("EXPIRATION_TIME");
				// The ID value is always 0 for entries added here.
				idVal = 0;
				schDetails.PopulateExpirationDetailsMap(dirID, expTime, idVal);
				log4j.info("dirID::"+dirID+"::expTime::"+expTime+"::idVal::"+idVal);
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
			log4j.info("Error while executing PopulateRecentScheduleBackupExpirationDetails query::"+ex.getMessage());
		}
	}

	/**
	 * Builds a map from backup group ID to repository ID for every group that has files under this
	 * global repository. If a group joins more than one repository row, the last row read wins.
	 * Returns an empty map on error.
	 */
	public Map<Integer, Integer> GetDistinctBackupGroupID(int globalRepoID) {
		Map<Integer, Integer> bkpGrpIDndRepoIDMap = new HashMap<Integer, Integer>();
		PreparedStatement pStmt = null;
		int backupGrpID = 0;
		int repoID = 0;
		int index = 1;
		String getBackupGrpIDQuery = "SELECT DISTINCT A.SG_GROUP_ID,B.REPOSITORY_ID FROM CLOUD_UPLOAD_FILE_MASTER AS A, SG_GROUP_REPOSITORY_DETAILS AS B WHERE A.SG_GROUP_ID=B.GROUP_ID AND A.GLOBAL_REPO_ID=?";
		try {
			pStmt = conn.prepareStatement(getBackupGrpIDQuery);
			pStmt.setInt(index++, globalRepoID);
			rSet = pStmt.executeQuery();
		} catch (SQLException e) {
			System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		try {
			if (rSet != null) {
				while (rSet.next()) {
					backupGrpID = rSet.getInt("SG_GROUP_ID");
					repoID = rSet.getInt("REPOSITORY_ID");
					// add into the map
					bkpGrpIDndRepoIDMap.put(backupGrpID, repoID);
				}
				rSet.close();
				rSet = null;
			}
			if (pStmt != null) {
				pStmt.close();
				pStmt = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"
					+ e.getMessage());
		} catch (Throwable th) {
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"
					+ th.getMessage());
		}
		return bkpGrpIDndRepoIDMap;
	}

	/**
	 * Fills backup name, client name and plugin type from the first matching row. Alias a is the
	 * given group and b is its parent, which supplies the client name. When no row matches or the
	 * query fails, schDetails is left unchanged.
	 */
	public void PopulateRecentBackupDetails(ScheduleAndEntityDetails schDetails, int backupGroupID)
	{
		String getBackupDetailsQuery = "select a.sg_group_name, b.sg_group_name , c.backup_plugin_type from sg_groups as a, sg_groups as b, backup_group_details as c where a.sg_group_id=? and a.sg_group_id=c.sg_group_id and a.parent_group_id = b.sg_group_id";
		int index = 1;
		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = conn.prepareStatement(getBackupDetailsQuery);
			preparedStatement.setInt(index++, backupGroupID);
			rSet = preparedStatement.executeQuery();
			if (rSet.next()) {
				int getIndex = 1;
				schDetails.m_backupName = rSet.getString(getIndex++);
				schDetails.m_clientName = rSet.getString(getIndex++);
				schDetails.m_pluginType = rSet.getInt(getIndex++);
				log4j.info("backupName::" + schDetails.m_backupName + "::clientName::" + schDetails.m_clientName + "::pluginType:" + schDetails.m_pluginType);
			}
			if (rSet != null) {
				rSet.close();			
				rSet = null;
			}
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds one host entry per matching row. A host is included only when its configured name
	 * matches a known data source machine IP with the same host id.
	 */
	public void PopulateHostDetailsMapForFileBackup(ScheduleAndEntityDetails schDetails, int bkpGrpID)
	{
		String getHostDetailsQuery = "select a.parent_host_uuid,a.data_src_mc_id from backup_host_master as a, data_src_machines as b where a.backup_group_id=? and a.configured_host_name = b.host_ip and a.data_src_mc_id=b.host_id";
		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = conn.prepareStatement(getHostDetailsQuery);
			preparedStatement.setInt(1, bkpGrpID);
			rSet = preparedStatement.executeQuery();
			while (rSet.next()) {

				int getIndex = 1;
				String agentUUID = rSet.getString(getIndex++);
				int dataSrcMacID = rSet.getInt(getIndex++);
				// push it to schedule and entity details structure
				schDetails.PopulateHostDetailsMap(agentUUID, dataSrcMacID);
			}
			if (rSet != null) {
				rSet.close();			
				rSet = null;
			}
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This function queries the details from Cloud Upload File Master table
	 * 
	 * @param chunkFile
	 * @param bkpGrpID
	 * @return
	 */
	public int GetIDValueForChunkFile(String chunkFile, int bkpGrpID) {
		int idVal = 0;
		PreparedStatement pStmt = null;
		int index = 1;
		String getQuery = "select ID from cloud_upload_file_master where sg_group_id=? and local_file_name like ?";
		try {
			pStmt = conn.prepareStatement(getQuery);
			pStmt.setInt(index++, bkpGrpID);
			pStmt.setString(index++, "%" + chunkFile + "%");
			rSet = pStmt.executeQuery();
		} catch (SQLException e) {
			System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		try {
			if (rSet != null) {
				while (rSet.next()) {
					idVal = rSet.getInt("ID");
				}
				rSet.close();
				rSet = null;
			}
			if (pStmt != null) {
				pStmt.close();
				pStmt = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"
					+ e.getMessage());
		} catch (Throwable th) {
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"
					+ th.getMessage());
		}
		return idVal;
	}

	public void PopulateDifferentEntityArrayList(ArrayList<Long> cfidList, ArrayList<Long> expirationTimeList,
			ArrayList<Integer> entityList) {
		PreparedStatement pStmt = null;
		int index = 1;

		String getQuery = "select B.chunk_file_id, A.expiration_time, A.entity_id from " +
				"immutability_backup_schedule_details as A";
		try {
			pStmt = conn.prepareStatement(getQuery);
			rSet = pStmt.executeQuery();
		} catch (SQLException e) {
			System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		try {
			if (rSet != null) {
				while (rSet.next()) {
				}
				rSet.close();
				rSet = null;
			}
			if (pStmt != null) {
				pStmt.close();
				pStmt = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"
					+ e.getMessage());
		} catch (Throwable th) {
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::"
					+ th.getMessage());
		}
	}

	/**
	 * Looks up the database name at shard level 2 for this client and backup. Returns "" when no
	 * row matches or on error. If more rows match, the last one read wins.
	 */
	public String GetBackupLevelDBName(String clientName, String backupName)
	{
		String dbName = "";
		String getBkpLevelDbNameQuery = "select DATABASE_NAME from public.GROUP_SHARD_DATABASES where CLIENT_NAME=? and BACKUP_NAME=? and DATABASE_SHARD_LEVEL=?";
		PreparedStatement getBkpLevelDbNameStmt = null;
		try {
			if(subShardDBConn != null) {
				log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
				getBkpLevelDbNameStmt = subShardDBConn.prepareStatement(getBkpLevelDbNameQuery);
			} else {
				log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
				getBkpLevelDbNameStmt = shardDBConn.prepareStatement(getBkpLevelDbNameQuery);
			}
			getBkpLevelDbNameStmt.setString(1, clientName);
			getBkpLevelDbNameStmt.setString(2, backupName);
			// The third parameter is the DATABASE_SHARD_LEVEL filter.
			getBkpLevelDbNameStmt.setInt(3, 2);
			rSet = getBkpLevelDbNameStmt.executeQuery();
			while(rSet.next()) {
				dbName = rSet.getString("DATABASE_NAME");
			}
		} catch (SQLException e) {
			log4j.error("Error while executing GetBackupLevelDBName query::"+e.getMessage(), e);
			e.printStackTrace();
		} finally {
			// Cleanup runs in finally, so the statement and shared result set are released even
			// when the query throws.
			CleanUpResources(getBkpLevelDbNameStmt, rSet);
		}
		return dbName;
	}
	/**
	 * dbName is inserted directly into the SQL text as a schema qualifier, because identifiers
	 * cannot be bound as parameters. It must therefore be a plain schema name, such as one
	 * returned by GetBackupLevelDBName. Returns 0 when the entity has no schedule row or on error.
	 */
	public long GetExpirationTimeForTheEntityWithVacuumEligibleChunks(String dbName,int entityID)
	{
		long expTime = 0;
		// Earliest immutability expiration time of the entity.
		String getExpTimeQuery = "select EXPIRATION_TIME from "+dbName+".IMMUTABILITY_BACKUP_SCHEDULE_DETAILS where ENTITY_ID=? ORDER BY EXPIRATION_TIME ASC LIMIT 1";
		PreparedStatement getExpTimeQueryStmt = null;
		try {
			log4j.info("Query to execute GetExpirationTimeForTheEntityWithVacuumEligibleChunks::"+getExpTimeQuery);
			if(subShardDBConn != null) {
				log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
				getExpTimeQueryStmt = subShardDBConn.prepareStatement(getExpTimeQuery);
			} else {
				log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
				getExpTimeQueryStmt = shardDBConn.prepareStatement(getExpTimeQuery);
			}
			getExpTimeQueryStmt.setInt(1, entityID);
			rSet = getExpTimeQueryStmt.executeQuery();
			if(rSet.next()) {
				expTime = rSet.getLong("EXPIRATION_TIME");
			}
		} catch (SQLException e) {
			log4j.error("Error while executing GetExpirationTimeForTheEntityWithVacuumEligibleChunks query::"+e.getMessage(), e);
			e.printStackTrace();
		} finally {
			CleanUpResources(getExpTimeQueryStmt, rSet);
		}
		return expTime;
	}

	/**
	 * As in the expiration lookup, dbName becomes part of the SQL text. Returns the first entity
	 * that owns the directory, or 0 when none does or on error.
	 */
	public int GetEntityIDFromDirID(int directoryID,String dbName)
	{
		int entityID = 0;
		String getEntityIDQuery = "select A.ENTITY_ID from "+dbName+".BACKUP_ENTITY_MASTER AS A,"+dbName+".BACKUP_ENTITY_INCREMENTAL_MASTER AS B where A.ENTITY_ID=B.ENTITY_ID AND B.BACKUP_DIRECTORY_ID=? limit 1";
		PreparedStatement getEntityIDQueryStmt = null;
		log4j.info("Query to execute GetEntityIDFromDirID::"+getEntityIDQuery);

		try {
			if(subShardDBConn != null) {
				log4j.info("PopulateRecentScheduleBackupDetails Using subShardDBConn");
				getEntityIDQueryStmt = subShardDBConn.prepareStatement(getEntityIDQuery);
			} else {
				log4j.info("PopulateRecentScheduleBackupDetails Using ShardDBConn");
				getEntityIDQueryStmt = shardDBConn.prepareStatement(getEntityIDQuery);
			}
			getEntityIDQueryStmt.setInt(1, directoryID);
			rSet = getEntityIDQueryStmt.executeQuery();
			if(rSet.next()) {
				entityID = rSet.getInt("ENTITY_ID");
			}
		} catch (SQLException e) {
			log4j.error("Error while executing GetEntityIDFromDirID query::"+e.getMessage(), e);
			e.printStackTrace();
		} finally {
			CleanUpResources(getEntityIDQueryStmt, rSet);
		}
		return entityID;
	}
	/**
	 * This will get the data source machine ID using agent ID and backup group ID
	 * @param agentUUID
	 * @param backupGroupID
	 * @return
	 */
	public int GetDataSrcMacIDForHostUsingAgentUUID(String agentUUID, int backupGroupID)
	{
		int dataSrcMacID =0;
		String getDataSrcMacIDQuery = "select A.data_src_mc_id from backup_host_master as A,data_src_machines as B where A.parent_host_uuid=? and A.configured_host_name=B.host_ip and A.backup_group_id=?";
		PreparedStatement getDataSrcMacIDQueryStmt = null;
		log4j.info("Query to execute GetDataSrcMacIDForHostUsingAgentUUID::"+getDataSrcMacIDQuery);

		try {
			if(subShardDBConn != null) {
				log4j.info("GetDataSrcMacIDForHostUsingAgentUUID Using subShardDBConn");
				getDataSrcMacIDQueryStmt = subShardDBConn.prepareStatement(getDataSrcMacIDQuery);
			} else {
				log4j.info("GetDataSrcMacIDForHostUsingAgentUUID Using ShardDBConn");
				getDataSrcMacIDQueryStmt = shardDBConn.prepareStatement(getDataSrcMacIDQuery);
			}
			getDataSrcMacIDQueryStmt.setString(1, agentUUID);
			getDataSrcMacIDQueryStmt.setInt(2, backupGroupID);
			rSet = getDataSrcMacIDQueryStmt.executeQuery();
			if(rSet.next()) {
				dataSrcMacID = rSet.getInt("DATA_SRC_MC_ID");
			}
		} catch (SQLException e) {
			log4j.error("Error while executing GetDataSrcMacIDForHostUsingAgentUUID query::"+e.getMessage(), e);
		} finally {
			CleanUpResources(getDataSrcMacIDQueryStmt, rSet);
		}
		return dataSrcMacID;
	}

}
