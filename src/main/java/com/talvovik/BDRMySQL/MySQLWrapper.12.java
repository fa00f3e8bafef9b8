package com.talvovik.BDRMySQL;

import com.talvovik.EncryptionAPI.EncryptionAPI;
import com.talvovik.SGLogger.SGLogger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * The stmt and rSet fields are shared by several methods, so calls on one instance overwrite each
 * other's statement and result set.
 */
public class MySQLWrapper {

	Connection conn;

	Connection shardDBConn;

	Connection subShardDBConn;

	Connection m_oShardDBConnection;

	Statement stmt;

	ResultSet rSet;

	int repoID;

	SGLogger log4j;

	public static int SQLITE_MAIN_DATABASE = 0;

	public static int POSTGRES_MAIN_DATABASE = 2;

	public static int SQLITE_SHARD_DATABASE = 2;

	int blockMetaDataDBType;

	int m_iMainDBType;
	/**
	 * Values are stored in the database by ordinal, as at line 122, so reordering or inserting
	 * constants changes the meaning of rows that are already stored.
	 */
	public enum UPLOAD_STATUS {
		WAITING_TO_BE_QUEUED_FOR_UPLOAD,
		QUEUED_FOR_UPLOAD,
		UPLOADED_SUCCESSFULLY,
		DELETED_FROM_LOCAL_CACHE,
		DELETION_FROM_LOCAL_CACHE_FAILED,
		UPLOAD_FAILED,
		CHUNK_FILE_DOWNLOAD_INPROGRESS,
		CHUNK_FILE_DOWNLOADED,
		FILE_NOT_FOUND,
		DO_NOT_PROCESS
	}

	
	public class AzureApplicationDetails
	{
		public int m_iAzureAppID = 0;
		public String m_strApplicationName = "";
		public String m_strClientID = "";
		public String m_strClientSecret = "";
		public String m_strSubscriptionID = "";
		public String m_strTenantID = "";
		public String m_resourceGroupName = "";
	}

	/**
	 * Inserts a cloud upload row, or updates KEEP_LOCAL, FILE_SIZE, status and optionally
	 * ADDED_TIME when a row with the same key exists. The upsert syntax is chosen from the main
	 * and block-metadata database types.
	 */
	public int InsertOrUpdateCloudUploadFileMaster(int clusterID, int subDomainID, String storeGridID,
			String localFileName, String cloudFileKey, double fileSize, int sgGroupID, int globalRepoID, int keepLocal,
			long expirationTime, int uploadType)

