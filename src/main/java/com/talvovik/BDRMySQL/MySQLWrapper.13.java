package com.talvovik.BDRMySQL;

import com.talvovik.SGLogger.SGLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

public class MySQLWrapper {
	Connection conn;
	Connection shardDBConn;
	Connection subShardDBConn;
	Connection chunkDBConn;
	Statement stmt;
	ResultSet rSet;
	String m_strTempDBPath;
	SGLogger log4j;
	public static int SQLITE_SHARD_DATABASE = 2;
	int blockMetaDataDBType;

	public class Credentials {
		public int credUniqID = -1;
		public String accessKey = "";
		public String secretKey = "";
	}

	public class CloudCredentials {
		public String accessKey;
		public String secretKey;
		public String bucketName;
		public String endPoint;
		public String region;
		public boolean useSSL;
		public boolean m_isImmutabilityEnabled;
		public int storageAccessTierType;
		public int m_immutabilityPeriodConfigured;
		public int m_azureAppId = -1;
		public int m_objectLockMode;
		public int m_iEndPointAccessMethod;
		public int m_iCredUniqId;

		CloudCredentials() {
			accessKey = "";
			secretKey = "";
			bucketName = "";
			endPoint = "";
			region = "";
			useSSL = true;
			// The default tier is S3 standard, stored by enum ordinal, so reordering
			// STORAGE_ACCESS_TIER would change stored meanings.
			storageAccessTierType = STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			m_iEndPointAccessMethod = 1;
			m_isImmutabilityEnabled = false;
			m_iCredUniqId = -1;
			m_immutabilityPeriodConfigured = 0;
			m_objectLockMode = 0;
		}

	}

	public void ReEvaluateBackupGroupDetailsSize(int a_ibackupGroupId) {
		log4j.info("Going to update BackupGroupDetails space details after Disk Level vacuum"
				+ "BackupGroupId : " + a_ibackupGroupId);

		PreparedStatement preparedStatement = null;

		// The CTE sums per-machine metrics for the group, and the UPDATE ... FROM form writes
		// those sums into the group row; the same id is bound twice, once for the CTE filter and
		// once for the target row.
		String backupGroupDetailsSpaceupdateQuery = "\tWITH MACHINE_SPACE_SUM AS (\n" + "\t\tSELECT\n"
				+ "\t\t\tSUM(ORIGINAL_SIZE) AS ORIGINAL_SIZE_SUM,\n"
				+ "\t\t\tSUM(SIZE_ON_DISK) AS SIZE_ON_DISK_SUM\n"
				+ "\t\tFROM MACHINE_METRICS_PROPERTIES\n" + "\t\tWHERE BACKUP_GROUP_ID = ?\n" + "\t)\n"
				+ "\tUPDATE BACKUP_GROUP_DETAILS\n" + "\tSET ORIGINAL_SIZE_PROTECTED\t\t= MACHINE_SPACE_SUM.ORIGINAL_SIZE_SUM,\n"
				+ "\t\tACTUAL_FILE_SIZE_PROTECTED\t= MACHINE_SPACE_SUM.ORIGINAL_SIZE_SUM,\n"
				+ "\t\tDISK_SPACE_USED\t\t\t\t= MACHINE_SPACE_SUM.SIZE_ON_DISK_SUM\n"
				+ "\tFROM MACHINE_SPACE_SUM\n" + "\tWHERE SG_GROUP_ID = ?;\n";

		try {
			preparedStatement = conn.prepareStatement(backupGroupDetailsSpaceupdateQuery);
			int index = 1;

			preparedStatement.setInt(index++, a_ibackupGroupId);
			preparedStatement.setInt(index++, a_ibackupGroupId);

			int numberOfRowsUpdated = preparedStatement.executeUpdate();
			// Zero rows updated means no BACKUP_GROUP_DETAILS row has this SG_GROUP_ID; this is
			// only logged and not reported to the caller.
			if (numberOfRowsUpdated <= 0) {
				log4j.info("Backup Group Details Failed to Update, Invalid Group ID : " + a_ibackupGroupId);
			}

		} catch (SQLException e) {
			log4j.error("Error while executing update query of BACKUP_GROUP_DETAILS :: " + e.getMessage());
			log4j.error(e.getStackTrace());
		} finally {
			CleanUpResources(preparedStatement, null);
		}
	}

