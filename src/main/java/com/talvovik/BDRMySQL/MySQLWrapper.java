/*
 * Gives a backup server its database access for chunk-file vacuum, cloud upload queuing, task
 * tracking and stored-credential lookup. Initialize reads conf/SGConfiguration.conf and opens the
 * main connection to MySQL, PostgreSQL or SQLite. For a repository ID above 1 it then calls
 * CreateShardDBConnection, which opens per-backup SQLite files or a PostgreSQL shard schema into
 * the shard connection fields. The chunk methods open a chunk's SQLite database, rebuild it into a
 * _temp.db copy and rename that back, optionally working through a local cache directory.
 * SetLoggerObject, SetRepoID, SetSubLevelName and SetHostName should run before Initialize; many
 * queries share the stmt and rSet fields, and Finalize closes everything.
 */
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
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.NodeList;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import com.talvovik.SecurityCheckUtil.SecurityCheckUtil;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import org.apache.commons.io.FileUtils;
import org.javatuples.Pair;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayDeque;
import com.talvovik.EncryptionAPI.EncryptionAPI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.postgresql.util.PGobject;

/**
 * One instance holds one set of connections for one repository context. Many methods park their
 * statement or result set in the shared stmt and rSet fields and close them afterwards. Two
 * threads calling methods on the same instance at once could therefore close or overwrite each
 * other's cursors.
 */
public class MySQLWrapper
{
	/**
	 * Main connection, opened by Initialize. Its URL is counted in activeConnections, and Finalize
	 * or, after a reconnect, CheckAndUpdateConnection releases that count. Most configuration,
	 * task and cloud-upload queries run on it.
	 */
	Connection conn;				// Main database connection object
	/**
	 * Top-level shard connection. In the SQLite layout it points at the <schema>_sgchunk.db file;
	 * in the server layout it is the shard database, with search_path set for PostgreSQL. The
	 * SG_CHUNK_FILE_MASTER and CHUNK_STAT_INFO queries run here. CreateShardDBConnection opens it
	 * only while it is still null, so a second call does not replace it.
	 */
	Connection shardDBConn;			// Main sqlite db connection
	/**
	 * Sub-level connection, opened when CreateShardDBConnection gets getSubLevelConn true. In the
	 * SQLite layout it points at <schema>_backupdiskschema.db and may come from the per-thread
	 * cache. The BLOCK_SEEK_POS, RECOVERY_META_DATA and MERGED_CHUNK_DETAILS queries run on it.
	 */
	Connection subShardDBConn;		// Sub shard sqlite db connection
	/**
	 * Connection to one chunk's SQLite database, used when m_isNewDb is false.
	 * CreateChunkDBConnection opens it and CloseChunkDBConnection closes it, and both do so only
	 * for the SQLite shard type.
	 */
	Connection chunkDBConn;			// sqlite or postgres db connection for this class
	/**
	 * Connection to <schema>_chunkreplication.db. It is opened only in the SQLite branch of
	 * CreateShardDBConnection and only when that file exists. DeleteChunk,
	 * IsChunkFileIdEligibleForVacuum and getReplicationStatusForChunks all need it to be non-null.
	 */
	Connection chunkReplDBConn; 	// for local replication sqlite db connection for this class
	/**
	 * Connection to the <chunk>_temp.db file that CreateNewChunkDBConnAndTable creates.
	 * InsertValidBlocksToNewDB writes the surviving blocks into it. BeginTransaction,
	 * EndTransaction and RollBackTransaction include it in their batch.
	 */
	Connection chunkDBConnForNewDb; // Swap con in case database change in between for new db name
	/**
	 * Connection to the existing chunk database when m_isNewDb is true. The valid-block,
	 * seek-position, block-count and size queries read from it while the new database is being
	 * filled.
	 */
	Connection chunkDBConnForOriDb; // Swap con in case database change in between for primary db name
	/**
	 * Connection to the <schema>_sgbackup.db file, opened together with shardDBConn.
	 * GetAllDirectoryDetails prefers it for the SQLite shard type.
	 */
	Connection m_oShardDBConnection ;//ShardDB Connection
	/**
	 * Shared statement and result set. Many methods assign these fields, close them and reset them
	 * to null. GetCFIDAndChunkNameMapToVacuum and its 100 percent variant instead return the open
	 * rSet to the caller.
	 */
	Statement stmt;
	ResultSet rSet;
	/**
	 * Connection URL. Initialize sets it for the main database. The server branch of
	 * CreateShardDBConnection overwrites it with the shard URL, so after that it no longer names
	 * the main database.
	 */
	String url;						// DSN of the database
	String m_strCountedURL = "";	// URL the main connection is counted under in activeConnections
	/**
	 * Host, user and password of the main database, read from the Database element of the
	 * configuration, where the password is stored Base64 encoded. An empty host becomes localhost,
	 * and the SQLite fallback clears the user.
	 */
	String mysqlhost;
	String user;
	String  password;
	/**
	 * Minimum PERCENTAGE a chunk needs to be returned by GetCFIDAndChunkNameMapToVacuum, copied
	 * from Initialize's minDelPer. The convenience initializers pass -1, so every percentage
	 * passes.
	 */
	int    VaccMinPer;				// Vacuum minimum limit
	/**
	 * DatabaseName from the configuration. For non-SQLite main types it replaces an empty name or
	 * a client/cloud file name. It is also the fallback PostgreSQL database for shard connections
	 * whose DSName has no mapping.
	 */
	String mySQLDBName;
	/**
	 * Repository this instance serves. SetRepoID must run before Initialize, because Initialize
	 * opens shard connections only when the value is above 1. Later methods also read it for
	 * repository type, path and full backup lookups instead of taking a parameter.
	 */
	int        repoID;						// Global Repository IDs
	/**
	 * Sub-level name matched against GROUP_SHARD_DATABASES.SUB_LEVEL_NAME when the shard is looked
	 * up. The empty default selects the row whose sub-level name is empty.
	 */
	String     subLevelName;

	/**
	 * Chunk database paths. m_chunkNameForOriDb is the existing <chunk>.db, m_chunkNameForNewDb
	 * the <chunk>_temp.db being built, and m_chunkDB the name the temp file is renamed to. The
	 * first two may be redirected from the original location into the local cache.
	 */
	String m_chunkNameForOriDb ;
	String m_chunkNameForNewDb ;
	String m_chunkDB ;

	/**
	 * Host directory segment inserted before DBs/ in every SQLite shard and cache path. An empty
	 * value means the path has no host folder.
	 */
	String m_strHostName;
	/**
	 * Selects the rebuild flow. When true, chunk reads use chunkDBConnForOriDb and
	 * CreateNewChunkDBConnAndTable creates the schema; when false, chunkDBConn is used. The
	 * constructor sets it to true and no method shown here changes it.
	 */
	boolean m_isNewDb;
	/**
	 * Root of the local database cache, taken from DBLocalCacheLocation's Path when its Option is
	 * above 0. An empty value disables every cache redirection. GetFinalDBPath adds a trailing
	 * slash to it the first time it is used.
	 */
	String m_strTempDBPath;

	/**
	 * Client and backup names of repoID, set by CreateShardDBConnection. The cache path helpers
	 * and CompareAndGetPath depend on them, so those only give correct paths after a shard
	 * connection has been requested.
	 */
	String m_strClientName;
	String m_strBackupName;
	/**
	 * Database name last used by Initialize. A later Initialize with an empty name, such as the
	 * one CheckAndUpdateConnection makes, reconnects to the same database. Finalize clears it.
	 */
	String m_strMainDBName;
	/**
	 * Schema name behind the current sub-shard connection, and whether the last request switched
	 * to a different one. CreateShardDBConnection uses the flag to decide whether to consult the
	 * per-thread cache. The first request always counts as a change because the remembered name
	 * starts empty.
	 */
	String m_strSubShardDBName;
	boolean m_subShardDBChanged;

	/**
	 * Both maps are keyed by a local cache path and hold the original network or mounted path it
	 * was redirected from. RenameNewDBasOriDB looks up the original-database map to copy the
	 * rebuilt file back.
	 */
	TreeMap<String,String> m_mOriChunkDBPathAndLocalDrivePath = null;
	TreeMap<String,String> m_mTempChunkDBPathAndLocalDrivePath = null;

	/**
	 * Logger set through SetLoggerObject. Most methods call it without a null check, so it must be
	 * set before Initialize and before any query.
	 */
	SGLogger               log4j;

	/**
	 * Static, so a PortNo read by one instance changes the port of every later PostgreSQL URL in
	 * every instance. MySQL URLs ignore it and always use 3306.
	 */
	public static int        DBPort;
	/**
	 * Maps each configured DSName to its DatabaseName, from the Database element and from every
	 * DSNInfo element. CreateShardDBConnection uses it to pick the PostgreSQL database that a
	 * shard schema lives in.
	 */
	Map<String, String>      dsnMap;
	int          	debugValue;

	/**
	 * Values of the UseODBC configuration attribute. POSTGRES_SHARD_DATABASE below shares the
	 * value 1 with MYSQL_MAIN_DATABASE, so main-type and shard-type codes must never be compared
	 * with each other.
	 */
	public static int SQLITE_MAIN_DATABASE = 0;
	public static int MYSQL_MAIN_DATABASE = 1;
	public static int POSTGRES_MAIN_DATABASE =  2;

	/**
	 * Shard layout codes stored in blockMetaDataDBType and returned by GetCloudConnection. 1
	 * selects the shard-database query paths and 2 selects the per-backup SQLite file paths.
	 */
	public static int POSTGRES_SHARD_DATABASE = 1;
	public static int SQLITE_SHARD_DATABASE   = 2;

	/**
	 * Per-thread cache of SQLite sub-shard connections, mapping thread ID to (database path to
	 * connection). It is a plain HashMap, filled by registerThreadedConnection and emptied by
	 * CloseAllConnection.
	 */
	Map<Long, Map<String, Connection>> m_mThreadedDBConnection = null;

	/**
	 * Shard layout of the current backup. It defaults to POSTGRES_SHARD_DATABASE and is replaced
	 * by GetCloudConnection in Initialize or by SetBlockMetaDBType. Nearly every chunk method
	 * branches on it.
	 */
	int blockMetaDataDBType;

	/**
	 * DATA_CONTEXT values stored in CLOUD_UPLOAD_FILE_MASTER. The upload queue methods read only
	 * local-cache rows, while the non-uploaded chunk cleanup methods work on shared-memory rows.
	 */
	public static final int DATA_CONTEXT_LOCAL_CACHE					=	1;
	public static final int DATA_CONTEXT_SHARED_MEMORY					=	2;

	/**
	 * Process-wide count of open main connections per URL, shared by all instances. Initialize
	 * adds one after a successful open. Finalize and CheckAndUpdateConnection subtract one and
	 * drop the key when the count would reach zero.
	 */
	public static final ConcurrentHashMap<String, Integer>  activeConnections = new ConcurrentHashMap<>();

	/**
	 * When true, SQLite main URLs get ?mode=ro appended. Finalize resets it to false, so it must
	 * be set again before each Initialize that should open read-only.
	 */
	boolean m_bReadOnlyConnection;
	/**
	 * Main database type from UseODBC, as read by the latest Initialize; MYSQL_MAIN_DATABASE until
	 * then. ParseAndGetDBType returns the value read at class load instead.
	 */
	int m_iMainDBType;

	/**
	 * One SG_CHUNK_FILE_MASTER row used while collecting vacuum candidates: the chunk ID, its
	 * stored path, and the repository volume that path is relative to.
	 */
	private static class ChunkInfo{
		int chunkId =0;
		String chunkFilePath="";
		int repoVolumeId = 0;
		
		
		ChunkInfo(){
		}
		
		ChunkInfo(int id , String fileName, int repoId){
			this.chunkId =id;
			// A null path becomes empty, so later concatenation with a volume path never produces
			// the text null.
			this.chunkFilePath = fileName!=null?fileName:"";
			this.repoVolumeId = repoId;
		}
	}

	/**
	 * Delete task parameters parsed from TASK_INPUTS. toString prints only client, backup,
	 * repository and prefix; group ID, schedule flag and task type are left out of the text.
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

	/**
	 * One TASK_DETAILS row joined with TASK_MANAGER, as getOrderedDeleteTasks returns it. That
	 * method leaves parsedInputs null.
	 */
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

    //To hold the details of a file queued for cloud upload
    public class UploadDetails {
        /**
         * Inner (non-static) class, so it can only be created through a MySQLWrapper instance.
         * m_expirationTime is filled from the ADDED_TIME column, and dataSrcName repeats the local
         * file name or LOCAL_FILE_NAME.
         */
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
    
    /**
     * Block position row built by GetSeekPosDetailsSet. SBID receives the third selected column,
     * which is SBID or BIDX depending on layout and plugin type. ICID receives ICID or, for SQLite
     * shards, ICNUM.
     */
    public class BlockSeekPosDetails
    {
        public int FBID;
        public int ICID;
        public int SBID;
        public String FileGUID;
    }

	/**
	 * Object storage connection details built by GetCloudCredentials and
	 * GetCloudCredentialsUsingBackupGroupId. The class is an inner class with a package-private
	 * constructor, so callers get instances from those methods.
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
			// The tier is stored as an enum ordinal. The default is STORAGE_ACCESS_TIER's first
			// constant, ordinal 0.
			this.storageAccessTierType = STORAGE_ACCESS_TIER.S3_STANDARD.ordinal();
			this.m_iEndPointAccessMethod = 1;
			this.m_isImmutabilityEnabled = false;
			this.m_iCredUniqId = -1;
			this.m_immutabilityPeriodConfigured = 0;
			this.m_objectLockMode = 0;
		}
	
	}

	/**
	 * Credential row key plus decoded access and secret keys. GetCredentialDetails fills the keys
	 * for the given credUniqID; -1 is the value before any lookup.
	 */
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

	/**
	 * Proxy row from PARTNER_PROXY_INFO. m_isProxyAvailable becomes true only when a row was
	 * found; otherwise every other field keeps these defaults.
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
	 * Repository type codes 11 to 15. IsObjectStorageRepositoryBasedOnRepoType treats exactly
	 * these five codes as object storage.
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
	 * The queries store and compare UPLOAD_STATUS.ordinal(), so the order of the constants is the
	 * stored encoding. Inserting or reordering a constant would change the meaning of every
	 * existing row.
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
	 * The enabled, disabled and paused values are the switch cases of canIncludeChunkForVacuum. -1
	 * is what GetReplicationEnabledStatus returns when the repository has no replication row.
	 */
	public enum REPLICATION_STATUS {
		REPLICATION_DISABLED(0),
		REPLICATION_ENABLED(1),
		REPLICATION_PAUSED(2),
		REPLICATION_NOT_YET_CONFIGURED(-1);

		private final int value;

		private REPLICATION_STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};
    /**
     * E_MIGRATED_BACKUP_REPO_VOLUME_ID: marks backups that are not migrated, so that the old path in the CFM table is used.
     * If the repo volume ID in the CFM table equals -1, the data in the CFM table is old and must be accessed from the old repo.
     */
    public static enum REPO_VOLUME_ID_TYPE {
        /**
         * getValidCFIDsAndPathPSQL adds a volume path only for IDs above the -1 marker, so both
         * markers sit below every real volume ID.
         */
        E_MIGRATED_BACKUP_REPO_VOLUME_ID(-1), E_INVALID_REPO_VOLUME_ID(-2);
        private final int value;
        REPO_VOLUME_ID_TYPE(int i_value) {
            value = i_value;
        }
        public int getValue() {
            return value;
        }
    }

	/**
	 * Stored as ordinal() in CloudCredentials.storageAccessTierType, so the declaration order is
	 * the stored encoding.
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

	/**
	 * Filled by GetAzureAppDetails. The fields keep these empty defaults when the row is missing
	 * or the lookup fails.
	 */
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
	 * Value object for one CLOUD_UPLOAD_FILE_MASTER row, written by
	 * InsertIntoCloudUploadFileMaster. Numeric IDs and sizes are held as double and bound with
	 * setDouble there.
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
	     // A new record starts in the local-cache context, with segment ID -1 and every other
	     // number 0.
	     m_iDataContext = DATA_CONTEXT_LOCAL_CACHE;
	     m_iSegmentId = -1;
	     m_strDiskSessionId = "";
	  }