	{
		String cloudUploadFilesInsertQuery;
		PreparedStatement preparedStatement;
		int insertStatus = 0;

		try {

			
			cloudUploadFilesInsertQuery = "insert into CLOUD_UPLOAD_FILE_MASTER " + "(" + "CLUSTER_ID,"
					+ "SUB_DOMAIN_ID," + "STOREGRID_ID," + "LOCAL_FILE_NAME," + "CLOUD_FILE_KEY," + "KEEP_LOCAL,"
					+ "ADDED_TIME," + "FILE_SIZE," + "UPLOAD_TYPE," + "SG_GROUP_ID," + "GLOBAL_REPO_ID)"
					+ " values("
					+ "?,?,?,?,?,?,?,?,?,?,?"
					+ ")";
			// Placeholders 1 to 11 fill the insert columns and 12 onward fill the update clause.
			// Every "?" appended below needs a matching bind in the same order.
			if(m_iMainDBType == POSTGRES_MAIN_DATABASE || this.blockMetaDataDBType == SQLITE_SHARD_DATABASE || m_iMainDBType == SQLITE_MAIN_DATABASE) {
				cloudUploadFilesInsertQuery += "  ON CONFLICT (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,MANAGED_SERVER_ID) DO UPDATE SET ";
			}
			else
			{
				cloudUploadFilesInsertQuery += " ON DUPLICATE KEY UPDATE ";
			}
		
			cloudUploadFilesInsertQuery += "KEEP_LOCAL=?,"
				+ "FILE_SIZE=?,"
				+ "UPLOAD_STATUS=?";
			
			// Parameter 15 exists only when this clause is appended, so the bind at line 124 must
			// use the same condition.
			if (expirationTime > 0)
				cloudUploadFilesInsertQuery += ",ADDED_TIME=?";

			log4j.info("Query to be executed::" + cloudUploadFilesInsertQuery);
			log4j.info("Query to be executed::" + cloudUploadFilesInsertQuery +
					"this.blockMetaDataDBType "+ this.blockMetaDataDBType);
			preparedStatement = conn.prepareStatement(cloudUploadFilesInsertQuery);

			preparedStatement.setInt(1, clusterID);
			preparedStatement.setInt(2, subDomainID);
			preparedStatement.setString(3, storeGridID);
			preparedStatement.setString(4, localFileName);
			preparedStatement.setString(5, cloudFileKey);
			preparedStatement.setInt(6, keepLocal);
			// The ADDED_TIME column receives expirationTime, not the current time.
			preparedStatement.setLong(7, expirationTime);
			preparedStatement.setDouble(8, fileSize);
			preparedStatement.setInt(9, uploadType);
			preparedStatement.setInt(10, sgGroupID);
			preparedStatement.setInt(11, globalRepoID);
		
			preparedStatement.setInt(12, keepLocal);
			preparedStatement.setDouble(13, fileSize);

			
			// Each insert or conflict update resets the row to waiting, so an existing upload is
			// queued again.
			preparedStatement.setInt(14, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			
			if (expirationTime > 0)
				preparedStatement.setLong(15, expirationTime);

			// Returns the driver's affected-row count, or 0 if the statement failed.
			insertStatus = preparedStatement.executeUpdate();
			
			
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}

		} catch (SQLException e) {
			String error = "Error while populating cloud_upload_file_master" + "::" + "error" + ":" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}

		return insertStatus;

	}

	/**
	 * Returns true only when at least one chunk row changed. A missing chunk id and a failed
	 * statement both give false.
	 */
	public boolean UpdateImmutabilityTaskStatusOnChunkFile(long a_lChunkFileID, int a_iImmutabilityTaskStatus)
	{
		boolean updateStatus = false;
		int updateCount = 0;
		String updateImmutabilityTaskStatusQuery = "update "
				+ "SG_CHUNK_FILE_MASTER" 
				+ " set immutability_task_status=?"
				+ " WHERE CHUNK_FILE_ID=?";
		PreparedStatement updateImmutabilityTaskStatusStmt = null;

		log4j.info("Query to execute::"+updateImmutabilityTaskStatusQuery);
		try
		{
			updateImmutabilityTaskStatusStmt = shardDBConn.prepareStatement(updateImmutabilityTaskStatusQuery);
			updateImmutabilityTaskStatusStmt.setInt(1, a_iImmutabilityTaskStatus);
			updateImmutabilityTaskStatusStmt.setLong(2, a_lChunkFileID);

			updateCount = updateImmutabilityTaskStatusStmt.executeUpdate();
			log4j.info("updateCount::"+updateCount+"::ImmutabilityTaskStatus::"+a_iImmutabilityTaskStatus
					+"::cFID:"+a_lChunkFileID);

			if (updateImmutabilityTaskStatusStmt != null) {
				updateImmutabilityTaskStatusStmt.close();
				updateImmutabilityTaskStatusStmt = null;
			}


		}
		catch (Exception except) {
			log4j.info("Error while updateImmutabilityTaskStatusStmt :" + except.getMessage());
			except.printStackTrace();
		}


		if(updateCount > 0)
		{
			updateStatus = true;
		}


		return updateStatus;
	} 

