package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import org.postgresql.util.PGobject;

// Database helpers for data source lookups, menu notifications, partner and proxy details,
// and cloud upload status.
public class MySQLWrapper
{
	Connection			conn		= null;
	ResultSet			rSet		= null;
	SGLogger			log4j		= null;

	/**
	 * Field defaults (-1, "" and false) are what callers see when no proxy row is found.
	 */
	public class PartnerProxyDetails
	{
		public boolean	m_isProxyAvailable	= false;
		public int		m_proxyConfigID		= -1;
		public String	m_proxyName			= "";
		public int		m_proxyPort			= -1;
		public int		m_proxyType			= -1;
		public String	m_proxyUserName		= "";
		public String	m_proxyPassword		= "";
		public boolean	m_isProxyUpdated	= false;
	}

	/**
	 * getValue() returns the number stored for each repository type, 11 through 15.
	 */
	public enum VEMBU_REPOSITORY_TYPE
	{
		AMAZON_S3_REPO(11),
		S3_COMPATIBLE_REPO(12),
		AZURE_BLOB_STORAGE_REPO(13),
		GOOGLE_CLOUD_S3COMPATIBLE_REPO(14),
		GOOGLE_CLOUD_NATIVE_REPO(15);

		private int	repotype	= -1;

		VEMBU_REPOSITORY_TYPE(int type)
		{
			this.repotype = type;
		}

		public int getValue()
		{
			return repotype;
		}
	}

	/**
	 * Each status is stored in UPLOAD_STATUS as its ordinal(), so the order of these constants
	 * fixes the stored numbers. Inserting or reordering a constant changes the meaning of rows
	 * already saved, so new statuses belong at the end.
	 */
	public enum UPLOAD_STATUS
	{
		WAITING_TO_BE_QUEUED_FOR_UPLOAD, //0
		QUEUED_FOR_UPLOAD, // 1
		UPLOADED_SUCCESSFULLY, //2
		DELETED_FROM_LOCAL_CACHE, //3
		DELETION_FROM_LOCAL_CACHE_FAILED, //4
		UPLOAD_FAILED, // 5
		CHUNK_FILE_DOWNLOAD_INPROGRESS, // 6
		CHUNK_FILE_DOWNLOADED, // 7
		FILE_NOT_FOUND, //8
		DO_NOT_PROCESS  // 9
	}

