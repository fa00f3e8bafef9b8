package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;
import com.talvovik.SecurityCheckUtil.SecurityCheckUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

public class MySQLWrapper {

    Connection conn, shardDBConn, subShardDBConn,chunkDBConn,chunkDBConnForNewDb,chunkDBConnForOriDb;
    Statement stmt;
    ResultSet rSet;
    String url;
    int repoID;
    String subLevelName,m_chunkNameForOriDb, m_chunkNameForNewDb,m_strHostName;
    boolean m_isNewDb;
    String m_strTempDBPath, m_strClientName, m_strBackupName;
    TreeMap<String, String> m_mOriChunkDBPathAndLocalDrivePath = null;
    SGLogger log4j;
    public static int SQLITE_MAIN_DATABASE = 0, POSTGRES_SHARD_DATABASE = 1,SQLITE_SHARD_DATABASE = 2;
    int blockMetaDataDBType;
    int m_iMainDBType;

    /**
     * A path is accepted only if it lies under the named repository, has an allowed extension, and
     * contains no special characters.
     */
    private boolean isPathValid(String chunkFilePath, int repoID,String backupRepoName) {
		boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkFilePath, repoID, log4j,backupRepoName);
		boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkFilePath, log4j);
		boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkFilePath, log4j);
		return repoPathCheck && extensionCheck && !splCharsCheck;
	}
    
    public static enum REPLICATION_STATUS  {
        REPLICATION_DISABLED(0), REPLICATION_ENABLED(1), REPLICATION_PAUSED(2), REPLICATION_NOT_YET_CONFIGURED(-1);
        private final int value;
        REPLICATION_STATUS(int i_value) {
            value = i_value;
        }
        public int getValue() {
            return value;
        }

    }
    /**
     * E_MIGRATED_BACKUP_REPO_VOLUME_ID: marks backups that are not migrated, so that the old path in the CFM table is used.
     * If the repo volume ID in the CFM table equals -1, the data in the CFM table is old and must be accessed from the old repo.
     */
    public static enum REPO_VOLUME_ID_TYPE {
        E_MIGRATED_BACKUP_REPO_VOLUME_ID(-1), E_INVALID_REPO_VOLUME_ID(-2);
        private final int value;
        REPO_VOLUME_ID_TYPE(int i_value) {
            value = i_value;
        }
        public int getValue() {
            return value;
        }
    }
    
    public void SetRepoID(int repoID)
    {
        this.repoID=repoID;
    }
    public void SetBlockMetaDBType(int a_iBlockMetaDBType)
    {
        this.blockMetaDataDBType=a_iBlockMetaDBType;
    }

    public void SetLoggerObject(SGLogger log4j) {
        this.log4j = log4j;
    }
    
    public void SetSubLevelName(String _sublevelName) {
        subLevelName = _sublevelName;
    }
    public void SetHostName(String a_strHostName) {
        m_strHostName = a_strHostName;
    }
    
    public String GetHostName() {
        return m_strHostName;
    }
    
    /**
     * Returns chunk file IDs mapped to full, validated paths for locked chunks of the given
     * volume, filtered by replication state. On an SQL error or a failed path check, returns
     * whatever was gathered so far instead of throwing.
     */
    public Map<Integer, String> getValidCFIDsAndPathPSQL(int repoID, int replEnabled) {
        log4j.info("getValidCFIDsAndPath repoID::"+repoID+"::replEnabled::"+replEnabled +"::subLevelName::"+subLevelName);
        int repoType = GetBackupRepositoryType(repoID);
        log4j.info("RepoType :: "+repoType);
        boolean isObjectRepo = false;
        isObjectRepo = IsObjectStorageRepositoryBasedOnRepoType(repoType);
        String l_strBackupRepoName = GetObjectRepositoryName(repoID);
        Map<Integer,String> cFIDnPath = new TreeMap<Integer, String>();
        try
        {
            String query = "SELECT CFM.CHUNK_FILE_ID, CFM.CHUNK_FILE_PATH, RFM.REPLICATION_STATUS,CFM.REPO_VOLUME_ID FROM SG_CHUNK_FILE_MASTER AS CFM "
                    + "LEFT OUTER JOIN REPLICATION_FILE_MASTER AS RFM ON CFM.CHUNK_FILE_ID=RFM.FILE_ID AND RFM.FILE_TYPE=1 "
                    + "WHERE CFM.LOCK_STATUS=2 "
                    + " AND CFM.VOLUME_ID=?";
            PreparedStatement stmt = null;
            // The sub-shard connection is used only when the main database is not SQLite and block
            // metadata is in Postgres; otherwise the shard connection is used.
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
            // The parameter is bound to CFM.VOLUME_ID, so repoID serves as the volume ID.
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();
            // Cache of repo volume ID to its backup path, so each volume path is looked up once.
            Map<Integer, String> l_mRepoVolumeIdAndVolumePath = new HashMap<Integer, String>();
            while (rSet.next()) 
            {
            	int chunkRepStatus = 0;
                int cFID = rSet.getInt(1);
                String chunkFilePath = rSet.getString(2);
                // With the left outer join, a chunk that has no replication row reads as status 0,
                // because getInt returns 0 for SQL NULL.
                chunkRepStatus = rSet.getInt(3);
                int l_iRepoVolumeId = rSet.getInt(4);
                Boolean canAddChunkFile = false;
                // Any replEnabled value outside the three handled states, including -1 for not
                // configured, admits no chunks.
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
                        String l_strRepoPath = "";
                        if(l_mRepoVolumeIdAndVolumePath.containsKey(l_iRepoVolumeId)) {
                            l_strRepoPath = l_mRepoVolumeIdAndVolumePath.get(l_iRepoVolumeId);
                        } else {
                            l_strRepoPath = GetRepoBackupPathWithVolumeId(l_iRepoVolumeId);
                            l_mRepoVolumeIdAndVolumePath.put(l_iRepoVolumeId, l_strRepoPath);
                        }
                        // The base path is prefixed directly, so it must end with a separator. For
                        // example, "/repo/v3/" + "1/c1.cfsb".
                        chunkFilePath = l_strRepoPath + chunkFilePath;
                    } 
                    // Repository type 2 needs the path rebuilt by the repository before
                    // validation.
                    if (repoType == 2) {
                    	final String actualFilePath=ConstructActualRepoPath(repoID, chunkFilePath);
                    	chunkFilePath = actualFilePath;
                    }
                    
                    boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkFilePath, repoID, log4j,l_strBackupRepoName);
        		    boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkFilePath, log4j);
        		    boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkFilePath, log4j);

        		    if (repoPathCheck && extensionCheck && !splCharsCheck) {
        			    cFIDnPath.put(cFID, chunkFilePath);
        		    }
        		    else{
        			    // One invalid path ends the whole scan; the caught IOException leaves the
        			    // result partial and the result set and statement open.
        			    throw new IOException("Error during path traversal check for chunkFile so throwing an exception ");
        		    }
                }else{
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
            String Query = "SELECT MS.EXTERNAL_IP FROM MONGO_SERVERS AS MS, SG_MONGO_MASTER AS SMM WHERE MS.MONGO_SERVER_ID=SMM.MONGO_SERVER_ID AND SMM.MONGODB_NAME=?";
            PreparedStatement stmt = conn.prepareStatement(Query);
            int index = 1;
            stmt.setString(index++, dbName);
            rSet = stmt.executeQuery();
            // If several servers match, the last row wins; with no match, null is returned.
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
        this.shardDBConn = conn;
    }
    
    public void CloseChunkDBConnection() {
        try {
            // Connections are closed only for SQLite block metadata; for other types the fields
            // are left as they are.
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
            // A close failure is rethrown unchecked after logging, so callers that only clean up
            // still see it.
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
        // Nothing happens unless block metadata is stored in SQLite.
        if(blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
        	CloseNewChunkDbConnection();
        	
	        try {
	                // When chunkName is empty, m_chunkNameForNewDb keeps the name from the
	                // previous call, so that older temp file is deleted and reopened.
	                if (chunkName.length() > 0) {
	                    // Strips the last five characters, which must be a five-character
	                    // extension such as ".cfsb"; "/data/c1.cfsb" becomes "/data/c1" and then
	                    // "/data/c1_temp.db". Shorter names throw StringIndexOutOfBoundsException.
	                    chunkName = chunkName.substring(0, chunkName.length() - 5);
	                    m_chunkNameForNewDb = chunkName + "_temp.db";
	                }
	                try {
	                    Class.forName("org.sqlite.JDBC");
	                } catch (ClassNotFoundException ex) {
	                    ex.printStackTrace();
	                }
	           
					// Any leftover temp database is deleted before connecting, so the SQLite
					// driver creates a fresh file instead of opening stale contents.
					DeleteFile(m_chunkNameForNewDb);
					// Must run after the temp name is built and before the URL is formed, because
					// it may replace m_chunkNameForNewDb with a path under the temp directory.
					GetNewTempChunkDBPathForNaasDrive();
	                String urlForNewDb = "jdbc:sqlite:" + m_chunkNameForNewDb;
	                System.out.println("SQLITEEEEEEE chunkName For NewDB :"+m_chunkNameForNewDb+":url:"+urlForNewDb);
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
	        	// the resulting exception is caught below and only logged, leaving no usable
	        	// connection.
	        	Statement queryStat=chunkDBConnForNewDb.createStatement();
	        	// The schema is created only for a new database; an existing file is opened as is.
	        	if (m_isNewDb) {
	        		// Page size must be set before the first table is created, because SQLite
	        		// fixes it once the file has content.
	        		queryStat.execute("PRAGMA page_size = 4096");
                    queryStat.execute("PRAGMA synchronous = 2");
                    queryStat.execute("PRAGMA default_cache_size = 4000");
                    queryStat.execute("PRAGMA temp_store = 2"); 
                    String sqlFilePath = "data/chunkmetadataschema.sql";
                    String sqlContent = FileUtils.readFileToString(new File(sqlFilePath), "UTF-8");
					// The whole schema script is executed in one call, so the driver must accept
					// multiple statements in a single execute.
					queryStat.execute(sqlContent); // executes the entire SQL script
					System.out.println("Database created succefully"); 
					log4j.info("Database created succefully");
					System.out.println("Going to Create Default Migration Tables");
	                String l_strDBCreateQuery="create table SG_DB_UPGRADE (SG_DB_UPGRADE_ID INTEGER, " +
                            "CURRENT_VERSION VARCHAR(50),UPGRADE_STATUS INTEGER DEFAULT 0," +
                            "constraint SG_DB_UPGRADE_PK PRIMARY KEY (SG_DB_UPGRADE_ID))";
                    queryStat.execute(l_strDBCreateQuery);
                    // Seeds the single upgrade row with ID 1 so later migration checks find a
                    // version and status for this database.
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
	            System.err.println("Unable to Get DB Connection: " + e.getMessage());
	            log4j.error("Unable to Get DB Connection: " + e.getMessage());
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
        	if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
        		// Closes any previous chunk connections first so each call leaves at most one open
        		// original or current chunk connection.
        		CloseChunkDBConnection();
                if (chunkName.length() > 0) {
                    // Same five-character extension strip as for the new database: "/data/c1.cfsb"
                    // becomes "/data/c1", then "/data/c1.db".
                    chunkName = chunkName.substring(0, chunkName.length() - 5);
                    // In new-database mode the original name goes into m_chunkNameForOriDb and the
                    // local chunkName keeps the bare stem; otherwise chunkName itself becomes the
                    // ".db" path.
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
						// May rewrite m_chunkNameForOriDb to a local temp copy, so it must run
						// before the URL is built.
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
					if (m_isNewDb) {
						// The retry uses the same name that just failed; a null return leaves the
						// connection null without throwing.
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
		// Applies only to network or mounted drive jobs with a temp directory configured;
		// m_strTempDBPath must be non-null here, and it is expected to end with a separator since
		// "1/" is appended directly.
		if (IsNaasOrMountedDriveBackupJob(m_chunkNameForOriDb) && !m_strTempDBPath.isEmpty()) {
			// The database path contains 1/client_name/backup_set_name/; the same
			// relative path is rebuilt under the temp DB path.
			String l_strWord = "/1/" + m_strClientName + "/" + m_strBackupName + "/";
			int position = m_chunkNameForOriDb.indexOf(l_strWord);
			// If the client/backup segment is absent, the path is left unchanged and the database
			// is opened in place.
			if (position != -1) {
				// Calculate the starting index of the part following the word
				int start = position + l_strWord.length();
				// Extract the part of the string after the word
				String result = m_chunkNameForOriDb.substring(start).trim();
				String l_strTempChunkNameForOriDb = m_chunkNameForOriDb;
				// Example: "/mnt/n/1/hostA/set1/c1.db" with temp "/tmp/db/" becomes
				// "/tmp/db/1/hostA/set1/c1.db".
				m_chunkNameForOriDb = m_strTempDBPath + "1/" + m_strClientName + "/" + m_strBackupName + "/" + result;
				// Records the local copy against its source path so the copy can later be mapped
				// back; the map must be initialised before this runs, as it starts null.
				m_mOriChunkDBPathAndLocalDrivePath.put(m_chunkNameForOriDb, l_strTempChunkNameForOriDb);
				// Check the file existence in the respective Temp folder
				try {

					// An existing local copy is reused and not refreshed from the source.
					boolean IfDBExits = Files.exists(Paths.get(m_chunkNameForOriDb));
					if (!IfDBExits) {
						// Copying the DB from NAAS drive to Temp
						if (Files.exists(Paths.get(l_strTempChunkNameForOriDb))) {
							log4j.info("Source File exists:" + l_strTempChunkNameForOriDb);
						} else {
							log4j.info("Source File not exists:" + l_strTempChunkNameForOriDb);
						}
						log4j.info("DB Not Exists in Local Drive So Copying it from Naas to Temp.Source::"+l_strTempChunkNameForOriDb+"::destination::"+m_chunkNameForOriDb);
						// The destination's parent directories are not created here; if they are
						// missing the copy fails and the error is only logged.
						Files.copy(Paths.get(l_strTempChunkNameForOriDb), Paths.get(m_chunkNameForOriDb), StandardCopyOption.REPLACE_EXISTING);
						log4j.info("####### DB Copied Successfully ####");
					}

				} catch (NoSuchFileException e) {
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
   
}