	public AzureApplicationDetails GetAzureAppDetails(int a_iAzureAppID)
	{
		AzureApplicationDetails azureAppDetails = new AzureApplicationDetails();
		EncryptionAPI encryptAPI = new EncryptionAPI();
		encryptAPI.Initialize("ENCRYPTION_KEY_PLACEHOLDER");


		String getCredentialQuery = "SELECT * FROM AZURE_AD_APPLICATION_DETAILS WHERE AZURE_APP_ID=" + a_iAzureAppID;

		try
		{
			stmt = conn.createStatement();
			rSet = stmt.executeQuery(getCredentialQuery);

			if(rSet.next()) {


				azureAppDetails.m_iAzureAppID = rSet.getInt("AZURE_APP_ID");

				azureAppDetails.m_strApplicationName = rSet.getString("APPLICATION_NAME");

				azureAppDetails.m_strTenantID = rSet.getString("TENANT_ID"); 

				azureAppDetails.m_strSubscriptionID = rSet.getString("SUBSCRIPTION_ID");

				azureAppDetails.m_strClientID = rSet.getString("CLIENT_ID");

				azureAppDetails.m_resourceGroupName = rSet.getString("RESOURCE_GROUP_NAME"); 

				// Stored secret: 4-byte little-endian plain length followed by the encrypted bytes
				int sizeOfInt = 4; 
				// A null column, or one shorter than 4 bytes, throws inside the try. The caller
				// then gets the details object with the fields read so far and an empty client
				// secret.
				byte clientSecretBuff[] = rSet.getBytes("CLIENT_SECRET");


				int encryptedTextLength = 0;
				byte length[] = new byte[sizeOfInt];
				int lengthOfEncryptedPassword = 0;

				// The stored secret is a 4-byte little-endian plain length followed by the
				// encrypted bytes. For example, a 36-byte column whose first bytes are 0A 00 00 00
				// gives a length of 10 and 32 encrypted bytes, and the decrypted text is cut to
				// its first 10 characters.
				System.arraycopy(clientSecretBuff, 0, length, 0, sizeOfInt);
				lengthOfEncryptedPassword = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();

				encryptedTextLength = clientSecretBuff.length - sizeOfInt;

				byte encryptedClientSecretBuff[] = new byte[encryptedTextLength];
				System.arraycopy(clientSecretBuff, 4, encryptedClientSecretBuff, 0, encryptedTextLength);

				azureAppDetails.m_strClientSecret=encryptAPI.decrypt(encryptedClientSecretBuff);	
				// If the decrypted text is shorter than the stored length, substring throws. The
				// exception is caught below and the secret keeps the untruncated decrypted value.
				azureAppDetails.m_strClientSecret = azureAppDetails.m_strClientSecret.substring(0, lengthOfEncryptedPassword);


			}
		}

		catch(Exception ex)
		{
			log4j.error("Error thrown while getting AzureAppDetails::"+ex.getMessage());
			ex.printStackTrace();
		}
		return azureAppDetails;
	}
	
	/**
	 * Returns true only when a config row exists with ENABLED_STATUS equal to 1. No row, any other
	 * value, or an SQL error gives false.
	 */
	public boolean IsImmutableStorageConfiguredForRepoID(int RepoID)
	{
		boolean isImmutable = false;
		String getImmutabilityStatusQuery = "select ENABLED_STATUS from "
				+"IMMUTABLE_STORAGE_REPO_CONFIG"
				+" where GLOBAL_REPO_ID=?";

		PreparedStatement IsImmutableTaskStatusStmt = null;
		ResultSet resultSet = null;

		log4j.info("Query to execute for IsImmutable from sg_chunk_repository_details ::"+getImmutabilityStatusQuery);

		try {
			IsImmutableTaskStatusStmt = conn.prepareStatement(getImmutabilityStatusQuery);
			IsImmutableTaskStatusStmt.setInt(1, RepoID);
			
			resultSet = IsImmutableTaskStatusStmt.executeQuery();

			if (resultSet.next()) {
				int isImmutableEnable = resultSet.getInt("ENABLED_STATUS");
				if(isImmutableEnable == 1)
				{
					isImmutable = true ;
				}
				System.out.println("RepoId:::" + RepoID + ":::IsImmutable:::" + isImmutable);
			}

		} catch (SQLException e) {
			String error = "Error while fetching Is_Immutable from repoId" + ":" + RepoID + ":" + "error" + ":"
					+ e.getMessage();
			log4j.error(error);
			e.printStackTrace();
			// The finally block still runs after this return, so the statement and result set are
			// released on the error path too.
			return isImmutable;
		} finally {
			CleanUpResources(IsImmutableTaskStatusStmt, resultSet);
		}


		return isImmutable;
	}
	
 
	 