	  /**
	   * Copies every field except the row ID, which stays 0 until setId is called.
	   */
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
	 * Vacuum result for one chunk file, built from integer sizes; the constructor stores
	 * sizeBefore minus sizeAfter as the space saved. m_iDataSrcId and m_dManagedServerId keep
	 * their reset values.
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
			m_dSizeBefore      = sizeBefore;
			m_dSizeAfter       = sizeAfter;
			// The subtraction is done in int before widening to double: sizeBefore 1000 and
			// sizeAfter 400 store 600.
			m_dSpaceSaved      = sizeBefore - sizeAfter;
			m_dSessionId       = sessionID;
			m_dVacuumStartTime    = vacStart;
			m_dVacuumEndTime      = vacEnd;
			m_iDataSrcMcId = a_iDataSrcMcId;
		}
	};

	/**
	 * Main database type read once from the configuration when the class loads. ParseAndGetDBType
	 * and IsSqliteConnection return it without parsing again.
	 */
	private static final int DB_TYPE;

	static {
		// Stays MYSQL_MAIN_DATABASE when the configuration file is missing, unreadable or has no
		// Database element; a parse error is only printed, so class loading never fails here.
		int l_iDBType = MYSQL_MAIN_DATABASE;
		try {
			// Relative path, resolved against the process working directory, the same file
			// Initialize reads.
			File xmlConfFile = new File ("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities while reading the configuration
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);
			Element dbEle = (Element)doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				String dbTypeStr = dbEle.getAttribute("UseODBC");
				// A present but empty or non-numeric UseODBC attribute throws
				// NumberFormatException, which the catch below absorbs, leaving the default.
				l_iDBType = Integer.parseInt(dbTypeStr);
				System.out.println("DBValue is " + l_iDBType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DB_TYPE = l_iDBType;
	}

//  ==================================================================

	public MySQLWrapper ()
	{
		// Only initializes fields; no connection is opened until one of the Initialize methods
		// runs. The main type starts as MySQL and the shard type as PostgreSQL until the
		// configuration and GetCloudConnection replace them.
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
		// An empty name lets Initialize fall back to the previously used name or to the configured
		// DatabaseName. With a SQLite main type this ends at data/sgserver.db.
		Initialize("", -1); // For Server Side
	}
	
	// Cloud DB Initialize
	public void InitializeCloudDB()
	{
		// The SQLite file is used only when UseODBC is 0. For other main types the name contains
		// sgcloud.db, so Initialize replaces it with the configured DatabaseName.
		Initialize("data/sgcloud.db", -1);
	}

	public void InitializeClientDB(){
		// As with the cloud file, the client file is kept only for a SQLite main type and is
		// otherwise replaced by DatabaseName.
		Initialize("data/sgclient.db", -1); // For Client Side

	}
	
	/**
	 * @param DBName
	 * @param minDelPer
	 */
	public void Initialize(String DBName, int minDelPer) {
		// The configuration is parsed on every call, so edits take effect at the next Initialize
		// or reconnect, unlike the class-level DB_TYPE read once at load.
		try {
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			NodeList list = doc.getElementsByTagName("Database");
			Element dbEle = (Element) list.item(0);
			if (dbEle != null) {
				// getAttribute returns an empty string for a missing attribute, so absent values
				// become empty rather than null.
				user = dbEle.getAttribute("UserName");
				String decodedPassword = dbEle.getAttribute("Password");
				// Only a non-empty Password replaces the current value. The Base64 text is decoded
				// and turned into a String with the platform default charset.
				if (decodedPassword.length() > 0) {
					password = new String(Base64.getDecoder().decode(decodedPassword));
				}
				mysqlhost = dbEle.getAttribute("HostName");
				mySQLDBName = dbEle.getAttribute("DatabaseName");
				String dbTypeStr = dbEle.getAttribute("UseODBC");
				// A non-numeric UseODBC throws here. The catch below absorbs it, which leaves
				// m_iMainDBType unchanged and skips the port, debug, cache and DSN settings that
				// follow.
				m_iMainDBType = Integer.parseInt(dbTypeStr);
				System.out.println("DBValue is " +  m_iMainDBType);
				String portNo = dbEle.getAttribute("PortNo");
				// The port is stored only for non-SQLite main types and only when PortNo is
				// present; otherwise the static value from earlier stays.
				if (!portNo.isEmpty() && m_iMainDBType != MySQLWrapper.SQLITE_MAIN_DATABASE) {
					DBPort = Integer.parseInt(portNo);
				}

			}
			list = doc.getElementsByTagName("Debug");
			Element debugElem = (Element) list.item(0);
			if(debugElem != null) {
				String debugValueStr = debugElem.getAttribute("DebugPrint");
				// A Debug element must carry a numeric DebugPrint; otherwise parsing stops here in
				// the same way as for UseODBC.
				debugValue = Integer.parseInt(debugValueStr);
			}
			list = doc.getElementsByTagName("DBLocalCacheLocation");
			Element l_oDBLocalCacheLocationElmnt = (Element) list.item(0);
			if (l_oDBLocalCacheLocationElmnt != null) {
				String l_strOption = l_oDBLocalCacheLocationElmnt.getAttribute("Option");
				// Option above 0 enables the cache path. 0 or less leaves m_strTempDBPath as it
				// was, empty by default.
				int l_iEnabled = Integer.parseInt(l_strOption);

				if (l_iEnabled > 0) {
					m_strTempDBPath = l_oDBLocalCacheLocationElmnt.getAttribute("Path");
				}
			}

			// dbEle is not checked here. With no Database element this throws, and the catch
			// leaves dsnMap without the main entry and without the DSNInfo entries.
			String dsName = dbEle.getAttribute("DSName");
			dsnMap.put(dsName, mySQLDBName);

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			String expression = "//DSNInfo";
			XPathExpression xpathExpression = xpath.compile(expression);
			// //DSNInfo matches such elements anywhere in the document. A DSName that appears
			// again later overwrites the earlier mapping.
			NodeList nodeList = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				dsName = element.getAttribute("DSName");
				String databaseName = element.getAttribute("DatabaseName");
				dsnMap.put(dsName, databaseName);
			}
		} catch (Exception e) {
			// Configuration errors are only printed, so connecting still goes ahead with whatever
			// values were read before the failure.
			e.printStackTrace();
		}
		System.out.println("MysqlHostName is::" + mysqlhost + "\n");
		// Fall back to the previously used database name when none is given
		if ((!m_strMainDBName.isEmpty()) && (DBName.isEmpty())) {
			DBName = m_strMainDBName;
		}
		
		String l_strSqliteDBName = "";
		// An empty HostName means the database runs on this machine.
		if (mysqlhost.length() <= 0) {
			mysqlhost = "localhost";
		}
		// && binds tighter than ||. An empty name always takes the configured DatabaseName, and a
		// client or cloud file name does so only when the main type is not SQLite. Example:
		// UseODBC 2 with data/sgcloud.db becomes the configured DatabaseName.
		if ((DBName.length() <= 0) || ((DBName.contains("sgcloud.db") || DBName.contains("sgclient.db")) ) && (m_iMainDBType != SQLITE_MAIN_DATABASE )) {
			DBName = mySQLDBName;
		} 
		
		// For a SQLite main type, only the two local client and cloud files keep their own file
		// URL. Read-only mode adds the mode=ro query string.
		if ((DBName.contains("sgcloud.db") || DBName.contains("sgclient.db")) && (m_iMainDBType == SQLITE_MAIN_DATABASE)) {
			url = "jdbc:sqlite:file:" + DBName;
			if (GetIsReadOnlyConnection() == true) {
				url = url + "?mode=ro";
			}
		} else if (m_iMainDBType == MYSQL_MAIN_DATABASE) {
			url = "jdbc:mysql://" + mysqlhost + ":3306/" + DBName ;
		} else if (m_iMainDBType == POSTGRES_MAIN_DATABASE) {
			url = "jdbc:postgresql://" + mysqlhost + ":" + DBPort + "/" + DBName ;
		} else {
			// Reached for a SQLite main type with any other name, including the server case where
			// an empty name was already turned into DatabaseName, and for any unknown UseODBC
			// value. The database becomes data/sgserver.db and the user is cleared.
			DBName = "data/sgserver.db";
			url = "jdbc:sqlite:file:" + DBName;
			if (GetIsReadOnlyConnection() == true) {
				url = url + "?mode=ro";
			}
			user = "";
		}


		// Remembered so that a reconnect through Initialize with an empty name returns to this
		// database.
		m_strMainDBName = DBName;
		System.out.println("$$$ Mysql host url :" + url);
		VaccMinPer = minDelPer;
		try {
			if (m_iMainDBType == MYSQL_MAIN_DATABASE) {
				// A missing driver is only printed. getConnection then fails with SQLException,
				// which the block below handles.
				Class.forName("com.mysql.jdbc.Driver");
			} else if (m_iMainDBType == POSTGRES_MAIN_DATABASE) {
				Class.forName("org.postgresql.Driver");
			}else {
				Class.forName("org.sqlite.JDBC");
			}

		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		boolean l_bIsMainDBConnInitialised = false;  
		try {
			conn = DriverManager.getConnection(url, user, password);
			// Counted only after a successful open, and under the URL used for it, so Finalize can
			// subtract from the same key.
			activeConnections.merge(url, 1, Integer::sum);
			m_strCountedURL = url;
			l_bIsMainDBConnInitialised = true;
			// Shard connections are opened only for repository IDs above 1, and repoID must
			// already be set through SetRepoID.
			if (repoID > 1) { 
				TreeMap<String, String> bckupClientmap = GetBackupAndClientNameUsingRepoID(repoID);
				// firstKey throws NoSuchElementException when the repository has no backup group.
				// That is not an SQLException, so it leaves Initialize uncaught.
				String bckupName = bckupClientmap.firstKey();
				String clientName = bckupClientmap.get(bckupName);
				// Shard type of this backup. It defaults to PostgreSQL when BACKUP_LEVEL_DBTYPE
				// has no row.
				blockMetaDataDBType = GetCloudConnection(bckupName, clientName);
				if ((m_iMainDBType == SQLITE_MAIN_DATABASE) || (blockMetaDataDBType == SQLITE_SHARD_DATABASE))
				{
					try {
						// Example: repository path /data/repo with client c1 and backup b1 gives
						// /data/repo/1/c1/b1, the base directory that CreateShardDBConnection
						// extends with the host folder and DBs/.
						l_strSqliteDBName = GetRepoBackupPath(repoID);
						// An empty repository path still yields /1/<client>/<backup>, because a
						// slash is added whenever the path does not already end with one.
						if (l_strSqliteDBName.endsWith("/") == false) {
							l_strSqliteDBName += "/";
						}
						l_strSqliteDBName += "1"; // Vault ID is hard coded to 1.
						l_strSqliteDBName += "/";
						l_strSqliteDBName += clientName;
						l_strSqliteDBName += "/";
						l_strSqliteDBName += bckupName;
					}
					catch(Exception ex)
					{}
				}  
				// false asks for the top-level shard connections rather than the sub-level one.
				CreateShardDBConnection(false, l_strSqliteDBName);
			}  
		} catch (SQLException ex) {
			// The password itself is masked in the message.
			String error = "Error occurred while establishing connection to the database :url:" + url + " :: user ::" + user + ":: password ::";
			error += "*****";
			error += ":error:" + ex.getMessage();
			ex.printStackTrace();
			log4j.error(error);
			System.out.println(error);
			// A failure after the main connection opened comes from shard setup and is rethrown,
			// as is any PostgreSQL failure. For MySQL with no main connection nothing is rethrown,
			// and conn stays null.
			if (l_bIsMainDBConnInitialised == true || m_iMainDBType == POSTGRES_MAIN_DATABASE) {
				throw new RuntimeException(error);
			} else if (m_iMainDBType == SQLITE_MAIN_DATABASE) {
				log4j.info("Going to retry to get Sqlite MAINDB connection ");
				System.out.println("Going to retry to get Sqlite MAINDB connection ");
				// The retry uses an extended-length path and throws RuntimeException if it fails
				// too. A connection opened here is not added to activeConnections, and
				// m_strCountedURL keeps its earlier value.
				conn = RetryDBConnectionUsingExtendedPath(DBName,user,password);
				l_bIsMainDBConnInitialised = true;
			}
		}
	}

	/**
	 * Closes the result set, statement and all database connections.
	 */
	public void Finalize() {
		try {
			// Clearing the name makes the next Initialize with an empty name use the configured
			// database rather than this one.
			m_strMainDBName = "";
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			if (conn != null) {
				String url = conn.isClosed() ? m_strCountedURL : conn.getMetaData().getURL();
				conn.close();  
				// Read the URL from the connection metadata before closing, because the local url
				// field may since point at a shard database; a closed connection has no metadata,
				// so the URL counted in Initialize is used. The key must match the one merged in
				// Initialize.
				activeConnections.computeIfPresent(url, (key, count) -> {
					int newCount = count - 1;
					return newCount > 0 ? newCount : null;
				}); 
				conn = null;
				
			}
			// The remaining connections close in this order. An SQLException from any close skips
			// the ones after it, the read-only reset and CloseAllConnection.
			if (shardDBConn != null) {
				shardDBConn.close();
				shardDBConn = null;
			}
			if (subShardDBConn != null) {
				subShardDBConn.close();
				subShardDBConn = null;
			}
			if (chunkDBConn != null) {
				chunkDBConn.close();
				chunkDBConn = null;
			}
			if (chunkReplDBConn != null) {
				chunkReplDBConn.close();
				chunkReplDBConn = null;
			}
			if (chunkDBConnForOriDb != null) {
				chunkDBConnForOriDb.close();
				chunkDBConnForOriDb = null;
			}
			if (chunkDBConnForNewDb != null) {
				chunkDBConnForNewDb.close();
				chunkDBConnForNewDb = null;
			}
			if (m_oShardDBConnection != null) {
				m_oShardDBConnection.close();
				m_oShardDBConnection = null;
			}
			SetIsReadOnlyConnection(false);
			// The sub-shard connection may also sit in the per-thread cache and be closed a second
			// time there; closing an already closed JDBC connection has no effect.
			CloseAllConnection();
		} catch (SQLException ex) {
			log4j.error("Error while finalizing database connection:Error:" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 *	This method is used to get the mongoids of block which have 100 percent dedupe.
	 * 	@param repID
	 *  @return ResultSet
	 */
	public ResultSet GetCFIDAndChunkNameMapToVacuum100Pt(int repID) {
		// The local stmt shadows the shared field. Only the result goes into the field rSet, which
		// is also the return value.
		PreparedStatement stmt = null;
		try {

			// Candidates are filled chunks (LOCK_STATUS 2) of this repository that are fully
			// deduplicated and not in STATUS 1, highest chunk ID first. The caller walks the
			// returned rows and must close them.
			String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS "
			+ "FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM "
			+ "WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID "
			+ "AND SCFM.LOCK_STATUS=2  "
			+ "AND CSI.REPOSITORY_ID =? "
			+ "AND CSI.PERCENTAGE = 100 "
			+ "AND CSI.STATUS != 1 "
			+ " ORDER BY CSI.PERCENTAGE DESC, CSI.CHUNK_FILE_ID DESC";
			stmt = shardDBConn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, repID);
			rSet = stmt.executeQuery();
			// The caller reads the returned rows; closing the result set releases the statement.
			stmt.closeOnCompletion();
		} catch (SQLException ex) {
			log4j.error("Error in GetCFIDAndChunkNameMapToVacuum100Pt: " + ex.getMessage(), ex);
			ex.printStackTrace();
			// On failure the method still returns rSet, which holds whatever the field held before
			// this call.
			CleanUpResources(stmt, null);
		}

		return rSet;
	}
	
	/**
	 * returns the plugin id for given input
	 * 
	 * @param backupGroupID
	 * @return int
	 */
	public int GetPluginID(int backupGroupID) {
		int bkpPluginID = 0;
		try {
			// 0 is returned when the group has no row or the query fails, so callers cannot tell a
			// real 0 from a missing group.
			String Query = "select BACKUP_PLUGIN_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = ?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, backupGroupID);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				bkpPluginID = rSet.getInt("BACKUP_PLUGIN_TYPE");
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
			String error = "Error while getting plugintype from db input:" + backupGroupID + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}
		return bkpPluginID;		
	}
	
	/**
	 * returns the backuptype for given input
	 * 
	 * @param backupGroupID
	 * @return int
	 */
	public int GetBackupType(int backupGroupID) {
		// As in GetPluginID, 0 covers both a missing group and a failed query.
		int bkpType = 0;
		try {
			String Query = "select BACKUP_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = ?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, backupGroupID);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				bkpType = rSet.getInt("BACKUP_TYPE");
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
			String error = "Error while getting backuptype from db input:" + backupGroupID + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}
		return bkpType;
	}
	
	/**
	 * Update disk space used for backupGroup
	 * 
	 * @param backupGroupID
	 * @param originalSize
	 * @param totalReducedSize
	 * @return Boolean
	 */
	public Boolean UpdateDiskSpaceDetails(int backupGroupID, long originalSize, long totalReducedSize) {
		Boolean status = true;
		try {
			// DISK_SPACE_USED is decreased by totalReducedSize, while both protected-size columns
			// are set to originalSize. Example: 5000 used with 1200 reduced leaves 3800.
			String Query = "update BACKUP_GROUP_DETAILS set DISK_SPACE_USED=DISK_SPACE_USED-?, ORIGINAL_SIZE_PROTECTED = ?, ACTUAL_FILE_SIZE_PROTECTED = ? where SG_GROUP_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setLong(index++, totalReducedSize);
			stmt.setLong(index++, originalSize);
			stmt.setLong(index++, originalSize);
			stmt.setInt(index++, backupGroupID);
			stmt.executeUpdate();
			// This update produces no result set, so this closes whatever result set another
			// method left in the shared field.
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException ex) {
			String error = "Error while updating space details in BACKUP_GROUP_DETAILS:error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			status = false;
		}
		return status;
	}
	
	public Boolean CheckIfVacuumInterrupted(int pluginType, int repoID) {
		Boolean status = false;
		try {
			String query = "";
			int l_status = 0;
			// Plugin type 47 reads its status from VO365B_RETENTION_STATUS; every other plugin
			// type reads VGAPPB_RETENTION_STATUS.
			if(pluginType == 47) {
				query = "SELECT STATUS FROM VO365B_RETENTION_STATUS WHERE REPO_ID= ?";
			}
			else {
				query = "SELECT STATUS FROM VGAPPB_RETENTION_STATUS WHERE REPO_ID = ?";
			}
			
			PreparedStatement stmt = conn.prepareStatement(query);
			int index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();

			if (rSet.next()) {
				l_status = rSet.getInt("STATUS");
				// Only STATUS 3 reports an interruption. No row, any other value and query errors
				// all give false.
				if(l_status == 3) {
					status = true;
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
			String error = "Error while getting retention status for repoID : "+ repoID +" :error: " + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			status = false;
		}
		return status;
	}
	/**
	 *	This method is used to get the mongoids of block which those are having dedupe at or above the configured minimum percentage
	 * 	@param repID
	 *  @return ResultSet
	 */
	public ResultSet GetCFIDAndChunkNameMapToVacuum(int repID) {
		PreparedStatement stmt = null;
		try {

			// VaccMinPer is an int, so concatenating it adds only digits to the SQL. Example: 40
			// gives PERCENTAGE >=40, and -1 from the convenience initializers matches every chunk.
			// Rows come highest percentage first, and the caller must close the returned rows.
			String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS,CSI.STATUS, CSI.PERCENTAGE "
			+ "FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM "
			+ "WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID "
			+ "AND SCFM.LOCK_STATUS=2  "
			+ "AND CSI.REPOSITORY_ID =? "
			+ "AND CSI.PERCENTAGE >="+this.VaccMinPer+" "
			+ "AND CSI.STATUS != 1 "
			+ " ORDER BY CSI.PERCENTAGE DESC";
			stmt = shardDBConn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, repID);
			rSet = stmt.executeQuery();
			// As in the 100 percent query, closing the returned result set releases the statement.
			stmt.closeOnCompletion();
		} catch (SQLException ex) {
			log4j.error("Error in GetCFIDAndChunkNameMapToVacuum: " + ex.getMessage(), ex);
			ex.printStackTrace();
			CleanUpResources(stmt, null);
		}

		return rSet;
	}





	/**
	 *	gets the mongoids of a particular block
	 * 	@param sCFID
	 *  @return String
	 */
	public String GetMongoIDStrForChunk(int sCFID) {
		String mongoIDs = null;
		try {
			String Query = "SELECT MONGO_IDS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=?";
			PreparedStatement stmt = shardDBConn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, sCFID);
			rSet = stmt.executeQuery();
			// With several rows the last one read wins; null means no row or a failed query.
			while (rSet.next()) {
				mongoIDs = rSet.getString("MONGO_IDS");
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

		return mongoIDs;
	}

	/**
	 * Returns the mongo database name for the given backup group.
	 * @param backupGroupID
	 * @return String
	 */
	public String GetDBNameForBlock(int backupGroupID) {
		String mongoID = null;
		try {
			String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE SG_BACKUP_GROUP_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, backupGroupID);
			rSet = stmt.executeQuery();
			// With several rows for the group, the last name read is returned; null when none.
			while (rSet.next()) {
				mongoID = rSet.getString("MONGODB_NAME");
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
			String error = "Error while getting mongo db name from SG_MONGO_MASTER:error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}

		return mongoID;
	}
	/**
	 * Collects the dedupe and block info mongo database names of the repository into the given lists.
	 * @param repoID
	 * @param mainDBName
	 * @param dedupeDBList
	 * @param blockInfoList
	 */
	public void GetDedupeDBSAndBlockInfoDBs(int repoID , String mainDBName, ArrayList<String> dedupeDBList, ArrayList<String> blockInfoList) {
		try {

			// DB_OF_DEDUPE values 1 and 2 are both read; the name pattern below decides which list
			// each database goes into.
			String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE DB_OF_DEDUPE IN (1,2) AND SG_REPO_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				String mongoDBName = rSet.getString("MONGODB_NAME");
				// Names containing neither <mainDBName>_dedupedb_ nor <mainDBName>_blockinfo_ are
				// dropped. The lists are appended to, not cleared, so entries from earlier calls
				// remain.
				if (mongoDBName.contains(mainDBName+"_dedupedb_")) {
					dedupeDBList.add(mongoDBName);
				}
				else if (mongoDBName.contains(mainDBName+"_blockinfo_")) {
					blockInfoList.add(mongoDBName);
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
	}
	/**
	 * This method is used to retrive status whether this repo is configured for dedupe or not.
	 * @param repoID
	 * @return true if dedupe is enabled, false otherwise
	 */
	public boolean GetVacuumStatus(int repoID) {

		// Overload rule: an int argument selects this repository-level method, while a boxed
		// Integer selects the chunk-level GetVacuumStatus below.
		boolean dedupe =false;
		try {

			String Query = "SELECT DEDUPE_STATUS from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				int status = rSet.getInt("DEDUPE_STATUS");
				// Any row with DEDUPE_STATUS 1 makes the result true; later rows cannot set it
				// back.
				if(status == 1) {
					dedupe = true;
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
			String error = "Error while getting dedupe status repoID:" + repoID + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}

		return dedupe;
	}

	/**
	 * This method is used to retrive the vacuum status of the given chunk file.
	 * @param sCFID
	 * @return int
	 */
	public int GetVacuumStatus(Integer sCFID) { 

		// Reads CHUNK_STAT_INFO.STATUS from the shard. 0 is returned when no row exists or the
		// query fails, and a null argument fails when unboxed at setInt.
		int status = 0;
		try {

			String Query = "SELECT STATUS from CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=?";
			PreparedStatement stmt = shardDBConn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, sCFID);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				status = rSet.getInt("STATUS");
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
			String error = "Error while getting vacuum status from CHUNK_STAT_INFO:" + sCFID + ":error:" + ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
		}

		return status;
	}

	/**
	 * This method returns the BDR server name
	 * @return Blank String or l_strBDRServerName upon success
	 */
	public String GetBDRServerName() { 
		String l_strBDRServerName = "";
		try {
			//This method is used to read the 'Server Name' from the Backup server configuration table and return the same'
			
			String Query = "select * from BACKUP_SERVER_CONFIGURATIONS";
			// Uses the shared stmt field. With several configuration rows, the last SERVER_NAME
			// read is returned.
			stmt = conn.createStatement();
			rSet = stmt.executeQuery(Query);

			while (rSet.next()) {
				l_strBDRServerName = rSet.getString("SERVER_NAME");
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
			String error = "Error while getting vacuum l_strBDRServerName from BACKUP_SERVER_CONFIGURATIONS:";
			log4j.error(error);
			ex.printStackTrace();
		}
		return l_strBDRServerName;

	}

	public void UpdateStatus(int sCFID, int status) {
		// Generate SQL Query
		PreparedStatement stmt;
		int index;
		try {
			// Unlike the read helpers, a failed update is logged and rethrown as RuntimeException,
			// so the caller's vacuum step stops.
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
			// ok is the number of rows deleted; 0 only means that no merged entry existed.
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

	public void DeleteChunk(int sCFID, int repoID, int a_ReplicationStatus) {
		// Generate SQL Query
		String query;
		PreparedStatement stmt;
		int index, result;

		try {
			// DELETE FROM CHUNK_STAT_INFO
			query = "DELETE FROM CHUNK_STAT_INFO WHERE CHUNK_FILE_ID=? AND REPOSITORY_ID=?";
			// Deletes the statistics row, then the master row, then the replication row, each as
			// its own statement. Outside BeginTransaction they commit one by one, so a failure can
			// leave the earlier deletes done.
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
				// Skipped when replication was never configured (-1). Otherwise chunkReplDBConn
				// must be open: a null connection throws NullPointerException, which the
				// SQLException catch does not handle.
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

	public void DeleteOriginalDB() {
		// The chunk connections are closed first so the file is not open while it is deleted.
		// CloseChunkDBConnection closes them only for the SQLite shard type.
		CloseChunkDBConnection();
		try {
			// A missing file is only logged, and deletion errors are logged and not rethrown, so
			// the caller continues either way.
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

	public void RenameNewDBasOriDB() {

		CloseNewChunkDbConnection();

		// replace changes every _temp.db occurrence. For /c/b/DBs/12_temp.db the target becomes
		// /c/b/DBs/12.db.
		m_chunkDB = m_chunkNameForNewDb.replace("_temp.db", ".db");

		try {
			if (Files.exists(Paths.get(m_chunkNameForNewDb))) {
				// REPLACE_EXISTING lets the rebuilt file take over the name even if the original
				// has not been deleted yet.
				Files.move(
						Paths.get(m_chunkNameForNewDb),
						Paths.get(m_chunkDB),
						StandardCopyOption.REPLACE_EXISTING);
				System.out.println("Renamed the file from '" + m_chunkNameForNewDb + "' to '" + m_chunkDB + "'.");
				log4j.info("Renamed the file from '" + m_chunkNameForNewDb + "' to '" + m_chunkDB + "'.");

				// Copy the file back to its original location, if one is mapped
				String l_strOriginalNaasPath = m_mOriChunkDBPathAndLocalDrivePath.get(m_chunkDB);
				// Found only when the original database was redirected into the local cache; the
				// rebuilt file then replaces the original at its network or mounted location too.
				// The lookup works because the renamed path equals the cached original path used
				// as the key.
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
			// For a SQLite main database the report is first posted through HttpPostHelper. Only
			// when that call returns false is it written to VACUUM_REPORT here.
			if (GetDBType() == SQLITE_MAIN_DATABASE && HttpPostHelper.PostVacuumReport(sCFID, repoID, sizeBefore, sizeAfter, sessionID, vacStart, vacEnd, a_iDataSrcMcId))
				return;

			// Session, repository, chunk and data source machine together identify one report row.
			String commonCrit = " where SESSION_ID=? and REPOSITORY_ID=? and CHUNK_FILE_ID=? AND DATA_SRC_MC_ID=?";
			String isExistQry = "select * from VACUUM_REPORT " + commonCrit;

			// int subtraction widened to long: 1000 before and 400 after give 600.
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

			// An existing row accumulates: the end time is replaced and the three sizes are added,
			// while the start time of the first report stays. Example: 600 saved and then 200
			// saved give 800.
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

	public int GETSessionID() {
		int sessionID = 1;
		String query;
		PreparedStatement stmt;

		try {
			// MAX over an empty table gives NULL, which getInt reads as 0, so the first session is
			// 1; a maximum of 7 gives 8. Two callers that run this before either inserts receive
			// the same number.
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

	public int GetBackupGroupID(int repoID) {
		// Get the GroupID from SG_GROUP_REPOSITORY_DETAILS
		String query;
		PreparedStatement stmt;
		int index;
		// 1 is returned when the repository has no group row or the query fails.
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

	public int GetReplicationEnabledStatus(int repoID) {
		// -1 (not configured) when REPOSITORY_REPLICATION_DETAILS has no row; a query failure is
		// rethrown instead.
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

	public boolean IsChunkFileIdEligibleForVacuum(int repoID, int chunkFileId, int replEnabledStatus) {
		log4j.info("IsChunkFileIdEligibleForVacuum repoID::" + repoID + "::chunkFileId::" + chunkFileId
				+ ":replEnabledStatus:" + replEnabledStatus);
		Boolean IsEligibleChunk = false;
		try {
			PreparedStatement stmt = null;
			// A chunk with no replication row is not eligible, whatever the repository status.
			String query = "SELECT REPLICATION_STATUS FROM REPLICATION_FILE_MASTER WHERE FILE_TYPE = 1 AND FILE_ID = ?";
			stmt = chunkReplDBConn.prepareStatement(query);
			int index = 1;
			stmt.setInt(index++, chunkFileId);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				int chunkRepStatus = rSet.getInt("REPLICATION_STATUS");
				// Eligible chunk statuses: enabled accepts 1, 4 and 5; disabled accepts 0, 1 and
				// 4; paused accepts 1 and 4. canIncludeChunkForVacuum holds the same table.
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

	public Map<Integer, String> getValidCFIDsAndPath(int repoID, int replEnabled) {
		log4j.info("getValidCFIDsAndPath repoID::" + repoID + " ::replEnabled::" + replEnabled);
		// Works in three stages: fetch the filled chunks, fetch their replication statuses in
		// batches, then filter and build validated full paths. The TreeMap returns chunk IDs in
		// ascending order.
		Map<Integer, String> cFIDnPath = new TreeMap<>();
		try {
			Map<Integer, ChunkInfo> chunkInfoMap = getAllFilledChunksOfJob(repoID);
			log4j.info("[Stage 1] Total chunks fetched from SG_CHUNK_FILE_MASTER: " + chunkInfoMap.size());
			System.out.println("[Stage 1] Total chunks fetched: " + chunkInfoMap.size());

			// Empty when the repository has no filled chunk.
			if (chunkInfoMap.isEmpty()) {
				log4j.info("No chunks found for repoID " + repoID);
				return cFIDnPath;
			}

			Map<Integer, Integer> replStatusMap = new HashMap<>();
			// The replication lookup runs for disabled (0), enabled (1) or paused (2). For not
			// configured (-1), every chunk is kept regardless of its replication status.
			if (replEnabled >= REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) {
				List<Integer> chunkIds = new ArrayList<>(chunkInfoMap.keySet());
				replStatusMap = getReplicationStatusForChunks(chunkIds);
				log4j.info("[Stage 2] Total replication status entries fetched from REPLICATION_FILE_MASTER: " + replStatusMap.size());
				System.out.println("[Stage 2] Total replication status fetched: " + replStatusMap.size());
			}

			Map<Integer, String> l_mRepoVolumeIdAndPath = new HashMap<>();
			// Repository type and name are read once for all chunks; type 2 sends each path
			// through ConstructActualRepoPath.
			int repoType = GetBackupRepositoryType(repoID);
			String l_strBackupRepoName = GetObjectRepositoryName(repoID);
			int includedCount = 0, excludedCount = 0;
			for (Integer chunkId : chunkInfoMap.keySet()) {
				if (replEnabled >= REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) {
					// A chunk without a replication row counts as status 0. It is kept when
					// replication is disabled and dropped when replication is enabled or paused.
					int replStatus = replStatusMap.getOrDefault(chunkId, 0);
					boolean canAdd = canIncludeChunkForVacuum(replStatus, replEnabled);
					if (!canAdd) {
						excludedCount++;
						continue;
					}
				}
				ChunkInfo info = chunkInfoMap.get(chunkId);
				String chunkFilePath = buildFullChunkPath(info, l_mRepoVolumeIdAndPath, repoID, repoType);
				// A path that fails validation only excludes that chunk; getValidCFIDsAndPathPSQL
				// instead stops at the first failing path.
				if (isPathValid(chunkFilePath, repoID, l_strBackupRepoName)) {
					cFIDnPath.put(chunkId, chunkFilePath);
					includedCount++;
				} 
				else excludedCount++;
			}

			log4j.info("[Stage 3] Valid chunks included: " + includedCount + " | Excluded: " + excludedCount);
			System.out.println("[Stage 3] Included: " + includedCount + " | Excluded: " + excludedCount);

		} catch (Exception e) {
			// Any failure is logged and the chunks gathered so far are returned.
			log4j.error("Error in getValidCFIDsAndPath:", e);
		}

		log4j.info("Final cfids size: " + cFIDnPath.size());
		System.out.println("Final cfids size: " + cFIDnPath.size());
		return cFIDnPath;
	}

	private Map<Integer, ChunkInfo> getAllFilledChunksOfJob(int repoID) throws SQLException {
		Map<Integer, ChunkInfo> result = new HashMap<>();
		// VOLUME_ID is compared with the repository ID; LOCK_STATUS 2 selects filled chunks.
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

	private Map<Integer, Integer> getReplicationStatusForChunks(List<Integer> chunkIds) throws SQLException {
		// Maps chunk ID to REPLICATION_STATUS for chunk-type rows (FILE_TYPE 1); IDs without a row
		// are left out of the map.
		Map<Integer, Integer> result = new HashMap<>();
		if (chunkIds.isEmpty()) {
			return result;
		}
		String baseQuery = "SELECT FILE_ID, REPLICATION_STATUS FROM REPLICATION_FILE_MASTER WHERE FILE_TYPE=1 AND FILE_ID IN ";
		// Batches keep each IN list at no more than 1000 placeholders. Example: 2500 IDs run as
		// 1000, 1000 and 500.
		int batchSize = 1000;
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
						// If a FILE_ID appears twice, the later row's status wins.
						result.put(rs.getInt(1), rs.getInt(2));
					}
				}
			}
		}
		return result;
	}

	private boolean canIncludeChunkForVacuum(int chunkRepStatus, int replEnabled) {
		switch (replEnabled) {

		// Any other replEnabled value, including -1, excludes the chunk. getValidCFIDsAndPath only
		// calls this for 0 and above.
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

	private String buildFullChunkPath(ChunkInfo info, Map<Integer, String> l_mRepoVolumeIdAndPath, int repoID, int repoType) {
		String repoPath = "";
		String fullPath = "";
		try {
			// Only volume IDs above 0 get a prefix; 0 and the negative markers use the stored path
			// unchanged. Example: volume 3 with path /vol3/ and stored x/12.sgcf gives
			// /vol3/x/12.sgcf.
			if (info.repoVolumeId > 0) {
				// The map caches volume paths across all chunks of one call, so each volume is
				// queried once.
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
			// On failure the raw stored path is returned, and validation decides whether it is
			// kept.
			log4j.error("Error building chunk path: " + e.getMessage());
			fullPath = info.chunkFilePath;
		}
		return fullPath;
	}

    private boolean isPathValid(String chunkFilePath, int repoID,String backupRepoName) {
		// All three checks must pass. CheckForSpecialCharacters reports a problem by returning
		// true, so its result is negated.
		boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkFilePath, repoID, log4j,backupRepoName);
		boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkFilePath, log4j);
		boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkFilePath, log4j);
		return repoPathCheck && extensionCheck && !splCharsCheck;
	}
    
    public void SetRepoID(int repoID)
    {
        // Must be called before Initialize, which uses the ID to decide whether to open shard
        // connections.
        this.repoID=repoID;
    }
    public void SetBlockMetaDBType(int a_iBlockMetaDBType)
    {
        // Overrides the shard type; Initialize replaces it again from BACKUP_LEVEL_DBTYPE when
        // repoID is above 1.
        this.blockMetaDataDBType=a_iBlockMetaDBType;
    }

    public void SetLoggerObject(SGLogger log4j) {
        this.log4j = log4j;
    }
    
    public void SetSubLevelName(String _sublevelName) {
        // Takes effect at the next shard lookup in CreateShardDBConnection.
        subLevelName = _sublevelName;
    }
    public void SetHostName(String a_strHostName) {
        // Used as a directory segment in shard and cache paths.
        m_strHostName = a_strHostName;
    }
    
    public String GetHostName() {
        return m_strHostName;
    }
    
    public Map<Integer, String> getValidCFIDsAndPathPSQL(int repoID, int replEnabled) {
        // Single-query variant: a LEFT JOIN brings each filled chunk's replication status. getInt
        // reads a missing status as 0, so unmatched chunks behave like status 0.
        log4j.info("getValidCFIDsAndPath repoID::"+repoID+"::replEnabled::"+replEnabled +"::subLevelName::"+subLevelName);
        int repoType = GetBackupRepositoryType(repoID);
        log4j.info("RepoType :: "+repoType);
        String l_strBackupRepoName = GetObjectRepositoryName(repoID);
        Map<Integer,String> cFIDnPath = new TreeMap<Integer, String>();
        try
        {
            String query = "SELECT CFM.CHUNK_FILE_ID, CFM.CHUNK_FILE_PATH, RFM.REPLICATION_STATUS,CFM.REPO_VOLUME_ID FROM SG_CHUNK_FILE_MASTER AS CFM "
                    + "LEFT OUTER JOIN REPLICATION_FILE_MASTER AS RFM ON CFM.CHUNK_FILE_ID=RFM.FILE_ID AND RFM.FILE_TYPE=1 "
                    + "WHERE CFM.LOCK_STATUS=2 "
                    + " AND CFM.VOLUME_ID=?";
            PreparedStatement stmt = null;
            // The sub-shard connection is used only when it exists, the main database is not
            // SQLite and the shard type is PostgreSQL. Every other case reads through shardDBConn.
            if(subShardDBConn != null && m_iMainDBType != SQLITE_MAIN_DATABASE){
            	if(blockMetaDataDBType==POSTGRES_SHARD_DATABASE){
            		 System.out.println("getValidCFIDsAndPath Using subShardDBConn");
                     stmt=subShardDBConn.prepareStatement(query);
            	}else {
                	System.out.println("getValidCFIDsAndPath Using ShardDBConn");
                	stmt=shardDBConn.prepareStatement(query);
                }
            }else{
            	System.out.println("getValidCFIDsAndPath Using ShardDBConn");
            	stmt=shardDBConn.prepareStatement(query);
            }
            
            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();
            // Cache of repo volume ID to its backup path, so each volume path is looked up once.
            Map<Integer, String> l_mRepoVolumeIdAndVolumePath = new HashMap<Integer, String>();
            // Unlike getValidCFIDsAndPath, chunks with replication not configured (-1) match no
            // case below, so none is returned.
            while (rSet.next()) 
            {
            	int chunkRepStatus = 0;
                int cFID = rSet.getInt(1);
                String chunkFilePath = rSet.getString(2);
                chunkRepStatus = rSet.getInt(3);
                int l_iRepoVolumeId = rSet.getInt(4);
                Boolean canAddChunkFile = false;
                if (replEnabled == REPLICATION_STATUS.REPLICATION_ENABLED.getValue()) {
                    /*
                     * Condition for repl enabled. Can add only if the chunk file
                     * status is 1, 4 or 5.
                     */
                    if (chunkRepStatus == 1 || chunkRepStatus == 4 || chunkRepStatus == 5) {
                        canAddChunkFile = true;
                    }
                } else if (replEnabled == REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) {
                    /*
                     * Condition for repl disabled. Can add the chunk file if the
                     * chunk file is replicated or not replicated or seeded full(chunkRepStatus is 4).
                     */
                    if (chunkRepStatus == 1 || chunkRepStatus == 0 || chunkRepStatus == 4) {
                        canAddChunkFile = true;
                    }
                }else if (replEnabled == REPLICATION_STATUS.REPLICATION_PAUSED.getValue()) {
                	/*
                     * Condition for repl paused.
                     * Can add only if the chunk file status is 1 or 4.
                     */
                    if (chunkRepStatus == 1 || chunkRepStatus == 4) {
                        canAddChunkFile = true;
                    }
                }
                
                if (canAddChunkFile) {
                    // Paths of backups that are not migrated (volume ID -1) are used as stored.
                    if(l_iRepoVolumeId > REPO_VOLUME_ID_TYPE.E_MIGRATED_BACKUP_REPO_VOLUME_ID.getValue() && !chunkFilePath.isEmpty()) {
                        // Paths with a real volume ID get that volume's backup path prefixed. Here
                        // volume 0 also qualifies, unlike in buildFullChunkPath.
                        String l_strRepoPath = "";
                        if(l_mRepoVolumeIdAndVolumePath.containsKey(l_iRepoVolumeId)) {
                            l_strRepoPath = l_mRepoVolumeIdAndVolumePath.get(l_iRepoVolumeId);
                        } else {
                            l_strRepoPath = GetRepoBackupPathWithVolumeId(l_iRepoVolumeId);
                            l_mRepoVolumeIdAndVolumePath.put(l_iRepoVolumeId, l_strRepoPath);
                        }
                        chunkFilePath = l_strRepoPath + chunkFilePath;
                    } 
                    if (repoType == 2) {
                    	chunkFilePath = ConstructActualRepoPath(repoID, chunkFilePath);
                    }
                    
                    boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkFilePath, repoID, log4j,l_strBackupRepoName);
        		    boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkFilePath, log4j);
        		    boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkFilePath, log4j);

        		    if (repoPathCheck && extensionCheck && !splCharsCheck) {
        			    cFIDnPath.put(cFID, chunkFilePath);
        		    }
        		    else{
        			    // The exception leaves the loop at once. The catch below logs it, and the
        			    // chunks accepted before it are returned.
        			    throw new IOException("Error during path traversal check for chunkFile so throwing an exception ");
        		    }
                }else{
                    // Chunks filtered out by replication status are logged and skipped, whatever
                    // the repository's actual replication state.
                    System.out.println("Vacuum Skipped ForUnReplicated and Unseeded Chunks During Replication Pause:"+chunkFilePath);
                    log4j.info("Vacuum Skipped ForUnReplicated and Unseeded Chunks During Replication Pause:"+chunkFilePath);
                }
            }

            if(rSet!=null){
                rSet.close();
                rSet=null;
            }

            if(stmt!=null){
                stmt.close();
                stmt=null;
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
        	System.out.println("Attempt of path traversal for chunk file:" + e.getMessage()); 
        	log4j.error(" Attempt of path traversal for chunk file:" + e.getMessage()); 
        }
        log4j.info("cfids size::"+cFIDnPath.size());
        return cFIDnPath;
    }
    
    public String GetShardMongoDBHostName(String dbName) {
        String hostName = null;
        try {
            // The last matching row wins; null when no server row joins.
            String Query = "SELECT MS.EXTERNAL_IP FROM MONGO_SERVERS AS MS, SG_MONGO_MASTER AS SMM WHERE MS.MONGO_SERVER_ID=SMM.MONGO_SERVER_ID AND SMM.MONGODB_NAME=?";
            PreparedStatement stmt = conn.prepareStatement(Query);
            int index = 1;
            stmt.setString(index++, dbName);
            rSet = stmt.executeQuery();
            while (rSet.next()) {
                hostName = rSet.getString("EXTERNAL_IP");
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

        return hostName;
    }
    
    public void setShardDBConn(Connection conn)
    {
        // Replaces the shard connection without closing the previous one.
        this.shardDBConn = conn;
    }
    
    public void CloseChunkDBConnection() {
        try {
            // Only SQLite shard connections are closed here; for other shard types these fields
            // are left untouched. A close failure is rethrown.
            if (blockMetaDataDBType == SQLITE_SHARD_DATABASE && chunkDBConn != null) {
            	
                chunkDBConn.close();
                
                chunkDBConn = null;
            }
            if (blockMetaDataDBType == SQLITE_SHARD_DATABASE && chunkDBConnForOriDb != null) {
            	
                chunkDBConnForOriDb.close();
                
                chunkDBConnForOriDb = null;
                log4j.info("########### Connection Closed For Original Db #################");
            }
        }
        catch (SQLException ex) {
            String error = "Error while closing chunk database connection:repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }
    
    public void CloseNewChunkDbConnection() {
        try {
            if (blockMetaDataDBType == SQLITE_SHARD_DATABASE && chunkDBConnForNewDb != null) {
            	
                chunkDBConnForNewDb.close();
                
                chunkDBConnForNewDb = null;
                System.err.println("################ Connection Closed for New chunkDB ######################");
                log4j.info("################ Connection Closed for New chunkDB ######################");
            }
        }
        catch (SQLException ex) {
            String error = "Error while closing chunk database connection:repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            System.err.println(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }
    
    public void CreateNewChunkDBConnAndTable(String chunkName) {
        log4j.info("CreateNewChunkDBConnAndTable called for the chunkName::"+chunkName+":blockMetaDataDBType:"+blockMetaDataDBType);
        // Does nothing for PostgreSQL shards. Any previous temp connection is closed first, so its
        // file can be deleted and created again.
        if(blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
        	CloseNewChunkDbConnection();
        	
	        try {
	                if (chunkName.length() > 0) {
	                    // Drops the last five characters, the .sgcf extension of a chunk file
	                    // name: /r/1/c/b/12.sgcf gives /r/1/c/b/12_temp.db. An empty name keeps
	                    // the previous temp name.
	                    chunkName = chunkName.substring(0, chunkName.length() - 5);
	                    m_chunkNameForNewDb = chunkName + "_temp.db";
	                }
	                try {
	                    Class.forName("org.sqlite.JDBC");
	                } catch (ClassNotFoundException ex) {
	                    ex.printStackTrace();
	                }
	           
					// Must run after the temp name is built and before the leftover file is deleted
					// and the URL is formed, because it may replace m_chunkNameForNewDb with a path
					// under the temp directory.
					GetNewTempChunkDBPathForNaasDrive();
					// A temp file left from an earlier attempt is removed, so the schema below is
					// created in an empty database.
					DeleteFile(m_chunkNameForNewDb);
	                String urlForNewDb = "jdbc:sqlite:" + m_chunkNameForNewDb;
	                System.out.println("SQLITEEEEEEE chunkName For NewDB :"+m_chunkNameForNewDb+":url:"+urlForNewDb);
	                // SQLite creates the database file when it is first connected to.
	                chunkDBConnForNewDb = DriverManager.getConnection(urlForNewDb);
	                
	                System.out.println("################ Connection established for NewchunkDB ######################");
	                log4j.info("################ Connection established for NewchunkDB ######################");
					log4j.info("########################## chunk name for new db##################" + m_chunkNameForNewDb);

			} catch (SQLException ex) {
				String error = "Error while creating shard database connection:repoID:" + repoID + ":error:"
						+ ex.getMessage();
				log4j.error(error);
				System.out.println(error);
				ex.printStackTrace();

				// Retry the connection for the db file using the extended path.
				if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
					log4j.info("Going to retry to get Sqlite NewChunkLevelDB connection ");
					System.out.println("Going to retry to get Sqlite NewChunkLevelDB connection ");
					chunkDBConnForNewDb = RetryDBConnectionUsingExtendedPath(m_chunkNameForNewDb, "", "");
				}
			}
	        try {
	        	// If both the connection and its retry failed, chunkDBConnForNewDb is null here;
	        	// the resulting exception is caught below and rethrown to the caller.
	        	Statement queryStat=chunkDBConnForNewDb.createStatement();
	        	// Schema setup runs only in the rebuild flow. synchronous 2 and temp_store 2 are
	        	// SQLite's FULL and MEMORY settings.
	        	if (m_isNewDb) {
	        		queryStat.execute("PRAGMA page_size = 4096");
                    queryStat.execute("PRAGMA synchronous = 2");
                    queryStat.execute("PRAGMA default_cache_size = 4000");
                    queryStat.execute("PRAGMA temp_store = 2"); 
                    String sqlFilePath = "data/chunkmetadataschema.sql";
                    // The schema script path is relative to the working directory; the script is
                    // read as UTF-8 and passed to execute in one call.
                    String sqlContent = FileUtils.readFileToString(new File(sqlFilePath), "UTF-8");
					queryStat.execute(sqlContent); // executes the entire SQL script
					System.out.println("Database created succefully"); 
					log4j.info("Database created succefully");
					System.out.println("Going to Create Default Migration Tables");
	                // Creates the upgrade-tracking table with a single row: ID 1, the version text
	                // and status 1.
	                String l_strDBCreateQuery="create table SG_DB_UPGRADE (SG_DB_UPGRADE_ID INTEGER, " +
                            "CURRENT_VERSION VARCHAR(50),UPGRADE_STATUS INTEGER DEFAULT 0," +
                            "constraint SG_DB_UPGRADE_PK PRIMARY KEY (SG_DB_UPGRADE_ID))";
                    queryStat.execute(l_strDBCreateQuery);
                    queryStat.execute("insert into SG_DB_UPGRADE values (1,'9.1.0',1)");
	                log4j.info("SG_DB_UPGRADE Table created successfully");
	                System.out.println("SG_DB_UPGRADE Table created successfully");
				}
				if (queryStat != null)
				{
					queryStat.close();
					queryStat = null;
				}
	        }catch(Exception e) {
	            // Any failure, including a null connection after failed retries, is rethrown as
	            // RuntimeException.
	            System.err.println("Unable to Get DB Connection: " + e.getMessage());
	            log4j.error("Unable to Get DB Connection: " + e.getMessage());
	            throw new RuntimeException("Unable to Get DB Connection: " + e.getMessage());
	        }
        }
    }
    
    /*
     * This function can be used to create the chunk database. The parameter
     * chunkName is called chunkName and is more of a path of the chunk file(this
     * file may not exist as of now). In reality this will be used to create a sqlite
     * database which will serve as the chunk file for the backup data. Due to the
     * nomenclature, we have used chunkName here even though we are making the url
     * point to a database.
     */
    public void CreateChunkDBConnection(String chunkName) {
        try {
        	// Only the SQLite shard type opens a per-chunk database; for other types the method
        	// returns without doing anything.
        	if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
        		CloseChunkDBConnection();
                if (chunkName.length() > 0) {
                    // Same five-character strip as for the temp database: 12.sgcf becomes 12.db.
                    // In the rebuild flow the name goes into m_chunkNameForOriDb; otherwise it
                    // stays in the local variable.
                    chunkName = chunkName.substring(0, chunkName.length() - 5);
                    if (m_isNewDb) {
						m_chunkNameForOriDb = chunkName + ".db";
					} else {
						chunkName = chunkName + ".db";
					}
                }
                try {
                    Class.forName("org.sqlite.JDBC");
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                }
                try {
					if (m_isNewDb) {
						// May move m_chunkNameForOriDb into the local cache and copy the file
						// there, so the URL must be built after this call.
						GetChunkDBPathForNaasDrive();
						String urlForOriDb = "jdbc:sqlite:" + m_chunkNameForOriDb;
						System.out.println("SQLITEEEEEEE chunkName For OriDB :" + m_chunkNameForOriDb + ":url:" + urlForOriDb);
						chunkDBConnForOriDb = DriverManager.getConnection(urlForOriDb);
						log4j.info("################ Connection established for chunkDB ######################");
					} else {
						String url = "jdbc:sqlite:" + chunkName;
						System.out.println("SQLITEEEEEEE chunkName :" + chunkName + ":url:" + url);
						chunkDBConn = DriverManager.getConnection(url);
					}               
                } catch (SQLException ex) {
                    String error = "Error while creating shard database connection:repoID:" + repoID + ":error:" + ex.getMessage();
                    log4j.error(error);
                    System.out.println(error);
                    ex.printStackTrace();
					// Retry the connection for the db file using the extended path.
                    log4j.info("Going to retry to get Sqlite OriginalChunkLevelDB connection ");
					System.out.println("Going to retry to get Sqlite OriginalChunkLevelDB connection ");
					// The retry targets whichever connection the failed attempt was for. A failed
					// retry throws, and the outer catch wraps it.
					if (m_isNewDb) {
						chunkDBConnForOriDb = RetryDBConnectionUsingExtendedPath(m_chunkNameForOriDb, "", "");
					} else {
						chunkDBConn = RetryDBConnectionUsingExtendedPath(chunkName, "", "");
					}

				}
        	}
        }catch(Exception ex)
        {
            String error = "Error while creating shard database connection:repoID:" + repoID + ":error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

	public void GetChunkDBPathForNaasDrive() {
		// Redirects only network or mounted paths, and only when a cache root is configured.
		// m_strClientName and m_strBackupName must already be set by CreateShardDBConnection.
		if (IsNaasOrMountedDriveBackupJob(m_chunkNameForOriDb) && !m_strTempDBPath.isEmpty()) {
			// The database path contains 1/client_name/backup_set_name/; the same
			// relative path is rebuilt under the temp DB path.
			String l_strWord = "/1/" + m_strClientName + "/" + m_strBackupName + "/";
			// Example: /mnt/nas/repo/1/c1/b1/h1/DBs/12.db with cache /cache/ becomes
			// /cache/1/c1/b1/h1/DBs/12.db. Without the /1/<client>/<backup>/ marker the path is
			// left as it is.
			int position = m_chunkNameForOriDb.indexOf(l_strWord);
			if (position != -1) {
				// Calculate the starting index of the part following the word
				int start = position + l_strWord.length();
				// Extract the part of the string after the word
				String result = m_chunkNameForOriDb.substring(start).trim();
				String l_strTempChunkNameForOriDb = m_chunkNameForOriDb;
				m_chunkNameForOriDb = m_strTempDBPath + "1/" + m_strClientName + "/" + m_strBackupName + "/" + result;
				// Remembers where the cached copy came from, so RenameNewDBasOriDB can copy the
				// rebuilt database back.
				m_mOriChunkDBPathAndLocalDrivePath.put(m_chunkNameForOriDb, l_strTempChunkNameForOriDb);
				// Check the file existence in the respective Temp folder
				try {

					// An existing cached copy is reused as it is; it is not refreshed from the
					// source.
					boolean IfDBExists = Files.exists(Paths.get(m_chunkNameForOriDb));
					if (!IfDBExists) {
						// Copying the DB from NAAS drive to Temp
						if (Files.exists(Paths.get(l_strTempChunkNameForOriDb))) {
							// Source existence is only logged. A missing source makes the copy
							// below throw NoSuchFileException.
							log4j.info("Source File exists:" + l_strTempChunkNameForOriDb);
						} else {
							log4j.info("Source File not exists:" + l_strTempChunkNameForOriDb);
						}
						log4j.info("DB Not Exists in Local Drive So Copying it from Naas to Temp.Source::"+l_strTempChunkNameForOriDb+"::destination::"+m_chunkNameForOriDb);
						// The destination's parent directories are created first, since the cache
						// starts without the client and backup folders.
						Files.createDirectories(Paths.get(m_chunkNameForOriDb).getParent());
						Files.copy(Paths.get(l_strTempChunkNameForOriDb), Paths.get(m_chunkNameForOriDb), StandardCopyOption.REPLACE_EXISTING);
						log4j.info("####### DB Copied Successfully ####");
					}

				} catch (NoSuchFileException e) {
					// Copy failures are logged and not rethrown. The caller then opens the cached
					// path, where SQLite creates an empty database if no copy arrived.
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					log4j.error("NoSuchFileException::Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					e.printStackTrace();
				} catch (FileAlreadyExistsException e) {
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					log4j.error("FileAlreadyExistsException::Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					e.printStackTrace();
				} catch (AccessDeniedException e) {
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					log4j.error("AccessDeniedException::Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					e.printStackTrace();
				} catch (DirectoryNotEmptyException e) {
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					log4j.error("DirectoryNotEmptyException::Error While checking the file: " + e.getMessage() + "::" + e.getReason());
					e.printStackTrace();
				} catch (IOException e) {
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					log4j.error("IOException::Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					e.printStackTrace();
				} catch (SecurityException e) {
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					log4j.error("SecurityException::Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					e.printStackTrace();
				} catch (Exception e) {
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					log4j.error("Exception::Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					e.printStackTrace();
				} catch (Throwable e) {
					System.err.println("Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					log4j.error("Throwable::Error While checking the file: " + e.getMessage() + "::" + e.getLocalizedMessage());
					e.printStackTrace();
				}
			} 
		}
	}
	
	public void GetNewTempChunkDBPathForNaasDrive()
	{
		// Same rewrite as for the original database but without copying, because the temp database
		// is created empty.
		if (IsNaasOrMountedDriveBackupJob(m_chunkNameForNewDb) && !m_strTempDBPath.isEmpty())
		{
			String l_strWord = "/1/" + m_strClientName + "/" + m_strBackupName + "/";
			int position = m_chunkNameForNewDb.indexOf(l_strWord);
			if (position != -1)
			{
				int start = position + l_strWord.length();
				String result = m_chunkNameForNewDb.substring(start).trim();
				String l_strTempChunkNameForNewDb = m_chunkNameForNewDb;
				m_chunkNameForNewDb = m_strTempDBPath + "1/" + m_strClientName + "/" + m_strBackupName + "/" + result;
				m_mTempChunkDBPathAndLocalDrivePath.put(m_chunkNameForNewDb, l_strTempChunkNameForNewDb);
			}
		}
	}

	public boolean IsNaasOrMountedDriveBackupJob(String a_strPath)
	{
		boolean l_bNaasOrMountedDrveBckupJob = false;

		// NAAS drive path (UNC format): -- NAAS Drive

		// Linux format paths (if using network mounts) - Mounted Drive
		if (a_strPath.startsWith("\\\\") || a_strPath.startsWith("//") || a_strPath.startsWith("/")
				|| a_strPath.startsWith("\\"))
		{
			// Any path starting with / or \ counts, so every absolute Unix path qualifies, local
			// or not. Drive-letter paths such as C:\data do not.
			l_bNaasOrMountedDrveBckupJob = true;
		}

		return l_bNaasOrMountedDrveBckupJob;
	}

	public void DeleteFile(String a_strFileName)
	{
		try
		{
			// Check if the file exists
			if (Files.exists(Paths.get(a_strFileName)))
			{
				// A missing file is not an error; delete failures are logged and not thrown.
				log4j.info("################ So Going to Delete File ###################### ::  " + a_strFileName);
				Files.delete(Paths.get(a_strFileName));
				log4j.info("################  Deleted Successfully ######################");
			}
		}
		catch (IOException e)
		{
			System.err.println("Error While checking the file: " + e.getMessage());
			log4j.error("Error While checking the file: " + e.getMessage());
		}
	}

	public void CreateShardDBConnection(boolean getSubLevelConn, String sqliteDBPath)
	{
		String shardDBName = "";
		String hostName = "";
		String userName = "";
		String password = "";
		String mainDBName = "";

		String dsName = "";

		PreparedStatement getShardDBNameStmt = null;
		PreparedStatement pStmt = null;
		try
		{
			// Also sets m_strBackupName and m_strClientName for the path helpers. A repository
			// without a group makes firstKey throw NoSuchElementException, which is not caught
			// here.
			TreeMap<String, String> bckupClientmap = GetBackupAndClientNameUsingRepoID(repoID);

			m_strBackupName = bckupClientmap.firstKey();
			m_strClientName = bckupClientmap.get(m_strBackupName);

			log4j.info("MySQLWrapper :CreateShardDBConnection Getting connection to the shard database for repo :"
					+ repoID + ":backupName:" + m_strBackupName);

			// Finds this repository's shard database for the current sub-level through the group
			// hierarchy (the backup group's parent is the client) together with its data source
			// settings.
			String getShardDBNameQuery = "select GSD.DATABASE_NAME, SDC.HOST_NAME, SDC.DBCONNECT_USER_NAME, SDC.DBCONNECT_PASSWORD, SDC.DATASOURCE_NAME from GROUP_SHARD_DATABASES as GSD, SG_GROUP_REPOSITORY_DETAILS as SGRD, SG_GROUPS as SG1, SG_GROUPS as SG2, SHARD_DATASOURCE_CONFIG as SDC, DATABASE_SERVERS as DS where DS.DATABASE_SERVER_ID=GSD.DATASOURCE_ID and SDC.DATASOURCE_ID=GSD.DATASOURCE_ID and GSD.BACKUP_NAME = SG1.SG_GROUP_NAME and GSD.CLIENT_NAME = SG2.SG_GROUP_NAME and SG2.SG_GROUP_ID = SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID = SGRD.GROUP_ID and SGRD.REPOSITORY_ID = ? and GSD.SUB_LEVEL_NAME=?";

			getShardDBNameStmt = conn.prepareStatement(getShardDBNameQuery);
			getShardDBNameStmt.setInt(1, repoID);
			getShardDBNameStmt.setString(2, subLevelName);

			rSet = getShardDBNameStmt.executeQuery();
			// With several rows, the last one's values stay. No row leaves shardDBName empty, so
			// neither branch below runs and no connection is opened.
			while (rSet.next())
			{
				shardDBName = rSet.getString("DATABASE_NAME");
				hostName = rSet.getString("HOST_NAME");
				userName = rSet.getString("DBCONNECT_USER_NAME");
				password = rSet.getString("DBCONNECT_PASSWORD");
				dsName = rSet.getString("DATASOURCE_NAME");
			}

			System.out.println("CreateShardDBConnection: repoID:" + repoID + ": subLevelName:" + subLevelName
					+ ": shardDB : " + shardDBName + ":hostName:" + hostName + ":userName:" + userName
					+ " :: m_iMainDBType  :: " + m_iMainDBType + ":" + getSubLevelConn + ":sqliteDBPath:"
					+ sqliteDBPath);
			log4j.info("MySQLWrapper :CreateShardDBConnection repoID:" + repoID + ": subLevelName:" + subLevelName
					+ ": shardDB : " + shardDBName + ":hostName:" + hostName + ":userName:" + userName
					+ " :: m_iMainDBType  :: " + m_iMainDBType + ":" + getSubLevelConn + " :: m_strHostName :: "
					+ m_strHostName);

			// Debug
			log4j.info("m_iMainDBType:" + m_iMainDBType + ":blockMetaDataDBType:" + blockMetaDataDBType);
			log4j.info("shardDBName:" + shardDBName + ":sqliteDBPath:" + sqliteDBPath);
			// SQLite branch: taken when either the main type or the shard type is SQLite and a
			// base path was given.
			if ((m_iMainDBType == SQLITE_MAIN_DATABASE || blockMetaDataDBType == SQLITE_SHARD_DATABASE)
					&& !shardDBName.isEmpty() && sqliteDBPath.length() > 0)
			{
				String l_strSqliteDBPath = "";
				String l_strSqliteReplDBPath = ""; // Chunk replication

				// The base path always gets a trailing slash before segments are appended.
				if (!sqliteDBPath.endsWith("/"))
					sqliteDBPath = sqliteDBPath + "/";

				if (getSubLevelConn)
				{
					if (!m_strHostName.isEmpty())
					{
						sqliteDBPath = sqliteDBPath + m_strHostName + "/";
					}
					// Example: base /r/1/c1/b1/, host h1 and schema s give
					// /r/1/c1/b1/h1/DBs/s_backupdiskschema.db. GetFinalDBPath may then replace it
					// with a stored or cached location.
					sqliteDBPath = sqliteDBPath + "DBs/" + shardDBName + "_backupdiskschema.db";
					sqliteDBPath = GetFinalDBPath(sqliteDBPath, m_strClientName, m_strBackupName, m_strHostName,
							shardDBName, "_backupdiskschema.db", 2);
					// Comparing with the remembered name decides below whether the per-thread
					// cache is consulted.
					m_subShardDBChanged = !m_strSubShardDBName.equals(shardDBName);
					m_strSubShardDBName = shardDBName;
				}
				else
				{
					// The top level builds three paths from the same base: _sgbackup.db (type 1),
					// _sgchunk.db (type 3) and _chunkreplication.db (type 9), each passed through
					// GetFinalDBPath.
					l_strSqliteDBPath = sqliteDBPath;
					l_strSqliteReplDBPath = sqliteDBPath;

					if (!m_strHostName.isEmpty())
					{
						l_strSqliteDBPath = l_strSqliteDBPath + m_strHostName + "/";

						sqliteDBPath = sqliteDBPath + m_strHostName + "/";

						l_strSqliteReplDBPath = l_strSqliteReplDBPath + m_strHostName + "/";
					}
					l_strSqliteDBPath = l_strSqliteDBPath + "DBs/" + shardDBName + "_sgbackup.db";
					l_strSqliteDBPath = GetFinalDBPath(l_strSqliteDBPath, m_strClientName, m_strBackupName,
							m_strHostName, shardDBName, "_sgbackup.db", 1);

					sqliteDBPath = sqliteDBPath + "DBs/" + shardDBName + "_sgchunk.db";
					sqliteDBPath = GetFinalDBPath(sqliteDBPath, m_strClientName, m_strBackupName, m_strHostName,
							shardDBName, "_sgchunk.db", 3);

					// Chunk Replication
					l_strSqliteReplDBPath = l_strSqliteReplDBPath + "DBs/" + shardDBName + "_chunkreplication.db";
					l_strSqliteReplDBPath = GetFinalDBPath(l_strSqliteReplDBPath, m_strClientName, m_strBackupName,
							m_strHostName, shardDBName, "_chunkreplication.db", 9);
				}

				// url points at the chunk or backup-disk database; url1 points at the _sgbackup.db
				// file and is used only for the top level.
				String url = "jdbc:sqlite:" + sqliteDBPath;

				String url1 = "jdbc:sqlite:" + l_strSqliteDBPath;

				System.out.println("$$$ Mysql host url :" + url);
				System.out.println("$$$ Mysql host url1 :" + url1);

				log4j.info("$$$ Mysql host url :" + url);
				log4j.info("$$$ Mysql host url1 :" + url1);

				try
				{
					Class.forName("org.sqlite.JDBC");
				}
				catch (ClassNotFoundException ex)
				{
					String error = "Error while loading sqlite driver class:repoID:" + repoID + ":error:"
							+ ex.getMessage();
					System.out.println(error);
					log4j.error(error, ex);

					ex.printStackTrace();
				}

				// The per-thread cache is consulted only after a schema change. A cache miss
				// leaves subShardDBConn null, so the branch below opens and registers a new
				// connection. An unchanged schema keeps the current connection.
				if (getSubLevelConn && blockMetaDataDBType == SQLITE_SHARD_DATABASE && m_subShardDBChanged)
				{
					subShardDBConn = null;
					subShardDBConn = getThreadedConnectionFromCache(sqliteDBPath);
				}

				try
				{
					// The top-level files are opened once per instance. If shardDBConn is already
					// set, _sgbackup.db and the replication file are not reopened either.
					if (!getSubLevelConn && shardDBConn == null)
					{
						shardDBConn = DriverManager.getConnection(url, userName, password);
						m_oShardDBConnection = DriverManager.getConnection(url1, userName, password);

						// Chunk Replication
						if (l_strSqliteReplDBPath != null && !l_strSqliteReplDBPath.isEmpty()
								&& Files.exists(Paths.get(l_strSqliteReplDBPath)))
						{
							// Opened only when the replication file exists; otherwise
							// chunkReplDBConn stays null.
							String url2 = "jdbc:sqlite:" + l_strSqliteReplDBPath;
							log4j.info("$$$ SQLite Replication DB URL: " + url2);
							chunkReplDBConn = DriverManager.getConnection(url2, userName, password);
						}
					}
					else if (blockMetaDataDBType == SQLITE_SHARD_DATABASE && getSubLevelConn
							&& sqliteDBPath.length() > 0 && subShardDBConn == null)
					{
						log4j.info("$$$ CreateSubShardDBConnection SQLite Call :" + sqliteDBPath + "url" + url);
						System.out.println("SQLITEEEEEEE  sqliteDBPath :" + sqliteDBPath + ":url:" + url);
						// New sub-shard connections are cached per thread, so a later switch back
						// to this schema on the same thread reuses them.
						subShardDBConn = DriverManager.getConnection(url);

						registerThreadedConnection(sqliteDBPath, subShardDBConn);
					}
					else if (getSubLevelConn && subShardDBConn == null)
					{
						// A sub-level request with a non-SQLite shard type but a SQLite main type
						// opens the same file URL with the shard credentials.
						subShardDBConn = DriverManager.getConnection(url, userName, password);
					}
					
				}
				catch (SQLException ex)
				{
					String error = "Error while creating connection to shard database:" + shardDBName + ":error:"
							+ ex.getMessage();
					log4j.error(error);

					ex.printStackTrace();

					// Retry
					if (blockMetaDataDBType == SQLITE_SHARD_DATABASE)
					{
						log4j.info("Going to implement retry mechanism for Sqlite Shard Database1");
						System.out.println("Going to implement retry mechanism for Sqlite Shard Database1");

						// Every candidate path is handed to the retry, which matches them by file
						// suffix and only fills connections that are still null. Empty paths are
						// skipped.
						ArrayList<String> l_ShardDBPathList = new ArrayList<String>();
						l_ShardDBPathList.add(sqliteDBPath);
						l_ShardDBPathList.add(l_strSqliteDBPath);
						l_ShardDBPathList.add(l_strSqliteReplDBPath);

						ImplementRetryMechanismForShardDBConnection(getSubLevelConn, l_ShardDBPathList, userName,
								password);
					}
					else
					{
						// With a PostgreSQL shard type the failure is rethrown.
						throw new RuntimeException(error);
					}
				}
			}

			else if (!shardDBName.isEmpty() && !hostName.isEmpty() && !userName.isEmpty() && !password.isEmpty())
			{
				// Server branch: it needs the name, host, user and password from
				// SHARD_DATASOURCE_CONFIG. The stored password is passed on unchanged.
				mainDBName = mySQLDBName;
				if (dsnMap.containsKey(dsName))
				{
					// For PostgreSQL the database comes from the DSN mapping and the shard is a
					// schema inside it. An unmapped DSName falls back to the main DatabaseName.
					// Example: schema shard_7 under DSName ds1 mapped to db2 connects to db2 and
					// then sets search_path to shard_7.
					mainDBName = dsnMap.get(dsName);
					System.out.println("DatabaseName for DSName " + dsName + ": " + mainDBName);
					log4j.info("DatabaseName for DSName " + dsName + ": " + mainDBName + ":" + subLevelName);
				}
				else
				{
					System.out.println("DSName " + dsName + " not found.");
					log4j.info(" Error : DatabaseName not found for DSName " + dsName + ":" + subLevelName);
				}
				System.out.println("mainDBName from sharddb : " + mainDBName);
				log4j.info("mainDBName from sharddb : " + mainDBName);

				if (m_iMainDBType == MYSQL_MAIN_DATABASE)
				{
					// MySQL treats the shard as its own database on the standard port.
					this.url = "jdbc:mysql://" + hostName + ":3306/" + shardDBName;
				}
				else
				{
					this.url = "jdbc:postgresql://" + hostName + ":" + DBPort + "/" + mainDBName;
				}
				System.out.println("$$$ Mysql host url :" + this.url);
				try
				{
					if (m_iMainDBType == MYSQL_MAIN_DATABASE)
					{
						Class.forName("com.mysql.jdbc.Driver");
					}
					else
					{
						Class.forName("org.postgresql.Driver");
					}
				}
				catch (ClassNotFoundException ex)
				{
					ex.printStackTrace();
				}

				try
				{
					if (!getSubLevelConn && shardDBConn == null)
					{
						shardDBConn = DriverManager.getConnection(this.url, userName, password);
					}
					else if (blockMetaDataDBType == SQLITE_SHARD_DATABASE && getSubLevelConn
							&& sqliteDBPath.length() > 0 && subShardDBConn == null)
					{
						System.out.println("CreateShardDBConnection has been called:" + sqliteDBPath);
						try
						{
							Class.forName("org.sqlite.JDBC");
						}
						catch (ClassNotFoundException ex)
						{
							ex.printStackTrace();
						}

						if (getSubLevelConn)
						{
							if (!sqliteDBPath.endsWith("/"))
								sqliteDBPath = sqliteDBPath + "/";
							sqliteDBPath = sqliteDBPath + m_strHostName + "/DBs/" + shardDBName + "_backupdiskschema.db";
						}

						String url = "jdbc:sqlite:" + sqliteDBPath;
						System.out.println("SQLITEEEEEEE  sqliteDBPath :" + sqliteDBPath + ":url:" + url);
						subShardDBConn = DriverManager.getConnection(url);
					}
					else if (getSubLevelConn && subShardDBConn == null)
					{
						subShardDBConn = DriverManager.getConnection(this.url, userName, password);
					}

					// With PostgreSQL on both sides, point the connection at the shard schema
					if (m_iMainDBType == POSTGRES_MAIN_DATABASE && blockMetaDataDBType == POSTGRES_SHARD_DATABASE)
					{
						// The schema name is placed into the statement text. search_path then
						// applies to the whole session of the chosen connection, so later
						// unqualified table names resolve in the shard schema.
						String Query = " Set search_path to " + shardDBName;
						System.out.println(
								"Switching DB conection to this schema ::" + shardDBName + ":sublevelname:" + subLevelName);

						System.out.println("setting search to sharddb through prepare : " + Query + "::" + getSubLevelConn);
						log4j.info("Switching DB conection to this schema through prepare::" + shardDBName
								+ ":sublevelname:" + subLevelName + ":" + getSubLevelConn);

						// Top-level requests set the path on shardDBConn and sub-level ones on
						// subShardDBConn. This runs even when the connection already existed, so
						// the path is applied again on every call.
						if (!getSubLevelConn)
						{
							pStmt = shardDBConn.prepareStatement(Query);
						}
						else if(blockMetaDataDBType != SQLITE_SHARD_DATABASE)
						{
							pStmt = subShardDBConn.prepareStatement(Query);
						}
						// A null pStmt here would come only from a SQLite shard type, which this
						// block excludes.
						pStmt.executeUpdate();
					
					}
				}
				catch (SQLException ex)
				{
					String error = "Error while creating connection to shard database:" + shardDBName + ":error:"
							+ ex.getMessage();
					log4j.error(error);

					ex.printStackTrace();

					// Retry
					if (blockMetaDataDBType == SQLITE_SHARD_DATABASE)
					{
						log4j.info("Going to implement retry mechanism for Sqlite Shard Database2");
						System.out.println("Going to implement retry mechanism for Sqlite Shard Database2");

						ArrayList<String> l_ShardDBPathList = new ArrayList<String>();
						l_ShardDBPathList.add(sqliteDBPath);
						ImplementRetryMechanismForShardDBConnection(getSubLevelConn, l_ShardDBPathList, userName,
								password);
					}
					else
					{
						throw new RuntimeException(error);
					}
				}
			}
		}
		catch (SQLException ex)
		{
			String error = "Error while creating shard database connection:repoID:" + repoID + ":error:"
					+ ex.getMessage();
			log4j.error(error);

			ex.printStackTrace();

			throw new RuntimeException(error);
		}
		finally
		{
			// Closes the lookup statement and the shared rSet, and the search_path statement if
			// one was prepared.
			CleanUpResources(getShardDBNameStmt, rSet);
			CleanUpResources(pStmt, null);
		}
	}

	

	String GetFinalDBPath(String a_strOriginalPath, String a_strClientName, String a_strBackupName, String a_strHostName, String a_strSchemaName, String a_strDBName, Integer a_iDBType)
	{
		Integer backupGroupId = -1;

		try
		{
			// A failed group lookup is fatal here. A missing group gives null, which keeps the
			// original path.
			backupGroupId = getBackupGroupIdWithClientNameAndBackupName(a_strClientName, a_strBackupName);
		}
		catch (SQLException ex)
		{
			log4j.error("Error getting backupGroupId", ex);
			throw new RuntimeException("Failed to fetch backupGroupId", ex);
		}

		// No group row for the names leaves the location empty, so the original path is kept
		String l_strTempPath = (backupGroupId == null) ? "" : getLocationByBackupGroupId(backupGroupId, a_strSchemaName, a_iDBType);

		// Debug
		System.out.println("Robin Debug print a_iDBType:" + a_iDBType + "::l_strTempPath::" + l_strTempPath);
		// An empty stored location keeps the constructed path.
		if (l_strTempPath == null || l_strTempPath.trim().isEmpty())
		{
			log4j.info("Debug: DB path is empty for DBType:" + a_iDBType + " :: l_strTempPath::" + l_strTempPath);
			System.out.println(
					("Debug: DB path is empty for DBType:" + a_iDBType + " :: l_strTempPath::" + l_strTempPath));
			l_strTempPath = a_strOriginalPath;
		}

		// A network or mounted original path with a cache root overrides both the stored and the
		// constructed path. Example: cache /cache, client c1, backup b1, host h1, schema s and
		// suffix _sgchunk.db give /cache/1/c1/b1/h1/DBs/s_sgchunk.db.
		if (IsNaasOrMountedDriveBackupJob(a_strOriginalPath) && !m_strTempDBPath.isEmpty())
		{
			if (!m_strTempDBPath.endsWith("/"))
			{
				// The field itself is changed, so later users such as GetChunkDBPathForNaasDrive
				// see the trailing slash.
				m_strTempDBPath = m_strTempDBPath + "/";
			}
			l_strTempPath = m_strTempDBPath + "1" + "/" + a_strClientName + "/" + a_strBackupName + "/";
			if (!a_strHostName.isEmpty())
			{
				l_strTempPath = l_strTempPath + a_strHostName + "/";
			}
			l_strTempPath = l_strTempPath + "DBs/" + a_strSchemaName + a_strDBName;
		}

		return l_strTempPath;
	}
	public String CompareAndGetPath(String constructedPath, String schemaName, Integer a_iDBType)
	{
		try
		{
			// Uses the names recorded by CreateShardDBConnection. A missing group or stored
			// location returns the constructed path unchanged.
			Integer backupGroupId = getBackupGroupIdWithClientNameAndBackupName(m_strClientName, m_strBackupName);
			String dbLocPath = (backupGroupId == null) ? null : getLocationByBackupGroupId(backupGroupId, schemaName,a_iDBType);

			if (dbLocPath == null || dbLocPath.isEmpty())
			{
				return constructedPath;
			}

			// Query errors inside getLocationByBackupGroupId are RuntimeExceptions, so the
			// SQLException handler below does not catch them.
			return rebuildPath(constructedPath, dbLocPath);

		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			return constructedPath;
		}
	}

	public Integer getBackupGroupIdWithClientNameAndBackupName(String clientName, String backupName) throws SQLException
	{
		// A backup group is a child of its client group, so the pair of names identifies one
		// group.
		String sql = "SELECT bac.sg_group_id " + "FROM sg_groups bac " + "JOIN sg_groups cli ON cli.sg_group_id = bac.parent_group_id " + "WHERE cli.sg_group_name = ? AND bac.sg_group_name = ?";

		try (PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, clientName);
			ps.setString(2, backupName);

			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					return rs.getInt("sg_group_id");
				}
			}
		}
		// null, not -1, signals that no group matches.
		return null;
	}

	public String getLocationByBackupGroupId(int backupGroupId,String schemaName,Integer a_iDBType)
	{
		String query = "SELECT location FROM database_location_details WHERE group_id = ? and type = ?";
		// The optional filter keeps only locations whose text contains the schema name. % and _
		// inside the name act as LIKE wildcards, so s_1 also matches sx1.
		if (schemaName != null && !schemaName.isEmpty())
		{
			query += " AND location LIKE ?";
		}
		// Without ORDER BY, which of several matching rows is returned is up to the database.
		query += " LIMIT 1";
		try (PreparedStatement stmt = conn.prepareStatement(query))
		{
			stmt.setInt(1, backupGroupId);
			stmt.setInt(2, a_iDBType);
			if (schemaName != null && !schemaName.isEmpty())
			{
				stmt.setString(3, "%" + schemaName + "%");
			}
			try (ResultSet rSet = stmt.executeQuery())
			{
				if (rSet.next())
					return rSet.getString("location");
			}
		}
		catch (SQLException ex)
		{
			String error = "Error while fetching location using backupgroupid: " + ex.getMessage();
			ex.printStackTrace();
			throw new RuntimeException(error, ex);
		}
		// Empty means no stored location.
		return "";
	}

	

	private String rebuildPath(String constructedPath, String dbLocPath)
	{
		// Example: stored /new/1/c1/b1/DBs/s_sgchunk.db gives the prefix /new/1/c1/b1/, and
		// constructed /old/1/c1/b1/h1/DBs/s_sgchunk.db gives DBs/s_sgchunk.db. The result is
		// /new/1/c1/b1/DBs/s_sgchunk.db, which no longer has the h1 segment.
		String extractedDbPath = getPathBeforeDBs(dbLocPath);
		if (extractedDbPath == null)
		{
			return constructedPath;
		}

		// The prefix comes from a slash-normalized path while constructedPath is compared as
		// given, so a backslash path never starts with it and is always rebuilt.
		if (!constructedPath.startsWith(extractedDbPath))
		{
			String extractedConsPath = getPathFromDBs(constructedPath);

			if (extractedConsPath != null)
			{
				return extractedDbPath + extractedConsPath;
			}
		}

		return constructedPath;
	}

    private String getPathBeforeDBs(String fullPath) {

        if (fullPath == null) {

            return null;

        }

        // Normalize backslashes to forward slashes
        fullPath = fullPath.replace("\\", "/");

        String marker = "/DBs/";
        // Uses the first /DBs/ in the path; any later one is ignored.
        int index = fullPath.indexOf(marker);

        if (index == -1) {

            return null; // marker not found

        }

        return fullPath.substring(0, index + 1); // include the trailing '/'

    }

    private String getPathFromDBs(String fullPath) {

        if (fullPath == null) {

            return null;

        }

        // Normalize backslashes to forward slashes
        fullPath = fullPath.replace("\\", "/");

        String marker = "/DBs/";
        int index = fullPath.indexOf(marker);

        if (index == -1) {

            return null; // marker not found

        }

        return fullPath.substring(index + 1); // starts at "DBs/"

    }

    /**
     * This returns back up name present in database using group id
     *
     * @return String with name of the backup
     *
     */
    public String GetBackupNameUsingGroupID(int backupGroupID) {
        // Returns an empty string for an unknown group; query errors are rethrown as
        // RuntimeException.
        String query = "SELECT SG_GROUP_NAME AS BACKUP_NAME FROM SG_GROUPS WHERE SG_GROUP_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setInt(1, backupGroupID);  // SQL index starts at 1

            try (ResultSet rSet = stmt.executeQuery()) {
                if (rSet.next()) {
                    return rSet.getString("BACKUP_NAME");
                }
            }
            return "";
        } catch (SQLException ex) {
            String error = "Error while getting backup name for group ID: "
                    + backupGroupID + " — " + ex.getMessage();
            ex.printStackTrace();
            throw new RuntimeException(error, ex);
        }
    }

    /**
     * This returns map containing details of client and back up present in
     * database using repoID
     *
     * @param repoID
     *            Repository ID of which client name and backup should be found
     * @return Tree map containing details of client and its corresponding backup
     */

    public TreeMap GetBackupAndClientNameUsingRepoID(int repoID) {
        String backupName = "";
        String clientName = "";
        // Raw TreeMap from backup name to client name, holding at most one entry. It is empty when
        // the repository has no group or the group has no parent row.
        TreeMap backupAndClientMap = new TreeMap();
        try {
            int backupGrpID = -1;
            String query = "SELECT GROUP_ID FROM SG_GROUP_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
            PreparedStatement stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                backupGrpID = rSet.getInt("GROUP_ID");
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            // -1 means the first query found no group, so the second query is skipped.
            if (backupGrpID != -1) {

                query = "SELECT SG1.SG_GROUP_NAME as BACKUP_NAME, SG2.SG_GROUP_NAME as CLIENT_NAME "
                        + "FROM SG_GROUPS as SG1, SG_GROUPS as SG2 "
                        + "WHERE SG2.SG_GROUP_ID=SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID=?";
                stmt = conn.prepareStatement(query);
                index = 1;
                stmt.setInt(index++, backupGrpID);
                rSet = stmt.executeQuery();

                if (rSet.next()) {
                    backupName = rSet.getString("BACKUP_NAME");
                    clientName = rSet.getString("CLIENT_NAME");
                    backupAndClientMap.put(backupName, clientName);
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
            return backupAndClientMap;
        } catch (SQLException ex) {
            String error = "Error while getting client and backup details from db repoID:"
                    + repoID + ":error:" + ex.getMessage();
            // Errors are logged at info level and rethrown.
            log4j.info(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    public TreeMap<Integer, String> GetAllRepoDetails() {
        TreeMap<Integer, String> repoDetails = new TreeMap<Integer, String>();

        try {

            // Every repository, as repository ID to backup path; a repeated ID keeps the last
            // path.
            String query = "SELECT REPOSITORY_ID ,REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS";
            PreparedStatement stmt = conn.prepareStatement(query);
            rSet = stmt.executeQuery();
            while (rSet.next()) {
                int repoId = rSet.getInt("REPOSITORY_ID");
                String repoName = rSet.getString("REPOSITORY_BACKUP_PATH");
                repoDetails.put(repoId, repoName);
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            return repoDetails;
        } catch (Exception ex) {
            String error = "Error while getting all repository details :error:"
                    + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    public ArrayList<String> GetFullBackupCountForRepoIds(int repoId, String clientName, String backupName) {

        ArrayList<String> dirNames = new ArrayList();
        try {
            // Collects the directory names of every full backup of the client and backup from the
            // shard; the count is the list size. Errors return the names read so far.
            String query = "SELECT  DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
            String conditionQuery = " WHERE CLIENT_NAME = ? AND BACKUP_NAME = ?";

            query = query + conditionQuery;
            PreparedStatement stmt = shardDBConn.prepareStatement(query);
            int index = 1;
            stmt.setString(index++, clientName);
            stmt.setString(index++, backupName);

            rSet = stmt.executeQuery();


            // Every matching directory is collected.
            while (rSet.next()) {
                String dirName = rSet.getString("DIRECTORY_NAME");
                dirNames.add(dirName);
            }


            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return dirNames;
    }


    public Map<Integer, Map<Integer, Double>> GetBlockCountsAndCFID() {
        Map<Integer, Map<Integer, Double>> chunkFileDetails = new TreeMap<Integer, Map<Integer, Double>>();
        chunkFileDetails.clear();
        // Per chunk, counts the rows with ISDEL up to 1 and sums their ISDEL values. Rows marked
        // -1 are counted in the total and lower the sum: ISDEL values 0, 1, 1 and -1 give 4 and 1.
        String query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 group by cFID order by delBlocks desc";

        try {

            // Uses the instance repoID, not a parameter.
            int repoType = GetBackupRepositoryType(repoID);
            ArrayList<Integer> fullBackupIDs = new ArrayList();
            fullBackupIDs.clear();

            // For a rotated repository, restrict the query to the full backups on the current volume.
            if (repoType == 2) {

                // Type 2 repositories restrict the query to full backups whose directories exist
                // on the current volume.
                fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();

                StringBuilder fullBkpIdsInCurDrive = new StringBuilder();
                query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 and FBID in (";

                boolean addComma = false;
                for (int i = 0; i < fullBackupIDs.size(); i++) {

                    if (addComma) {
                        query = query + ", ?";
                    } else {
                        query = query + "?";
                        addComma = true;
                    }
                }

                log4j.info("fullBkpIdsInCurrentDrive:::" + fullBkpIdsInCurDrive);
                // With no full backup on the volume the list is "(NULL)", which matches no row.
                query = query + (fullBackupIDs.isEmpty() ? "NULL" : "") + ") group by cFID order by delBlocks desc";

            }

            log4j.info("GetBlockCountsAndCFID:::" + query);

            // Runs on subShardDBConn, so the sub-level connection must be open.
            PreparedStatement stmt = subShardDBConn.prepareStatement(query);

            if (repoType == 2) {
                int index = 1;
                for (int i = 0; i < fullBackupIDs.size(); i++) {
                    stmt.setInt(index++, fullBackupIDs.get(i));
                }
            }
            rSet = stmt.executeQuery();
            // Rows are read only when the main database is not MySQL; for MySQL the map stays
            // empty.
            if (m_iMainDBType != MYSQL_MAIN_DATABASE) {

                while (rSet.next()) {
                    Integer cFID = rSet.getInt("cFID");
                    Integer totalBlocks = rSet.getInt("totBlocks");
                    Double deletedBlocks = 0.0;
                    try {
                        deletedBlocks = rSet.getDouble("delBlocks");
                    } catch (ClassCastException e) {
                        // Fallback for drivers whose sum value getDouble rejects with
                        // ClassCastException.
                        Integer delBlocks = rSet.getInt("delBlocks");
                        deletedBlocks = delBlocks.doubleValue();
                    }

                    Map<Integer, Double> blockDetails = new TreeMap<Integer, Double>();
                    blockDetails.clear();
                    // Each chunk maps to a one-entry map from total count to deleted count: chunk
                    // 12 with 100 rows and 30 deleted becomes 12 -> {100 -> 30.0}. The outer
                    // TreeMap orders by chunk ID, not by the query's delBlocks order.
                    blockDetails.put(totalBlocks, deletedBlocks);
                    chunkFileDetails.put(cFID, blockDetails);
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
        } catch (SQLException e) {
            log4j.error("Error while fetching block counts from BLOCK_SEEK_POS" + query);
            e.printStackTrace();
            // Any query error returns an empty map.
            chunkFileDetails.clear();
        }

        return chunkFileDetails;
    }

    public long GetTotalBlockCountForDB() {
        String query = " select count(*) as blockCount from BLOCK_SEEK_POS where sBID > -1";
        // SQLite shards count RECOVERY_META_DATA rows with BIDX above -1 instead of BLOCK_SEEK_POS
        // rows with sBID above -1.
        if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
            query = "select count(*) as blockCount from RECOVERY_META_DATA where BIDX > -1";
        }
        long toRet = 0;
        try {
            PreparedStatement stmt = subShardDBConn.prepareStatement(query);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                toRet = rSet.getLong("blockCount");
            }
            log4j.info("GetTotalBlockCountForDB : toRet1 = " + toRet);
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("GetTotalBlockCountForDB Query Error : " + e.getMessage());
        }
        log4j.info("GetTotalBlockCountForDB : toRet2 = " + toRet);
        return toRet;
    }

    public void CleanAllDeletedBlocks(int sCFID, String chunkType) {
        String tableName = "BLOCK_SEEK_POS";
        // SQLite shards keep no deleted markers, so there is nothing to purge.
        if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
            System.out.println("CleanAllDeletedBlocks is returning by not doing anything :" + sCFID);
            return;
        } else if (chunkType.equals(".bdm")) {
            tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";
        } else if (chunkType.equals(".fbm")) {
            tableName = "FULL_BACKUP_CHUNK_DETAILS";
        }
        String delQuery = "delete from " + tableName + " where CFID = ? and ISDEL =1";
        System.out.println("Removing entry ::" + delQuery + ":::" + chunkType);

        try {
            PreparedStatement stmt = subShardDBConn.prepareStatement(delQuery);
            int index = 1;
            stmt.setInt(index++, sCFID);
            stmt.executeUpdate();
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            String error = "Error while cleaning all deleted blocks from " + tableName + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    public String GetValidBlockSeekPosQuery(int cFID, boolean includeSpos) {
        try {
            log4j.info("After entering valid block seek pos::" + cFID);
            String getValidBlockSeekPosQuery = "";
            // The block list comes from RECOVERY_META_DATA on the sub-shard connection, but the
            // returned query runs on the chunk database, a different file. The pairs are therefore
            // written into the query text instead of joined.
            String getValidBlockQuery = "SELECT * FROM RECOVERY_META_DATA WHERE CFID=?";
            PreparedStatement getValidBlockPreparedStat;
            getValidBlockPreparedStat = subShardDBConn.prepareStatement(getValidBlockQuery);
            int index = 1;
            getValidBlockPreparedStat.setInt(index++, cFID);
            rSet = getValidBlockPreparedStat.executeQuery();
            StringBuilder getValidBlockSPos = new StringBuilder();
            while (rSet.next()) {
                int bidx = rSet.getInt("BIDX");
                int l_iFileVersionID = rSet.getInt("FILE_VERSION_ID");
                // Builds a comma-separated VALUES list: rows (5,100) and (7,101) give
                // (5,100),(7,101). The values are ints, so only digits, minus signs and
                // punctuation enter the SQL.
                if (getValidBlockSPos.length() > 0) {
                    getValidBlockSPos.append(",");
                    getValidBlockSPos.append("(");
                    getValidBlockSPos.append(Integer.toString(bidx));
                    getValidBlockSPos.append(",");
                    getValidBlockSPos.append(Integer.toString(l_iFileVersionID));
                    getValidBlockSPos.append(")");
                } else {
                    getValidBlockSPos.append("(");
                    getValidBlockSPos.append(Integer.toString(bidx));
                    getValidBlockSPos.append(",");
                    getValidBlockSPos.append(Integer.toString(l_iFileVersionID));
                    getValidBlockSPos.append(")");
                }
            }
            if (getValidBlockSPos.length() > 0) {
                // With includeSpos the caller binds cFID and the start and end offsets; without it
                // only cFID. No rows return an empty query, which callers treat as no blocks; an
                // SQLException returns null.
                getValidBlockSeekPosQuery = " SELECT sPos, bidx, FILE_VERSION_ID  FROM CHUNK_META_DATA WHERE cFID =? AND sPos >=? AND sPos <=? AND (bidx,file_version_id) IN ( values " + getValidBlockSPos.toString() + " ) order by sPos asc ";
                if (!includeSpos) {
                    getValidBlockSeekPosQuery = " SELECT sPos, bidx, FILE_VERSION_ID  FROM CHUNK_META_DATA WHERE cFID =? AND (bidx,file_version_id) IN ( values " + getValidBlockSPos.toString() + " ) order by sPos asc ";
                }
            } else {
                log4j.info("There is no block found for the chunk file id."
                        + "Hence returning empty query.");
            }
            System.out.println("getValidBlockSeekPosQuery " + getValidBlockSeekPosQuery + "\n");
            log4j.info("getValidBlockSeekPosQuery" + getValidBlockSeekPosQuery + "\n");
            if (rSet != null) {
                rSet.close();
            }
            if (getValidBlockPreparedStat != null) {
                getValidBlockPreparedStat.close();
            }
            return getValidBlockSeekPosQuery;
        } catch (SQLException e) {
            System.err.println("Error While getting valid block query: " + e.getMessage());
            log4j.error("Error closing the prepared statement: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<Pair<Double, Integer>> GetSeekPosSetWithFileVersionID(int cFID,
            int startOffset, int endOffset, int isDel, int isDup) {
        ArrayList SeekPosList = new ArrayList();
        SeekPosList.clear();
        PreparedStatement getSeekPosPreparedStat = null;
        try {
            String getSeekPosQuery = " select sPos from BLOCK_SEEK_POS WHERE cFID =? and isDel =? and sPos >=? and sPos <=? order by sPos asc ";
            // The rebuild flow on a SQLite shard reads valid blocks from the original chunk
            // database; otherwise BLOCK_SEEK_POS is read on the sub-shard connection.
            if ((blockMetaDataDBType == SQLITE_SHARD_DATABASE) && m_isNewDb) {
                getSeekPosQuery = GetValidBlockSeekPosQuery(cFID, true);
                if (getSeekPosQuery.isEmpty()) {
                    log4j.info("There is no block found for the chunk file id."
                            + "Hence returning empty SeekPosList.");
                    return SeekPosList;
                }
                getSeekPosPreparedStat = chunkDBConnForOriDb.prepareStatement(getSeekPosQuery);
            } else {
                getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            }


            int index = 1;

            getSeekPosPreparedStat.setInt(index++, cFID);
            // The valid block query of the new SQLite database has no isDel placeholder, so
            // binding it only for the BLOCK_SEEK_POS query keeps the later positions aligned.
            if (!((blockMetaDataDBType == SQLITE_SHARD_DATABASE) && m_isNewDb)) {
                getSeekPosPreparedStat.setInt(index++, isDel);
            }
            getSeekPosPreparedStat.setInt(index++, startOffset);
            getSeekPosPreparedStat.setInt(index++, endOffset);

            log4j.info("getSeekPosQuery::" + getSeekPosQuery + ":" + cFID + ":" + isDel + ":"
                    + startOffset + ":" + endOffset);

            rSet = getSeekPosPreparedStat.executeQuery();
            while (rSet.next()) {
                // Each pair holds a row's sPos and FILE_VERSION_ID, in ascending sPos order.
                SeekPosList.add(new Pair<Double, Integer>(rSet.getDouble("sPos"), rSet.getInt("FILE_VERSION_ID")));
            }
        } catch (SQLException ex) {
            log4j.error("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID
                    + ":error:" + ex.getMessage(), ex);
            ex.printStackTrace();
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        } finally {
            // Closes the statement and the shared rSet whether or not the query succeeded.
            CleanUpResources(getSeekPosPreparedStat, rSet);
        }

        log4j.info("SeekPosList :: " + SeekPosList.size());
        return SeekPosList;
    }

    public ArrayList<Double> GetSeekPosSet(int cFID, int startOffset, int endOffset,
            int isDel, int isDup) {
        ArrayList SeekPosList = new ArrayList();
        SeekPosList.clear();
        PreparedStatement getSeekPosPreparedStat = null;
        try {
            // Same query choice as GetSeekPosSetWithFileVersionID; only the first column, sPos, is
            // collected, so either query shape works.
            String getSeekPosQuery = " select sPos from BLOCK_SEEK_POS WHERE cFID =? and isDel =? and sPos >=? and sPos <=? order by sPos asc ";
            if ((blockMetaDataDBType == SQLITE_SHARD_DATABASE) && m_isNewDb) {
                getSeekPosQuery = GetValidBlockSeekPosQuery(cFID, true);
                if (getSeekPosQuery.isEmpty()) {
                    log4j.info("There is no block found for the chunk file id."
                            + "Hence returning empty SeekPosList.");
                    return SeekPosList;
                }
                getSeekPosPreparedStat = chunkDBConnForOriDb.prepareStatement(getSeekPosQuery);
            } else {
                getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            }


            int index = 1;

            getSeekPosPreparedStat.setInt(index++, cFID);
            if (!((blockMetaDataDBType == SQLITE_SHARD_DATABASE) && m_isNewDb)) {
                getSeekPosPreparedStat.setInt(index++, isDel);
            }
            getSeekPosPreparedStat.setInt(index++, startOffset);
            getSeekPosPreparedStat.setInt(index++, endOffset);

            rSet = getSeekPosPreparedStat.executeQuery();
            while (rSet.next()) {
                SeekPosList.add(rSet.getDouble(1));
            }
        } catch (SQLException ex) {
            log4j.error("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID
                    + ":error:" + ex.getMessage(), ex);
            ex.printStackTrace();
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        } finally {
            CleanUpResources(getSeekPosPreparedStat, rSet);
        }

        return SeekPosList;
    }

    public void UpdateBulkForTheBlock(String dbNm, int isDel, double skPos, double newSkPos,
            int isDupl, int cFID) {
        try {
            int index = 1;
            PreparedStatement preparedStatement;
            // Parameter order differs by branch. MySQL non-duplicate binds sPos, sSpos, cFID,
            // isDel and old sPos. SQLite binds sPos, cFID and old sPos. The duplicate branch binds
            // sSpos, cFID, isDel and old sPos on every layout.
            if (isDupl == 0) {
                // Non-duplicate: moves the block from skPos to newSkPos. Example: a block at 4096
                // compacted to 1024 gets sPos 1024, and in BLOCK_SEEK_POS also sSpos 1024.
                String updateNewSposQuery = " update BLOCK_SEEK_POS set sPos=?, sSpos=?"
                        + " where cFID =? and isDel =? and sPos =?";
                // The SQLite layout updates CHUNK_META_DATA through the chunk database connection
                // (the original chunk database in new-database mode), not the sub-shard connection.
                if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
                    updateNewSposQuery = "update CHUNK_META_DATA set sPos=?"
                            + " where cFID =? and sPos =?";
                    preparedStatement = (m_isNewDb ? chunkDBConnForOriDb : chunkDBConn).prepareStatement(updateNewSposQuery);
                } else {
                    preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
                }
                preparedStatement.setDouble(index++, newSkPos);
            } else {
                String updateNewSposQuery = " update BLOCK_SEEK_POS set isDel = -1, sSpos=?"
                        + " where cFID =? and isDel =? and sPos =?";
                // Duplicate: marks the row with isDel -1 and stores the new position in sSpos,
                // while sPos keeps the old one.
                preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
            }
            // For the BLOCK_SEEK_POS queries this fills sSpos, or in the non-duplicate case the
            // second slot after sPos, with the same new position.
            if (blockMetaDataDBType != SQLITE_SHARD_DATABASE || isDupl != 0) {
                preparedStatement.setDouble(index++, newSkPos);
            }
            preparedStatement.setInt(index++, cFID);
            if (blockMetaDataDBType != SQLITE_SHARD_DATABASE || isDupl != 0) {
                preparedStatement.setInt(index++, isDel);
            }
            preparedStatement.setDouble(index++, skPos);
            int rowCount = preparedStatement.executeUpdate();
            // A missing row only produces a warning; the vacuum continues.
            if (rowCount == 0) {
                log4j.warn("Zero rows updated with new offsets in BLOCK_SEEK_POS :cFID:"
                        + cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos);
            }
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException ex) {
            String error = "Error while updating new offsets in BLOCK_SEEK_POS :cFID:"
                    + cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos + ":error"
                    + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();

            throw new RuntimeException(error);
        }
    }
	
	public void InsertValidBlocksToNewDB(int CFID,int BIDX,double SPOS,int BLEN,int MDLEN,int CRTYPE,int ABLEN , int a_iFileVersionID , String BLK_CHKSUM) {
		PreparedStatement queryPreparedStat = null;
		try {
			int insertStatus = 0;
			String insertQuery = "INSERT INTO CHUNK_META_DATA VALUES(?,?,?,?,?,?,?,?,?)";
			// CreateNewChunkDBConnAndTable must have opened the temp database first.
			queryPreparedStat = chunkDBConnForNewDb.prepareStatement(insertQuery);
			int index = 1;
			// The bind order differs from the parameter order. The positional insert needs the
			// table's columns in this order: FILE_VERSION_ID, CFID, BIDX, SPOS, BLEN, MDLEN,
			// CRTYPE, ABLEN and the checksum.
			queryPreparedStat.setInt(index++, a_iFileVersionID);
			queryPreparedStat.setInt(index++, CFID);
			queryPreparedStat.setInt(index++, BIDX);
			queryPreparedStat.setDouble(index++, SPOS);
			queryPreparedStat.setInt(index++, BLEN);
			queryPreparedStat.setInt(index++, MDLEN);
			queryPreparedStat.setInt(index++, CRTYPE);
			queryPreparedStat.setInt(index++, ABLEN);
			queryPreparedStat.setString(index++, BLK_CHKSUM);

			log4j.info("Insert operation successful.");
			log4j.info("a_iFileVersionID: " + a_iFileVersionID + ", CFID: " + CFID + ", BIDX: " + BIDX + ", SPOS: " + SPOS + ", BLEN: " + BLEN + ", MDLEN: " + MDLEN + ", CRTYPE: " + CRTYPE + ", ABLEN: " + ABLEN + ", BLK_CHKSUM:"+BLK_CHKSUM);
			// The statement is bound before this check but only executed when the new chunk
			// database file exists; otherwise insertStatus stays 0 and the exception below is
			// raised, then caught, logged with every field and rethrown.
			if (Files.exists(Paths.get(m_chunkNameForNewDb))) {
				insertStatus = queryPreparedStat.executeUpdate();
			} else {
				System.out.println("New file does not exist: " + m_chunkNameForNewDb);
				log4j.error("New file does not exist: " + m_chunkNameForNewDb);
			}

			if (queryPreparedStat != null) {
				queryPreparedStat.close();
				queryPreparedStat = null;
			}

			// executeUpdate returns the affected row count, so 0 means either the row was not
			// written or the target file was missing. The catch below logs the failure and
			// rethrows it to the caller.
			if (insertStatus == 0) {
				throw new RuntimeException("Error in While inserting valid blocks for CFID :" + CFID);
			}

		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			 log4j.error("Error : " + e.getMessage());
			    log4j.error("a_iFileVersionID : " + a_iFileVersionID);
			    log4j.error("CFID : " + CFID);
			    log4j.error("BIDX : " + BIDX);
			    log4j.error("SPOS : " + SPOS);
			    log4j.error("BLEN : " + BLEN);
			    log4j.error("MDLEN : " + MDLEN);
			    log4j.error("CRTYPE : " + CRTYPE);
			    log4j.error("ABLEN : " + ABLEN);
			    log4j.error("BLK_CHKSUM : " + BLK_CHKSUM);
			throw new RuntimeException("Error in While inserting valid blocks for CFID :" + CFID + ":error:" + e.getMessage());
		}
	}
	
	public void UpdateBDMFBMSeekPos(String tableName, int cFID, double skPos, double newSkPos){
		try{
			int index=1;	
			// tableName is concatenated into the SQL, so only the fixed names from
			// GetCorrespondingCollection belong here. Rows still at isDel 0 get the new position
			// and are marked -1.
			String updateNewSposQuery = " update " + tableName+" set sPos=?, isDel =-1 where cFID =? and isDel =? and sPos =?";
			PreparedStatement preparedStatement = shardDBConn.prepareStatement(updateNewSposQuery);		
		preparedStatement.setDouble(index++, newSkPos);
		preparedStatement.setInt(index++, cFID);
		preparedStatement.setInt(index++, 0);
		preparedStatement.setDouble(index++, skPos);
		preparedStatement.executeUpdate();
		
		if (preparedStatement != null){
			preparedStatement.close();
			preparedStatement = null;
		   }
		}catch (SQLException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Error while updating new offsets in " + tableName + " :cFID:" + cFID + ":error:" + ex.getMessage());
		}
	}
	
	public void BeginTransaction() {
		try {
			// Autocommit is turned off on the three connections a vacuum writes through.
			// chunkDBConn and chunkDBConnForOriDb are not included, so updates made on them commit
			// at once.
			if (shardDBConn != null)
				shardDBConn.setAutoCommit(false);
			
			if (subShardDBConn != null)
				subShardDBConn.setAutoCommit(false);
			
			if (chunkDBConnForNewDb != null)
				chunkDBConnForNewDb.setAutoCommit(false);
	    } catch (Exception e) {
			String error = "Error while beginning transaction :" + e.getMessage();
			log4j.error(error);
			e.printStackTrace();
			throw new RuntimeException(error);
	    }
	}
	
	/**
	 * Commits the connections one after another, so the transaction is not atomic across them. If
	 * a later commit fails, the earlier ones are already committed, and the rollback called from
	 * the catch only undoes the connections that have not committed yet; the failure is then
	 * rethrown to the caller.
	 */
	public void EndTransaction() {
		try {
			if(shardDBConn != null){
				shardDBConn.commit();
				shardDBConn.setAutoCommit(true);
			}
			if (subShardDBConn != null) {
				subShardDBConn.commit();
				subShardDBConn.setAutoCommit(true);
			}
			if (chunkDBConnForNewDb != null) {
				chunkDBConnForNewDb.commit();
				chunkDBConnForNewDb.setAutoCommit(true);
			}
	    } catch (Exception e) {
	    	log4j.error("Error while ending transaction so calling rollback transaction:"+e.getMessage() );
	    	RollBackTransaction();
	    	e.printStackTrace();     
	    	throw new RuntimeException("Error while ending transaction :" + e.getMessage());
		}
	}

	public void RollBackTransaction() {
		try {
			// The first failing rollback ends the method, and the connections after it are neither
			// rolled back nor returned to autocommit; the error is only logged. A connection
			// already back in autocommit, as after a partial EndTransaction, makes rollback throw.
			if(shardDBConn != null){
				shardDBConn.rollback();
				shardDBConn.setAutoCommit(true);
			}
			if (subShardDBConn != null) {
				subShardDBConn.rollback();
				subShardDBConn.setAutoCommit(true);
			}
			if (chunkDBConnForNewDb != null) {
				chunkDBConnForNewDb.rollback();
				chunkDBConnForNewDb.setAutoCommit(true);
			}
	    } catch (Exception e) {
	    	log4j.error("Error while doing rollback transaction :"+ e.getMessage() );
	    	e.printStackTrace();     
		}
	}
	//will return the repository type
	public int GetBackupRepositoryType(int repoId) {
		System.out.println("GetBackupRepositoryType:::Java:::");
		// -1 when the repository has no row or the query fails. Type 2 makes other methods apply
		// rotated-volume handling.
		int repoType = -1;
		try {
			String query = "select REPOSITORY_TYPE from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, repoId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				repoType = resultSet.getInt("REPOSITORY_TYPE");
				System.out.println("RepoId:::"+repoId+":::RepoType:::"+repoType);
			} 
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			String error = "Error while fetching REPOSITORY_TYPE from repoId:"+repoId+":error:"+e.getMessage();
			log4j.error(error);
			e.printStackTrace();
		}
		return repoType;
	}
	
	//will return the repository path to which backup is taken
		public String GetRepoBackupPath(int repoId) {
			log4j.info("GetRepoBackupPath:::Java:::"+repoId);
			// Empty when the repository has no path row or the query fails.
			String repoPath = "";
			try {
				String query = "SELECT REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS where REPOSITORY_ID = ?";
				PreparedStatement preparedStatement = conn.prepareStatement(query);
				preparedStatement.setInt(1, repoId);
				ResultSet resultSet = preparedStatement.executeQuery();
				if (resultSet.next()) {
					repoPath = resultSet.getString("REPOSITORY_BACKUP_PATH");
					log4j.info(":::RepoPath::: " + repoPath);
				} 
				resultSet.close();
				preparedStatement.close();
			} catch (SQLException e) {
				log4j.error("Error while fetching repository backup path :repoID:"+repoId+":error:"+e.getMessage());
				e.printStackTrace();			
			}
			return repoPath;
		}
	
	public String GetRepoBackupPathWithVolumeId(int a_iRepoVolumeID) {
		log4j.info("GetRepoBackupPathWithVolumeId:::Java:::"+a_iRepoVolumeID);
		String repoPath = "";
		try {
			// Looks the path up by repository volume ID rather than by repository ID.
			String query = "select REPOSITORY_BACKUP_PATH from SG_REPOSITORY_PATH_DETAILS where REPO_VOLUME_ID=?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, a_iRepoVolumeID);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				repoPath = resultSet.getString("REPOSITORY_BACKUP_PATH");
				log4j.info(":::RepoPath::: " + repoPath);
			}
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			log4j.error("Error while fetching repository backup path :repoID:"+a_iRepoVolumeID+":error:"+e.getMessage());
			e.printStackTrace();			
		}
		return repoPath;
	}

	public String ConstructActualRepoPath(int repoId,String relativeFilePath) {
		log4j.info("ConstructActualRepoPath::Java :: "+relativeFilePath);
		String actualFilePath = "";
		String rotatedRepoDrive = "";
		try {
			// An empty relative path is returned unchanged.
			if(relativeFilePath.isEmpty()) {
				return relativeFilePath;
			}
			String backupRepoPath = GetRepoBackupPath(repoId);
			// The drive part is everything before sgstorage in the repository path. Example:
			// E:\sgstorage\r1 gives E:\, so x\12.sgcf becomes E:\x\12.sgcf. Without sgstorage the
			// result stays empty.
			int index = backupRepoPath.indexOf("sgstorage");
			if (index != -1) {
				rotatedRepoDrive = backupRepoPath.substring(0, index);
				actualFilePath = rotatedRepoDrive + relativeFilePath;
			}
			// Unix drive folders get an extra separator: /mnt/d2/ with x/12.sgcf gives
			// /mnt/d2//x/12.sgcf.
			if (rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/")
					&& rotatedRepoDrive.compareTo("/") != 0) {
				rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
				actualFilePath = rotatedRepoDrive + "/" + relativeFilePath;
			} 
			log4j.info("backupRepoPath::::"+backupRepoPath+"::rotatedRepoDrive::"+rotatedRepoDrive);
			log4j.info("relativeFilePath::::"+relativeFilePath+"::actualFilePath::"+actualFilePath);
	 
		} catch(Exception e) {
			e.printStackTrace();
		}
		return actualFilePath;
	}
	
	public ArrayList<Integer>  GetFullBackupsUnderCurrentRotatedRepoVolume() {
		System.out.println("GetFullBackupsUnderCurrentRotatedRepoVolume:::Java::");
		ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>();
		try {
			//get the rotated repo ID from repoID
			int rotatedRepoID = GetGlobalRepoID(repoID);
			//currently running backup location
			String backupRepoPath = GetRepoBackupPath(repoID);
			//rotated repository location root drive
			GetRepoBackupPath(rotatedRepoID);
			// Both paths belong to the instance repoID.
			String rotatedRepoDrive = "";
			int index = backupRepoPath.indexOf("sgstorage");
			if (index != -1) {
				rotatedRepoDrive = backupRepoPath.substring(0, index);
			}
			if (rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/")
					&& rotatedRepoDrive.compareTo("/") != 0) {
				rotatedRepoDrive = rotatedRepoDrive.substring(0, rotatedRepoDrive.length());
			}
			System.out.println("RepoID:::"+repoID+"::backupRepoPath::"+backupRepoPath);
			System.out.println("RotatedRepoID:::"+rotatedRepoID+"::RotatedRepoDrive::"+rotatedRepoDrive);
			// get client and backup names under this repo so that we can construct the backup location using repository path
			String clientName ="";
			String backupName ="";
			TreeMap<String,String> backupClientMap = GetBackupAndClientNameUsingRepoID(repoID);
			if(backupClientMap.size() > 0 ) {
				backupName = backupClientMap.firstKey();
				clientName = backupClientMap.get(backupName);
				System.out.println("clientName:::"+clientName+"::backupName::"+backupName);
			}
			//constructing the backup location and checking it's existence
			TreeMap<Integer,String> fullBackupIDAndDirNames = GetFullBackupIDAndDirNames(clientName, backupName);
			for (Map.Entry<Integer, String> entry : fullBackupIDAndDirNames.entrySet()) {
				int fullBackupID = entry.getKey();
				String fullBackupDirName = entry.getValue();
				// Example: /mnt/d2/sgstorage/r1 with client c1, backup b1 and directory full_3 is
				// checked at /mnt/d2/sgstorage/r1/1/c1/b1/full_3/. Only full backups whose
				// directory exists are returned.
				String fullBackupLocation = backupRepoPath +  "/1/" + clientName + "/" + backupName + "/" + fullBackupDirName + "/";
				File fullBackupDir = new File(fullBackupLocation);
				boolean isFullBkpDirExists = fullBackupDir.exists();
				if(isFullBkpDirExists) {
					fullBackupIDs.add(fullBackupID);
				}
				System.out.println("FullBackupLocation:::"+fullBackupLocation+"::isFullBkpDirExists::"+isFullBkpDirExists);
			}	
		} catch(Exception e) {
			// Any failure returns the IDs found so far.
			e.printStackTrace();
		}
		return fullBackupIDs;
	}
	
	public int GetGlobalRepoID(int repoId) {
		System.out.println("GetGlobalRepoID:::Java:::");
		// -1 when no row matches or the query fails.
		int globalRepoID = -1;
		try {
			String query = "select GLOBAL_REPO_ID FROM SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, repoId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				globalRepoID = resultSet.getInt("GLOBAL_REPO_ID");
			} 
			resultSet.close();
			preparedStatement.close();
			System.out.println("RepoId:::"+repoId+":::GlobalRepoID:::"+globalRepoID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return globalRepoID;
	}
	
	public ArrayList<String> GetGUIDForVolumesUnderRotatedRepository(int rotatedRepoID) {
		System.out.println("GetGUIDForVolumesUnderRotatedRepository:::Java:::");
		ArrayList<String> rotRepoVolGuids = new ArrayList<String>();
		try {
			String query = "select VOLUME_GUID from ROTATED_REPOSITORY_VOLUME_DETAILS where REPOSITORY_ID = ?";
			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, rotatedRepoID);
			ResultSet resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				String volGuid = resultSet.getString("VOLUME_GUID");
				System.out.println("VolumeGUID:::"+volGuid);
				rotRepoVolGuids.add(volGuid);
			} 
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rotRepoVolGuids;
	}
	
	public TreeMap<Integer,String> GetFullBackupIDAndDirNames(String clientName, String backupName) {
		System.out.println("GetFullBackupIDAndDirNames::Java::");
		TreeMap <Integer,String> fullBackupIDAndDirNames = new TreeMap <Integer,String>();
		PreparedStatement stmt = null;
		try {
			// Sorted by full backup ID; a repeated ID keeps the last directory name.
			String query = "SELECT  FULL_BACKUP_ID, DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
			String conditionQuery = " WHERE CLIENT_NAME= ? AND BACKUP_NAME=?";
			query += conditionQuery;
			stmt = shardDBConn.prepareStatement(query);
			int index = 1;
			stmt.setString(index++, clientName);
			stmt.setString(index++, backupName);
			rSet = stmt.executeQuery();
			while(rSet.next()) {
					int fullBackupID = rSet.getInt("FULL_BACKUP_ID");
					String dirName = rSet.getString("DIRECTORY_NAME");
					fullBackupIDAndDirNames.put(fullBackupID, dirName);
					System.out.println("FullBackupID:::"+fullBackupID+":::dirName:::"+dirName);
				}
		} catch (Exception e) {
			log4j.error("Error while fetching full backup ID and directory names for clientName:" + clientName + ":backupName:" + backupName + ":error:" + e.getMessage(), e);
			e.printStackTrace();
		} finally {
			CleanUpResources(stmt, rSet);
		}
		return fullBackupIDAndDirNames;
	}

	public ArrayList<Integer> GetDistinctDeletedCFIDs() {
		// Collects chunk IDs with deleted blocks from two sources: BLOCK_SEEK_POS rows marked 1,
		// for non-SQLite shards only, and every chunk listed in MERGED_CHUNK_DETAILS.
		ArrayList<Integer> chunkFileList = new ArrayList<Integer>();
		boolean noDeletedBlocksFound = true;
		String query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1";
		try {
			ArrayList<Integer> fullBackupIDs = new ArrayList<Integer>();
			int repoType = GetBackupRepositoryType(repoID);
			boolean addComma = false;
			int i = 0;
			PreparedStatement stmt = null;			
				// For repository type 2, restrict the query to the full backups present
				// under the current rotated repository volume
			if (blockMetaDataDBType != SQLITE_SHARD_DATABASE) {
				// For repository type 2, the query gets one "?" per full backup found on the
				// current volume. If that list is empty, the SQL ends in "in (NULL)", which matches
				// no row.
				if (repoType == 2) {
					query = "select DISTINCT(CFID) from BLOCK_SEEK_POS where ISDEL=1 and FBID in (";
					fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();
					for (i = 0; i < fullBackupIDs.size(); i++) {
						if (addComma) {
							query = query + ", ?";
						} else {
							query = query + "?";
							addComma = true;
						}
					}
					query = query + (fullBackupIDs.isEmpty() ? "NULL" : "") + ")";
				}
				log4j.info("GetDistinctDeletedCFIDs :" + query);
				// Type 2 binds one full backup ID per placeholder, in list order.
				stmt = subShardDBConn.prepareStatement(query);
				if (repoType == 2) {
					int index = 1;
					for (int j = 0; j < fullBackupIDs.size(); j++) {
						stmt.setInt(index++, fullBackupIDs.get(j));
					}
				}

				rSet = stmt.executeQuery();
					
				while (rSet.next()) {
					Integer cFID = rSet.getInt("CFID");
					chunkFileList.add(cFID);
				}
				// Tells the second stage whether it must check for duplicates.
				if (chunkFileList.size() > 0){
					noDeletedBlocksFound = false;
				}
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}
				//constructing query again 
				PreparedStatement getDeletedCFIDStmt = null;
				// The full backup filter applies only when the list is non-empty, so SQLite shards
				// and volumes with no full backups read MERGED_CHUNK_DETAILS unfiltered.
				query = "select DISTINCT(CHUNK_FILE_ID) from MERGED_CHUNK_DETAILS";
				if (fullBackupIDs.size() > 0) {
					query = query + " where FULL_BACKUP_ID in (";
					addComma = false;
					for (i = 0; i < fullBackupIDs.size(); i++) {
						if (addComma) {
							query = query + ", ?";
						} else {
							query = query + "?";
							addComma = true;
						}
					}
					query = query + ")";
				}
				try {
					stmt = subShardDBConn.prepareStatement(query);
					if (fullBackupIDs.size() > 0) {
						int index = 1;
						for (int j = 0; j < fullBackupIDs.size(); j++) {
							stmt.setInt(index++, fullBackupIDs.get(j));
						}
					}
					rSet = stmt.executeQuery();
					while (rSet.next()) {
						Integer cFID = rSet.getInt("CHUNK_FILE_ID");
						log4j.info("cFID from DB having deleted blocks:" + cFID);
						// When the first stage found chunks, IDs already present are skipped, so
						// each chunk appears once. Example: stage one [4, 9] and merged [9, 11]
						// give [4, 9, 11].
						if(noDeletedBlocksFound){
							chunkFileList.add(cFID);
						}else{
							if (!chunkFileList.contains(cFID))
								chunkFileList.add(cFID);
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
			}catch (SQLException e) {
					String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:" + repoID
							+ ":Error:" + e.getMessage();
					log4j.info(error);
					e.printStackTrace();
					throw new RuntimeException(error);
				}
			
		} catch (SQLException e) {
			String error = "Error occurred while fetching all chunk files having deleted blocks:" + repoID + ":Error:"
					+ e.getMessage();
			log4j.info(error);
			e.printStackTrace();
			throw new RuntimeException(error);
		}
		return chunkFileList;
	}
	
	public Set<Integer> GetVacuumInterruptedCFIDs() {
		Set<Integer> interruptedCFIDs = new HashSet<Integer>();
		interruptedCFIDs.clear();
		try {
			// STATUS 1 to 5 counts as a vacuum that did not finish; 0, and 6 or more, do not.
			String Query = "SELECT CHUNK_FILE_ID from CHUNK_STAT_INFO WHERE STATUS > 0 and STATUS < 6";
			PreparedStatement stmt = shardDBConn.prepareStatement(Query);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				interruptedCFIDs.add(rSet.getInt("CHUNK_FILE_ID"));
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
			log4j.error("Error while fetching vacuum interrupted chunk files:error:"+ex.getMessage());
			ex.printStackTrace();
		}
		return interruptedCFIDs;
	}

	public String GetCorrespondingCollection(String chunkName) {
		String tableName = "";
		// Matched by substring, not suffix: .sgcf goes to the block table (CHUNK_META_DATA for
		// SQLite shards), .fbm to full backup details, and every other name, .bdm included, to
		// directory details.
		if (chunkName.contains(".sgcf")) {
			tableName = "BLOCK_SEEK_POS";
			if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
				tableName = "CHUNK_META_DATA";
			}
		} else if (chunkName.contains(".fbm")) {
			tableName = "FULL_BACKUP_CHUNK_DETAILS";
		} else {
			tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";
		}
		return tableName;
	}

	public long GetDeletedBlockCount(String chunkName, Integer cFID) {
		Integer delBlockCount = 0;
		String tableName = GetCorrespondingCollection(chunkName);
		String query = "";
		// == compares references. It holds because GetCorrespondingCollection returns these same
		// literals, which Java interns; a string built at runtime would fail the test.
		if (tableName == "BLOCK_SEEK_POS")
			query = "select count(1) as delBlockCount from " + tableName
					+ " where CFID=? and ISDEL=1";
		else
			query = "select count(1) as delBlockCount from " + tableName
					+ " where CFID=?";

		try {
			PreparedStatement stmt = null;
			// SQLite shards keep no isDel markers, so only merged counts are added for them.
			if(blockMetaDataDBType!=SQLITE_SHARD_DATABASE) {
				if(tableName == "BLOCK_SEEK_POS")
					stmt = subShardDBConn.prepareStatement(query);
				else
					stmt = shardDBConn.prepareStatement(query);

				int index=1;
				stmt.setInt(index++, cFID);
				rSet = stmt.executeQuery();
				if (rSet.next()) {
					delBlockCount = rSet.getInt("delBlockCount");
				}

				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}
			else {
				log4j.info("Skip querying isDel block count as we are not marking isDel in SQLite DB");
			}

			log4j.info("Deleted block count from BLOCK_SEEK_POS :" + delBlockCount);
			// Adds blocks already removed by merges. Example: 12 marked rows plus 30 merged give
			// 42; with no merged rows the NULL sum reads as 0.
			query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID=?";
			try {
				stmt = subShardDBConn.prepareStatement(query);
				int index=1;
				stmt.setInt(index++, cFID);
				rSet = stmt.executeQuery();
				if (rSet.next()) {
					Integer deletedBlocks = 0;
					try {
						deletedBlocks = rSet.getInt("delBlocks");
					}
					catch (ClassCastException e)
					{
						String error = "Error while getting deleted block count from resultset :" +e.getMessage();
						log4j.error(error);
						throw new RuntimeException(error);
					}
					log4j.info("cFID:" + cFID + ":Deleted count from MERGED_CHUNK_DETAILS table:" + deletedBlocks);
					delBlockCount += deletedBlocks;
				}

				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:"
						+ repoID + "CFID:" + cFID + ":Error:" + e.getMessage();
				log4j.info(error);
				e.printStackTrace();
				throw new RuntimeException(error);
			}
		} catch (SQLException e) {
			String error = "Error occurred while fetching deleted block count for CFID:"
					+ cFID + ":Error:" + e.getMessage();
			log4j.info(error);
			e.printStackTrace();
			throw new RuntimeException(error);
		}
		return delBlockCount;
	}

	public long GetTotalBlockCount(String chunkName, Integer cFID) {
		Integer totBlockCount = 0;
		String tableName = GetCorrespondingCollection(chunkName);
		String query = "select count(1) as totBlockCount from " + tableName
				+ " where CFID=?";

		try {
            PreparedStatement stmt = null;
            // Connection by table: BLOCK_SEEK_POS on the sub-shard, CHUNK_META_DATA on the chunk
            // database of the current flow, and the other tables on the shard.
            if(tableName == "BLOCK_SEEK_POS")
                stmt = subShardDBConn.prepareStatement(query);
            else if(tableName == "CHUNK_META_DATA") {
                if (m_isNewDb)
                    stmt = chunkDBConnForOriDb.prepareStatement(query);
                else
                    stmt = chunkDBConn.prepareStatement(query);
            } else
                stmt = shardDBConn.prepareStatement(query);

            int index=1;
			stmt.setInt(index++, cFID);
			rSet = stmt.executeQuery();
			if (rSet.next()) {
				totBlockCount = rSet.getInt("totBlockCount");
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			log4j.info("cFID:" + cFID + ":Total block count from BLOCK_SEEK_POS table:" + totBlockCount);
			// For non-SQLite shards, merged blocks are added back to the total: 500 rows plus 30
			// merged give 530.
			if(blockMetaDataDBType!=SQLITE_SHARD_DATABASE) {
				query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID=?";
				try {
					stmt = subShardDBConn.prepareStatement(query);
					index=1;
					stmt.setInt(index++, cFID);
					rSet = stmt.executeQuery();
					if (rSet.next()) {
						Integer deletedBlocks = 0;
						try {
							deletedBlocks = rSet.getInt("delBlocks");
						}
						catch (ClassCastException e)
						{
							String error = "Error while getting deleted block count from resultset cFID:" + cFID + ":" +e.getMessage();
							log4j.error(error);
							throw new RuntimeException(error);
						}
						log4j.info("cFID:" + cFID + ":Deleted count from MERGED_CHUNK_DETAILS table:" + deletedBlocks);
						totBlockCount += deletedBlocks;
					}

					if (rSet != null) {
						rSet.close();
						rSet = null;
					}
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
				} catch (SQLException e) {
					String error = "Error occurred while fetching deleted block count from MERGED_CHUNK_DETAILS:" +
							"CFID:" + cFID + ":" + repoID + ":Error:" + e.getMessage();
					log4j.info(error);
					e.printStackTrace();
					throw new RuntimeException(error);
				}
			}

		} catch (SQLException e) {
			String error = "Error occurred while fetching total block count for CFID:" + cFID + ":Error:" + e.getMessage();
			log4j.info(error);
			e.printStackTrace();
			throw new RuntimeException(error);
		}
		return totBlockCount;
	}

    /**
     * Defaults to POSTGRES_SHARD_DATABASE when no row matches or the query fails; SQLException is
     * only printed, never rethrown.
     */
    public int GetCloudConnection(String backupName, String clientName){
        int db_type = POSTGRES_SHARD_DATABASE;
        try
        {
            // Keyed by backup name and client name.
            String query = "SELECT DB_TYPE from BACKUP_LEVEL_DBTYPE where BACKUP_NAME=? AND CLIENT_NAME=?";
            PreparedStatement stmt = conn.prepareStatement(query);
            int index=1;
            stmt.setString(index++, backupName);
            stmt.setString(index++, clientName);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                db_type = rSet.getInt("DB_TYPE");
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch(SQLException ex) {
            ex.printStackTrace();
        }
        System.out.println("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::"+clientName+":::backupname:::"+backupName+":::Dbtype :::"+db_type);
        log4j.info("@@@@@@@@@@@@@@@@ New DB Connection @@@@@@ Clientname ::::"+clientName+":::backupname:::"+backupName+":::Dbtype :::"+db_type);
        return db_type;
    }

	public boolean DeleteFromCloudUploadFileMaster(int backupGrpID) {
        // true whenever the delete runs, including when no row matched.
        boolean retVal = false;
        String query = "DELETE FROM CLOUD_UPLOAD_FILE_MASTER WHERE SG_GROUP_ID =?";
        try {
                PreparedStatement stmt = conn.prepareStatement(query);
                int index=1;
                stmt.setInt(index++, backupGrpID);
                stmt.executeUpdate();

                if (stmt != null) {
                        stmt.close();
                        stmt = null;
                }
                retVal = true;
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("Error while executing delete query of Cloud upload file master::"+ e.getErrorCode() + "::" + e.getMessage());
            log4j.error(e.getStackTrace());
        }
        return retVal;
	}
	
	public int DeleteFromCloudFileMaster(String localFileName) {
		int retVal=0;
		String query = "DELETE FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME=?";
        try {
        	if (log4j != null){
				log4j.info("Delete from CloudUploadFileMaster:: " + query +"::FileName::"+localFileName);
        	}
                PreparedStatement stmt = conn.prepareStatement(query);
                int index=1;
                stmt.setString(index++, localFileName);                
            	retVal = stmt.executeUpdate();
               	
                if (stmt != null) {
                        stmt.close();
                        stmt = null;
                }
        } catch (SQLException e) {
			System.out.println("Error while executing delete query of Cloud upload file master");
            e.printStackTrace();
			if (log4j != null){
				log4j.error("Error while executing delete query of Cloud upload file master::"+ e.getErrorCode()+ "::" +e.getMessage());
				log4j.error(e.getStackTrace());
			}
			
			// On failure the connection is checked. If it was closed and reopened, the delete is
			// retried by recursion, and each further failure repeats this only while reconnects
			// succeed.
			boolean isConnReEstablished = CheckAndUpdateConnection();
			if (isConnReEstablished)
				retVal = DeleteFromCloudFileMaster(localFileName);
        }
		return retVal;
	}


    public ArrayDeque<UploadDetails> GetDetailsFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int id, int status, int isImmutabilityEnabled) {
        ArrayDeque<UploadDetails> uploadDetailsArray = new ArrayDeque<UploadDetails>();
        int index=1;
        boolean isCluster = false;
        PreparedStatement preparedStatement = null;
		// Waiting (0) and local-delete-failed (4) rows are always fetched; a non-zero status adds
		// one more value.
		String query = "SELECT * FROM CLOUD_UPLOAD_FILE_MASTER WHERE (UPLOAD_STATUS=? OR UPLOAD_STATUS=?";
		if(status != 0 ) {
			query = query + " OR UPLOAD_STATUS=?";
		}

		query = query + ") AND GLOBAL_REPO_ID=?";
        // Cluster filtering needs the enable flag and both IDs other than -1.
        if (isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1) {
                query = query + " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
                isCluster=true;
        }
        // A positive id pages past rows already handed out.
        if (id > 0)
        	query = query + " AND ID>?";

        // At most 1000 rows, ascending ID, positive size only. The binds below follow exactly this
        // clause order.
        query = query + " AND DATA_CONTEXT = ? AND FILE_SIZE > 0 ORDER BY ID ASC LIMIT 1000";
        try {
                preparedStatement = conn.prepareStatement(query);
                preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
                preparedStatement.setInt(index++, UPLOAD_STATUS.DELETION_FROM_LOCAL_CACHE_FAILED.ordinal());
				if (status != 0) {
					preparedStatement.setInt(index++, status);
				}
                preparedStatement.setInt(index++, globalRepoID);
                if (isCluster) {
                	preparedStatement.setInt(index++, clusterID);
                	preparedStatement.setInt(index++, subDomainID);
                }
                if (id > 0) {
	            	preparedStatement.setInt(index++, id);
                }
				// Only the local cache context is fetched.
				preparedStatement.setInt(index++, DATA_CONTEXT_LOCAL_CACHE);
				rSet = preparedStatement.executeQuery();
        } catch (SQLException e) {
			System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage() + "::query::" + query);
            e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage() + "::query::" + query );
            log4j.error(e.getStackTrace());
        }

        try {
            if (rSet != null) {
                while(rSet.next()) {
                    UploadDetails uploadDetails = new UploadDetails();
                    uploadDetails.localFileName = rSet.getString("LOCAL_FILE_NAME");
                    uploadDetails.s3FileKey = rSet.getString("CLOUD_FILE_KEY");
                    uploadDetails.keepLocal = rSet.getInt("KEEP_LOCAL");
                    uploadDetails.uploadType = rSet.getInt("UPLOAD_TYPE");
                    uploadDetails.clusterID = rSet.getInt("CLUSTER_ID");
                    uploadDetails.subDomainID = rSet.getInt("SUB_DOMAIN_ID");
                    uploadDetails.sgGroupID = rSet.getInt("SG_GROUP_ID");
                    uploadDetails.ID = rSet.getInt("ID");
                    uploadDetails.uploadStatus = rSet.getInt("UPLOAD_STATUS");
                    uploadDetails.m_expirationTime = rSet.getLong("ADDED_TIME");
					uploadDetails.fileSize = rSet.getLong("FILE_SIZE");
					uploadDetails.dataContext = rSet.getInt("DATA_CONTEXT");
					uploadDetails.dataSrcName = uploadDetails.localFileName;
                    uploadDetailsArray.add(uploadDetails);
                }
                rSet.close();
                rSet = null;
            }
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + e.getMessage());
        } catch (Throwable th) {
            th.printStackTrace();
            log4j.error("Error faced while getting the details from resultSet in GetDetailsFromCloudFileMaster::" + th.getMessage());
        }

        if(!uploadDetailsArray.isEmpty())
        {
			// The batch's first and last IDs bound the status update, which moves waiting rows in
			// that ID range to queued. Example: fetching rows 101 to 350 updates waiting rows with
			// IDs 101 to 350.
			int firstIDVal = uploadDetailsArray.getFirst().ID;
			int lastIDVal = uploadDetailsArray.getLast().ID;

			log4j.info("UploadDetailsArray is not empty.So, updating the upload status for globalRepoID::" + globalRepoID
					+ "::queueSize:" + uploadDetailsArray.size()
					+ "::firstIDVal:" + firstIDVal
					+ "::lastIDVal:" + lastIDVal);

			int numberOfRowsUpdated = UpdateUploadStatusForQueuedChunkFiles(isClusterEnabled, clusterID, subDomainID, globalRepoID, firstIDVal, lastIDVal, isImmutabilityEnabled);
			log4j.info("NumberOFRowsUpdated with uploadStatus:1::" + numberOfRowsUpdated
					+ "::queueSize:" + uploadDetailsArray.size()
					+ "::firstIDVal:" + firstIDVal
					+ "::lastIDVal:" + lastIDVal);
        }

        return uploadDetailsArray;
    }
    
    public ArrayList<String> GetConfiguredStorageRepoPaths() {
    	ArrayList<String> repoPathsList = new ArrayList<String>();
    	// Backup paths of repositories that have an object storage configuration.
    	String query = "select a.REPOSITORY_BACKUP_PATH from SG_REPOSITORY_PATH_DETAILS" +
				" as a, SG_CHUNK_REPOSITORY_DETAILS as b, OBJECT_STORAGE_REPO_CONFIG as c where a.REPOSITORY_ID = b.REPOSITORY_ID" +
				" and b.REPOSITORY_ID=c.GLOBAL_REPO_ID";
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(query);
			rSet = stmt.executeQuery();
		}
		catch (SQLException e) {
			System.out.println("Error while executing select query of SG_REPOSITORY_PATH_DETAILS");
			log4j.info("Error while executing select query of SG_REPOSITORY_PATH_DETAILS::"+query
					+"::ErrorMessage:"+e.getMessage());
			e.printStackTrace();
		}
		try {
			while (rSet != null && rSet.next()) {
				String repoPath = rSet.getString("REPOSITORY_BACKUP_PATH");
				log4j.info("The paths available in repo Path::" + repoPath);
				repoPath = repoPath.replace("\\","/");
				// Cut after the first /sgstorage segment, after backslashes are normalized:
				// D:\data\sgstorage\r1 becomes D:/data/sgstorage. Paths without that segment are
				// kept whole.
				int pos = repoPath.indexOf("/sgstorage/");
				if (pos != -1) {
					pos += "/sgstorage".length(); //to take into account the /sgstorage pattern in the repo path
					repoPath = repoPath.substring(0, pos);
				}
				repoPathsList.add(repoPath);
				log4j.info("repo Path inside List::" + repoPath);
			}
		}
		catch(SQLException e) {
			log4j.error("Error while fetching details from resultSet in GetConfiguredStorageRepoPaths::"+e.getMessage());
			e.printStackTrace();
			return repoPathsList;
		}
		finally {
			CleanUpResources(stmt, rSet);
		}
		return repoPathsList;
	}
    
    public int GetClusterID(String clusterName) {
    	int clusterID = -1;
		  // Only clusters with CLUSTER_NATURE 1 match; -1 when none does.
		  String getClusterIDFromClusterNameQuery = "SELECT CLUSTER_ID FROM STOREGRID_CLUSTERS WHERE CLUSTER_NAME=? AND CLUSTER_NATURE=1";
		  
          try {
                PreparedStatement stmt = conn.prepareStatement(getClusterIDFromClusterNameQuery);
                int index=1;
                stmt.setString(index++, clusterName);
                rSet = stmt.executeQuery();
                if (rSet.next()) {
                	clusterID = rSet.getInt("CLUSTER_ID");
                	  log4j.info("Cluster id received::" + clusterID+": for clusterName::"+clusterName);
                }

                if (rSet != null) {
                        rSet.close();
                        rSet = null;
                }
                if (stmt != null) {
                        stmt.close();
                        stmt = null;
                }
        } catch(SQLException ex) {
        		System.out.println("Error while executing getClusterIDFromClusterNameQuery");
                ex.printStackTrace();
                log4j.error("Error while executing getClusterIDFromClusterNameQuery::"+ex.getMessage());
                log4j.error(ex.getStackTrace());
        }        
        return clusterID;
    }
    
    public int GetSubDomainID(int clusterID,String storeGridID) {
    	int subDomainID = -1;
		   // Sub-domain of the system with this storage ID in the cluster; -1 when none.
		   String getSubDomainIDQuery = "select * from STOREGRID_CLUSTER_SYSTEMS as a, CLUSTER_SUB_DOMAINS as b where ";
		   getSubDomainIDQuery = getSubDomainIDQuery + "a.CLUSTER_ID=b.CLUSTER_ID and a.SUB_DOMAIN_ID=b.SUB_DOMAIN_ID";
		   getSubDomainIDQuery = getSubDomainIDQuery + " and a.CLUSTER_ID=? and a.STOREGRID_ID=?";
		   
		   try {
            PreparedStatement stmt = conn.prepareStatement(getSubDomainIDQuery);
            int index=1;
               stmt.setInt(index++, clusterID);
               stmt.setString(index++,storeGridID);
               rSet = stmt.executeQuery();
               if (rSet.next()) {
            	   subDomainID = rSet.getInt("SUB_DOMAIN_ID");
            	   log4j.info("SubDomain id received::" + subDomainID +": for clusterID::"+clusterID );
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
				System.out.println("Error while executing getSubDomainIDQuery");
                ex.printStackTrace();
                log4j.error("Error while executing getSubDomainIDQuery::" + ex.getMessage());
				log4j.error(ex.getStackTrace());
           }
		   return subDomainID;
    }

	public boolean updateInterruptedTaskAsYetToStart(){
		boolean status = false;
		String selectQuery = "SELECT id, task_status, remarks FROM TASK_DETAILS WHERE TASK_STATUS = 1";
		// Resets started tasks (status 1) of task type 5 back to 0 so they run again; true when at
		// least one task was reset.
		String updateQuery = "UPDATE TASK_DETAILS SET TASK_STATUS = ? WHERE ID IN " +
				"(SELECT TM.TASK_ID FROM TASK_MANAGER AS TM,TASK_DETAILS AS TD WHERE TM.TASK_ID = TD.ID AND TD.TASK_STATUS=? AND TM.TASK_TYPE=?)";
		try (PreparedStatement updateStmt = conn.prepareStatement(updateQuery)){
			int i = 1;
			updateStmt.setInt(i++, 0);
			updateStmt.setInt(i++, 1);
			updateStmt.setInt(i++, 5);
			int rowsAffected = updateStmt.executeUpdate();
			status = (rowsAffected > 0);
			log4j.info("Resetted task status: " + rowsAffected);
		} catch (SQLException e){
			log4j.error("Error while updating interrupted task ", e);
			e.printStackTrace();
		}
		return status;
	}


	public boolean updateTaskStatus(int taskID, long taskEndTime, int taskStatus , String remarks) {
		boolean status = false;
		// true only when the task row exists.
		String query = "UPDATE TASK_DETAILS SET END_TIME = ?, TASK_STATUS = ?, REMARKS = ? WHERE ID = ?";

		try (PreparedStatement stmt = conn.prepareStatement(query)) {
			int i = 1;
			stmt.setLong(i++, taskEndTime);
			stmt.setInt(i++, taskStatus);
			stmt.setString(i++, remarks);
			stmt.setInt(i++, taskID);

			int rowsAffected = stmt.executeUpdate();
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
	private static int parseIntSafe(String val) {
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			// Also covers null, since Integer.parseInt(null) throws NumberFormatException.
			return 0; // default to 0
		}
	}
	public List<DeleteTask> getOrderedDeleteTasks() {
		List<DeleteTask> taskList = new ArrayList<>();

		// Task type 5 tasks with status 0 or 4, oldest first. TASK_MANAGER and TASK_DETAILS must
		// agree on both task ID and managed server ID.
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
		int taskStatus = 1;
		String remarks = "Task Started";
		String query = "UPDATE TASK_DETAILS SET START_TIME = ?, TASK_STATUS = ?, REMARKS = ? WHERE ID = ?";
		// Start time is in seconds since the epoch. Status 1 is what
		// updateInterruptedTaskAsYetToStart later resets to 0.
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
	public CloudCredentials GetCloudCredentials(int globalRepoID)
	{
		CloudCredentials cloudCred = new CloudCredentials();
		// The repository ID is an int concatenated into the text. The LEFT JOIN keeps repositories
		// without an immutability row; their ENABLED_STATUS reads as 0.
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
				log4j.info("@@cloudCred.m_immutabilityPeriodConfigured and cloudCred.m_objectLockMode :: "+cloudCred.m_immutabilityPeriodConfigured+" :: "+cloudCred.m_objectLockMode);
				if(useSSLVal == 0){
					cloudCred.useSSL = false;
				}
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

				// Fetches and decrypts the access and secret keys for UNIQUE_CRED_ID.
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


		// With no row, the constructor defaults are returned.
		return cloudCred;
	}

	public Map<Integer,Integer> GetGlobalRepoIDAssociatedWithS3Accounts()
	{
		// Maps each object-storage repository to its REPOSITORY_TYPE; a reconnect after a failure
		// retries the whole query.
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
				int sizeOfInt = 4;
				// The access key is stored Base64 encoded and decoded with the platform charset.
				cred.accessKey = new String(Base64.getDecoder().decode(rSet.getString("AGENT_USERNAME")));
				byte[] passWordBuffer = rSet.getBytes("AGENT_PASSWORD");

				int encryptedTextLength = 0;
				byte[] length = new byte[sizeOfInt];

				// The stored password starts with its plain-text length as a little-endian int
				int plainTextLength = 0;
				// Stored layout: a 4-byte little-endian plain-text length, then the encrypted
				// bytes. Example: leading bytes 0A 00 00 00 mean 10, so the decrypted text is cut
				// to its first 10 characters.
				System.arraycopy(passWordBuffer, 0, length, 0, sizeOfInt);
				plainTextLength = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();


				// Everything after the length prefix is ciphertext.
				encryptedTextLength = passWordBuffer.length - sizeOfInt;

				byte[] encryptedPassword = new byte[encryptedTextLength];

				System.arraycopy(passWordBuffer, sizeOfInt, encryptedPassword, 0, encryptedTextLength);


				cred.secretKey = encryptAPI.decrypt(encryptedPassword);

				cred.secretKey = cred.secretKey.substring(0, plainTextLength);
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
			// Rows with an empty sub-level name are excluded.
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
			// Prefix match on sub-level names, limited to rows at shard level 5.
			String query = "SELECT SUB_LEVEL_NAME FROM GROUP_SHARD_DATABASES WHERE CLIENT_NAME=? AND BACKUP_NAME=? AND SUB_LEVEL_NAME LIKE ? AND database_shard_level=5";

			log4j.info("GetSubLevelNamesOfVM(): query:"+query+":a_strSubLevelName:"+a_strSubLevelName+":clientName:"+clientName+":backupName:"+backupName);

			PreparedStatement preparedStatement = conn.prepareStatement(query);
			preparedStatement.setString(1, clientName);
			preparedStatement.setString(2, backupName);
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
				l_strBkpSubLevelName = rSet.getString("HOST_ID");
			}
			if(l_strBkpSubLevelName.length() > 0)
			{
				// The last HOST_ID read becomes the VM- prefix: 42 gives the pattern VM-42%, which
				// also matches VM-420. No row leaves the list empty.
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
		// -1 when no row matches or the query fails.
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
		// 0 when no row matches or the query fails.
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

	public int GetDataSrcMachineIdByDataSrcId(int a_iDataSrcId)
	{
		PreparedStatement	preparedStatement = null;
		// -1 when no row matches or the query fails.
		int                 l_DataSrcMachineId = -1;
		String				query = "SELECT DATA_SRC_MC_ID FROM DATA_SRC_DETAILS WHERE DATA_SRC_ID = ?";

		try
		{
			preparedStatement = conn.prepareStatement(query);
			preparedStatement.setInt(1, a_iDataSrcId);
			log4j.info(" Query to get Data src Machine Id :: " + query + " Data Src Id :: " + a_iDataSrcId);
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
	public String GetObjectRepositoryName(int globalRepoId)
	{
		// Empty when the repository is not found or the query fails.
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
		// Inserts one notification for the group. MESSAGE is bound as a PostgreSQL json object, so
		// notificationContent must be valid JSON and the main database must accept that type. TIME
		// is seconds since the epoch.
		int		insertStatus	= 0;
		String	insertQueryForMenuNotification	= "insert into MENU_NOTIFICATION(SG_GROUP_ID,MODULE,MESSAGE,CODE,TIME,IS_READ,TO_SHOW) values(?,?,?,?,?,?,?)";
		PreparedStatement preparedStatement;
		try
		{
			preparedStatement = conn.prepareStatement(insertQueryForMenuNotification);
			int		index	= 1;
			preparedStatement.setInt(index++, sgGroupID);
			preparedStatement.setString(index++, "Vembu_BDR_Backup_Server_Virtual_Physical_Workloads");

			PGobject jsonObject = new PGobject();
			jsonObject.setType("json");
			jsonObject.setValue(notificationContent);
			preparedStatement.setObject(index++, jsonObject);
			preparedStatement.setInt(index++, errorCode);

			long	timeInSeconds	= System.currentTimeMillis() / 1000;
			preparedStatement.setLong(index++, timeInSeconds);
			preparedStatement.setInt(index++, isRead);
			preparedStatement.setInt(index++, toShow);

			// Returns the inserted row count, 0 on failure.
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
		// CODE is compared as text, so the error code is converted to a string first.
		String	errorCodeString	= String.valueOf(errorCode);
		int		updateStatus	= 0;
		String	deleteQueryForMenuNotification	= "delete from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=? and IS_READ=?";
		PreparedStatement preparedStatement;
		try
		{
			preparedStatement = conn.prepareStatement(deleteQueryForMenuNotification);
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
	public boolean IsEntryExistsinMenuNotifications(int sgGroupID, int errorCode, String notificationContent,
			int isRead[])
	{
		// isRead is an out parameter: on a match its first element receives IS_READ, so callers
		// pass an array of at least one element. Only the first matching row is read.
		String	errorCodeString	= String.valueOf(errorCode);
		boolean	isEntryExists	= false;

		try
		{

			String				existsCheckQuery	= "select IS_READ from MENU_NOTIFICATION where SG_GROUP_ID =? and CODE=?";
			PreparedStatement	preparedStatement	= conn.prepareStatement(existsCheckQuery);
			int		index	= 1;
			preparedStatement.setInt(index++, sgGroupID);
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

	public boolean CheckAndUpdateConnection()
	{
		boolean	isConnectionReEstablished	= false;
		boolean	isClosed	= false;
		try
		{
			// Only a closed connection is replaced; an open one is left alone and false is
			// returned. A null conn throws NullPointerException, which is caught below, so the
			// result is false.
			isClosed		= conn.isClosed();

			if(isClosed)
			{
				// sleep for 1 second
				Thread.sleep(1000);
				// Waits one second, then reconnects through Initialize, which reuses
				// m_strMainDBName.
				log4j.info("The connection was closed.So, reinitializing the connection");
				Connection l_oClosedConn = conn;
				String l_strClosedURL = m_strCountedURL;
				Initialize("",-1);
				isConnectionReEstablished	= true;
				// Once a new connection replaces the closed one, the closed one's count is taken off
				if (conn != l_oClosedConn) {
					activeConnections.computeIfPresent(l_strClosedURL, (key, count) -> count > 1 ? count - 1 : null);
				}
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
				// First row only; empty when the table has no rows.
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
				// 0 when no schedule row exists, which GetPartnerProxyDetails maps to
				// configuration 1.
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
		// The chosen ID is reported even when no proxy row exists.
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
	public PartnerProxyDetails GetPartnerProxyDetails()
	{
		// Chains the partner ID, schedule configuration and proxy lookups; each step's default
		// feeds the next.
		String	partnerID	= GetPartnerID();
		int		partnerConfigID	= GetPartnerConfigID(partnerID);
		return GetPartnerProxyDetails(partnerConfigID);
	}

	public boolean IsObjectStorageRepositoryBasedOnRepoType(int repoType)
	{
		// True exactly for the five repository type codes of the enum above, 11 to 15.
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

	public int ResetUploadStatusOfCloudUploadFileMaster(int clusterID, int subDomainID)
	{
		int		numberOfRowsUpdated	= 0;
		try
		{
			int		index	= 1;
			// Reset queued and failed files back to waiting to be queued for upload
			String	updateStatusQuery	= "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE ( UPLOAD_STATUS=? OR UPLOAD_STATUS=? )";

			// Cluster filtering needs both IDs above 0, unlike the -1 checks in the fetch methods.
			boolean	isCluster	= clusterID > 0 && subDomainID > 0;
			if(isCluster)
				updateStatusQuery	+= " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";

			// Prepared Statement to update to status
			PreparedStatement	preparedStatement	= conn.prepareStatement(updateStatusQuery);
			// Queued (1) and failed (5) rows go back to waiting (0). Waiting rows also match, but
			// their value does not change.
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

	public int UpdateUploadStatusForQueuedChunkFiles(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int firstIDVal, int lastIDVal, int isImmutabilityEnabled)
	{
		int		numberOfRowsUpdated	= 0;
		int		index				= 1;
		boolean	isCluster			= false;
		boolean	isRangeUpdate		= false;

		// Moves waiting rows of one repository to queued.
		String	updateQuery	= "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE UPLOAD_STATUS=? AND GLOBAL_REPO_ID=?";
		if(isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1)
		{
			updateQuery		+= " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
			isCluster		= true;
		}
		// The ID range applies only when both bounds are positive; otherwise every waiting row of
		// the repository is marked.
		if(firstIDVal > 0 && lastIDVal > 0)
		{
			updateQuery		+= " AND ID >= ? AND ID <= ?";
			isRangeUpdate	= true;
		}
		updateQuery	+= " AND DATA_CONTEXT = ? AND FILE_SIZE > 0 ";

		try
		{
			PreparedStatement	preparedStatement	= conn.prepareStatement(updateQuery);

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

			preparedStatement.setInt(index++, DATA_CONTEXT_LOCAL_CACHE);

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
		// -1 for cluster and sub-domain turns the cluster filter off.
		return UpdateUploadStatusForChunkFiles(globalRepoID, fileName, status,-1,-1);
	}

	public int UpdateUploadStatusForChunkFiles(int globalRepoID,String fileName,int status,int clusterID,int subDomainID)
	{
		int		numberOfRowsUpdated	= 0;
		int		index				= 1;
		boolean	isCluster			= clusterID > 0 && subDomainID > 0;

		String	updateQuery	= "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE";
		// An empty fileName drops the name filter, so every queued or failed row of the repository
		// gets the new status. A null fileName throws NullPointerException here.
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

		// At most 1000 names, lowest ID first.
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

	public boolean IsFileExistsInCloudFileMaster(String cloudFileKey, int globalRepoID) {
		PreparedStatement pStmt = null;
		boolean existsStatus = false;
		int index = 1;
		// A key counts as present while its row is waiting, queued or failed; uploaded or deleted
		// rows do not count.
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
			if (rSet != null) {
				if (rSet.next()) {
					int count = rSet.getInt(1);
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
		// Changes only rows that are still queued for this file and group.
		String updateFailureDelStatusQuery = "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS=? WHERE LOCAL_FILE_NAME=? "
				+ "and UPLOAD_STATUS=? AND SG_GROUP_ID=?";
		try {

			PreparedStatement pStmt = conn.prepareStatement(updateFailureDelStatusQuery);
			pStmt.setInt(index++, status);
			pStmt.setString(index++, fileName);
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

	public void PopulateRecentScheduleBackupExpirationDetails(ScheduleAndEntityDetails schDetails, int bkpGrpID)
	{
		int dirID = 0;
		long expTime = 0;
		int idVal = 0;

		// Pairs each backup directory with its immutability expiration time, newest full and
		// incremental backup first. Each row goes to schDetails with ID 0.
		String getExpDetailsQuery = "select A.BACKUP_DIRECTORY_ID,C.expiration_time from backup_entity_incremental_master as A,immutability_backup_schedule_details as C where A.full_backup_id = C.full_backup_id and A.incremental_backup_id = C.incremental_backup_id and A.entity_id = C.entity_id and A.full_backup_id = C.full_backup_id order by (A.full_backup_id,A.incremental_backup_id) desc";
		try {
			// Uses the sub-shard connection when it is open, otherwise the shard connection.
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

	public Map<Integer, Integer> GetDistinctBackupGroupID(int globalRepoID) {
		Map<Integer, Integer> bkpGrpIDndRepoIDMap = new HashMap<Integer, Integer>();
		PreparedStatement pStmt = null;
		int backupGrpID = 0;
		int repoID = 0;
		int index = 1;
		// A group linked to several repositories keeps the last repository ID read.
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

	public void PopulateRecentBackupDetails(ScheduleAndEntityDetails schDetails, int backupGroupID)
	{
		// a is the backup group and b its parent client group. Columns are read by position, so
		// the select order backup, client, plugin must stay.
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

	public void PopulateHostDetailsMapForFileBackup(ScheduleAndEntityDetails schDetails, int bkpGrpID)
	{
		// Hosts of the backup group whose configured name matches a machine's IP and whose machine
		// ID matches that machine.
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
		// Substring match on the file name; % or _ in chunkFile act as wildcards. With several
		// matches the last ID read wins; 0 when none.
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

	public String GetBackupLevelDBName(String clientName, String backupName)
	{
		String dbName = "";
		// Backup-level database (shard level 2) of the client and backup; the last match wins, and
		// the result is empty when none matches.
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
			getBkpLevelDbNameStmt.setInt(3, 2);
			rSet = getBkpLevelDbNameStmt.executeQuery();
			while(rSet.next()) {
				dbName = rSet.getString("DATABASE_NAME");
			}
		} catch (SQLException e) {
			log4j.error("Error while executing GetBackupLevelDBName query::"+e.getMessage(), e);
			e.printStackTrace();
		} finally {
			CleanUpResources(getBkpLevelDbNameStmt, rSet);
		}
		return dbName;
	}
	public long GetExpirationTimeForTheEntityWithVacuumEligibleChunks(String dbName,int entityID)
	{
		long expTime = 0;
		// Earliest immutability expiration time of the entity.
		String getExpTimeQuery = "select EXPIRATION_TIME from "+dbName+".IMMUTABILITY_BACKUP_SCHEDULE_DETAILS where ENTITY_ID=? ORDER BY EXPIRATION_TIME ASC LIMIT 1";
		// dbName is concatenated as a schema qualifier, so it must be a plain schema name. 0 when
		// the entity has no row.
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

	public int GetEntityIDFromDirID(int directoryID,String dbName)
	{
		int entityID = 0;
		// First entity found for the backup directory in dbName's schema; 0 when none.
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
		// 0 when no host matches; errors are logged and also give 0.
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
			// PostgreSQL, a SQLite main type or a SQLite shard use ON CONFLICT on the five-column
			// key; anything else uses ON DUPLICATE KEY UPDATE. MANAGED_SERVER_ID is part of the
			// key but not inserted, so it takes the column default.
			if(m_iMainDBType == POSTGRES_MAIN_DATABASE || this.blockMetaDataDBType == SQLITE_SHARD_DATABASE || m_iMainDBType == SQLITE_MAIN_DATABASE) {
				cloudUploadFilesInsertQuery += "  ON CONFLICT (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,MANAGED_SERVER_ID) DO UPDATE SET ";
			}
			else
			{
				cloudUploadFilesInsertQuery += " ON DUPLICATE KEY UPDATE ";
			}
		
			// On conflict, keep-local and size are refreshed and the status goes back to waiting
			// (0), so an existing file is queued again.
			cloudUploadFilesInsertQuery += "KEEP_LOCAL=?,"
				+ "FILE_SIZE=?,"
				+ "UPLOAD_STATUS=?";
			
			// Parameter 15 exists only when this clause is appended, so its bind below must use the
			// same condition.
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
			// ADDED_TIME receives expirationTime on insert.
			preparedStatement.setLong(7, expirationTime);
			preparedStatement.setDouble(8, fileSize);
			preparedStatement.setInt(9, uploadType);
			preparedStatement.setInt(10, sgGroupID);
			preparedStatement.setInt(11, globalRepoID);
		
			preparedStatement.setInt(12, keepLocal);
			preparedStatement.setDouble(13, fileSize);

			
			preparedStatement.setInt(14, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
			
			if (expirationTime > 0)
				preparedStatement.setLong(15, expirationTime);

			// Returns the driver's affected-row count, 0 after an error.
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
			// Updates through the shard connection; true only when the chunk row exists. Errors
			// are logged at info level and give false.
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


		// The ID is an int concatenated into the query text.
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
				// Same stored layout as the credential password: a 4-byte little-endian length,
				// then ciphertext. The decrypted text is cut to that length.
				byte clientSecretBuff[] = rSet.getBytes("CLIENT_SECRET");


				int encryptedTextLength = 0;
				byte length[] = new byte[sizeOfInt];
				int plainTextLength = 0;

				System.arraycopy(clientSecretBuff, 0, length, 0, sizeOfInt);
				plainTextLength = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();

				encryptedTextLength = clientSecretBuff.length - sizeOfInt;

				byte encryptedClientSecretBuff[] = new byte[encryptedTextLength];
				System.arraycopy(clientSecretBuff, sizeOfInt, encryptedClientSecretBuff, 0, encryptedTextLength);

				azureAppDetails.m_strClientSecret=encryptAPI.decrypt(encryptedClientSecretBuff);	
				azureAppDetails.m_strClientSecret = azureAppDetails.m_strClientSecret.substring(0, plainTextLength);


			}
		}

		catch(Exception ex)
		{
			// Errors leave a partly filled object, with defaults for the rest.
			log4j.error("Error thrown while getting AzureAppDetails::"+ex.getMessage());
			ex.printStackTrace();
		}
		return azureAppDetails;
	}
	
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
			return isImmutable;
		} finally {
			CleanUpResources(IsImmutableTaskStatusStmt, resultSet);
		}


		return isImmutable;
	}
	
 
	 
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

	
	

	public Map<Integer, Map<String, String>>GetAllDirectoryDetails(Integer a_iPluginType)
	{
		Map <Integer, Map<String, String>> l_mDirIdAndVmDetails = new HashMap<>();

		try
		{
			String query = "";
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

				// Each directory keeps its own host to VM map
				l_mDirIdAndVmDetails.computeIfAbsent(l_iDirId, k -> new HashMap<>()).put(l_strHostUuid, l_strVmUuid);
				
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
	
	public int GetMachineMetricsId(int a_iBackupGrpId, int a_iDataSrcMcId, int a_iDataSrcId)
	{
		int l_iMachineMetricsId = 0;
		
		 PreparedStatement preparedStatement = null;
		 
		 try {
		
		String Query  = "SELECT MACHINE_METRICS_ID FROM MACHINE_METRICS_PROPERTIES WHERE BACKUP_GROUP_ID = ? "
				+ " AND DATA_SRC_MC_ID = ? AND DATA_SRC_ID = ?";
		
		preparedStatement = conn.prepareStatement(Query);
		
		   preparedStatement.setInt(1,  a_iBackupGrpId);
		   preparedStatement.setInt(2,  a_iDataSrcMcId);
		   preparedStatement.setInt(3,  a_iDataSrcId);
		   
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
	
	public void UpdateDiskMetricsProperties(int a_iMachineMetricsId, String a_strDiskNum,
			long a_lReducedOriginalSize, long a_lReducedUsedSize) {
		log4j.info("Going to update DISK_METRICS_PROPERTIES :: a_iMachineMetId: " + a_iMachineMetricsId + " :: a_iDiskNum : "
				+ a_strDiskNum + " :: a_dReducedOriginalSize : " + a_lReducedOriginalSize + " :: a_dCompressedSize : "
				+ a_lReducedUsedSize);

		String diskMetricPropsSpaceUpdateQuery = "\tUPDATE " + "DISK_METRICS_PROPERTIES" + "\n" + "\tSET ORIGINAL_SIZE = ORIGINAL_SIZE - ?,"
				+ "\n" + "\t\tCOMPRESSED_SIZE = COMPRESSED_SIZE - ?," + "\n" + "\t\tSIZE_ON_DISK = SIZE_ON_DISK - ?" + "\n"
				+ "\tWHERE MACHINE_METRICS_ID = ?" + "\n" + "\tAND DISK_NUMBER = ?" + ";" + "\n";
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = conn.prepareStatement(diskMetricPropsSpaceUpdateQuery);

			int index = 1;
			preparedStatement.setLong(index++, a_lReducedOriginalSize);
			preparedStatement.setLong(index++, a_lReducedUsedSize);
			preparedStatement.setLong(index++, a_lReducedUsedSize);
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

	public void ReEvaluateMachineMetricProperties(int a_iMachineMetricsId) {
		log4j.info("Going to update MACHINE_METRICS_PROPERTIES ::a_iMachineMetId::" + a_iMachineMetricsId);

		String mcMetricPropsUpdateUsingDiskMetricPropsQuery = "\tWITH DISKS_SPACE_SUM AS (" + "\n" + "\t\tSELECT" + "\n"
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
			preparedStatement = conn.prepareStatement(mcMetricPropsUpdateUsingDiskMetricPropsQuery);
			int index = 1;
			preparedStatement.setInt(index++, a_iMachineMetricsId);
			preparedStatement.setInt(index++, a_iMachineMetricsId);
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

	public void ReEvaluateBackupGroupDetailsSize(int a_ibackupGroupId) {
		log4j.info("Going to update BackupGroupDetails space details after Disk Level vacuum"
				+ "BackupGroupId : " + a_ibackupGroupId);

		PreparedStatement preparedStatement = null;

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
		long l_lOriSize = 0L;
		PreparedStatement preparedStatement = null;
		try {
			String Query = "SELECT ORIGINAL_SIZE FROM DISK_METRICS_PROPERTIES WHERE MACHINE_METRICS_ID = ? AND DISK_NUMBER = ?";
			preparedStatement = conn.prepareStatement(Query);
			preparedStatement.setInt(1, a_iMachineMetricsId);
			preparedStatement.setString(2, a_strDiskNum);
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
			preparedStatement.setString(index++, Base64.getEncoder().encodeToString(accountID.getBytes()));
			preparedStatement.setString(index++, Base64.getEncoder().encodeToString(iamRoleARN.getBytes()));

			preparedStatement.setInt(index++, globalRepoID);
			int numberOfRowsUpdated = preparedStatement.executeUpdate();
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

		String getCloudCredentialsQuery = "SELECT *FROM OBJECT_STORAGE_REPO_CONFIG AS o LEFT JOIN immutable_storage_repo_config AS i ON o.global_repo_id = i.global_Repo_ID  WHERE i.sg_group_id = "
				+ backupGroup;

		try {
			stmt = conn.createStatement();
			rSet = stmt.executeQuery(getCloudCredentialsQuery);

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
			String insertQuery = "insert into CLOUD_UPLOAD_FILE_MASTER (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,CLOUD_FILE_KEY,KEEP_LOCAL,ADDED_TIME,FILE_SIZE,UPLOAD_TYPE,SG_GROUP_ID,GLOBAL_REPO_ID,UPLOAD_STATUS,CHUNK_FILE_ID,DATA_CONTEXT)"
					+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT (CLUSTER_ID,SUB_DOMAIN_ID,STOREGRID_ID,LOCAL_FILE_NAME,MANAGED_SERVER_ID) "
					+ "DO UPDATE SET "
					+ " KEEP_LOCAL = EXCLUDED.KEEP_LOCAL,"
					+ "FILE_SIZE = EXCLUDED.FILE_SIZE," + "\t"
					+ "UPLOAD_STATUS = EXCLUDED.UPLOAD_STATUS,\t"
					+ "ADDED_TIME = EXCLUDED.ADDED_TIME";
			queryPreparedStat = this.conn.prepareStatement(insertQuery);
			int index = 1;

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
		return CFID;
	}

	public long GetChunkFileSize(int cFID) {
		long fileSize = 0L;
		PreparedStatement getChunkSizePreparedStat = null;

		try {
			String getChunkSizeQuery = " select SUM(BLEN + MDLEN + 100 + (8 * (SELECT count(*) from BLOCK_SEEK_POS"
					+ " WHERE cFID = ? and isDel =?))) FROM BLOCK_SEEK_POS WHERE CFID = ? and isDel =? ";
			if (this.blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
				getChunkSizeQuery = "select SUM(BLEN + MDLEN + 100 + (8 * (SELECT count(*) from CHUNK_META_DATA ))) FROM CHUNK_META_DATA";

				getChunkSizePreparedStat = (m_isNewDb ? this.chunkDBConnForOriDb : this.chunkDBConn).prepareStatement(getChunkSizeQuery);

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

			while (rSet.next()) {
				fileSize = rSet.getLong(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Error in getting chunk file size from BLOCK_SEEK_POS for CFID :" + cFID);
		} finally {
			CleanUpResources(getChunkSizePreparedStat, rSet);
		}

		return fileSize;
	}

    public Map<Double, Integer> GetBlockSeekPosSet(int cFID, int startOffset, int endOffset, int isDel, int isDup)
    {
        Map<Double, Integer> SeekPosMap = new HashMap<Double, Integer>();
        SeekPosMap.clear();

        PreparedStatement getSeekPosPreparedStat = null;
        try
        {
            String getSeekPosQuery = " select sPos, bidx from BLOCK_SEEK_POS WHERE cFID =? and isDel =? order by sPos asc ";

            if(this.blockMetaDataDBType == SQLITE_SHARD_DATABASE && this.m_isNewDb == true)
            {
                getSeekPosQuery = GetValidBlockSeekPosQuery(cFID, false);

                if(getSeekPosQuery.isEmpty())
                {
                    log4j.info("There is no block found for the chunk file id.Hence returning empty SeekPosList.");
                    return SeekPosMap;
                }

                getSeekPosPreparedStat = chunkDBConnForOriDb.prepareStatement(getSeekPosQuery);
            }
            else
            {
                getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            }

            int index = 1;
            getSeekPosPreparedStat.setInt(index++, cFID);

            // Only the BLOCK_SEEK_POS query filters on isDel, so the second parameter is bound only
            // when it runs. Adding a placeholder to either query means keeping this index sequence
            // in step.
            if(!(this.blockMetaDataDBType == SQLITE_SHARD_DATABASE && this.m_isNewDb == true))
            {
                getSeekPosPreparedStat.setInt(index++, isDel);
            }

            rSet = getSeekPosPreparedStat.executeQuery();

            while (rSet.next())
            {
                double sPos = 0;
                int bidx = 0;

                // Rows of the new shard database are read by column name and take FILE_VERSION_ID
                // as the value. BLOCK_SEEK_POS rows are read by position, so the select list order
                // must stay sPos, bidx.
                if(this.blockMetaDataDBType == SQLITE_SHARD_DATABASE && this.m_isNewDb == true)
                {
                    sPos = rSet.getDouble("sPos");
                    bidx = rSet.getInt("FILE_VERSION_ID");
                }
                else
                {
                    sPos = rSet.getDouble(1);
                    bidx = rSet.getInt(2);
                }

                SeekPosMap.put(sPos,bidx);
            }
        } catch (SQLException ex)
        {
            ex.printStackTrace();
            log4j.error("Error while executing getSeekPosQuery for CFID:" + cFID + ":error:" + ex.getMessage(), ex);
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        finally
        {
            CleanUpResources(getSeekPosPreparedStat, rSet);
        }

        return SeekPosMap;
    }

    public int GetBackupStorageFormat(int repoId)
    {
        int storageFormat = -1;

        try
        {
            String query = "select STORAGE_FORMAT from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";

            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, repoId);

            ResultSet resultSet = preparedStatement.executeQuery();

            if(resultSet.next())
            {
                storageFormat = resultSet.getInt("STORAGE_FORMAT");
            }

            resultSet.close();
            preparedStatement.close();
        }
        catch (SQLException e)
        {
            String error = "Error while fetching REPOSITORY_TYPE from repoId:" + repoId + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }

        return storageFormat;
    }

    public int GetRepoStorageType(int repoId)
    {
        int repoStorageType = -1;

        try
        {
            String query = "select STORAGE_SERVER_TYPE from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";

            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, repoId);

            ResultSet resultSet = preparedStatement.executeQuery();

            if(resultSet.next())
            {
                repoStorageType = resultSet.getInt("STORAGE_SERVER_TYPE");
            }

            resultSet.close();
            preparedStatement.close();
        }
        catch (SQLException e)
        {
            String error = "Error while fetching REPOSITORY_TYPE from repoId:" + repoId + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }

        return repoStorageType;
    }

    public ArrayDeque<Integer> GetRepositoriesHavingBackupDataToUpload(int ClusterId,int SubDomainId,int DataContext)
    {
        ArrayDeque<Integer> backupRepoList = new ArrayDeque<Integer>();

        String getGlobalRepoIDQuery = "select distinct(GLOBAL_REPO_ID) from CLOUD_UPLOAD_FILE_MASTER where " +
                                        "(UPLOAD_STATUS = ? or UPLOAD_STATUS = ? or UPLOAD_STATUS = ? ) ";

        if(ClusterId > 0 && SubDomainId > 0)
        {
            getGlobalRepoIDQuery = getGlobalRepoIDQuery + " and CLUSTER_ID = ? and SUB_DOMAIN_ID = ?";
        }
        if(DataContext != 0)
        {
            getGlobalRepoIDQuery = getGlobalRepoIDQuery + " and DATA_CONTEXT = ? and FILE_SIZE > 0";
        }
        try
        {
            int param = 1;
            PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDQuery);
            stmt.setInt(param++,UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
            stmt.setInt(param++,UPLOAD_STATUS.DELETION_FROM_LOCAL_CACHE_FAILED.ordinal());
            stmt.setInt(param++,UPLOAD_STATUS.UPLOAD_FAILED.ordinal());

            if(ClusterId > 0 && SubDomainId > 0)
            {
                stmt.setInt(param++,ClusterId);
                stmt.setInt(param++,SubDomainId);
            }
            if(DataContext != 0)
            {
                stmt.setInt(param++,DataContext);
            }

            rSet = stmt.executeQuery();

            while(rSet.next())
            {
                int globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
                backupRepoList.add(globalRepoID);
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
        catch (SQLException ex)
        {
            System.out.println("Error while executing getGlobalRepoIDQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }

        return  backupRepoList;
    }

    public ArrayDeque<Integer> GetRepositoriesHavingBackupDataQueuedToUpload(int clusterID, int subDomainID)
    {
        ArrayDeque<Integer> backupRepoList = new ArrayDeque<>();
        String getGlobalRepoIDQuery = "select distinct(GLOBAL_REPO_ID) from CLOUD_UPLOAD_FILE_MASTER where UPLOAD_STATUS = ?";

        boolean isCluster = clusterID > 0 && subDomainID > 0;
        if (isCluster){
            getGlobalRepoIDQuery += " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
        }

        try
        {
            PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDQuery);
            int index = 1;
            stmt.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
            if (isCluster)
            {
                stmt.setInt(index++, clusterID);
                stmt.setInt(index++, subDomainID);
            }

            rSet = stmt.executeQuery();

            while(rSet.next())
            {
                int globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
                backupRepoList.add(globalRepoID);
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
        catch (SQLException ex)
        {
            System.out.println("Error while executing getGlobalRepoIDQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }

        return  backupRepoList;
    }

    public ArrayList<BlockSeekPosDetails> GetSeekPosDetailsSet(int cFID,int isDel,int a_pluginType)
    {
        ArrayList<BlockSeekPosDetails> SeekPosList = new ArrayList<BlockSeekPosDetails>();
        SeekPosList.clear();

        PreparedStatement getSeekPoslistPreparedStat = null;
        try
        {
            String getSeekPosQuery = "";
            if(this.blockMetaDataDBType == SQLITE_SHARD_DATABASE)
            {
                getSeekPosQuery = "select A.FBID, A.ICNUM, B.BIDX, A.FGUID from GUID_META_DATA as A, RECOVERY_META_DATA as B where A.FILE_VERSION_ID = B.FILE_VERSION_ID and B.CFID = ?";
            }
            else if(a_pluginType == 0 && this.blockMetaDataDBType != SQLITE_SHARD_DATABASE)
            {
                getSeekPosQuery = " select FBID, ICID, SBID, FGUID, SPOS from BLOCK_SEEK_POS where CFID =? and ISDEL =? order by SPOS asc ";
            }
            else
            {
                getSeekPosQuery = " select FBID, ICID, BIDX, FGUID, SPOS from BLOCK_SEEK_POS where CFID =? and ISDEL =? order by SPOS asc ";
            }

            getSeekPoslistPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            int index = 1;
            getSeekPoslistPreparedStat.setInt(index++, cFID);

            if(this.blockMetaDataDBType != SQLITE_SHARD_DATABASE)
            {
                getSeekPoslistPreparedStat.setInt(index++, isDel);
            }

            rSet = getSeekPoslistPreparedStat.executeQuery();

            while (rSet.next())
            {
                BlockSeekPosDetails seekpos = new BlockSeekPosDetails();
                seekpos.FBID = rSet.getInt(1);
                seekpos.ICID = rSet.getInt(2);
                seekpos.SBID = rSet.getInt(3);
                seekpos.FileGUID = rSet.getString(4);
                SeekPosList.add(seekpos);
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            log4j.error("Error while executing getSeekPosQuery for CFID:" + cFID + ":error:" + ex.getMessage(), ex);
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            CleanUpResources(getSeekPoslistPreparedStat, rSet);
        }

        return SeekPosList;
    }

    public ArrayList<BlockSeekPosDetails> GetSeekPosDetailsSet(int cFID)
    {
        ArrayList<BlockSeekPosDetails> SeekPosList = new ArrayList<BlockSeekPosDetails>();
        SeekPosList.clear();
        Map<Integer,BlockSeekPosDetails> SeekPosMap = new HashMap<Integer,BlockSeekPosDetails>();
        SeekPosMap.clear();
        try
        {
            String getSeekPosQuery = "select A.FBID, A.ICNUM, B.BIDX, A.FGUID from GUID_META_DATA as A, RECOVERY_META_DATA as B" +
                    " where A.FILE_VERSION_ID = B.FILE_VERSION_ID and B.CFID = ? ";

            PreparedStatement getSeekPoslistPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            int index = 1;
            getSeekPoslistPreparedStat.setInt(index++, cFID);

            rSet = getSeekPoslistPreparedStat.executeQuery();

            while (rSet.next())
            {
                BlockSeekPosDetails seekpos = new BlockSeekPosDetails();
                seekpos.FBID = rSet.getInt(1);
                seekpos.ICID = rSet.getInt(2);
                seekpos.SBID = rSet.getInt(3);
                seekpos.FileGUID = rSet.getString(4);
                SeekPosMap.put(seekpos.SBID,seekpos);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }

            if (getSeekPoslistPreparedStat != null) {
                getSeekPoslistPreparedStat.close();
                getSeekPoslistPreparedStat = null;
            }

            // Order the details by the block order of the chunk file
            ArrayList<Integer> BlockList = GetBlocksForChunkFileID(cFID);

            for(Integer key:BlockList)
            {
                BlockSeekPosDetails details = SeekPosMap.get(key);
                if(details != null)
                    SeekPosList.add(details);
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Error in getting spos details for CFID :" + cFID + ":error:" + e.getMessage());
        }

        return SeekPosList;
    }

    public ArrayList<Integer> GetBlocksForChunkFileID(int cFID)
    {
        ArrayList<Integer> BlockIndexList = new ArrayList<>();
        BlockIndexList.clear();

        PreparedStatement getSeekPoslistPreparedStat = null;
        try
        {
            String getSeekPosQuery = "select BIDX, SPOS from CHUNK_META_DATA where CFID = ? order by SPOS";

            getSeekPoslistPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            int index = 1;
            getSeekPoslistPreparedStat.setInt(index++, cFID);

            rSet = getSeekPoslistPreparedStat.executeQuery();

            while (rSet.next())
            {
                int blockIndex = rSet.getInt(1);
                BlockIndexList.add(blockIndex);
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            log4j.error("Error while executing getSeekPosQuery for CFID:" + cFID + ":error:" + ex.getMessage(), ex);
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Error in getting blocks for CFID :" + cFID + ":error:" + e.getMessage());
        }
        finally
        {
            CleanUpResources(getSeekPoslistPreparedStat, rSet);
        }

        return BlockIndexList;
    }

    // Define a record to hold the details
    public record HostUUIDAndDSMId(String uuid, int dsmId, int remoteDsmId) {}

    public ArrayList<HostUUIDAndDSMId> GetBackupHostDetails(int backupGroupId) {
        ArrayList<HostUUIDAndDSMId> hostUUIDAndDSMIds = new ArrayList<>();

        String query = "SELECT  BHM.DATA_SRC_MC_ID AS DATA_SRC_MC_ID,\n" +
                "\t\tREMOTE_DSM.HOST_ID AS REMOTE_DSM_ID,\n" +
                "\t\tDSM.HOST_UUID AS HOSTUUID\n" +
                "FROM DATA_SRC_MACHINES DSM\n" +
                "INNER JOIN BACKUP_HOST_MASTER BHM ON BHM.DATA_SRC_MC_ID = DSM.HOST_ID\n" +
                "INNER JOIN BACKUP_GROUP_DETAILS BGD ON BGD.SG_GROUP_ID = BHM.BACKUP_GROUP_ID\n" +
                "LEFT JOIN DATA_SRC_MACHINES_ODR_BDR_MAPPING REMOTE_DSM\n" +
                "\tON DSM.HOST_UUID = REMOTE_DSM.HOST_UUID\n" +
                "WHERE DSM.ACTIVE_STATUS = ? AND BGD.SG_GROUP_ID = ?\n";
        log4j.info(query);

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, 1);
            preparedStatement.setInt(2, backupGroupId);
            rSet = preparedStatement.executeQuery();

            while (rSet.next()) {
                int getIndex = 1;
                int dataSrcMacID = rSet.getInt(getIndex++);
                int remoteDataSrcMcId = rSet.getInt(getIndex++);
                String hostUUID = rSet.getString(getIndex++);
                log4j.info("Host uuid : " + hostUUID + " :: Data Src Mc ID : " + dataSrcMacID + " :: (ODR)Remote Data Src Mc Id " + remoteDataSrcMcId);
                hostUUIDAndDSMIds.add(new HostUUIDAndDSMId(hostUUID, dataSrcMacID, remoteDataSrcMcId));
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
            log4j.info("Exception Occured : " + ex.getMessage());
            ex.printStackTrace();
        }

        return hostUUIDAndDSMIds;
    }

    public void UpdateOrReplaceAColumn(String tableName, String columnName, String whereCondition, String originalValue, String toBeReplaced)
    {
        try
        {
            // Table and column names are concatenated into the query, so only plain identifiers are accepted
            if (tableName == null || columnName == null
                    || !tableName.matches("[A-Za-z0-9_.]+") || !columnName.matches("[A-Za-z0-9_]+"))
            {
                log4j.error("Error while Updating updateOrReplaceAColumn Function :error:invalid table or column name");
                return;
            }

            // SQL query to update the value in the column by replacing the substring
            String query = "UPDATE " + tableName + " SET " + columnName + " = REPLACE(" + columnName + ", ?, ?) WHERE "
                    + columnName + " LIKE ?";

            // Prepare the statement
            PreparedStatement preparedStatement = conn.prepareStatement(query);

            // Set the parameters for replacing the substring
            preparedStatement.setString(1, originalValue);  // Substring to replace
            preparedStatement.setString(2, toBeReplaced);  // New substring

            // Set the parameter for the WHERE clause
            preparedStatement.setString(3, "%" + whereCondition + "%");  // Check if the column contains the substring

            // Execute the update query
            int rowsAffected = preparedStatement.executeUpdate();
            System.out.println("Rows updated: " + rowsAffected);

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        }
        catch (SQLException ex)
        {
            String error = "Error while Updating updateOrReplaceAColumn Function :error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        catch (Exception e)
        {
            String error = "Error while Updating updateOrReplaceAColumn Function :error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }
    }

    /**Method overview:
     * This method is used to check IsMetaDataFileAloneInCloudMaster or not.
     *
     * */
    public boolean CheckIsMetaDataFileAloneInCloudMaster(int globalRepoID)
    {
        boolean status = false;
        String query = "SELECT " +
                "SUM(CASE WHEN LOCAL_FILE_NAME NOT LIKE '%.sgcf' THEN 1 ELSE 0 END) AS metaFileCount, " +
                "COUNT(*) AS totalFileCount " +
                "FROM CLOUD_UPLOAD_FILE_MASTER " +
                "WHERE GLOBAL_REPO_ID=? AND UPLOAD_STATUS IN (?,?,?)";
        try (PreparedStatement preparedStatement = conn.prepareStatement(query))
        {
            preparedStatement.setInt(1, globalRepoID);
            preparedStatement.setInt(2, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
            preparedStatement.setInt(3, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
            preparedStatement.setInt(4, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());

            try (ResultSet rSet = preparedStatement.executeQuery()) {
                if (rSet.next()) {
                    int metaFileCount = rSet.getInt("metaFileCount");
                    int totalFileCount = rSet.getInt("totalFileCount");

                    status = (totalFileCount == metaFileCount);

                }
            }

        }
        catch (SQLException e)
        {
            log4j.error("Error executing query in checkMetaDataFileOnlyInCloud: " + e.getMessage(), e);
        }
        return status;
    }

	/**
	 * The file loop deletes only ".blkinfo" and "SGBackupChunk.db" files, while the row delete
	 * also removes ".sgcf" rows, so those chunk files stay on disk. Both statements must keep the
	 * same bind order: host pattern, shared memory context, group, ID floor, chunk-file-ID floor.
	 */
	public void DeleteNonUploadedChunkFiles(String a_HostName, int a_BkpGroupId, int a_Id, int a_MinChunkFileId) {

		PreparedStatement preparedStatement = null;
	    PreparedStatement selectStatement = null;
	    ResultSet resultSet = null;

		try {

	    	String selectQuery = "SELECT LOCAL_FILE_NAME FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME LIKE ? AND(LOCAL_FILE_NAME LIKE '%.blkinfo' OR LOCAL_FILE_NAME LIKE '%SGBackupChunk.db') AND DATA_CONTEXT = ? AND SG_GROUP_ID = ? AND ID >= ? AND CHUNK_FILE_ID >= ?";
	        selectStatement = conn.prepareStatement(selectQuery);
	        int index = 1;
	        selectStatement.setString(index++, "%" + a_HostName + "%"); 
	        selectStatement.setInt(index++, DATA_CONTEXT_SHARED_MEMORY);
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
			preparedStatement.setInt(index++, DATA_CONTEXT_SHARED_MEMORY);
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
			CleanUpResources(selectStatement, resultSet); 
			CleanUpResources(preparedStatement,null);
		}
	}

	public Map<String, Object> SelectMinNonUploadedChunkFileId(String a_HostName, int a_BkpGroupId) {

		PreparedStatement preparedStatement = null;
        Map<String, Object> resultMap = new HashMap<>();  // To store ID, ChunkFilePath, and MinChunkFileId

        String ChunkFilePath="";
        
		try {

			String selectQuery = "SELECT ID, LOCAL_FILE_NAME, CHUNK_FILE_ID FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME LIKE ? AND DATA_CONTEXT = ? AND (UPLOAD_STATUS =? OR UPLOAD_STATUS = ? OR UPLOAD_STATUS = ?) AND SG_GROUP_ID = ? ORDER BY ID ASC LIMIT 1";

			preparedStatement = conn.prepareStatement(selectQuery);

	        int index = 1;
	        preparedStatement.setString(index++, "%" + a_HostName + "%" + ".sgcf");
	        preparedStatement.setInt(index++, DATA_CONTEXT_SHARED_MEMORY);
	        preparedStatement.setInt(index++, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
	        preparedStatement.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
	        preparedStatement.setInt(index++, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());
	        preparedStatement.setInt(index++, a_BkpGroupId);
	        rSet = preparedStatement.executeQuery();

	        if(rSet.next())
	        {
	        	resultMap.put("ID", rSet.getInt("ID")); 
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

		try{
			preparedStatement = this.conn.prepareStatement(query);
			int index = 1;
			preparedStatement.setInt(index++, a_BkpGroupId);
			preparedStatement.setInt(index++, DATA_CONTEXT_SHARED_MEMORY);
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
			// A failed commit is rolled back and rethrown, so callers can tell a committed batch
			// from a discarded one.
			RollBackTransactionInMainDB();
			e.printStackTrace();
			throw new RuntimeException("Error while ending transaction :" + e.getMessage());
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
	
	public Connection getThreadedConnectionFromCache(String a_strDBPath)
	{		
		// Get the thread ID
	    long l_lThreadID = Thread.currentThread().getId();

	    if (this.m_mThreadedDBConnection.containsKey(l_lThreadID)) {
			
			Map<String, Connection> l_mShardDbConns = m_mThreadedDBConnection.get(l_lThreadID);
			if (l_mShardDbConns.containsKey(a_strDBPath)) {
				return l_mShardDbConns.get(a_strDBPath);
			}
			else {
				log4j.info("No Connection found for the DB Path from DBConnection Cache: " + a_strDBPath);
				return null;
			}
		}

	    log4j.info("Current Thread Id not found in DBConnection Cache");	    
	    return null;
	}
	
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

	public  Connection RetryDBConnectionUsingExtendedPath(String a_strDbPath, String a_strUserName, String a_strPassword)
	{
		Connection l_TempDbConn = null;
		log4j.info("DbPath: " + a_strDbPath);
		System.out.println("DbPath: " + a_strDbPath);

		String l_strValidDbPath = a_strDbPath.replace("/", "\\");  // Fixing the inconsistent path
		
		String l_strExtendedDbPath = l_strValidDbPath;
		String l_strEscapeSequence = "\\\\?\\";
	    // Check if it's a network path (UNC path)
	    if (a_strDbPath.startsWith("\\\\")) {
	        l_strExtendedDbPath = l_strEscapeSequence + "UNC" + l_strValidDbPath.substring(1);  // Prefix with \\?\UNC\ for network path
	    } else {
	        l_strExtendedDbPath = l_strEscapeSequence + l_strValidDbPath;  // Prefix with \\?\ for local path
	    }
	    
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
	
	public static Boolean IsSqliteConnection()
	{
		if(MySQLWrapper.ParseAndGetDBType() == MySQLWrapper.SQLITE_MAIN_DATABASE)
		{
			return true;
		}
		return false;
	}
}
