package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySQLWrapper {

	/*-------------------------constants and general Variable section-------------------------------*/
	Connection conn;
	Connection shardDBConn;
	Connection subShardDBConn;
	Connection chunkReplDBConn;  
	Connection m_oShardDBConnection;
	ResultSet rSet;
	int repoID;
	SGLogger log4j; 

	// for sqlite db
	public static int SQLITE_MAIN_DATABASE = 0;
	// DB connections per thread, keyed by thread ID and then by DB path
	Map<Long, Map<String, Connection>> m_mThreadedDBConnection = null;

	boolean m_bReadOnlyConnection;
	
	int m_iMainDBType;

	private static final int DB_TYPE;

	// Class for upload details
	public class UploadDetails{
		public int ID;
		public String localFileName;
		public String s3FileKey;
		public long fileSize;
		public int keepLocal;
		public int uploadType;
		public int clusterID;
		public int subDomainID;
		public int sgGroupID;
		public int uploadStatus;
		public long m_expirationTime;
		public int pluginType;

		public int dataContext;  
		public String dataSrcName;
		public double uploadRate;
	}

	public enum UPLOAD_STATUS{
		WAITING_TO_BE_QUEUED_FOR_UPLOAD,  //0
		QUEUED_FOR_UPLOAD,		 //1
		UPLOADED_SUCCESSFULLY,		 //2
		DELETED_FROM_LOCAL_CACHE,	 //3
		DELETION_FROM_LOCAL_CACHE_FAILED,  //4
		UPLOAD_FAILED,		 //5
		CHUNK_FILE_DOWNLOAD_INPROGRESS, //6
		CHUNK_FILE_DOWNLOADED, //7
		FILE_NOT_FOUND,	//8
		DO_NOT_PROCESS,  //9
	};

	/**
	 * The file loop deletes only ".blkinfo" and "SGBackupChunk.db" files, while the row delete
	 * also removes ".sgcf" rows, so those chunk files stay on disk. Both statements must keep the
	 * same bind order: host pattern, context 2, group, ID floor, chunk-file-ID floor.
	 */
	public void DeleteNonUploadedChunkFiles(String a_HostName, int a_BkpGroupId, int a_Id, int a_MinChunkFileId) {

		PreparedStatement preparedStatement = null;
	    PreparedStatement selectStatement = null;
	    ResultSet resultSet = null;

		try {

	    	String selectQuery = "SELECT LOCAL_FILE_NAME FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME LIKE ? AND(LOCAL_FILE_NAME LIKE '%.blkinfo' OR LOCAL_FILE_NAME LIKE '%SGBackupChunk.db') AND DATA_CONTEXT = ? AND SG_GROUP_ID = ? AND ID >= ? AND CHUNK_FILE_ID >= ?";
	        selectStatement = conn.prepareStatement(selectQuery);
	        int index = 1;
	        // The host name is wrapped in wildcards, so any path containing it matches. "%" or "_"
	        // inside the name also act as wildcards.
	        selectStatement.setString(index++, "%" + a_HostName + "%"); 
	        selectStatement.setInt(index++, 2);
	        selectStatement.setInt(index++, a_BkpGroupId);
	        selectStatement.setInt(index++, a_Id);
	        selectStatement.setInt(index++, a_MinChunkFileId);

	        resultSet = selectStatement.executeQuery();

	        // Process the result set
	        while (resultSet.next()) {
	            String filePath = resultSet.getString("LOCAL_FILE_NAME");
	            // Create a File object and delete the file
	            File file = new File(filePath);
	            if (file.exists()) {
	                if (file.delete()) {
	                	System.out.println("Deleted file: " + filePath);
	                } else {
	                	System.out.println("Failed to delete file: " + filePath);
	                }
	            } else {
	            	System.out.println("File not found: " + filePath);
	            }
	        }

			String deleteQuery = "DELETE FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME LIKE ? AND (LOCAL_FILE_NAME LIKE '%.sgcf' or LOCAL_FILE_NAME LIKE '%.blkinfo' OR LOCAL_FILE_NAME LIKE '%SGBackupChunk.db') AND DATA_CONTEXT=? AND SG_GROUP_ID = ? AND ID >= ? AND CHUNK_FILE_ID >= ?";

			preparedStatement = conn.prepareStatement(deleteQuery);

			index = 1;

			preparedStatement.setString(index++, "%" + a_HostName + "%");
			preparedStatement.setInt(index++, 2);
			preparedStatement.setInt(index++, a_BkpGroupId);
			preparedStatement.setInt(index++, a_Id);
			preparedStatement.setInt(index++, a_MinChunkFileId);


			int rowsAffected = preparedStatement.executeUpdate();

			// Logging the successful deletion of non-uploaded chunk files
			log4j.info("Deleted non uploaded chunk files for hostName:" + a_HostName + " and id:" + a_Id + "::Rows Deleted:" + rowsAffected);

		} 
		catch (SQLException ex) {
			ex.printStackTrace();
			// Log the error
			log4j.info("Error while deleting non uploaded chunk files for hostName:" + a_HostName + " and id:" + a_Id + "::" + ex.getMessage());
		} 
		finally 
		{
			// The select statement and its result set are closed separately from the delete
			// statement. Both run even when the SQLException handler has already logged a failure.
			CleanUpResources(selectStatement, resultSet); 
			CleanUpResources(preparedStatement,null);
		}
	}

	/**
	 * Returns the lowest-ID ".sgcf" row for this host that is not yet uploaded, meaning waiting,
	 * queued or failed. The map stays empty when there is no such row or on any error, so callers
	 * must check for the "ID" key.
	 */
	public Map<String, Object> SelectMinNonUploadedChunkFileId(String a_HostName, int a_BkpGroupId) {

		PreparedStatement preparedStatement = null;
        Map<String, Object> resultMap = new HashMap<>();  // To store ID, ChunkFilePath, and MinChunkFileId

        String ChunkFilePath="";
        
		try {

			String selectQuery = "SELECT ID, LOCAL_FILE_NAME, CHUNK_FILE_ID FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME LIKE ? AND DATA_CONTEXT = ? AND (UPLOAD_STATUS =? OR UPLOAD_STATUS = ? OR UPLOAD_STATUS = ?) AND SG_GROUP_ID = ? ORDER BY ID ASC LIMIT 1";

			preparedStatement = conn.prepareStatement(selectQuery);

	        int index = 1;
	        preparedStatement.setString(index++, "%" + a_HostName + "%" + ".sgcf");
	        preparedStatement.setInt(index++, 2);
	        // Statuses are stored as enum ordinals, so reordering or inserting constants in
	        // UPLOAD_STATUS changes the meaning of stored rows.
	        preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
	        preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
	        preparedStatement.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
	        preparedStatement.setInt(index++, a_BkpGroupId);
	        // The result set goes into the shared field rSet and not a local variable, so
	        // concurrent calls on one instance can close each other's cursor.
	        rSet = preparedStatement.executeQuery();

	        if(rSet.next())
	        {
	        	resultMap.put("ID", rSet.getInt("ID")); 
	        	// Paths.get normalises separators for the platform. A null LOCAL_FILE_NAME throws
	        	// here and is caught by the generic handler, leaving "ID" already in the map.
	        	ChunkFilePath = String.valueOf(Paths.get(rSet.getString("LOCAL_FILE_NAME")));
	        	resultMap.put("ChunkFilePath", ChunkFilePath);
	        	resultMap.put("MinChunkFileId", rSet.getInt("CHUNK_FILE_ID")); // Add ChunkFile column

	        	log4j.info("Found non uploaded chunk file for hostName:" + a_HostName + " and bkpGroupId:" + a_BkpGroupId + "::ChunkFilePath:" + ChunkFilePath);

	        }else{
	            log4j.info("No non uploaded chunk files found for hostName:" + a_HostName + " and bkpGroupId:" + a_BkpGroupId);
	        }
		}catch (SQLException ex) {
			ex.printStackTrace();
			// Log the error
			log4j.info("Error while selecting minimum non uploaded chunk file id for hostName:" + a_HostName + " and bkpGroupId:" + a_BkpGroupId  + "::" + ex.getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			// Log the error
			log4j.info("Common Exception while selecting minimum non uploaded chunk file id for hostName:" + a_HostName + " and bkpGroupId:" + a_BkpGroupId);
		}finally 
		{
			CleanUpResources(preparedStatement,rSet);
		}
		return resultMap;
	}

	//  Method to get the details of interrupted upload files(.fbm and .blkinfo etc)
	public List<UploadDetails> GetInterruptedFileDetailsFromCloudFileMaster(int a_BkpGroupId){
		List<UploadDetails> uploadDetailsArray = new ArrayList<UploadDetails>();
		PreparedStatement preparedStatement = null;
		String query = "SELECT * FROM CLOUD_UPLOAD_FILE_MASTER"
				+ " WHERE (LOCAL_FILE_NAME LIKE '%.blkinfo' OR LOCAL_FILE_NAME LIKE '%.db' OR LOCAL_FILE_NAME LIKE '%.fbm' OR LOCAL_FILE_NAME LIKE '%bdm')"
				+ " AND SG_GROUP_ID = ?"
				+ " AND DATA_CONTEXT = ?"
				+ " AND (UPLOAD_STATUS = ?"
				+ " OR UPLOAD_STATUS = ?"
				+ " OR UPLOAD_STATUS = ?"
				+ ")";

		ResultSet resultSet = null;

		// A failed query is only logged. resultSet then stays null and the method returns an empty
		// list, not an error.
		try{
			preparedStatement = this.conn.prepareStatement(query);
			int index = 1;
			preparedStatement.setInt(index++, a_BkpGroupId);
			preparedStatement.setInt(index++, 2);
			preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
			preparedStatement.setInt(index++, UPLOAD_STATUS.DELETION_FROM_LOCAL_CACHE_FAILED.ordinal());
			preparedStatement.setInt(index, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
			resultSet = preparedStatement.executeQuery();
		}catch(SQLException e) {
			log4j.info("Error while getting interrupted file details from Cloud upload file master::" + e.getMessage() + "::query::" + query);
			e.printStackTrace();
		}

		try {
			if (resultSet != null) {

				while(resultSet.next()) {
					UploadDetails lUploadDetails = new UploadDetails();
					lUploadDetails.clusterID = resultSet.getInt("CLUSTER_ID");
					lUploadDetails.localFileName = resultSet.getString("LOCAL_FILE_NAME");
					lUploadDetails.s3FileKey = resultSet.getString("CLOUD_FILE_KEY");
					lUploadDetails.sgGroupID = resultSet.getInt("SG_GROUP_ID");
					lUploadDetails.uploadStatus = resultSet.getInt("UPLOAD_STATUS");
					lUploadDetails.uploadType = resultSet.getInt("UPLOAD_TYPE");
					lUploadDetails.keepLocal = resultSet.getInt("KEEP_LOCAL");
					lUploadDetails.dataContext = resultSet.getInt("DATA_CONTEXT");
					// The expiration time is taken from ADDED_TIME, and dataSrcName repeats
					// LOCAL_FILE_NAME.
					lUploadDetails.m_expirationTime = resultSet.getLong("ADDED_TIME");
					lUploadDetails.dataSrcName = resultSet.getString("LOCAL_FILE_NAME");
					lUploadDetails.fileSize = resultSet.getLong("FILE_SIZE");
					uploadDetailsArray.add(lUploadDetails);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log4j.info("Error while getting interrupted file details from Cloud upload file master::" + e.getMessage());
		}catch (Throwable th){ 
			th.printStackTrace();
			log4j.info("Error while getting interrupted file details from Cloud upload file master::" + th.getMessage());
		} 
		finally {
			CleanUpResources(preparedStatement, resultSet);
		}
		return uploadDetailsArray;
	}

	//Allow bulk transactions in sqlite
	public void BeginTransactionInMainDB()
	{
		try
		{
			if (this.conn != null)
			{
				// Turning off auto-commit starts the batch. EndTransactionInMainDB or
				// RollBackTransactionInMainDB must follow, or later statements on conn stay
				// uncommitted.
				this.conn.setAutoCommit(false);
			}
		}
		catch (Exception e)
		{
			String error = "Error while beginning transaction :"+e.getMessage();
			  log4j.error(error);
			  e.printStackTrace();
			  throw new RuntimeException(error);			
		}
	}

	public void EndTransactionInMainDB()
	{
		try
		{
			if (this.conn != null)
			{
				this.conn.commit();
				this.conn.setAutoCommit(true);
			}
		}
		catch (Exception e)
		{
			log4j.error("Error while ending transaction so calling rollback transaction:"+e.getMessage());
			// A failed commit is rolled back and is not rethrown, so callers cannot tell a
			// committed batch from a discarded one.
			RollBackTransactionInMainDB();
			e.printStackTrace();
		}
		return;
	}

	public void RollBackTransactionInMainDB()
	{
		try
		{
			if (this.conn != null)
			{
				this.conn.rollback();
				this.conn.setAutoCommit(true);
			}
		}
		catch (Exception e)
		{
			log4j.error("Error while doing rollback transaction :"+e.getMessage());
			e.printStackTrace();
		}
	}

	//Method used to close resources in sql
	public void CleanUpResources(PreparedStatement preparedStatement, ResultSet resultSet)
	{
		try
		{
			if (preparedStatement != null)
			{
				preparedStatement.close();
				preparedStatement = null;
			}

			if (resultSet != null)
			{
				resultSet.close();
				resultSet = null;
			}
		}
		catch (SQLException e)
		{
			  log4j.error("Error while closing resources ::" + e.getMessage(), new Object[] { e });
		}
	}

	public int GetDBType() {
		return this.m_iMainDBType;
	}

	public Boolean GetIsReadOnlyConnection() {
		return this.m_bReadOnlyConnection;
	}

	public void SetIsReadOnlyConnection(Boolean a_bReadOnlyConnection) {
		m_bReadOnlyConnection = a_bReadOnlyConnection;
	}

	public void DebugFunction() {
		  System.out.println("Debug stack trace:");
	        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
	        for (StackTraceElement element : stackTrace) {
	            System.out.println("\tat " + element);
	        }
	}

	public static int ParseAndGetDBType() 
	{ 
		return DB_TYPE;
	}

	public void CloseShardDBConnection(Connection a_cConnection)
	{
		try {
			log4j.info("entered the closesharddbconnection");
			a_cConnection.close();
			log4j.info("########### Connection Closed For Shard Db #################");
		}catch(SQLException ex)
		{   
			String error = "Error while closing chunk database connection:repoID:"+repoID+":error:"+ex.getMessage();
			  log4j.error(error);
			  ex.printStackTrace();
			  throw new RuntimeException(error);

		}
	}
	
	/**
	 * Connections are cached per thread ID and then per DB path. This returns null when either
	 * level is missing, and m_mThreadedDBConnection must be non-null before the first call.
	 */
	public Connection getThreadedConnectionFromCache(String a_strDBPath)
	{		
		// Get the thread ID
	    long l_lThreadID = Thread.currentThread().getId();

	    if (this.m_mThreadedDBConnection.containsKey(l_lThreadID)) {
			
			Map<String, Connection> l_mSharDbConns = m_mThreadedDBConnection.get(l_lThreadID);
			if (l_mSharDbConns.containsKey(a_strDBPath)) {
				return l_mSharDbConns.get(a_strDBPath);
			}
			else {
				log4j.info("No Connection found for the DB Path from DBConnection Cache: " + a_strDBPath);
				return null;
			}
		}

	    log4j.info("Current Thread Id not found in DBConnection Cache");	    
	    return null;
	}
	
	/**
	 * The first connection registered for a path on a thread is kept. A later one for the same
	 * path is not stored or closed here, so the caller still owns it.
	 */
	public void registerThreadedConnection(String a_strDBPath, Connection a_cConnection) {

        long l_lThreadID = Thread.currentThread().getId();
        log4j.info("Registering DB connection for Thread ID: " + l_lThreadID + ", DB Path: " + a_strDBPath);

        // Create a new entry for the thread if none exists
        this.m_mThreadedDBConnection.putIfAbsent(l_lThreadID, new HashMap<>());

        // Retrieve the map of DB connections for the thread
        Map<String, Connection> l_mInnerMap = this.m_mThreadedDBConnection.get(l_lThreadID);

        // Insert the connection only if the DB path is not cached yet
        if (l_mInnerMap.putIfAbsent(a_strDBPath, a_cConnection) == null) {
            log4j.info("registerThreadedConnection: Connection inserted  in Cache for DB Path: " + a_strDBPath);
        } else {
            log4j.info("registerThreadedConnection : Connection already exists in Cache for DB Path: " + a_strDBPath);
        }
    }
	
	
	/**
	 * Each connection field is opened at most once: a path is used only while its target field is
	 * still null, so a later matching path in the list is ignored. Connect failures propagate as
	 * RuntimeException, and fields opened earlier in the loop stay set.
	 */
	public  void ImplementRetryMechanismForShardDBConnection(boolean a_bGetSubLevelConn, ArrayList<String> a_ShardDbPathList, String a_strUserName, String a_strPassword)
	{
		log4j.info("In Implement Retry Mechanism For ShardDB Connection::"+a_bGetSubLevelConn+":a_ShardDbPathList:"+a_ShardDbPathList+":a_strUserName:"+a_strUserName+":a_strPassword:****");
		System.out.println("In Implement Retry Mechanism For ShardDB Connection::"+a_bGetSubLevelConn+":a_ShardDbPathList:"+a_ShardDbPathList+":a_strUserName:"+a_strUserName+":a_strPassword:****");

		if(a_ShardDbPathList != null)
		{
			for (String l_itrShardDbPath : a_ShardDbPathList) {

				if(l_itrShardDbPath.isEmpty())
					continue;
				if(a_bGetSubLevelConn)
				{
					// In sub-level mode only "_backupdiskschema.db" paths are considered. The
					// other suffixes are tested in order, so a path containing several of them
					// goes to the first whose field is still empty.
					if (l_itrShardDbPath.contains("_backupdiskschema.db") && (this.subShardDBConn == null))
					{
							this.subShardDBConn = RetryDBConnectionUsingExtendedPath(l_itrShardDbPath, a_strUserName, a_strPassword);
					}
				}
				else {

					if (l_itrShardDbPath.contains("_sgbackup.db") &&(this.m_oShardDBConnection==null))
					{
							this.m_oShardDBConnection = RetryDBConnectionUsingExtendedPath(l_itrShardDbPath, a_strUserName, a_strPassword);
					}
					else if (l_itrShardDbPath.contains("_sgchunk.db")&&(this.shardDBConn==null))
					{
							this.shardDBConn = RetryDBConnectionUsingExtendedPath(l_itrShardDbPath, a_strUserName, a_strPassword);
					}
					else if (l_itrShardDbPath.contains("_chunkreplication.db") && (this.chunkReplDBConn==null))
					{
							this.chunkReplDBConn = RetryDBConnectionUsingExtendedPath(l_itrShardDbPath, a_strUserName, a_strPassword);
					}
				}
			}
		}
	}

	/**
	 * Opens a SQLite connection using the Windows extended-length path form so that long local and
	 * network paths can be opened. It never returns null, since any failure is rethrown as
	 * RuntimeException.
	 */
	public  Connection RetryDBConnectionUsingExtendedPath(String a_strDbPath, String a_strUserName, String a_strPassword)
	{
		Connection l_TempDbConn = null;
		log4j.info("DbPath: " + a_strDbPath);
		System.out.println("DbPath: " + a_strDbPath);

		// Forward slashes are turned into backslashes before the prefix is added, because the
		// extended-length form passes the path through without normalising separators.
		String l_strValidDbPath = a_strDbPath.replace("/", "\\");  // Fixing the inconsistent path
		
		String l_strExtendedDbPath = l_strValidDbPath;
		String l_strEscapeSequence = "\\\\?\\";
	    // Check if it's a network path (UNC path)
	    if (a_strDbPath.startsWith("\\\\")) {
	        // A UNC path "\\server\share\x.db" keeps its first backslash-pair minus one character,
	        // giving "\\?\UNC\server\share\x.db". The check reads the raw argument, so a UNC path
	        // written with forward slashes gets the local prefix instead.
	        l_strExtendedDbPath = l_strEscapeSequence + "UNC" + l_strValidDbPath.substring(1);  // Prefix with \\?\UNC\ for network path
	    } else {
	        l_strExtendedDbPath = l_strEscapeSequence + l_strValidDbPath;  // Prefix with \\?\ for local path
	    }
	    
	    // The extra "/" after "jdbc:sqlite:" gives, for example,
	    // "jdbc:sqlite:/\\?\C:\data\a_sgchunk.db" for the local path "C:/data/a_sgchunk.db".
	    String l_strExtendedUrl = "jdbc:sqlite:/" + l_strExtendedDbPath;
	    log4j.info("SQLite Extended URL: " + l_strExtendedUrl);
	    System.out.println("SQLite Extended URL: " + l_strExtendedUrl);

		try
		{
			Class.forName("org.sqlite.JDBC");
		}
		catch (ClassNotFoundException ex)
		{
			String error = "Error loading SQLite driver class: repoID="+repoID+" error="+ex.getMessage();
			  log4j.error(error, new Object[] { ex });
			  throw new RuntimeException(error, ex);
		}

		try
		{
			// Credentials are passed only when both are non-empty. A null user name or password
			// throws NullPointerException here, outside the SQLException handler.
			if ((a_strUserName.isEmpty() == false) && (a_strPassword.isEmpty() == false)) {
				l_TempDbConn = DriverManager.getConnection(l_strExtendedUrl, a_strUserName, a_strPassword);
			} else {
					l_TempDbConn = DriverManager.getConnection(l_strExtendedUrl);
				}
		}
		catch (SQLException ex) {
			String error = "Error connecting to shard DB '" + l_strExtendedUrl + "' error=" + ex.getMessage();		
			log4j.error(error, new Object[] { ex });	
			System.out.println(error + ex);		
			throw new RuntimeException(error, ex);	
		}

		log4j.info("Retry attempt success for the Dbpath: "+l_strExtendedUrl);
		System.out.println("Retry attempt success for the Dbpath: "+l_strExtendedUrl);
		return l_TempDbConn;
	}

	
	/**
	 * A close failure rethrows from CloseShardDBConnection, which stops the iteration and skips
	 * clear(), so the remaining connections stay cached.
	 */
	public void CloseAllConnection()
	{
		// Close every cached connection of every thread
		this.m_mThreadedDBConnection.forEach((l_lThreadId, l_mInnerMap) -> {			
			
			
			l_mInnerMap.forEach((l_strDBPath, ShardDBConn) -> {
				if (ShardDBConn != null) {
					CloseShardDBConnection(ShardDBConn);				
				}
			});		
		});

		// Clear the map after closing all connections
		this.m_mThreadedDBConnection.clear();
	}
	
	/**
	 * True only when the configured type equals SQLITE_MAIN_DATABASE (0).
	 */
	public static Boolean IsSqliteConnection()
	{
		if(MySQLWrapper.ParseAndGetDBType() == MySQLWrapper.SQLITE_MAIN_DATABASE)
		{
			return true;
		}
		return false;
	}

}