	public long GetOriginalSizeOfDisk(int a_iMachineMetricsId, String a_strDiskNum) {
		// Returns 0 when no row matches or on SQL error, which is indistinguishable from a disk of
		// size 0.
		long l_lOriSize = 0L;
		PreparedStatement preparedStatement = null;
		try {
			String Query = "SELECT ORIGINAL_SIZE FROM DISK_METRICS_PROPERTIES WHERE MACHINE_METRICS_ID = ? AND DISK_NUMBER = ?";
			preparedStatement = conn.prepareStatement(Query);
			preparedStatement.setInt(1, a_iMachineMetricsId);
			preparedStatement.setString(2, a_strDiskNum);
			// This reuses the shared rSet field, so the method is not reentrant and must not run
			// concurrently with other methods on this wrapper.
			rSet = preparedStatement.executeQuery();
			if (rSet.next()) {
				l_lOriSize = rSet.getLong("ORIGINAL_SIZE");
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

			String error = "Error while getting ORIGINAL_SIZE from db input:" + a_iMachineMetricsId + ":error:"
					+ ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}
		log4j.info("<DiskInfo>STAGE-4::Original Size before Vacuum for the Disk::a_strDiskNum::" + a_strDiskNum
				+ "::MachineMetid::" + a_iMachineMetricsId + "::OriSize::" + l_lOriSize);
		return l_lOriSize;
	}

	public boolean UpdateAccountAndRoleDetails(String accountID, String iamRoleARN, int globalRepoID) {
		boolean updateStatus = false;
		int index = 1;
		String updateAccountDetailsQuery = "UPDATE OBJECT_STORAGE_REPO_CONFIG SET S3_ACCOUNT_ID=?, IAM_ARN_ROLE=? WHERE GLOBAL_REPO_ID=?";
		log4j.info("this iamRoleARN :: " + iamRoleARN + " :: encoded bytes ::  "
				+ Base64.getEncoder().encodeToString(iamRoleARN.getBytes()));
		try {
			PreparedStatement preparedStatement = conn.prepareStatement(updateAccountDetailsQuery);
			// Both values are stored Base64-encoded from the platform-default charset bytes, so
			// readers of these columns must decode them.
			preparedStatement.setString(index++, Base64.getEncoder().encodeToString(accountID.getBytes()));
			preparedStatement.setString(index++, Base64.getEncoder().encodeToString(iamRoleARN.getBytes()));

			preparedStatement.setInt(index++, globalRepoID);
			int numberOfRowsUpdated = preparedStatement.executeUpdate();
			// The statement is closed only on success; after an exception it stays open.
			if (numberOfRowsUpdated > 0) {
				updateStatus = true;
			}
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}

		} catch (SQLException e) {
			System.out.println("Error while executing update of Endpoint Access Method::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update of Endpoint Access Method::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}
		return updateStatus;
	}

	public boolean IsImmutableStorageConfiguredForBackupGroupID(int backupGroupID) {

		boolean isImmutable = false;
		String getImmutabilityStatusQuery = "select ENABLED_STATUS from IMMUTABLE_STORAGE_REPO_CONFIG where SG_GROUP_ID=?";
		PreparedStatement IsImmutableTaskStatusStmt = null;
		log4j.info("Query to execute for IsImmutable from sg_chunk_repository_details ::" + getImmutabilityStatusQuery);
		try {
			IsImmutableTaskStatusStmt = conn.prepareStatement(getImmutabilityStatusQuery);
			IsImmutableTaskStatusStmt.setInt(1, backupGroupID);
			ResultSet resultSet = IsImmutableTaskStatusStmt.executeQuery();
			if (resultSet.next()) {
				int isImmutableEnable = resultSet.getInt("ENABLED_STATUS");
				// Only the value 1 counts as enabled; a missing row or an SQL error yields false.
				if (isImmutableEnable == 1)
					isImmutable = true;
				log4j.info("backupGroupID:::" + backupGroupID + ":::IsImmutable:::" + isImmutable);
			}

			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}

			if (IsImmutableTaskStatusStmt != null) {
				IsImmutableTaskStatusStmt.close();
				IsImmutableTaskStatusStmt = null;
			}
		} catch (SQLException e) {
			String error = "Error while fetching Is_Immutable from backupGroupID:" + backupGroupID + ":error:"
					+ e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return isImmutable;

	}

	public CloudCredentials GetCloudCredentialsUsingBackupGroupId(int backupGroup) {

		CloudCredentials cloudCred = new CloudCredentials();

		// The group id is joined into the SQL text rather than bound, which is safe only because
		// it is an int. The WHERE on the right-hand table keeps only repos that have an
		// immutability row for this group.
		String getCloudCredentialsQuery = "SELECT *FROM OBJECT_STORAGE_REPO_CONFIG AS o LEFT JOIN immutable_storage_repo_config AS i ON o.global_repo_id = i.global_Repo_ID  WHERE i.sg_group_id = "
				+ backupGroup;

		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery(getCloudCredentialsQuery);

			// Only the first matching row is read; when nothing matches, the defaults from the
			// constructor are returned, with empty keys, useSSL true and immutability off.
			if (rSet.next()) {
				int credID = rSet.getInt("UNIQUE_CRED_ID");
				Credentials cred = new Credentials();
				cred.credUniqID = credID;

				cloudCred.bucketName = rSet.getString("BUCKET_NAME");
				cloudCred.endPoint = rSet.getString("END_POINT");
				cloudCred.region = rSet.getString("REGION");
				int useSSLVal = rSet.getInt("USE_SSL");
				cloudCred.storageAccessTierType = rSet.getInt("STORAGE_ACCESS_TIER");
				cloudCred.m_iEndPointAccessMethod = rSet
						.getInt("ENDPOINT_ACCESS_METHOD");
				cloudCred.m_objectLockMode = rSet.getInt("OBJECT_LOCK_MODE");

				log4j.info("@@cloudCred.m_immutabilityPeriodConfigured and cloudCred.m_objectLockMode :: "
						+ cloudCred.m_immutabilityPeriodConfigured + " :: " + cloudCred.m_objectLockMode);
				if (useSSLVal == 0)
					cloudCred.useSSL = false;

				int immutabilityEnabled = rSet.getInt("ENABLED_STATUS");
				log4j.info("@@immutabilityEnabled ::" + immutabilityEnabled);
				if (immutabilityEnabled == 1) {
					cloudCred.m_isImmutabilityEnabled = true;
				}
				if (cloudCred.endPoint.startsWith("https://")) {
					String https = "https://";
					int lenOfHttps = https.length();
					int pos = cloudCred.endPoint.indexOf(https);
					log4j.info("Pos of https://:" + pos);
					cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttps, cloudCred.endPoint.length());
				} else if (cloudCred.endPoint.startsWith("http://")) {
					String http = "http://";
					int lenOfHttp = http.length();
					int pos = cloudCred.endPoint.indexOf(http);
					log4j.info("Pos of https://:" + pos);
					cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttp, cloudCred.endPoint.length());
				}
				// Keys are looked up separately by UNIQUE_CRED_ID, and the row itself supplies no
				// keys.
				GetCredentialDetails(cred);
				cloudCred.accessKey = cred.accessKey;
				cloudCred.secretKey = cred.secretKey;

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
			System.out.println("Error while executing getCloudCredentialsQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getCloudCredentialsQuery::" + ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

		return cloudCred;
	}

	public boolean IsOwnStorageRepo(int backupGroupID) {
		log4j.info("@@checking IsOwnStorageRepo for performing vaccum in cloud for backup group id ::" + backupGroupID);
		boolean isOwnStorage = false;
		int ownerGrpId = 0;
		String IsOwnStorageRepoQuery = "SELECT GLOBAL.OWNER_SG_GROUP_ID FROM SG_CHUNK_REPOSITORY_DETAILS SCRD join SG_GROUP_REPOSITORY_DETAILS SGRD ON SCRD.REPOSITORY_ID=SGRD.REPOSITORY_ID JOIN SG_CHUNK_REPOSITORY_DETAILS GLOBAL ON GLOBAL.REPOSITORY_ID=SCRD.GLOBAL_REPO_ID WHERE SGRD.GROUP_ID = ?";
		PreparedStatement IsOwnStorageRepoStmt = null;
		log4j.info("Query to execute for IsOwnStorageRepo from sg_chunk_repository_details ::"
				+ IsOwnStorageRepoQuery);
		try {
			IsOwnStorageRepoStmt = conn.prepareStatement(IsOwnStorageRepoQuery);
			IsOwnStorageRepoStmt.setInt(1, backupGroupID);
			ResultSet resultSet = IsOwnStorageRepoStmt.executeQuery();
			if (resultSet.next()) {
				ownerGrpId = resultSet.getInt("OWNER_SG_GROUP_ID");
				// Owner group ids of 0 and 1 both count as not owned; a missing row or an SQL
				// error also gives false.
				if (ownerGrpId > 1)
					isOwnStorage = true;
				log4j.info("For backupGroupID  ::" + backupGroupID + "::ownerGrpId:::" + ownerGrpId
						+ ":::isCustomStorage:::" + isOwnStorage);
			}

			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}

			if (IsOwnStorageRepoStmt != null) {
				IsOwnStorageRepoStmt.close();
				IsOwnStorageRepoStmt = null;
			}
		} catch (SQLException e) {
			String error = "Error while fetching IsOwnStorageRepo for backupGroupID:" + backupGroupID + ":error:"
					+ e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return isOwnStorage;

	}

	public String GetTempDBPath() {
		return this.m_strTempDBPath;
	}

	// Inserts a row into CLOUD_UPLOAD_FILE_MASTER, updating the existing row on conflict
	public void InsertIntoCloudUploadFileMaster(CloudUploadFileMaster a_oCloudUploadFileMaster) {
		PreparedStatement queryPreparedStat = null;
		try {
			int insertStatus = 0;
			// The upsert key includes MANAGED_SERVER_ID, which is not in the insert list, so the
			// column default decides the conflict target. On conflict, only the keep-local flag,
			// size, status and added time are refreshed, and the cloud key and ids of the existing
			// row are kept.
			String insertQuery = "insert into CLOUD_UPLOAD_FILE_MASTER (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,CLOUD_FILE_KEY,KEEP_LOCAL,ADDED_TIME,FILE_SIZE,UPLOAD_TYPE,SG_GROUP_ID,GLOBAL_REPO_ID,UPLOAD_STATUS,CHUNK_FILE_ID,DATA_CONTEXT)"
					+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,MANAGED_SERVER_ID) "
					+ "DO UPDATE SET "
					+ " KEEP_LOCAL = EXCLUDED.KEEP_LOCAL,"
					+ "FILE_SIZE = EXCLUDED.FILE_SIZE," + "\t"
					+ "UPLOAD_STATUS = EXCLUDED.UPLOAD_STATUS,\t"
					+ "ADDED_TIME = EXCLUDED.ADDED_TIME";
			queryPreparedStat = this.conn.prepareStatement(insertQuery);
			int index = 1;

			// Bind order must follow the column list; numeric ids and times are bound as doubles.
			queryPreparedStat.setDouble(index++, a_oCloudUploadFileMaster.getClusterId());
			queryPreparedStat.setDouble(index++, a_oCloudUploadFileMaster.getSubDomainId());
			queryPreparedStat.setString(index++, a_oCloudUploadFileMaster.getStoregridId());
			queryPreparedStat.setString(index++, a_oCloudUploadFileMaster.getLocalFileName());
			queryPreparedStat.setString(index++, a_oCloudUploadFileMaster.getCloudFileKey());
			queryPreparedStat.setInt(index++, a_oCloudUploadFileMaster.getKeepLocal());
			queryPreparedStat.setDouble(index++, a_oCloudUploadFileMaster.getAddedTime());
			queryPreparedStat.setDouble(index++, a_oCloudUploadFileMaster.getFileSize());
			queryPreparedStat.setInt(index++, a_oCloudUploadFileMaster.getUploadType());
			queryPreparedStat.setDouble(index++, a_oCloudUploadFileMaster.getSgGroupId());
			queryPreparedStat.setDouble(index++, a_oCloudUploadFileMaster.getGlobalRepoId());
			queryPreparedStat.setInt(index++, a_oCloudUploadFileMaster.getUploadStatus());
			queryPreparedStat.setInt(index++, a_oCloudUploadFileMaster.getChunkFileId());
			queryPreparedStat.setInt(index++, a_oCloudUploadFileMaster.getDataContext());

			insertStatus = queryPreparedStat.executeUpdate();
			// This exception is caught just below, so the method never propagates failures, and
			// callers cannot tell that the insert failed.
			if (insertStatus == 0)
				throw new RuntimeException("Error in While inserting Cloud Upload FIle Master :");

		} catch (Exception e) {
			log4j.error("Error in While inserting Cloud Upload File Master :::" + e.getMessage());
			System.err.println("Error: " + e.getMessage());
		}

		// close the statement
		try {
			if (queryPreparedStat != null) {
				queryPreparedStat.close();
				queryPreparedStat = null;
			}

		} catch (Exception a_Exception) {
			System.err.println("Error: " + a_Exception.getMessage());
			log4j.error("Error in While inserting Cloud Upload File Master :::" + a_Exception.getMessage());
		}
	}

	public int GetChunkFileIDFromName(String fileName) {
		int CFID = 0;
		PreparedStatement stmt = null;
		try {

			String Query = "SELECT CHUNK_FILE_ID FROM SG_CHUNK_FILE_MASTER WHERE CHUNK_FILE_PATH = ?";
			// The chunk-file lookup uses the shard connection, not the main one.
			stmt = this.shardDBConn.prepareStatement(Query);
			int index = 1;
			stmt.setString(index, fileName);

			rSet = stmt.executeQuery();
			if (rSet.next()) {
				CFID = rSet.getInt("CHUNK_FILE_ID");
			}

		} catch (SQLException ex) {
			log4j.error("Error while executing GetChunkFileIDFromName for fileName:" + fileName + ":error:"
					+ ex.getMessage(), ex);
			ex.printStackTrace();

		} finally {
			CleanUpResources(stmt, rSet);
		}
		// Returns 0 when the path is unknown or the query fails.
		return CFID;
	}

	public long GetChunkFileSize(int cFID) {
		long fileSize = 0L;
		PreparedStatement getChunkSizePreparedStat = null;

		try {
			// The size of each block is BLEN + MDLEN + 100, plus 8 for every live row of this
			// chunk file; the inner count is added once per row, so with 3 live rows the total
			// gains 3 * 8 * 3 = 72.
			String getChunkSizeQuery = " select SUM(BLEN + MDLEN + 100 + (8 * (SELECT count(*) from BLOCK_SEEK_POS"
					+ " WHERE cFID = ? and isDel =?))) FROM BLOCK_SEEK_POS WHERE CFID = ? and isDel =? ";
			// For the SQLite layout, each chunk file has its own database, so the query takes no
			// filter and binds no parameters; the cFID argument only appears in the log line.
			if (this.blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
				getChunkSizeQuery = "select SUM(BLEN + MDLEN + 100 + (8 * (SELECT count(*) from CHUNK_META_DATA ))) FROM CHUNK_META_DATA";

				getChunkSizePreparedStat = this.chunkDBConn.prepareStatement(getChunkSizeQuery);

			} else {
				getChunkSizePreparedStat = this.subShardDBConn.prepareStatement(getChunkSizeQuery);
				int index = 1;
				int isDel = 0;
				getChunkSizePreparedStat.setInt(index++, cFID);
				getChunkSizePreparedStat.setInt(index++, isDel);
				getChunkSizePreparedStat.setInt(index++, cFID);
				getChunkSizePreparedStat.setInt(index++, isDel);
			}
			log4j.info("getChunkSizeQuery::" + getChunkSizeQuery + ":" + cFID);

			rSet = getChunkSizePreparedStat.executeQuery();

			// An aggregate returns a single row, and SUM over no rows is SQL NULL, which getLong
			// reads as 0.
			while (rSet.next()) {
				fileSize = rSet.getLong(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			// Unlike the other lookups in this class, a failure here throws instead of returning a
			// default, so callers never mistake an error for an empty file.
			throw new RuntimeException("Error in getting chunk file size from BLOCK_SEEK_POS for CFID :" + cFID);
		} finally {
			CleanUpResources(getChunkSizePreparedStat, rSet);
		}

		return fileSize;
	}

}