	/**
	 * Returns false both when no repo row matches and when the update throws.
	 */
	public boolean UpdateEndpointAccessMethodForRepo(int a_iEndpointAccessMethod, int a_iRepoID) {
		boolean updateStatus = false;
		int index = 1;
		int numberOfRowsUpdated; 

		String updateEndpointAccessMethodQuery = "UPDATE " + "OBJECT_STORAGE_REPO_CONFIG"
				+ " SET ENDPOINT_ACCESS_METHOD=?" 
				+ " WHERE GLOBAL_REPO_ID=?";

		try {
			PreparedStatement preparedStatement = conn.prepareStatement(updateEndpointAccessMethodQuery);
			preparedStatement.setInt(index++, a_iEndpointAccessMethod);
			preparedStatement.setInt(index++, a_iRepoID);

			numberOfRowsUpdated = preparedStatement.executeUpdate();

			if (numberOfRowsUpdated > 0)
				updateStatus = true;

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

	
	

	/**
	 * Maps backup directory ids to host and VM uuids, reading from the first shard connection
	 * available in the order below.
	 */
	public Map<Integer, Map<String, String>>GetAllDirectoryDetails(Integer a_iPluginType)
	{
		Map <Integer, Map<String, String>> l_mDirIdAndVmDetails = new HashMap<>();
		Map<String, String> l_mHostUuidAndVmUUid = new HashMap<>();

		try
		{
			String query = "";
			// Plugin type 14 reads the entity's own uuid as the host uuid and leaves the VM uuid
			// empty, so no parent join is needed.
			if(a_iPluginType == 14)
			{
				query = "select distinct beim.backup_directory_id,child.uuid as hostuuid,'' as VmUuid from backup_entity_master child join backup_entity_incremental_master beim on child.entity_id = beim.entity_id";
			}
			else
			{
				query = "select distinct beim.backup_directory_id,parent.uuid as hostUUid,child.uuid as VmUuid  from backup_entity_master parent join backup_entity_master child on parent.entity_id = child.parent_id " +
						" join backup_entity_incremental_master beim on child.entity_id = beim.entity_id"; 
			}
			log4j.info("<DiskInfo>STAGE-2:Query to get DirectoryDetails::" + query);

			// The shard connection takes priority only in SQLite shard mode. Otherwise the
			// sub-shard connection is used when set, and then shardDBConn.
			if(m_oShardDBConnection != null && this.blockMetaDataDBType == SQLITE_SHARD_DATABASE)
			{
				log4j.info("<DiskInfo>STAGE-2:GetAllDirectoryDetails Using m_oShardDBConnection");
				stmt = m_oShardDBConnection.createStatement();
			}
			else if (subShardDBConn != null)
			{
				log4j.info("<DiskInfo>STAGE-2:GetAllDirectoryDetails Using subShardDBConn");
				stmt = subShardDBConn.createStatement();
			}
			else
			{
				log4j.info("<DiskInfo>STAGE-2:GetAllDirectoryDetails Using ShardDBConn");
				stmt = shardDBConn.createStatement();
			}

			rSet = stmt.executeQuery(query);
			while (rSet.next()) {
				int l_iDirId  = rSet.getInt(1);
				String l_strHostUuid = rSet.getString(2);
				String l_strVmUuid = rSet.getString(3);

				l_mHostUuidAndVmUUid.put(l_strHostUuid, l_strVmUuid);
				l_mDirIdAndVmDetails.put(l_iDirId, l_mHostUuidAndVmUUid);
				
				log4j.info("<DiskInfo>STAGE-2::Got All DirectoryDetails::DirectoryId::"+l_iDirId+"::HostUuid::"+l_strHostUuid+"::VmUuid::"+l_strVmUuid);
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}catch (SQLException ex) {
			ex.printStackTrace();
		}
		log4j.info("<DiskInfo>STAGE-2::Size of GetAllDirectoryDetails::"+l_mDirIdAndVmDetails.size());

		return l_mDirIdAndVmDetails;
	}

	public Map<Integer, Integer> GetDataSrcDetails(String a_strHostUUid, String a_strVmUuid)
	{
		PreparedStatement preparedStatement = null;
		// Only active machines (active_status bound to 1) are matched, and only the first row is
		// kept. An empty map means no match or an error.
		String query = " select dsm.host_id,(CASE WHEN dsd.data_src_id is NULL THEN -1 ELSE dsd.data_src_id END) as data_src_id from data_src_machines dsm left join data_src_details dsd on dsm.host_id = dsd.data_src_mc_id where dsm.host_uuid = ? and dsd.src_uuid = ? and dsm.active_status = ?" ;
		Map<Integer, Integer> l_pDataSrcDetails= new HashMap<>();

		try
		{
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, a_strHostUUid);
			preparedStatement.setString(2, a_strVmUuid);
			preparedStatement.setInt(3, 1);
			rSet = preparedStatement.executeQuery();
			if(rSet != null)
			{
			
				if(rSet.next())
				{
					int l_iDataSrcMcid = rSet.getInt("host_id");
					int l_iDataSrcid = rSet.getInt("data_src_id");
					l_pDataSrcDetails.put(l_iDataSrcMcid, l_iDataSrcid);
				}
				rSet.close();
				rSet = null;
				
			}
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}catch (SQLException e) {
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in data_src_details/data_src_machines::"+ e.getMessage());
		}
		
		return l_pDataSrcDetails;
	}
	
	/**
	 * Returns 0 when no row matches or the query fails, so callers cannot tell these cases apart
	 * by the value.
	 */
	public int GetMachineMetricsId(int a_iBackupGrpId, int a_iDataSrcMcId, int a_iDataStcId)
	{
		int l_iMachineMetricsId = 0;
		
		 PreparedStatement preparedStatement = null;
		 
		 try {
		
		String Query  = "SELECT MACHINE_METRICS_ID FROM MACHINE_METRICS_PROPERTIES WHERE BACKUP_GROUP_ID = ? "
				+ " AND DATA_SRC_MC_ID = ? AND DATA_SRC_ID = ?";
		
		preparedStatement = conn.prepareStatement(Query);
		
		   preparedStatement.setInt(1,  a_iBackupGrpId);
		   preparedStatement.setInt(2,  a_iDataSrcMcId);
		   preparedStatement.setInt(3,  a_iDataStcId);
		   
		   rSet = preparedStatement.executeQuery();
		   
		   if(rSet.next())
		   {
			   l_iMachineMetricsId = rSet.getInt("MACHINE_METRICS_ID");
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
			String error = "Error while getting l_iMachineMetricsId from db input" + ":" + a_iBackupGrpId + ":" + "error"
					+ ":" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}

		 
		return l_iMachineMetricsId;
		
	}
	
	/**
	 * Subtracts the given amounts from a single disk row. The used size is taken off both
	 * COMPRESSED_SIZE and SIZE_ON_DISK. For example, with 100, 40 and 40 stored, a reduction of 10
	 * original and 5 used leaves 90, 35 and 35.
	 */
	public void UpdateDiskMetricsProperties(int a_iMachineMetricsId, String a_strDiskNum,
			long a_dReducedOriginalSize, long a_dReducedUsedSize) {
		log4j.info("Going to update DISK_METRICS_PROPERTIES :: a_iMachineMetId: " + a_iMachineMetricsId + " :: a_iDiskNum : "
				+ a_strDiskNum + " :: a_dReducedOriginalSize : " + a_dReducedOriginalSize + " :: a_dCompressedSize : "
				+ a_dReducedUsedSize);

		String diskMetricPropsSpaceUpdateQuery = "\tUPDATE " + "DISK_METRICS_PROPERTIES" + "\n" + "\tSET ORIGINAL_SIZE = ORIGINAL_SIZE - ?,"
				+ "\n" + "\t\tCOMPRESSED_SIZE = COMPRESSED_SIZE - ?," + "\n" + "\t\tSIZE_ON_DISK = SIZE_ON_DISK - ?" + "\n"
				+ "\tWHERE MACHINE_METRICS_ID = ?" + "\n" + "\tAND DISK_NUMBER = ?" + ";" + "\n";
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = conn.prepareStatement(diskMetricPropsSpaceUpdateQuery);

			int index = 1;
			preparedStatement.setLong(index++, a_dReducedOriginalSize);
			preparedStatement.setLong(index++, a_dReducedUsedSize);
			// Parameters two and three both bind the used size, one for each column.
			preparedStatement.setLong(index++, a_dReducedUsedSize);
			preparedStatement.setInt(index++, a_iMachineMetricsId);
			preparedStatement.setString(index++, a_strDiskNum);

			if (preparedStatement.executeUpdate() <= 0) {
				log4j.error("No Rows were Updated, For MachineMetid : " + a_iMachineMetricsId + " :: Disk number : "
						+ a_strDiskNum);
				return;
			}

			log4j.info("Successfully updated DISK_METRICS_PROPERTIES :: a_iMachineMetId::" + a_iMachineMetricsId);

		} catch (SQLException e) {
			log4j.error("Error while executing update query of DISK_METRICS_PROPERTIES::" + e.getMessage());
			log4j.error(e.getStackTrace());
			return;
		} finally {
			CleanUpResources(preparedStatement, null);
		}
	}

	/**
	 * Recomputes machine totals as sums over its disk rows, so it should run after the disk rows
	 * are updated for the totals to include those changes.
	 */
	public void ReEvaluateMachineMetricProperties(int a_iMachineMetricsId) {
		log4j.info("Going to update MACHINE_METRICS_PROPERTIES ::a_iMachineMetId::" + a_iMachineMetricsId);

		String mcMetricPropsUpdateUsindDiskMetricPropsQuery = "\tWITH DISKS_SPACE_SUM AS (" + "\n" + "\t\tSELECT" + "\n"
				+ "\t\t\tSUM(ORIGINAL_SIZE) AS ORIGINAL_SIZE_SUM," + "\n"
				+ "\t\t\tSUM(COMPRESSED_SIZE) AS COMPRESSED_SIZE_SUM," + "\n"
				+ "\t\t\tSUM(SIZE_ON_DISK) AS SIZE_ON_DISK_SUM" + "\n"
				+ "\t\tFROM DISK_METRICS_PROPERTIES" + "\n" + "\t\tWHERE MACHINE_METRICS_ID = ?" + "\n" + "\t)" + "\n"
				+ "\tUPDATE " + "MACHINE_METRICS_PROPERTIES" + "\n" + "\tSET ORIGINAL_SIZE   = DISKS_SPACE_SUM.ORIGINAL_SIZE_SUM,"
				+ "\n" + "\t\tCOMPRESSED_SIZE = DISKS_SPACE_SUM.COMPRESSED_SIZE_SUM," + "\n"
				+ "\t\tSIZE_ON_DISK    = DISKS_SPACE_SUM.SIZE_ON_DISK_SUM" + "\n" + "\tFROM DISKS_SPACE_SUM" + "\n"
				+ "\tWHERE MACHINE_METRICS_ID = ?" + ";" + "\n";

		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = conn.prepareStatement(mcMetricPropsUpdateUsindDiskMetricPropsQuery);
			int index = 1;
			// The same id is bound twice, once for the CTE filter and once for the update target.
			preparedStatement.setInt(index++, a_iMachineMetricsId);
			preparedStatement.setInt(index++, a_iMachineMetricsId);
			// A machine with no disk rows still gives one CTE row whose sums are NULL, so the
			// update can write NULL totals rather than report zero rows.
			if (preparedStatement.executeUpdate() <= 0) {
				log4j.error("No Rows were Updated, For MachineMetid : " + a_iMachineMetricsId);
				return;
			}

			log4j.info("Successfully updated MACHINE_METRICS_PROPERTIES :: a_iMachineMetId::" + a_iMachineMetricsId);

		} catch (SQLException e) {
			log4j.error("Error while executing update query of MACHINE_METRICS_PROPERTIES::" + e.getMessage());
			log4j.error(e.getStackTrace());
			return;
		} finally {
			CleanUpResources(preparedStatement, null);
		}
	}
}
