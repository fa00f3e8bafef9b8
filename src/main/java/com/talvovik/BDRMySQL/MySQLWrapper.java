package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MySQLWrapper
{
	Connection conn;				// Main database connection object
	Connection shardDBConn;			// Main sqlite db connection
	Connection subShardDBConn;		// Sub shard sqlite db connection
	Connection chunkDBConn;			// sqlite or postgres db connection for this class
	Connection chunkReplDBConn; 	// for local replication sqlite db connection for this class
	Connection chunkDBConnForNewDb; // Swap con in case database change in between for new db name
	Connection chunkDBConnForOriDb; // Swap con in case database change in between for primary db name
	Connection m_oShardDBConnection ;//ShardDB Connection
	Statement stmt;
	ResultSet rSet;
	String url;						// DSN of the database
	String mysqlhost;
	String user;
	String  password;
	int    VaccMinPer;				// Vacuum minimum limit
	String mySQLDBName;
	int        repoID;						// Global Repository IDs
	String     subLevelName;

	String m_chunkNameForOriDb ;
	String m_chunkNameForNewDb ;
	String m_chunkDB ;

	String m_strHostName;
	boolean m_isNewDb;
	String m_strTempDBPath;

	String m_strClientName;
	String m_strBackupName;
	String m_strMainDBName;
	String m_strSubShardDBName;
	boolean m_subShardDBChanged;

	TreeMap<String,String> m_mOriChunkDBPathAndLocalDrivePath = null;
	TreeMap<String,String> m_mTempChunkDBPathAndLocalDrivePath = null;

	SGLogger               log4j;

	public static int        DBPort;
	Map<String, String>      dsnMap;
	int          	debugValue;

	/**
	 * Main database type codes; the constructor selects MYSQL_MAIN_DATABASE.
	 */
	public static int SQLITE_MAIN_DATABASE = 0;
	public static int MYSQL_MAIN_DATABASE = 1;
	public static int POSTGRES_MAIN_DATABASE =  2;

	/**
	 * Shard database codes use a numbering separate from the main database codes, so POSTGRES here
	 * is 1 while POSTGRES above is 2.
	 */
	public static int POSTGRES_SHARD_DATABASE = 1;
	public static int SQLITE_SHARD_DATABASE   = 2;

	/**
	 * Keyed by thread id, then by name, so each thread keeps its own connections. This is a plain
	 * HashMap, so threads that add entries at the same time must be kept apart by the caller.
	 */
	Map<Long, Map<String, Connection>> m_mThreadedDBConnection = null;

	int blockMetaDataDBType;

	public static final int DATA_CONTEXT_LOCAL_CACHE					=	1;
	public static final int DATA_CONTEXT_SHARED_MEMORY					=	2;

	/**
	 * Shared by every wrapper in the process and safe for concurrent updates from many threads.
	 */
	public static final ConcurrentHashMap<String, Integer>  activeConnections = new ConcurrentHashMap<>();

	boolean m_bReadOnlyConnection;
	int m_iMainDBType;

	/**
	 * Identifies a chunk file by id, path and repository volume; the no-argument form leaves id 0,
	 * empty path and volume 0.
	 */
	private static class ChunkInfo{
		int chunkId =0;
		String chunkFilePath="";
		int repoVolumeId = 0;
		
		
		ChunkInfo(){
		}
		
		ChunkInfo(int id , String fileName, int repoId){
			this.chunkId =id;
			// A null file name becomes an empty string, so chunkFilePath is never null.
			this.chunkFilePath = fileName!=null?fileName:"";
			this.repoVolumeId = repoId;
		}
	}

	/**
	 * Input for a delete task; toString shows only client, backup, repository and prefix, leaving
	 * out group id, schedule flag and task type.
	 */
	public static class DeleteTaskInput {
		public String a_strClientName;
		public String a_strBackupName;
		public int a_backupGrpID;
		public int a_globalRepoID;
		public String a_prefix;
		public String a_bFullBackupSchedule;
		public int a_iTaskType;

		@Override
		public String toString() {
			return String.format("Client=%s, Backup=%s, Repo=%d, Prefix=%s", a_strClientName, a_strBackupName, a_globalRepoID, a_prefix);
		}
	}

	public static class DeleteTask {
		public int taskId;						// Task id
		public long createdTime;
		public String taskInputs;				// Serialized input parameters
		public DeleteTaskInput parsedInputs;	// Parsed input parameters
		public int taskStatus;					// Task status
		public long startTime;					// Start time
		public long endTime;					// End time
		public String remarks;					// Task Error remarks
		public int groupId;						// Group ID for which delete request is started
		public long managedServerId;			// Managed Server Id of the deleting data for
		public String hostName;					// Host on which delete thread is running
	}
 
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

	public class BlockSeekPosDetails{
		public int FBID;
		public int ICID;
		public int SBID;
		public String FileGUID;
	}

	/**
	 * Every string starts empty rather than null and SSL starts on; immutability is off with no
	 * period or lock mode until filled in.
	 */
	public class CloudCredentials
	{
		public String accessKey;
		public String secretKey;
		public String bucketName;
		public String endPoint;
		public String region;
		public boolean useSSL;
		
		public boolean m_isImmutabilityEnabled;
		public int storageAccessTierType;
		public int m_azureAppId = -1;
		public int  m_immutabilityPeriodConfigured;
		public int  m_objectLockMode;
		public int m_iEndPointAccessMethod;
		public int m_iCredUniqId; //CloudVendorCredUniqID
	
		
		CloudCredentials()
		{
			this.accessKey = "";
			this.secretKey = "";
			this.bucketName = "";
			this.endPoint = "";
			this.region = "";
			this.useSSL = true;
			// Defaults to the first S3 tier by ordinal, so reordering STORAGE_ACCESS_TIER changes
			// what this stored number means.
			this.storageAccessTierType = STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			this.m_iEndPointAccessMethod = 1;
			this.m_isImmutabilityEnabled = false;
			this.m_iCredUniqId = -1;
			this.m_immutabilityPeriodConfigured = 0;
			this.m_objectLockMode = 0;
		}
	
	}

	public class Credentials
	{
	    public int credUniqID = -1;
	    public String accessKey = "";
	    public String secretKey = "";
	}


public class PartnerProxyDetails
{
	public boolean m_isProxyAvailable = false;
	public int m_proxyConfigID = -1;
	public String m_proxyName = "";
	public int m_proxyPort = -1;
	public int m_proxyType = -1;
	public String m_proxyUserName = "";
	public String m_proxyPassword = "";
	public boolean m_isProxyUpdated = false;
}


	/* Cloud Replication Integration - Start */
	public enum VEMBU_REPOSITORY_TYPE {

		AMAZON_S3_REPO(11),
		S3_COMPATIBLE_REPO(12),
		AZURE_BLOB_STORAGE_REPO(13),
		GOOGLE_CLOUD_S3COMPATIBLE_REPO(14),
		GOOGLE_CLOUD_NATIVE_REPO(15);

		private int repotype = -1;

		VEMBU_REPOSITORY_TYPE(int type) {
			this.repotype = type;
		}

		public int getValue() {
			return repotype;
		}
	}

	/**
	 * Used by ordinal as the upload status number, so the order of these constants must not
	 * change.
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
	};

	/**
	 * NOT_YET_CONFIGURED is -1 so it stays apart from the 0, 1 and 2 states kept for configured
	 * replication.
	 */
	public enum REPLICATION_STATUS {

		REPLICATION_DISABLED(0),
		REPLICATION_ENABLED(1),
		REPLICATION_PAUSED(2),
		REPLICATION_NOT_YET_CONFIGURED(-1);

		private final int value;

		REPLICATION_STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	//This enum stores the repo_volume_id values used as placeholders
	public enum REPO_VOLUME_ID_TYPE {

		E_MIGRATED_BACKUP_REPO_VOLUME_ID(-1),
		E_INVALID_REPO_VOLUME_ID(-2);

		private final int value;

		REPO_VOLUME_ID_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Stored and compared by ordinal, so new tiers must be appended at the end of their group
	 * without moving existing constants.
	 */
	public enum STORAGE_ACCESS_TIER {
		// AWS S3 access Tiers
		S3_STANDARD,
		S3_INTELLIGENT_TIERING,
		S3_STANDARD_IA,
		S3_ONE_ZONE_IA,
		S3_GLACIER,
		S3_GLACIER_INSTANT_RETRIEVAL,
		S3_GLACIER_DEEP_ARCHIVE,
		S3_OUTPOSTS,
		S3_REDUCED_REDUNDANCY,

		// Azure Blob Storage access Tiers
		AZURE_HOT_TIER,
		AZURE_COLD_TIER,
		AZURE_ARCHIVE_TIER
	}

	public enum FOLDER_STRUCTURE_TYPE {
		FULL_BACKUP_LEVEL_FOLDER,
		FULL_BACKUP_LEVEL_VM_FOLDER,
		VM_LEVEL_FULL_BACKUP_FOLDER
	}
	/* Cloud Replication Integration - End */

	public class AzureApplicationDetails{
		public int m_iAzureAppID = 0;
		public String m_strApplicationName = "";
		public String m_strClientID = "";
		public String m_strClientSecret = "";
		public String m_strSubscriptionID = "";
		public String m_strTenantID = "";
		public String m_resourceGroupName = "";
	};

	/**
	 * Mirrors an upload queue row; most numeric ids are kept as doubles.
	 */
	public static class CloudUploadFileMaster
	{
	  private int m_iId;
	  private double m_dClusterId;
	  private double m_dSubDomainId;
	  private String m_strStoregridId;
	  private String m_strLocalFileName;
	  private String m_strCloudFileKey;
	  private int m_iKeepLocal;
	  private double m_dAddedTime;
	  private double m_dFileSize;
	  private int m_iUploadType;
	  private double m_dSgGroupId;
	  private double m_dGlobalRepoId;
	  private double m_dManagedServerId;
	  private int m_iUploadStatus;
	  private int m_iAccessCount;
	  private int m_iChunkFileId;
	  private int m_iDataContext;
	  private String m_strDiskSessionId;
	  private int m_iSegmentId;

	  public CloudUploadFileMaster()
	  {
	     m_iId = 0;
	     m_dClusterId = 0;
	     m_dSubDomainId = 0;
	     m_strStoregridId = "";
	     m_strLocalFileName = "";
	     m_strCloudFileKey = "";
	     m_iKeepLocal = 0;
	     m_dAddedTime = 0;
	     m_dFileSize = 0;
	     m_iUploadType = 0;
	     m_dSgGroupId = 0;
	     m_dGlobalRepoId = 0;
	     m_dManagedServerId = 0;
	     m_iUploadStatus = 0;
	     m_iAccessCount = 0;
	     m_iChunkFileId = 0;
	     // A new entry defaults to the local cache context and segment -1; the full constructor
	     // leaves m_iId at 0 until setId is called.
	     m_iDataContext = DATA_CONTEXT_LOCAL_CACHE;
	     m_iSegmentId = -1;
	     m_strDiskSessionId = "";
	  }

	  public CloudUploadFileMaster(double a_dClusterId, double a_dSubDomainId, String a_strStoregridId, String a_strLocalFileName, String a_strCloudFileKey, int a_iKeepLocal, double a_dAddedTime, double a_dFileSize, int a_iUploadType, double a_dSgGroupId, double a_dGlobalRepoId, double a_dManagedServerId, int a_iUploadStatus,	int a_iAccessCount, int a_iChunkFileId, int a_iSegmentId, int a_iDataContext, String a_strDiskSessionId)
	  {
	     m_dClusterId = a_dClusterId;
	     m_dSubDomainId = a_dSubDomainId;
	     m_strStoregridId = a_strStoregridId;
	     m_strLocalFileName = a_strLocalFileName;
	     m_strCloudFileKey = a_strCloudFileKey;
	     m_iKeepLocal = a_iKeepLocal;
	     m_dAddedTime = a_dAddedTime;
	     m_dFileSize = a_dFileSize;
	     m_iUploadType = a_iUploadType;
	     m_dSgGroupId = a_dSgGroupId;
	     m_dGlobalRepoId = a_dGlobalRepoId;
	     m_dManagedServerId = a_dManagedServerId;
	     m_iUploadStatus =  a_iUploadStatus;
	     m_iAccessCount = a_iAccessCount;
	     m_iChunkFileId = a_iChunkFileId;
	     m_iSegmentId = a_iSegmentId;
	     m_iDataContext = a_iDataContext;
	     m_strDiskSessionId = a_strDiskSessionId;
	  }

	  public int getId() {
	     return m_iId;
	  }

	  public void setId(int id) {
	     this.m_iId = id;
	  }

	  public double getClusterId() {
	     return m_dClusterId;
	  }

	  public void setClusterId(double clusterId) {
	     this.m_dClusterId = clusterId;
	  }

	  public double getSubDomainId() {
	     return m_dSubDomainId;
	  }

	  public void setSubDomainId(double subDomainId){
	     this.m_dSubDomainId = subDomainId;
	  }

	  public String getStoregridId() {
	     return m_strStoregridId;
	  }

	  public void setStoregridId(String a_strStoregridId) {
	     this.m_strStoregridId = a_strStoregridId;
	  }

	  public String getLocalFileName() {
	     return m_strLocalFileName;
	  }

	  public void setLocalFileName(String a_strLocalFileName) {
	     this.m_strLocalFileName = a_strLocalFileName;
	  }

	  public void setSegmentId(int a_iSegmentId){
	  	this.m_iSegmentId = a_iSegmentId;
	  }

	  public int getSegmentId() {
	  	return m_iSegmentId;
	  }

	  public String getDiskSessionId() {
	     return m_strDiskSessionId;
	  }

	  public void setDiskSessionId(String a_strDiskSessionId) {
	     this.m_strDiskSessionId = a_strDiskSessionId;
	  }

	  public int getDataContext() {
	     return m_iDataContext;
	  }

	  public void setDataContext(int a_iDataContext) {
	     this.m_iDataContext = a_iDataContext;
	  }

	  public String getCloudFileKey() {
	     return m_strCloudFileKey;
	  }

	  public void setCloudFileKey(String a_strCloudFileKey) {
	     this.m_strCloudFileKey = a_strCloudFileKey;
	  }

	  public int getKeepLocal() {
	     return m_iKeepLocal;
	  }

	  public void setKeepLocal(int a_iKeepLocal) {
	     this.m_iKeepLocal = a_iKeepLocal;
	  }

	  public double getAddedTime() {
	     return m_dAddedTime;
	  }

	  public void setAddedTime(double a_dAddedTime)
	  {
	     this.m_dAddedTime = a_dAddedTime;
	  }

	  public double getFileSize() {
	     return m_dFileSize;
	  }

	  public void setFileSize(double a_dFileSize)
	  {
	     this.m_dFileSize = a_dFileSize;
	  }

	  public int getUploadType()
	  {
	     return m_iUploadType;
	  }

	  public void setUploadType(int a_iUploadType) {
	     this.m_iUploadType = a_iUploadType;
	  }

	  public double getSgGroupId() {
	     return m_dSgGroupId;
	  }

	  public void setSgGroupId(double a_dSgGroupId) {
	     this.m_dSgGroupId = a_dSgGroupId;
	  }

	  public double getGlobalRepoId() {
	     return m_dGlobalRepoId;
	  }

	  public void setGlobalRepoId(double a_dGlobalRepoId) {
	     this.m_dGlobalRepoId = a_dGlobalRepoId;
	  }

	  public double getManagedServerId() {
	     return m_dManagedServerId;
	  }

	  public void setManagedServerId(double a_dManagedServerId) {
	     this.m_dManagedServerId = a_dManagedServerId;
	  }

	  public int getUploadStatus() {
	     return m_iUploadStatus;
	  }

	  public void setUploadStatus(int a_iUploadStatus) {
	     this.m_iUploadStatus = a_iUploadStatus;
	  }

	  public int getAccessCount()
	  {
	     return m_iAccessCount;
	  }

	  public void setAccessCount(int a_iAccessCount) {
	     this.m_iAccessCount = a_iAccessCount;
	  }
	  
	  public int getChunkFileId() {
	     return m_iChunkFileId;
	  }

	  public void setChunkFileId(int a_iChunkFileId) {
	     this.m_iChunkFileId = a_iChunkFileId;
	  }
	}

	/**
	 * One row of vacuum results for a chunk file; sizes, ids and times are held as doubles even
	 * though they arrive as int and long.
	 */
	public static class VacuumReport{
		public double m_dSessionId;       	  	 			//Session ID
		public double m_dVacuumStartTime;     				//Vacuum start time    
		public double m_dVacuumEndTime;      		  	 	//Vacuum end time  
		public double m_dRepositoryId;      	 			//RepositoryID
		public int m_iChunkFileId;     						//ChunkfileID
		public double m_dSizeBefore;   		   	 			//Size before vacuum
		public double m_dSizeAfter;   					  	//Size after vacuum
		public double m_dSpaceSaved;      	  	  			//Space saved
		public double m_dManagedServerId;   				//Managed server ID   
		public int m_iDataSrcMcId;
		public int m_iDataSrcId;

		/**
		 * The zero and -1 assignments below set the defaults first; every field except
		 * m_dVacuumEndTime-related ones and m_dManagedServerId and m_iDataSrcId is then
		 * overwritten from the arguments. m_dManagedServerId stays 0 and m_iDataSrcId stays -1
		 * until set by the caller.
		 */
		public VacuumReport (int sCFID, int    repoID, int sizeBefore, int sizeAfter, int sessionID, long   vacStart, long   vacEnd, int a_iDataSrcMcId)
		{
			m_dSessionId = 0;
			m_dVacuumStartTime = 0;
			m_dVacuumEndTime = 0;
			m_dRepositoryId = 0;
			m_iChunkFileId = 0;
			m_dSizeBefore = 0;
			m_dSizeAfter = 0;
			m_dSpaceSaved = 0;
			m_dManagedServerId = 0;
			m_iDataSrcMcId = -1;
			m_iDataSrcId = -1;

			m_iChunkFileId     = sCFID;
			m_dRepositoryId       = repoID;
			m_dSizeBefore      = Double.valueOf(sizeBefore);
			m_dSizeAfter       = Double.valueOf(sizeAfter);
			// Computed from the int sizes before widening, so a vacuum that grows the file gives a
			// negative saving; for example 500 before and 650 after gives -150.
			m_dSpaceSaved      = Double.valueOf(sizeBefore - sizeAfter);
			m_dSessionId       = Double.valueOf(sessionID);
			m_dVacuumStartTime    = Double.valueOf(vacStart);
			m_dVacuumEndTime      =Double.valueOf(vacEnd);
			m_iDataSrcMcId = a_iDataSrcMcId;
		}
	};

	/**
	 * Read once from the configuration file when the class loads; every wrapper instance shares it
	 * and it cannot change without restarting.
	 */
	private static final int DB_TYPE;

	static {
		// Stays 1 when the configuration file is missing, unreadable or has no Database element; a
		// parse error is only printed, so class loading never fails here.
		int l_iDBType = 1;
		try {
			// The relative path resolves against the process working directory, so the program
			// must be started from the folder that holds conf.
			File xmlConfFile = new File ("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while reading the configuration
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);
			// Only the first Database element is read; any later ones are ignored.
			Element dbEle = (Element)doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				String dbTypeStr = dbEle.getAttribute("UseODBC");
				// A present but empty or non-numeric UseODBC attribute throws
				// NumberFormatException, which the catch below absorbs, leaving the default of 1.
				l_iDBType = Integer.parseInt(dbTypeStr);
				System.out.println("DBValue is " + l_iDBType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Assigned once after the try so the static final field is definitely set on every path,
		// including the exception path.
		DB_TYPE = l_iDBType;
	}

//  ==================================================================

	public MySQLWrapper ()
	{
		conn           = null;
		stmt           = null;
		rSet           = null;
		shardDBConn 	= null;
		subShardDBConn 	= null;
		m_oShardDBConnection = null;
		m_iMainDBType = MYSQL_MAIN_DATABASE;
		user           = "";
		password       = "";
		mysqlhost      = "";
		mySQLDBName    = "";
		repoID         = 0;
		subLevelName   = "";
		dsnMap         = new HashMap<String, String>();
		debugValue     = 0;
		blockMetaDataDBType = POSTGRES_SHARD_DATABASE;

		m_chunkNameForOriDb = "";
		m_chunkNameForNewDb = "";
		m_chunkDB          = "";
		// Begins on the new database side of the swap between the original and new chunk
		// databases.
		m_isNewDb		   = true;
		m_strHostName         = "";

		m_strTempDBPath = "";
		m_mOriChunkDBPathAndLocalDrivePath = new TreeMap<String,String>();
		m_mTempChunkDBPathAndLocalDrivePath = new TreeMap<String,String>();

		m_strMainDBName    = "";
		m_bReadOnlyConnection = false;
		m_strSubShardDBName = "";
		m_subShardDBChanged = false;
		
		m_mThreadedDBConnection = new HashMap<Long, Map<String, Connection>>();
	}

	// Basic Server DB Type Initialize
	public void InitializeServerDB()
	{
		Initialize("", -1); // For Server Side
	}
	
	// Cloud DB Initialize
	public void InitializeCloudDB()
	{
		Initialize("data/sgcloud.db", -1);
	}

	/**
	 * Uses the client SQLite database file under data, relative to the working directory.
	 */
	public void InitializeClientDB(){
		Initialize("data/sgclient.db", -1); // For Client Side

	}

}
