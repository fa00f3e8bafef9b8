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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySQLWrapper {
	public class CloudCredentials
	{
		public String accessKey;
		public String secretKey;
		public String bucketName;
		public String endPoint;
		public String region;
		public boolean useSSL;
		public int storageAccessTierType;
		public boolean m_isImmutabilityEnabled;
		public int m_iEndPointAccessMethod;
		public int m_iCredUniqId;
		public int m_immutabilityPeriodConfigured;
		public int m_objectLockMode;
		public int m_azureAppId=-1;

		CloudCredentials()
		{
			accessKey = "";
			secretKey = "";
			bucketName = "";
			endPoint = "";
			region = "";
			useSSL = true;
			storageAccessTierType = STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			m_iEndPointAccessMethod = 1;
			m_isImmutabilityEnabled = false;
			m_iCredUniqId = -1;
			m_immutabilityPeriodConfigured = 0;//default
			m_objectLockMode = 0;
		}
	}

	public class Credentials
	{
		public int credUniqID;
		public String accessKey;
		public String secretKey;
		public Credentials()
		{
			credUniqID  = -1;
			accessKey = "";
			secretKey = "";
		}
	}


	public static class DeleteTask {
		public int taskId;
		public long createdTime;
		public String taskInputs;
		public DeleteTaskInput parsedInputs;
		public int taskStatus;
		public long startTime;
		public long endTime;
		public String remarks;
		public int groupId;
		public long managedServerId;
		public String hostName;
	}

	/**
	 * Shared, unsynchronized statement and result-set fields, so instances must not be used from
	 * several threads at once.
	 */
	Connection conn;
	Statement stmt;
	ResultSet rSet;
	SGLogger log4j;


	public boolean updateTaskStatus(int taskID, long taskEndTime, int taskStatus , String remarks) {
		boolean status = false;
		String query = "UPDATE TASK_DETAILS SET END_TIME = ?, TASK_STATUS = ?, REMARKS = ? WHERE ID = ?";

		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			int i = 1;
			stmt.setLong(i++, taskEndTime);
			stmt.setInt(i++, taskStatus);
			stmt.setString(i++, remarks);
			stmt.setInt(i++, taskID);

			int rowsAffected = stmt.executeUpdate();
			// False means either no row with this ID or an SQL error; both cases return the same
			// value.
			status = rowsAffected > 0;
			System.out.println("Updated task end details in TASK_DETAILS: taskID=" + taskID
					+ ", taskEndTime=" + taskEndTime
					+ ", taskStatus=" + taskStatus
					+ ", remarks=" + remarks);
			log4j.info("Updated task end details: taskID=" + taskID
					+ ", taskEndTime=" + taskEndTime
					+ ", taskStatus=" + taskStatus
					+ ", remarks=" + remarks);

		} catch (SQLException e) {
			log4j.error("Error while updating task end details: taskID=" + taskID
					+ ", taskEndTime=" + taskEndTime
					+ ", taskStatus=" + taskStatus
					+ ", remarks=" + remarks, e);
			e.printStackTrace();
		}


		return status;
	}
	/**
	 * Maps any non-numeric input, including null, to 0.
	 */
	private static int parseIntSafe(String val) {
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			return 0; // default to 0
		}
	}
	/**
	 * Returns an empty list when the query fails, which a caller cannot distinguish from no
	 * pending tasks.
	 */
	public List<DeleteTask> getOrderedDeleteTasks() {
		List<DeleteTask> taskList = new ArrayList<>();

		String query =
				"SELECT tm.TASK_ID, tm.TASK_TYPE, td.CREATED_TIME, td.START_TIME, td.END_TIME, " +
						"td.TASK_INPUTS, td.TASK_STATUS, td.REMARKS, td.MANAGED_SERVER_ID, td.GROUP_ID, td.HOST_NAME " +
						"FROM TASK_MANAGER tm " +
						"JOIN TASK_DETAILS td ON tm.TASK_ID = td.ID AND tm.MANAGED_SERVER_ID = td.MANAGED_SERVER_ID " +
						"WHERE tm.TASK_TYPE = 5 AND td.TASK_STATUS IN (0, 4) " +
						"ORDER BY td.CREATED_TIME ASC";

		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery(query);

			while (rSet.next()) {
				DeleteTask task = new DeleteTask();
				task.taskId = rSet.getInt("TASK_ID");
				task.createdTime = rSet.getLong("CREATED_TIME");
				task.startTime = rSet.getLong("START_TIME");
				task.endTime = rSet.getLong("END_TIME");
				task.taskInputs = rSet.getString("TASK_INPUTS");
				task.taskStatus = rSet.getInt("TASK_STATUS");
				task.remarks = rSet.getString("REMARKS");
				task.managedServerId = rSet.getLong("MANAGED_SERVER_ID");
				task.groupId = rSet.getInt("GROUP_ID");
				task.hostName = rSet.getString("HOST_NAME");
				taskList.add(task);
			}
		} catch (SQLException ex) {
			log4j.error("Error while executing getOrderedDeleteTasks query: " + ex.getMessage(), ex);
		} finally {
			try {
				// The shared fields are nulled after closing so later methods do not reuse closed
				// handles.
				if (rSet != null) { rSet.close(); rSet = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
			} catch (SQLException e) {
				log4j.warn("Error closing DB resources: " + e.getMessage(), e);
			}
		}

		return taskList;
	}
	public boolean markTaskAsStarted(int taskId) {
		boolean status = false;
		// Status 1 moves the task out of the 0/4 set picked up by getOrderedDeleteTasks.
		int taskStatus = 1;
		String remarks = "Task Started";
		String query = "UPDATE TASK_DETAILS SET START_TIME = ?, TASK_STATUS = ?, REMARKS = ? WHERE ID = ?";
		// START_TIME is stored in epoch seconds; taskEndTime in updateTaskStatus is expected in
		// the same unit.
		long timeInSeconds = System.currentTimeMillis() / 1000L;
		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			int i = 1;
			stmt.setLong(i++, timeInSeconds);
			stmt.setInt(i++, taskStatus);
			stmt.setString(i++, remarks);
			stmt.setInt(i++, taskId);

			int rowsAffected = stmt.executeUpdate();
			status = rowsAffected > 0;
			System.out.println("Updated task start details in TASK_DETAILS: taskID=" + taskId
					+ ", timeInSeconds=" + timeInSeconds
					+ ", taskStatus=" + taskStatus
					+ ", remarks=" + remarks);
			log4j.info("Updated task start details: taskID=" + taskId
					+ ", timeInSeconds=" + timeInSeconds
					+ ", taskStatus=" + taskStatus
					+ ", remarks=" + remarks);

		} catch (SQLException e) {
			log4j.error("Error while updating task start details: taskID=" + taskId
					+ ", timeStartTime=" + timeInSeconds
					+ ", taskStatus=" + taskStatus
					+ ", remarks=" + remarks, e);
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Returns the default CloudCredentials (empty strings, useSSL true, m_iCredUniqId -1) when no
	 * row matches or the query fails.
	 */
	public CloudCredentials GetCloudCredentials(int globalRepoID)
	{
		CloudCredentials cloudCred = new CloudCredentials();
		String getCloudCredentialsQuery = "SELECT *"
				+ "FROM OBJECT_STORAGE_REPO_CONFIG AS o LEFT JOIN immutable_storage_repo_config AS i ON o.global_repo_id = i.global_Repo_ID  WHERE o.global_repo_id = "
				+ globalRepoID;
		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery(getCloudCredentialsQuery);
			if(rSet.next())
			{
				int credID = rSet.getInt("UNIQUE_CRED_ID");
				Credentials cred = new Credentials();
				cred.credUniqID = credID;
				cloudCred.m_iCredUniqId = credID;
				cloudCred.bucketName = rSet.getString("BUCKET_NAME");
				cloudCred.endPoint = rSet.getString("END_POINT");
				cloudCred.region = rSet.getString("REGION");
				int useSSLVal = rSet.getInt("USE_SSL");
				cloudCred.storageAccessTierType = rSet.getInt("STORAGE_ACCESS_TIER");
				cloudCred.m_iEndPointAccessMethod=rSet.getInt("ENDPOINT_ACCESS_METHOD");
				cloudCred.m_objectLockMode = rSet.getInt("OBJECT_LOCK_MODE");
				// m_immutabilityPeriodConfigured is never read from the row here, so this always
				// logs its default of 0.
				log4j.info("@@cloudCred.m_immutabilityPeriodConfigured and cloudCred.m_objectLockMode :: "+cloudCred.m_immutabilityPeriodConfigured+" :: "+cloudCred.m_objectLockMode);
				// Only an explicit 0 turns SSL off; any other value keeps the constructor default
				// of true.
				if(useSSLVal == 0){
					cloudCred.useSSL = false;
				}
				// With the LEFT JOIN, a repo with no immutability row reads ENABLED_STATUS as SQL
				// NULL, which getInt returns as 0, leaving immutability disabled.
				int immutabilityEnabled = rSet.getInt("ENABLED_STATUS");
				log4j.info("@@immutabilityEnabled ::" + immutabilityEnabled);
				if(immutabilityEnabled == 1){
					cloudCred.m_isImmutabilityEnabled = true;
				}

				if(cloudCred.endPoint.startsWith("https://"))
				{
					String https = "https://";
					int lenOfHttps = https.length();
					int pos = cloudCred.endPoint.indexOf(https);
					log4j.info("Pos of https://:" + pos);
					cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttps, cloudCred.endPoint.length());
				}
				else if(cloudCred.endPoint.startsWith("http://"))
				{
					String http = "http://";
					int lenOfHttp = http.length();
					int pos = cloudCred.endPoint.indexOf(http);
					log4j.info("Pos of https://:"+ pos );
					cloudCred.endPoint = cloudCred.endPoint.substring(pos + lenOfHttp, cloudCred.endPoint.length());
				}

				// Access and secret keys live in CREDENTIAL_MANAGER, keyed by UNIQUE_CRED_ID from
				// the repo row; this call reuses the shared rSet field, so the outer result set
				// must not be read after it.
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

	/**
	 * Maps each repository that has an object-storage config to its REPOSITORY_TYPE; duplicate
	 * REPOSITORY_IDs keep the last row's type.
	 */
	public Map<Integer,Integer> GetGlobalRepoIDAssociatedWithS3Accounts()
	{
		Map<Integer,Integer> globalRepoIdAndRepoType = new HashMap<Integer,Integer>();
		String getGlobalRepoIDQuery = "select REPOSITORY_ID, REPOSITORY_TYPE from SG_CHUNK_REPOSITORY_DETAILS as A, OBJECT_STORAGE_REPO_CONFIG as B where A.REPOSITORY_ID=B.GLOBAL_REPO_ID;";

		try {
			PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDQuery);
			rSet = stmt.executeQuery();

			while(rSet.next())
			{
				int globalRepoID = rSet.getInt("REPOSITORY_ID");
				int repoType = rSet.getInt("REPOSITORY_TYPE");
				globalRepoIdAndRepoType.put(globalRepoID, repoType);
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
			System.out.println("Error while executing getGlobalRepoIDQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
			log4j.error(ex.getStackTrace());
			// Retry once the connection has been re-established
			boolean isConnReEstablished = CheckAndUpdateConnection();
			if(isConnReEstablished)
				globalRepoIdAndRepoType = GetGlobalRepoIDAssociatedWithS3Accounts();
		}
		return globalRepoIdAndRepoType;
	}



	public int GetGlobalRepoIDFromRepoID(int repoID)
	{
		// -1 means no mapping was found or the query failed.
		int globalRepoID = -1;
		String getGlobalRepoIDFromRepoIDQuery = "SELECT GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";

		try {
			PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDFromRepoIDQuery);

			int index = 1;

			stmt.setInt(index++, repoID);

			rSet = stmt.executeQuery();

			if(rSet.next())
			{
				globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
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
			System.out.println("Error while executing getGlobalRepoIDQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

		return globalRepoID;
	}

	public void GetCredentialDetails(Credentials cred)
	{
		EncryptionAPI encryptAPI = new EncryptionAPI();

		encryptAPI.Initialize("<ENCRYPTION_KEY>");
		String getCredentialQuery = "SELECT * FROM CREDENTIAL_MANAGER WHERE CRED_UNIQ_ID=?";

		try {
			PreparedStatement stmt = conn.prepareStatement(getCredentialQuery);

			int index = 1;
			stmt.setInt(index++, cred.credUniqID);

			rSet = stmt.executeQuery();

			if(rSet.next())
			{
				// AGENT_PASSWORD layout: a 4-byte little-endian length prefix followed by the
				// encrypted bytes; a buffer shorter than 4 bytes makes the arraycopy throw, which
				// the SQLException handler does not catch.
				int sizeOfInt = 4;
				// The access key is stored Base64-encoded and is decoded with the platform default
				// charset.
				cred.accessKey = new String(Base64.getDecoder().decode(rSet.getString("AGENT_USERNAME")));
				byte[] passWordBuffer = rSet.getBytes("AGENT_PASSWORD");

				int encryptedTextLength = 0;
				byte[] length = new byte[4];

				// The stored password starts with its plain-text length as a little-endian int
				int lengthOfEncryptedPassword = 0;
				System.arraycopy(passWordBuffer, 0, length, 0, sizeOfInt);
				lengthOfEncryptedPassword = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();


				// Everything after the 4-byte prefix is treated as ciphertext, e.g. a 36-byte
				// column gives 32 encrypted bytes.
				encryptedTextLength = passWordBuffer.length - sizeOfInt;

				byte[] encryptedPassword = new byte[encryptedTextLength];

				System.arraycopy(passWordBuffer, 4, encryptedPassword, 0, encryptedTextLength);


				cred.secretKey = encryptAPI.decrypt(encryptedPassword);

				// The decrypted text can be longer than the stored length, so it is cut back to
				// the prefix value; a prefix larger than the decrypted text throws
				// StringIndexOutOfBoundsException.
				cred.secretKey = cred.secretKey.substring(0, lengthOfEncryptedPassword);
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
			System.out.println("Error while executing getCredentialQuery");
			ex.printStackTrace();
			log4j.error("Error while executing getCredentialQuery::" + ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

	}

	public ArrayList<String> GetSubLevelNamesOfBackup(String clientName, String backupName)
	{
		ArrayList<String>  bkpSubLevelNames = new ArrayList<String>();
		try
		{
			// Excludes empty sub-level names so only real sub-levels are returned.
			String query = "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME!=''";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, clientName);
			preparedStatement.setString(2, backupName);
			ResultSet rSet = preparedStatement.executeQuery();
			while(rSet.next())
			{
				String subLevelStr = rSet.getString("SUB_LEVEL_NAME");
				bkpSubLevelNames.add(subLevelStr);
			}
			if (rSet != null)
			{
				rSet.close();
				rSet = null;
			}
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch(SQLException ex) {
			ex.printStackTrace();
		}
		return bkpSubLevelNames;
	}

	public ArrayList<String> GetSubLevelNamesOfVM(String clientName, String backupName, String a_strSubLevelName)
	{
		ArrayList<String>  bkpSubLevelNames = new ArrayList<String>();
		try
		{
			String query = "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME LIKE ? AND database_shard_level=5";

			log4j.info("GetSubLevelNamesOfVM(): query:"+query+":a_strSubLevelName:"+a_strSubLevelName+":clientName:"+clientName+":backupName:"+backupName);

			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, clientName);
			preparedStatement.setString(2, backupName);
			// The trailing % makes this a prefix match; % or _ inside a_strSubLevelName also act
			// as wildcards.
			preparedStatement.setString(3, a_strSubLevelName+"%");

			ResultSet rSet = preparedStatement.executeQuery();
			while(rSet.next())
			{
				String subLevelStr = rSet.getString("SUB_LEVEL_NAME");
				bkpSubLevelNames.add(subLevelStr);
			}
			if (rSet != null)
			{
				rSet.close();
				rSet = null;
			}
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch(SQLException ex) {
			ex.printStackTrace();
		}
		return bkpSubLevelNames;
	}

	public ArrayList<String> GetSubLevelNamesOfVMForEndPoints(String clientName, String backupName, String a_strSubLevelName)
	{
		ArrayList<String>  l_aBkpSubLevelNames = new ArrayList<String>();
		String l_strBkpSubLevelName = "";
		try
		{
			String query = "SELECT HOST_ID AS HOST_ID FROM DATA_SRC_MACHINES WHERE HOST_UUID=?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, a_strSubLevelName);

			ResultSet rSet = preparedStatement.executeQuery();
			while(rSet.next())
			{
				// If several machines share the UUID, the last HOST_ID read wins.
				l_strBkpSubLevelName = rSet.getString("HOST_ID");
			}
			// A NULL HOST_ID makes length() throw NullPointerException, which is not caught here.
			if(l_strBkpSubLevelName.length() > 0)
			{
				// VM sub-level names are prefixed "VM-" plus the host ID, and GetSubLevelNamesOfVM
				// matches them as a prefix.
				l_strBkpSubLevelName = "VM-"+l_strBkpSubLevelName;
				l_aBkpSubLevelNames = GetSubLevelNamesOfVM(clientName, backupName, l_strBkpSubLevelName);
			}

			if (rSet != null)
			{
				rSet.close();
				rSet = null;
			}
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch(SQLException ex) {
			ex.printStackTrace();
		}
		return l_aBkpSubLevelNames;
	}

	public int GetDataSrcMcIdFromBackupHostMaster(String a_strHostUuid, int a_iBackupGroupId)
	{
		int l_iDataSrcMcId = -1;
		String getDataSrcMcIdQuery = "SELECT DATA_SRC_MC_ID FROM BACKUP_HOST_MASTER WHERE PARENT_HOST_UUID = ? AND BACKUP_GROUP_ID = ?";

		try {
			PreparedStatement stmt = conn.prepareStatement(getDataSrcMcIdQuery);

			int index = 1;

			stmt.setString(index++, a_strHostUuid);
			stmt.setInt(index++, a_iBackupGroupId);

			rSet = stmt.executeQuery();

			if(rSet.next())
			{
				l_iDataSrcMcId = rSet.getInt("DATA_SRC_MC_ID");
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
			System.out.println("Error while executing DATA_SRC_MC_ID");
			ex.printStackTrace();
			log4j.error("Error while executing DATA_SRC_MC_ID::" + ex.getMessage());
			log4j.error(ex.getStackTrace());
		}

		return l_iDataSrcMcId;
	}

	public int GetDiskLevelDBStorageStatus(int repoID) {
		// 0 is returned both when the repo is missing and when the query fails.
		int toRet = 0;
		try
		{
			String Query = "SELECT DISK_LEVEL_DB_STORAGE from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);

			int index = 1;

			stmt.setInt(index++, repoID);

			rSet = stmt.executeQuery();
			if(rSet.next())
			{
				toRet = rSet.getInt("DISK_LEVEL_DB_STORAGE");
			}
			if (rSet != null)
			{
				rSet.close();
				rSet = null;
			}
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
		}
		catch(SQLException ex) {
			ex.printStackTrace();
		}
		return toRet;
	}
}