	/**
	 * Returns -1 when no row matches or the query fails.
	 */
	public int GetDataSrcMachineIdByDataSrcId(int l_DataSrcId)
	{
		PreparedStatement	preparedStatement = null;
		int                 l_DataSrcMachineId = -1;
		String				query = "SELECT DATA_SRC_MC_ID FROM DATA_SRC_DETAILS WHERE DATA_SRC_ID = ?";

		try
		{
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, l_DataSrcId);
			log4j.info(" Query to get Data src Machine Id :: " + query + " Data Src Id :: " + l_DataSrcId);
			rSet = preparedStatement.executeQuery();
			if (rSet != null)
			{
				if (rSet.next())
				{
					l_DataSrcMachineId = rSet.getInt("DATA_SRC_MC_ID");
				}

				rSet.close();
				rSet = null;
			}
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log4j.error("Error faced while getting DataSrcMachine id :: " + e.getMessage());
		}
		log4j.info("Data Src Machine Id value is :: " + l_DataSrcMachineId);
		return l_DataSrcMachineId;
	}
	/**
	 * Returns "" when the repository id has no row or the query fails.
	 */
	public String GetObjectRepositoryName(int globalRepoId)
	{
		String repoName = "";
		try
		{
			String		query	= "select REPOSITORY_NAME from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement	preparedStatement	= conn.prepareStatement(query);
			preparedStatement.setInt(1, globalRepoId);
			ResultSet			resultSet			= preparedStatement.executeQuery();
			if(resultSet.next())
			{
				repoName	= resultSet.getString("REPOSITORY_NAME");
				System.out.println("RepoId:::" + globalRepoId + ":::RepoType:::" + repoName);
			}
			resultSet.close();
			preparedStatement.close();

		}
		catch(SQLException e)
		{
			String	error	= "Error while fetching REPOSITORY_TYPE from repoId:" + globalRepoId + ":error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return repoName;
	}

	/*
	 * @method InsertIntoMenuNotifications: This method is used to insert the
	 * below details into MENU_NOTIFICATION table
	 * SG_GROUP_ID,MODULE,MESSAGE(In JSON Format),CODE,TIME,IS_READ,TO_SHOW
	 */
	public int InsertIntoMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int isRead,
			int toShow)
	{
		int		insertStatus	= 0;
		String	insertQueryForMenuNotification	= "insert into MENU_NOTIFICATION(SG_GROUP_ID,MODULE,MESSAGE,CODE,TIME,IS_READ,TO_SHOW) values(?,?,?,?,?,?,?)";
		PreparedStatement preparedStatement;
		try
		{
			preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
			int		index	= 1;
			preparedStatement.setInt(index++, sgGroupID);
			preparedStatement.setString(index++, "Vembu_BDR_Backup_Server_Virtual_Physical_Workloads");

			// MESSAGE is sent as a PostgreSQL json value rather than plain text.
			// notificationContent must be valid JSON or the insert fails and 0 is returned.
			PGobject jsonObject = new PGobject();
			jsonObject.setType("json");
			jsonObject.setValue(notificationContent);
			preparedStatement.setObject(index++, jsonObject);
			preparedStatement.setInt(index++, errorCode);

			// TIME is stored in whole seconds. For example, 1700000000123 ms becomes 1700000000.
			long	timeInSeconds	= System.currentTimeMillis() / 1000;
			preparedStatement.setLong(index++, timeInSeconds);
			preparedStatement.setInt(index++, isRead);
			preparedStatement.setInt(index++, toShow);

			// Returns 1 when the row was inserted and 0 when an SQLException was caught.
			insertStatus = preparedStatement.executeUpdate();
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e)
		{
			log4j.error("Error while exeuting InsertIntoMenuNotifications query:" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return insertStatus;

	}
	/*
	 * @method DeleteFromMenuNotifications: This method is used to delete the
	 * rows of the MENU_NOTIFICATION table that match the given
	 * SG_GROUP_ID, CODE and IS_READ
	 */
	public int DeleteFromMenuNotifications(int sgGroupID, int errorCode, String notificationContent, int isRead)
	{
		String	errorCodeString	= String.valueOf(errorCode);
		int		updateStatus	= 0;
		String	insertQueryForMenuNotification	= "delete from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=? and IS_READ=?";
		PreparedStatement preparedStatement;
		try
		{
			preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
			int		index	= 1;
			preparedStatement.setInt(index++, sgGroupID);
			preparedStatement.setString(index++, errorCodeString);
			preparedStatement.setInt(index++, isRead);
			updateStatus = preparedStatement.executeUpdate();
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e)
		{
			log4j.error("Error while exeuting DeleteFromMenuNotifications query:" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return updateStatus;

	}
	/**
	 * isRead must have at least one element. Only the first matching row is read. isRead[0] is
	 * left unchanged when no row exists.
	 */
	public boolean IsEntryExistsinMenuNotifications(int sgGroupID, int errorCode, String notificationContent,
			int isRead[])
	{
		String	errorCodeString	= String.valueOf(errorCode);
		boolean	isEntryExists	= false;

		try
		{

			String				existsCheckQuery	= "select IS_READ from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=?";
			PreparedStatement	preparedStatement	= conn.prepareStatement(existsCheckQuery);
			int		index	= 1;
			preparedStatement.setInt(index++, sgGroupID);
			// CODE is bound as the text form of the error code, for example 42 becomes "42",
			// matching how the delete compares it.
			preparedStatement.setString(index++, errorCodeString);
			ResultSet			resultSet			= preparedStatement.executeQuery();
			if(resultSet.next())
			{
				isRead[0]		= resultSet.getInt("IS_READ");
				isEntryExists	= true;
				log4j.info("Entry already exists for the sg_group_id:" + sgGroupID + ":errorCode:" + errorCode + ":notificationCOntent:" + notificationContent);
			}
			resultSet.close();
			preparedStatement.close();

		}
		catch (SQLException e)
		{
			log4j.error("Error while exeuting IsEntryExistsinMenuNotifications query:" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return isEntryExists;

	}

	/**
	 * Returns true only when the connection was found closed and Initialize ran without throwing.
	 * An open connection returns false. Any error is logged and also returns false.
	 */
	public boolean CheckAndUpdateConnection()
	{
		boolean	isConnectionReEstablished	= false;
		boolean	isClosed	= false;
		try
		{
			isClosed		= conn.isClosed();

			if(isClosed)
			{
				// sleep for 1 second
				Thread.sleep(1000);
				log4j.info("The connection was closed.So, reinitializing the connection");
				Initialize("",-1);
				isConnectionReEstablished	= true;
			}
		}
		catch(SQLException sqlEx)
		{
			log4j.error("Error while reinitializing DB connection::" + sqlEx.getErrorCode() + "::" + sqlEx.getMessage());
			sqlEx.printStackTrace();
		}
		catch(Throwable th)
		{
			log4j.error("Error while reinitializing DB connection::" + th.getMessage());
			th.printStackTrace();
		}
		return isConnectionReEstablished;
	}
	
	/**
	 * Takes PARTNER_ID from the first row only. Returns "" when the table is empty or the query
	 * fails.
	 */
	public String GetPartnerID()
	{
		String	partnerID	= "";
		try
		{
			String		query	= "select PARTNER_ID, PARTNER_PARENT_ID from PARTNER_INFO";
			PreparedStatement	preparedStatement	= conn.prepareStatement(query);
			ResultSet			resultSet			= preparedStatement.executeQuery();
			if(resultSet.next())
			{
				partnerID = resultSet.getString("PARTNER_ID");
			}
			resultSet.close();
			preparedStatement.close();

		}
		catch(SQLException e)
		{
			String	error	= "Error while fetching PARTNER_ID:error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return partnerID;
	}
	/**
	 * Returns 0 when no schedule row matches. GetPartnerProxyDetails treats 0 as config id 1.
	 */
	public int GetPartnerConfigID(String partnerID)
	{
		int	partnerConfigID	= 0;
		try
		{
			String		query	= "select PARTNER_CONFIG_ID from PARTNER_SCHEDULE_INFO where PARTNER_ID=?";
			PreparedStatement	preparedStatement	= conn.prepareStatement(query);
			preparedStatement.setString(1, partnerID);
			ResultSet			resultSet			= preparedStatement.executeQuery();
			if(resultSet.next())
			{
				partnerConfigID = resultSet.getInt("PARTNER_CONFIG_ID");
			}
			resultSet.close();
			preparedStatement.close();

		}
		catch(SQLException e)
		{
			String	error	= "Error while fetching PARTNER_CONFIG_ID:error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return partnerConfigID;
	}
	public PartnerProxyDetails GetPartnerProxyDetails(int partnerConfigID)
	{
		// Fall back to config id 1 when no valid id is given
		if(partnerConfigID <= 0)
			partnerConfigID	= 1;
		PartnerProxyDetails	proxyDetails	= new PartnerProxyDetails();
		// The config id is recorded even when no proxy row exists. m_isProxyAvailable tells
		// whether the other fields were read from the table.
		proxyDetails.m_proxyConfigID	= partnerConfigID;
		try
		{
			String		query	= "select * from PARTNER_PROXY_INFO where PARTNER_CONFIG_ID=?";
			PreparedStatement	preparedStatement	= conn.prepareStatement(query);
			preparedStatement.setInt(1, partnerConfigID);
			ResultSet			resultSet			= preparedStatement.executeQuery();
			if(resultSet.next())
			{
				proxyDetails.m_isProxyAvailable	= true;
				proxyDetails.m_proxyName		= resultSet.getString("PROXY_NAME");
				proxyDetails.m_proxyPort		= resultSet.getInt("PROXY_PORT");
				proxyDetails.m_proxyType		= resultSet.getInt("PROXY_TYPE");
				proxyDetails.m_proxyUserName	= resultSet.getString("PROXY_USER_NAME");
				proxyDetails.m_proxyPassword	= resultSet.getString("PROXY_PASSWORD");
			}
			resultSet.close();
			preparedStatement.close();

		}
		catch(SQLException e)
		{
			String	error	= "Error while fetching PROXY_DETAILS from PARTNER_CONFIG_ID:" + partnerConfigID + ":error:" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return proxyDetails;
	}
	/**
	 * Chains partner id, then config id, then proxy row. Each step falls back to "", 0 and config
	 * 1 respectively when nothing is found.
	 */
	public PartnerProxyDetails GetPartnerProxyDetails()
	{
		PartnerProxyDetails	proxyDetails	= new PartnerProxyDetails();
		String	partnerID	= GetPartnerID();
		int		partnerConfigID	= GetPartnerConfigID(partnerID);
		proxyDetails	= GetPartnerProxyDetails(partnerConfigID);
		return proxyDetails;
	}

	/**
	 * True only for the five object storage types, values 11 to 15. Every other number returns
	 * false.
	 */
	public boolean IsObjectStorageRepositoryBasedOnRepoType(int repoType)
	{
		boolean	isObjectRepo	= false;
		if(repoType == 	VEMBU_REPOSITORY_TYPE.AMAZON_S3_REPO.getValue()
				|| repoType == VEMBU_REPOSITORY_TYPE.S3_COMPATIBLE_REPO.getValue()
				|| repoType == VEMBU_REPOSITORY_TYPE.AZURE_BLOB_STORAGE_REPO.getValue()
				|| repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_S3COMPATIBLE_REPO.getValue()
				|| repoType == VEMBU_REPOSITORY_TYPE.GOOGLE_CLOUD_NATIVE_REPO.getValue()
		  )
			isObjectRepo	= true;
		return isObjectRepo;
	}

	/**
	 * Puts files that are queued (1) or failed (5) back to waiting (0) so they are picked up
	 * again. Rows already at 0 also match but stay unchanged. Returns the row count, or 0 on
	 * error.
	 */
	public int ResetUploadStatusOfCloudUploadFileMaster(int clusterID, int subDomainID)
	{
		int		numberOfRowsUpdated	= 0;
		try
		{
			int		index	= 1;
			// Reset queued and failed files back to waiting to be queued for upload
			String	updateStatusQuery	= "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE ( UPLOAD_STATUS=? OR UPLOAD_STATUS=? )";

			// Here the cluster filter needs both ids to be positive. This differs from the != -1
			// test used by the queued-files update and the list query.
			boolean	isCluster	= (clusterID > 0 && subDomainID > 0) ? true : false;
			if(isCluster)
				updateStatusQuery	+= " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";

			// Prepared Statement to update to status
			PreparedStatement	preparedStatement	= conn.prepareStatement(updateStatusQuery);
			// The first value is the new status in SET. The next two are the statuses matched in
			// WHERE.
			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());

			if(isCluster)
			{
				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}

			numberOfRowsUpdated = preparedStatement.executeUpdate();

			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement	= null;
			}
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}

		return numberOfRowsUpdated;
	}

	/**
	 * Moves files from WAITING_TO_BE_QUEUED_FOR_UPLOAD (0) to QUEUED_FOR_UPLOAD (1) for one
	 * repository. Only rows with DATA_CONTEXT = 1 and FILE_SIZE > 0 are touched. Returns the
	 * number of rows changed, or 0 on error.
	 */
	public int UpdateUploadStatusForQueuedChunkFiles(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int firstIDVal, int lastIDVal, int isImmutabilityEnabled)
	{
		int		numberOfRowsUpdated	= 0;
		int		index				= 1;
		boolean	isCluster			= false;
		boolean	isRangeUpdate		= false;

		String	updateQuery	= "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";
		// The cluster filter applies only when clustering is on and neither id is -1. Any other
		// id, including 0, is still used as a filter.
		if(isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1)
		{
			updateQuery		+= " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
			isCluster		= true;
		}
		// The ID range is inclusive on both ends and is used only when both bounds are positive.
		// For example, 100 and 200 covers 101 rows' worth of ids. If either bound is 0 or
		// negative, the whole repository is updated.
		if(firstIDVal > 0 && lastIDVal > 0)
		{
			updateQuery		+= " AND ID >= ? AND ID <= ?";
			isRangeUpdate	= true;
		}
		updateQuery	+= " AND DATA_CONTEXT = ? AND FILE_SIZE > 0 ";

		try
		{
			PreparedStatement	preparedStatement	= conn.prepareStatement(updateQuery);

			// Values are bound in the order their clauses were appended: status, status, repo,
			// then the optional cluster pair, then the optional range, then DATA_CONTEXT. Adding a
			// clause means binding it in the same position.
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, globalRepoID);

			if(isCluster)
			{
				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}
			if(isRangeUpdate)
			{
				preparedStatement.setInt(index++, firstIDVal);
				preparedStatement.setInt(index++, lastIDVal);
			}

			preparedStatement.setInt(index++, 1);

			numberOfRowsUpdated = preparedStatement.executeUpdate();

			if(numberOfRowsUpdated > 0)
				log4j.info("Successfully updated queued upload status rows::" + numberOfRowsUpdated + "::globalRepoID:" + globalRepoID + "::firstIDVal:" + firstIDVal + "::lastIDVal:" + lastIDVal);
			else
				log4j.warn("No rows updated while updating queued upload status::globalRepoID:" + globalRepoID + "::firstIDVal:" + firstIDVal + "::lastIDVal:" + lastIDVal);

			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement	= null;
			}
		}
		catch (SQLException e)
		{
			System.out.println("Error while executing update query of Cloud upload file master::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update query of Cloud upload file master::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}

		return numberOfRowsUpdated;
	}

	public int UpdateUploadStatusForChunkFiles(int globalRepoID,String fileName,int status)
	{
		// Passing -1 for both ids means no cluster filter is added.
		return UpdateUploadStatusForChunkFiles(globalRepoID, fileName, status,-1,-1);
	}

	/**
	 * Sets the given status on rows that are queued (1) or failed (5) in one repository. fileName
	 * must not be null. An empty name drops the file filter and updates every matching row in the
	 * repository.
	 */
	public int UpdateUploadStatusForChunkFiles(int globalRepoID,String fileName,int status,int clusterID,int subDomainID)
	{
		int		numberOfRowsUpdated	= 0;
		int		index				= 1;
		boolean	isCluster			= (clusterID > 0 && subDomainID > 0) ? true : false;

		String	updateQuery	= "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE";
		if (!fileName.isEmpty())
		{
			updateQuery		+= " LOCAL_FILE_NAME=? AND";
		}
		updateQuery += " ( UPLOAD_STATUS=? OR UPLOAD_STATUS=?) AND GLOBAL_REPO_ID=?";

		if(isCluster)
		{
			updateQuery		+= " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
		}
		log4j.info("updateQuery : " + updateQuery + "set UPLOAD_STATUS :" + status + " where UPLOAD_STATUS :" + UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal() + "and gobal repo id: " + globalRepoID);
		try
		{
			PreparedStatement	preparedStatement	= conn.prepareStatement(updateQuery);

			preparedStatement.setInt(index++, status);
			if (!fileName.isEmpty())
			{
			   preparedStatement.setString(index++, fileName);
			}

			// check for files in queued and upload failed status, and update
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
			preparedStatement.setInt(index++, globalRepoID);
			if(isCluster)
			{
				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}

			numberOfRowsUpdated = preparedStatement.executeUpdate();

			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e)
		{
			System.out.println("Error while executing update upload status:" + status + ": of fileName::" + fileName + "::in Cloud upload file master::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing update upload status:" + status + ": of fileName::" + fileName + "::in Cloud upload file master::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}

		return numberOfRowsUpdated;
	}

	/**
	 * Returns at most 1000 file names with the given status, oldest ID first. Callers needing more
	 * rows must call again after changing the status of the rows returned. The list is empty when
	 * nothing matches or the query fails.
	 */
	public ArrayDeque<String> GetListOfChunksFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int status)
	{
		ArrayDeque<String> deleteFileList	= new ArrayDeque<String>();
		int			index		= 1;
		boolean		isCluster	= false;
		PreparedStatement	preparedStatement	= null;

		String query = "SELECT LOCAL_FILE_NAME FROM CLOUD_UPLOAD_FILE_MASTER WHERE UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";
		if(isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1)
		{
			query		+= " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
			isCluster	= true;
		}

		query += " ORDER BY ID ASC LIMIT 1000";

		try
		{
			preparedStatement	= conn.prepareStatement(query);
			preparedStatement.setInt(index++, status);
			preparedStatement.setInt(index++, globalRepoID);

			if(isCluster)
			{
				preparedStatement.setInt(index++, clusterID);
				preparedStatement.setInt(index++, subDomainID);
			}

			// The result is kept in the shared rSet field, so this method and others using rSet
			// must not run at the same time on one instance.
			rSet = preparedStatement.executeQuery();
		}
		catch (SQLException e)
		{
			System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage());
			e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage());
			log4j.error(e.getStackTrace());
		}

		try
		{
			String localFileName = null;

			if(rSet != null)
			{
				while(rSet.next())
				{
					localFileName = rSet.getString("LOCAL_FILE_NAME");

					deleteFileList.add(localFileName);
				}

				rSet.close();
				rSet = null;
			}

			if(preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + e.getMessage());
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + th.getMessage());
		}

		return deleteFileList;
	}

}
