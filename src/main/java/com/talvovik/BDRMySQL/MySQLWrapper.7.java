package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MySQLWrapper {
	Connection conn;
    SGLogger log4j;

    Connection shardDBConn;

	Connection subShardDBConn;

	Connection chunkDBConnForNewDb;

	Statement stmt;
	ResultSet rSet;
	
	int repoID;
	
	String m_chunkNameForNewDb;

	int blockMetaDataDBType;
	public static int SQLITE_SHARD_DATABASE = 2;
	
	public void InsertValidBlocksToNewDB(int CFID,int BIDX,double SPOS,int BLEN,int MDLEN,int CRTYPE,int ABLEN , int a_iFileVersionID , String BLK_CHKSUM) {
		PreparedStatement queryPreparedStat = null;
		try {
			int insertStatus = 0;
			// Positional insert with no column list: the nine bindings below must match the
			// CHUNK_META_DATA column order exactly, with the file version ID first, not CFID.
			String insertQuery = "INSERT INTO CHUNK_META_DATA VALUES(?,?,?,?,?,?,?,?,?)";
			queryPreparedStat = chunkDBConnForNewDb.prepareStatement(insertQuery);
			int index = 1;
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
			// raised, then caught and logged with every field.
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
			// written or the target file was missing. The RuntimeException never leaves this
			// method because the catch below swallows it.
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
		}
	}
	
	public void UpdateBDMFBMSeekPos(String tableName, int cFID, double skPos, double newSkPos){
		try{
			int index=1;	
			// tableName is concatenated into the SQL, so it must be a real table name such as one
			// returned by GetCorrespondingCollection. Only rows with isDel 0 at the old seek
			// position are moved, and those rows get isDel -1 so the same row is not matched
			// again.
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
		 
		}
	}
	
	/**
	 * Turns off auto-commit on each connection that is open, so later writes stay pending until
	 * EndTransaction or RollBackTransaction. A null connection is skipped, not treated as an
	 * error.
	 */
	public void BeginTransaction() {
		try {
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
	 * the catch only undoes the connections that have not committed yet.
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
		}
	}

	/**
	 * Rolls back and restores auto-commit on each open connection. The first failure stops the
	 * loop, so the remaining connections may be left without rollback and with auto-commit still
	 * off.
	 */
	public void RollBackTransaction() {
		try {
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
	
	/**
	 * Same lookup as GetRepoBackupPath, but keyed on the repository volume instead of the
	 * repository.
	 */
	public String GetRepoBackupPathWithVolumeId(int a_iRepoVolumeID) {
		log4j.info("GetRepoBackupPathWithVolumeId:::Java:::"+a_iRepoVolumeID);
		String repoPath = "";
		try {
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

	/**
	 * Keeps the part of the repository backup path before "sgstorage" and prefixes it to
	 * relativeFilePath. For example, "/mnt/a/sgstorage/x" with relative path "r" gives "/mnt/a/" +
	 * "/" + "r". The method returns "" when there is no marker, and returns the input unchanged
	 * when it is empty.
	 */
	public String ConstructActualRepoPath(int repoId,String relativeFilePath) {
		log4j.info("ConstructActualRepoPath::Java :: "+relativeFilePath);
		String actualFilePath = "";
		String rotatedRepoDrive = "";
		try {
			if(relativeFilePath.isEmpty()) {
				return relativeFilePath;
			}
			String backupRepoPath = GetRepoBackupPath(repoId);
			int index = backupRepoPath.indexOf("sgstorage");
			if (index != -1) {
				rotatedRepoDrive = backupRepoPath.substring(0, index);
				actualFilePath = rotatedRepoDrive + relativeFilePath;
			}
			if (rotatedRepoDrive.startsWith("/") && rotatedRepoDrive.endsWith("/")
					&& rotatedRepoDrive.compareTo("/") != 0) {
				// The substring covers the full length, so the drive string is unchanged here.
				// Only the extra "/" separator differs from the branch above.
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
	
	/**
	 * Collects the IDs of full backups whose directory is present at
	 * <backupRepoPath>/1/<client>/<backup>/<dir>/. Returns an empty list on any exception.
	 */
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
				// Only the alphabetically first backup name is used when the repository holds
				// several.
				backupName = backupClientMap.firstKey();
				clientName = backupClientMap.get(backupName);
				System.out.println("clientName:::"+clientName+"::backupName::"+backupName);
			}
			//constructing the backup location and checking it's existence
			TreeMap<Integer,String> fullBackupIDAndDirNames = GetFullBackupIDAndDirNames(clientName, backupName);
			for (Map.Entry<Integer, String> entry : fullBackupIDAndDirNames.entrySet()) {
				int fullBackupID = entry.getKey();
				String fullBackupDirName = entry.getValue();
				String fullBackupLocation = backupRepoPath +  "/1/" + clientName + "/" + backupName + "/" + fullBackupDirName + "/";
				File fullBackupDir = new File(fullBackupLocation);
				boolean isFullBkpDirExists = fullBackupDir.exists();
				if(isFullBkpDirExists) {
					fullBackupIDs.add(fullBackupID);
				}
				System.out.println("FullBackupLocation:::"+fullBackupLocation+"::isFullBkpDirExists::"+isFullBkpDirExists);
			}	
		} catch(Exception e) {
			e.printStackTrace();
		}
		return fullBackupIDs;
	}
	
	public int GetGlobalRepoID(int repoId) {
		System.out.println("GetGlobalRepoID:::Java:::");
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
	
	/**
	 * Keys are sorted full backup IDs. A repeated ID keeps the last directory name read. The
	 * shared rSet field is closed in finally.
	 */
	public TreeMap<Integer,String> GetFullBackupIDAndDirNames(String clientName, String backupName) {
		System.out.println("GetFullBackupIDAndDirNames::Java::");
		TreeMap <Integer,String> fullBackupIDAndDirNames = new TreeMap <Integer,String>();
		PreparedStatement stmt = null;
		try {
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

	/**
	 * Merges CFIDs with deleted blocks from BLOCK_SEEK_POS, skipped for the SQLite shard type,
	 * with the CFIDs in MERGED_CHUNK_DETAILS. Any SQL failure is rethrown as a RuntimeException.
	 */
	public ArrayList<Integer> GetDistinctDeletedCFIDs() {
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
				// current volume. If that list is empty, the SQL ends in "in ()".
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
					query = query + ")";
				}
				log4j.info("GetDistinctDeletedCFIDs :" + query);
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
				query = "select DISTINCT(CHUNK_FILE_ID) from MERGED_CHUNK_DETAILS";
				// fullBackupIDs is filled only on the repository-type-2 path above, so otherwise
				// every merged chunk file is returned.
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
						// While the first query found nothing, values are added without a
						// duplicate check. DISTINCT keeps this query's own values unique.
						if(noDeletedBlocksFound){
							chunkFileList.add(cFID);
						}else{
							// This contains check on an ArrayList is linear, so merging costs grow
							// with the product of both list sizes.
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
	
	/**
	 * STATUS values 1 through 5 count as an interrupted vacuum. Returns the IDs collected so far,
	 * or an empty set, when the query fails.
	 */
	public Set<Integer> GetVacuumInterruptedCFIDs() {
		Set<Integer> interruptedCFIDs = new HashSet<Integer>();
		interruptedCFIDs.clear();
		try {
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

	/**
	 * The match uses contains rather than the file extension, so a name with ".sgcf" anywhere maps
	 * to the chunk table. Any name that matches neither pattern falls through to
	 * BACKUP_DIRECTORIES_CHUNK_DETAILS.
	 */
	public String GetCorrespondingCollection(String chunkName) {
		String tableName = "";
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
}
