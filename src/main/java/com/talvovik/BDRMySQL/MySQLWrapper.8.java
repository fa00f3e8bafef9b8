package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class MySQLWrapper {
	Connection conn;
	Connection shardDBConn;
	Connection subShardDBConn;
	Connection chunkDBConn;
	Connection chunkDBConnForOriDb;
	Statement stmt;
	ResultSet rSet;
	int repoID;
	boolean m_isNewDb;

    SGLogger log4j;

    public static int SQLITE_SHARD_DATABASE = 2;
    int blockMetaDataDBType;

    //To hold the details of a file queued for cloud upload
    public class UploadDetails {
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
    
    public enum UPLOAD_STATUS {
    	WAITING_TO_BE_QUEUED_FOR_UPLOAD, QUEUED_FOR_UPLOAD, UPLOADED_SUCCESSFULLY, DELETED_FROM_LOCAL_CACHE, DELETION_FROM_LOCAL_CACHE_FAILED, UPLOAD_FAILED,
    		CHUNK_FILE_DOWNLOAD_INPROGRESS, CHUNK_FILE_DOWNLOADED, FILE_NOT_FOUND, DO_NOT_PROCESS
    	}

	public long GetDeletedBlockCount(String chunkName, Integer cFID) {
		Integer delBlockCount = 0;
		String tableName = GetCorrespondingCollection(chunkName);
		String query = "";
		// Compared by reference with ==, so this branch runs only when GetCorrespondingCollection
		// returns this same literal instance; an equal string built at runtime falls to the else
		// branch and counts every row.
		if (tableName == "BLOCK_SEEK_POS")
			query = "select count(1) as delBlockCount from " + tableName
					+ " where CFID=? and ISDEL=1";
		else
			query = "select count(1) as delBlockCount from " + tableName
					+ " where CFID=?";

		try {
			PreparedStatement stmt = null;
			// For the SQLite shard type no ISDEL marking is done, so this count stays 0 and only
			// the merged-chunk total below is returned.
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
			// Runs for every DB type and always on subShardDBConn. Merged rows are added to the
			// live count, e.g. 3 ISDEL rows plus a sum of 7 gives 10.
			query = "select sum(DELETED_BLOCK_COUNT) as delBlocks from MERGED_CHUNK_DETAILS where CHUNK_FILE_ID=?";
			try {
				stmt = subShardDBConn.prepareStatement(query);
				int index=1;
				stmt.setInt(index++, cFID);
				rSet = stmt.executeQuery();
				if (rSet.next()) {
					Integer deletedBlocks = 0;
					try {
						// sum() over no matching rows yields SQL NULL, which getInt reads as 0, so
						// a chunk with no merged rows adds nothing.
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

	/**
	 * Returns the rows for cFID in the table chosen from chunkName, plus deleted blocks already
	 * merged away, so merged chunks still report their original size.
	 */
	public long GetTotalBlockCount(String chunkName, Integer cFID) {
		Integer totBlockCount = 0;
		String tableName = GetCorrespondingCollection(chunkName);
		String query = "select count(1) as totBlockCount from " + tableName
				+ " where CFID=?";

		try {
            PreparedStatement stmt = null;
            // Reference comparisons again: the table name decides the connection. BLOCK_SEEK_POS
            // reads the sub-shard, CHUNK_META_DATA reads a chunk DB picked by m_isNewDb, and
            // anything else reads the shard.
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
			// Unlike GetDeletedBlockCount, the merged count is skipped for the SQLite shard type,
			// so there the total holds only the live rows.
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
     * Defaults to 1 when no row matches or the query fails; SQLException is only printed, never
     * rethrown.
     */
    public int GetCloudConnection(String backupName, String clientName){
        int db_type = 1;
        try
        {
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

	/**
	 * Returns true only if the delete ran without SQLException, even when zero rows matched.
	 */
	public boolean DeleteFromCloudUploadFileMaster(int backupGrpID) {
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
	
	/**
	 * Returns the number of rows deleted. On SQLException it retries by recursion, but only if
	 * CheckAndUpdateConnection reports a re-established connection; a retry that fails the same
	 * way after each reconnect recurses again.
	 */
	public int DeleteFromCloudFileMaster(String localFileName) {
		int retVal=0;
		String query = "DELETE FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME=?";
        try {
        	// log4j is null-checked here, unlike in the other methods, so this one can be called
        	// before the logger is set.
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
			
			boolean isConnReEstablished = CheckAndUpdateConnection();
			if (isConnReEstablished)
				retVal = DeleteFromCloudFileMaster(localFileName);
        }
		return retVal;
	}


    /**
     * Fetches up to 1000 rows in ascending ID order, then marks that ID range as queued. Passing
     * the last returned ID as id pages through the table. status 0 means no extra status filter;
     * any other value is matched with the two fixed statuses.
     */
    public ArrayDeque<UploadDetails> GetDetailsFromCloudFileMaster(int isClusterEnabled, int clusterID, int subDomainID, int globalRepoID, int id, int status, int isImmutabilityEnabled) {
        ArrayDeque<UploadDetails> uploadDetailsArray = new ArrayDeque<UploadDetails>();
        int index=1;
        boolean isCluster = false;
        PreparedStatement preparedStatement = null;
		// Statuses are stored as enum ordinals, so reordering UPLOAD_STATUS changes which rows
		// match here and in UpdateUploadStatusForQueuedChunkFiles.
		String query = "SELECT * FROM CLOUD_UPLOAD_FILE_MASTER WHERE (UPLOAD_STATUS=? OR UPLOAD_STATUS=?";
		if(status != 0 ) {
			query = query + " OR UPLOAD_STATUS=?";
		}

		query = query + ") AND GLOBAL_REPO_ID=?";
        // The cluster filter applies only when clustering is on and both IDs are known; -1 means
        // unknown.
        if (isClusterEnabled == 1 && clusterID != -1 && subDomainID != -1) {
                query = query + " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
                isCluster=true;
        }
        if (id > 0)
        	query = query + " AND ID>?";

        query = query + " AND DATA_CONTEXT = ? AND FILE_SIZE > 0 ORDER BY ID ASC LIMIT 1000";
        try {
                preparedStatement = conn.prepareStatement(query);
                // Bind order must follow the order in which clauses were appended to the query:
                // statuses, repo, cluster pair, id, data context.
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
				// Binds DATA_CONTEXT = 1; only that context is fetched.
				preparedStatement.setInt(index++, 1);
				rSet = preparedStatement.executeQuery();
        } catch (SQLException e) {
			System.out.println("Error while executing get query of Cloud upload file master::" + e.getMessage() + "::query::" + query);
            e.printStackTrace();
			log4j.error("Error while executing get query of Cloud upload file master::" + e.getMessage() + "::query::" + query );
            log4j.error(e.getStackTrace());
        }

        // If the query failed, rSet may still hold a value from an earlier call on this shared
        // field; the null check guards only the case where it is null.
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
                    // ADDED_TIME is stored into m_expirationTime.
                    uploadDetails.m_expirationTime = rSet.getLong("ADDED_TIME");
					uploadDetails.fileSize = rSet.getLong("FILE_SIZE");
					uploadDetails.dataContext = rSet.getInt("DATA_CONTEXT");
					// dataSrcName is set to the local file name; uploadRate and pluginType are
					// left at their defaults.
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
			// Rows are ordered by ID ascending, so first and last give the ID range passed to the
			// status update. That range can include rows this query filtered out, depending on how
			// the update bounds its own selection.
			int firstIDVal = uploadDetailsArray.getFirst().ID;
			int lastIDVal = uploadDetailsArray.getLast().ID;

			log4j.info("UploadDetailsArray is not empty.So, updating the upload status for globalRepoID::" + globalRepoID
					+ "::queueSize:" + uploadDetailsArray.size()
					+ "::firstIDVal:" + firstIDVal
					+ "::lastIDVal:" + lastIDVal);

			int numberOFRowsUpdated = UpdateUploadStatusForQueuedChunkFiles(isClusterEnabled, clusterID, subDomainID, globalRepoID, firstIDVal, lastIDVal, isImmutabilityEnabled);
			log4j.info("NumberOFRowsUpdated with uploadStatus:1::" + numberOFRowsUpdated
					+ "::queueSize:" + uploadDetailsArray.size()
					+ "::firstIDVal:" + firstIDVal
					+ "::lastIDVal:" + lastIDVal);
        }

        return uploadDetailsArray;
    }
    
    /**
     * Returns one path per configured object-storage repository, with backslashes turned into
     * forward slashes and cut just after "/sgstorage". For example "D:\\data\\sgstorage\\x"
     * becomes "D:/data/sgstorage". Paths without that segment are kept whole.
     */
    public ArrayList<String> GetConfiguredStorageRepoPaths() {
    	ArrayList<String> repoPathsList = new ArrayList<String>();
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
			// rSet stays null only when the field was null before and the query failed; otherwise
			// the loop reads whatever the shared field holds.
			while (rSet != null && rSet.next()) {
				String repoPath = rSet.getString("REPOSITORY_BACKUP_PATH");
				log4j.info("The paths available in repo Path::" + repoPath);
				// A NULL REPOSITORY_BACKUP_PATH would throw NullPointerException here, and that is
				// not caught by the SQLException handler.
				repoPath = repoPath.replace("\\","/");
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
    
    /**
     * Returns -1 when no cluster row with CLUSTER_NATURE=1 matches or the query fails.
     */
    public int GetClusterID(String clusterName) {
    	int clusterID = -1;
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
    
    /**
     * Returns the first matching sub-domain, or -1 when none matches or the query fails.
     */
    public int GetSubDomainID(int clusterID,String storeGridID) {
    	int subDomainID = -1;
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

	/**
	 * Resets tasks of type 5 from status 1 back to 0. Returns true only if some row changed.
	 * selectQuery is built but never run.
	 */
	public boolean updateInterruptedTaskAsYetToStart(){
		boolean status = false;
		String selectQuery = "SELECT id, task_status, remarks FROM TASK_DETAILS WHERE TASK_STATUS = 1";
		String updateQuery = "UPDATE TASK_DETAILS SET TASK_STATUS = ? WHERE ID IN " +
				"(SELECT TM.TASK_ID FROM TASK_MANAGER AS TM,TASK_DETAILS AS TD WHERE TM.TASK_ID = TD.ID AND TD.TASK_STATUS=? AND TM.TASK_TYPE=?)";
		// try-with-resources closes the statement even when executeUpdate throws.
		try (PreparedStatement updateStmt = conn.prepareStatement(updateQuery)){
			int i = 1;
			// Binds SET TASK_STATUS = 0, then the subquery's TASK_STATUS = 1 and TASK_TYPE = 5, in
			// placeholder order.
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
}
