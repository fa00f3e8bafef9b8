package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MySQLWrapper {

	Connection conn;
	Connection shardDBConn;
	Connection subShardDBConn;
	Connection chunkDBConn;
	Connection chunkReplDBConn;

	Connection chunkDBConnForNewDb;
	Connection chunkDBConnForOriDb;
	Connection m_oShardDBConnection;

	Statement stmt;
	ResultSet rSet;
	String url;
	String mysqlhost;
	String user;
	String password;

	int VaccMinPer;
	
	String mySQLDBName;
	int repoID;
	String m_strTempDBPath;
	String m_strMainDBName;

	SGLogger log4j;

	public static int DBPort;
	Map<String, String> dsnMap;
	int debugValue;

	public static int SQLITE_MAIN_DATABASE = 0;
	public static int MYSQL_MAIN_DATABASE = 1;
	public static int POSTGRES_MAIN_DATABASE = 2;
	public static int SQLITE_SHARD_DATABASE = 2;

	/*
	 * Type of the block metadata database, as returned by GetCloudConnection.
	 */
	int blockMetaDataDBType;
	public static final ConcurrentHashMap<String, Integer> activeConnections = new ConcurrentHashMap<>();
	 
	int m_iMainDBType;
	
	/**
	 * @param DBName
	 * @param minDelPer
	 */
	public void Initialize(String DBName, int minDelPer) {
		try {
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			NodeList list = doc.getElementsByTagName("Database");
			Element dbEle = (Element) list.item(0);
			if (dbEle != null) {
				user = dbEle.getAttribute("UserName");
				String decodedPassword = dbEle.getAttribute("Password");
				if (decodedPassword.length() > 0) {
					// The Password attribute is Base64 encoded; when it is empty the password
					// field keeps its previous value.
					password = new String(Base64.getDecoder().decode(decodedPassword));
				}
				mysqlhost = dbEle.getAttribute("HostName");
				mySQLDBName = dbEle.getAttribute("DatabaseName");
				String dbTypeStr = dbEle.getAttribute("UseODBC");
				// UseODBC selects the main database type: 0 SQLite, 1 MySQL, 2 PostgreSQL;
				// anything else is handled as SQLite below.
				m_iMainDBType = Integer.parseInt(dbTypeStr);
				System.out.println("DBValue is " +  m_iMainDBType);
				String portNo = dbEle.getAttribute("PortNo");
				// PortNo is ignored for SQLite, so DBPort keeps its earlier value, which is static
				// and shared by every instance.
				if (!portNo.isEmpty() && m_iMainDBType != MySQLWrapper.SQLITE_MAIN_DATABASE) {
					DBPort = Integer.parseInt(portNo);
				}

			}
			list = doc.getElementsByTagName("Debug");
			Element debugElem = (Element) list.item(0);
			if(debugElem != null) {
				String debugValueStr = debugElem.getAttribute("DebugPrint");
				debugValue = Integer.parseInt(debugValueStr);
			}
			list = doc.getElementsByTagName("DBLocalCacheLocation");
			Element l_oDBLocalCacheLocationElmnt = (Element) list.item(0);
			if (l_oDBLocalCacheLocationElmnt != null) {
				String l_strOption = l_oDBLocalCacheLocationElmnt.getAttribute("Option");
				int l_iEnabled = Integer.parseInt(l_strOption);

				if (l_iEnabled > 0) {
					m_strTempDBPath = l_oDBLocalCacheLocationElmnt.getAttribute("Path");
				}
			}

			// dbEle is used here outside the null check, so a configuration with no Database
			// element ends in the catch below and leaves dsnMap unfilled.
			String dsName = dbEle.getAttribute("DSName");
			dsnMap.put(dsName, mySQLDBName);

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			String expression = "//DSNInfo";
			XPathExpression xpathExpression = xpath.compile(expression);
			NodeList nodeList = (NodeList) xpathExpression.evaluate(doc, XPathConstants.NODESET);
			// DSNInfo entries are added after the main entry, so a DSNInfo with the same DSName
			// replaces the main database mapping.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element element = (Element) nodeList.item(i);
				dsName = element.getAttribute("DSName");
				String databaseName = element.getAttribute("DatabaseName");
				dsnMap.put(dsName, databaseName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("MysqlHostName is::" + mysqlhost + "\n");
		// Fall back to the previously used database name when none is given
		if ((!m_strMainDBName.isEmpty()) && (DBName.isEmpty())) {
			DBName = m_strMainDBName;
		}
		
		String l_strSqliteDBName = "";
		if (mysqlhost.length() <= 0) {
			mysqlhost = "localhost";
		}
		// Because && binds tighter than ||, an empty DBName is always replaced by the configured
		// name, even for SQLite; only the sgcloud.db/sgclient.db names are kept when the main
		// database is SQLite.
		if ((DBName.length() <= 0) || ((DBName.contains("sgcloud.db") || DBName.contains("sgclient.db")) ) && (m_iMainDBType != SQLITE_MAIN_DATABASE )) {
			DBName = mySQLDBName;
		} 
		
		// The SQLite file name is kept only for the two known file names; any other SQLite name
		// falls to the final branch and is replaced by data/sgserver.db.
		if ((DBName.contains("sgcloud.db") || DBName.contains("sgclient.db")) && (m_iMainDBType == SQLITE_MAIN_DATABASE)) {
			url = "jdbc:sqlite:file:" + DBName;
			if (GetIsReadOnlyConnection() == true) {
				url = url + "?mode=ro";
			}
		} else if (m_iMainDBType == MYSQL_MAIN_DATABASE) {
			// The MySQL URL always uses port 3306; DBPort from PortNo is applied only to
			// PostgreSQL.
			url = "jdbc:mysql://" + mysqlhost + ":3306/" + DBName ;
		} else if (m_iMainDBType == POSTGRES_MAIN_DATABASE) {
			url = "jdbc:postgresql://" + mysqlhost + ":" + DBPort + "/" + DBName ;
		} else {
			DBName = "data/sgserver.db";
			url = "jdbc:sqlite:file:" + DBName;
			if (GetIsReadOnlyConnection() == true) {
				url = url + "?mode=ro";
			}
			user = "";
		}


		m_strMainDBName = DBName;
		System.out.println("$$$ Mysql host url :" + url);
		VaccMinPer = minDelPer;
		try {
			if (m_iMainDBType == MYSQL_MAIN_DATABASE) {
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
			// Counts open connections per URL so several wrappers on the same database share one
			// entry; Finalize decrements it and removes the key when it reaches zero.
			activeConnections.merge(url, 1, Integer::sum);
			// Set only after the main connection opens; the catch below uses it to tell a failed
			// shard setup, which is rethrown, from a failed main connection, which is retried for
			// SQLite.
			l_bIsMainDBConnInitialised = true;
			if (repoID > 1) { 
				TreeMap<String, String> bckupClientmap = new TreeMap<>();
				bckupClientmap = GetBackupAndClientNameUsingRepoID(repoID);
				String bckupName = bckupClientmap.firstKey();
				String clientName = bckupClientmap.get(bckupName);
				blockMetaDataDBType = GetCloudConnection(bckupName, clientName);
				// SQLITE_SHARD_DATABASE has the same value as POSTGRES_MAIN_DATABASE (2), so this
				// test compares against the type returned by GetCloudConnection.
				if ((m_iMainDBType == SQLITE_MAIN_DATABASE) || (blockMetaDataDBType == SQLITE_SHARD_DATABASE))
				{
					try {
						l_strSqliteDBName = GetRepoBackupPath(repoID);
						if (l_strSqliteDBName.endsWith("/") == false) {
							l_strSqliteDBName += "/";
						}
						// The shard path has the form <repo backup path>/1/<client>/<backup>, for
						// example /data/repo/1/clientA/backup7.
						l_strSqliteDBName += "1"; // Vault ID is hard coded to 1.
						l_strSqliteDBName += "/";
						l_strSqliteDBName += clientName;
						l_strSqliteDBName += "/";
						l_strSqliteDBName += bckupName;
					}
					catch(Exception ex)
					{}
				}  
				// Runs even when the path lookup failed, in which case an empty name is passed.
				CreateShardDBConnection(false, l_strSqliteDBName);
			}  
		} catch (SQLException ex) {
			String error = "Error occurred while establishing connection to the database :url:" + url + " :: user ::" + user + ":: password ::";
			error += "*****";
			error += ":error:" + ex.getMessage();
			ex.printStackTrace();
			log4j.error(error);
			System.out.println(error);
			// A failure after the main connection opened comes from the shard setup and is not
			// retried, since conn is already valid.
			if (l_bIsMainDBConnInitialised == true || m_iMainDBType == POSTGRES_MAIN_DATABASE) {
				throw new RuntimeException(error);
			} else if (m_iMainDBType == SQLITE_MAIN_DATABASE) {
				log4j.info("Going to retry to get Sqlite MAINDB connection ");
				System.out.println("Going to retry to get Sqlite MAINDB connection ");
				// Only the SQLite main database gets a second attempt; for MySQL the error is only
				// logged and conn stays unset.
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
				String url = conn.getMetaData().getURL();
				conn.close();  
				// Read the URL from the connection metadata before closing, because the local url
				// field may since point elsewhere; the key must match the one merged in
				// Initialize.
				activeConnections.computeIfPresent(url, (key, count) -> {
					int newCount = count - 1;
					// Returning null from computeIfPresent removes the entry, so the map never
					// holds zero or negative counts.
					return newCount > 0 ? newCount : null;
				}); 
				conn = null;
				
			}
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
			// Reset so the next Initialize builds a read-write URL unless read-only is set again.
			SetIsReadOnlyConnection(false);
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
		PreparedStatement stmt = null;
		try {

			String Query = "SELECT CSI.CHUNK_FILE_ID,SCFM.CHUNK_FILE_PATH, CSI.MONGO_IDS "
			+ "FROM CHUNK_STAT_INFO AS CSI,SG_CHUNK_FILE_MASTER AS SCFM "
			+ "WHERE CSI.CHUNK_FILE_ID=SCFM.CHUNK_FILE_ID "
			+ "AND SCFM.LOCK_STATUS=2  "
			+ "AND CSI.REPOSITORY_ID =? "
			+ "AND CSI.PERCENTAGE = 100 "
			+ "AND CSI.STATUS != 1 "
			+ " ORDER BY CSI.PERCENTAGE DESC, CSI.CHUNK_FILE_ID DESC";
			// Uses the repoID field rather than the repID argument, so the filter matches the
			// repository given at Initialize.
			stmt = shardDBConn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();
		} catch (SQLException ex) {
			log4j.error("Error in GetCFIDAndChunkNameMapToVacuum100Pt: " + ex.getMessage(), ex);
			ex.printStackTrace();
		} finally {
			// The ResultSet returned by this method is handed to CleanUpResources in the finally
			// block before it is returned to the caller.
			CleanUpResources(stmt, rSet);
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
			String Query = "select BACKUP_PLUGIN_TYPE from BACKUP_GROUP_DETAILS where SG_GROUP_ID = ?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, backupGroupID);
			// The shared rSet field is reused by every query, so two of these methods running at
			// the same time on one instance would overwrite each other's result set.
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
		// Returns true unless the update throws; an update that matches no SG_GROUP_ID still
		// reports success.
		Boolean status = true;
		try {
			// DISK_SPACE_USED is reduced by totalReducedSize, and both protected size columns are
			// set to originalSize. For example, 500 used with 120 reduced becomes 380.
			String Query = "update BACKUP_GROUP_DETAILS set DISK_SPACE_USED=DISK_SPACE_USED-?, ORIGINAL_SIZE_PROTECTED = ?, ACTUAL_FILE_SIZE_PROTECTED = ? where SG_GROUP_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setLong(index++, totalReducedSize);
			stmt.setLong(index++, originalSize);
			stmt.setLong(index++, originalSize);
			stmt.setInt(index++, backupGroupID);
			stmt.executeUpdate();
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
			// Plugin type 47 keeps its retention status in a separate table; all other types share
			// VGAPPB_RETENTION_STATUS.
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
				// Only status 3 counts as interrupted; a missing row or a query error returns
				// false.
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
		} catch (SQLException ex) {
			log4j.error("Error in GetCFIDAndChunkNameMapToVacuum: " + ex.getMessage(), ex);
			ex.printStackTrace();
		} finally {
			// As in the 100 percent query, the ResultSet is passed to CleanUpResources before it
			// is returned.
			CleanUpResources(stmt, rSet);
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
			// If several rows match, the last row read wins; no row gives null.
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

			String Query = "SELECT MONGODB_NAME from SG_MONGO_MASTER WHERE DB_OF_DEDUPE IN (1,2) AND SG_REPO_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				String mongoDBName = rSet.getString("MONGODB_NAME");
				// A name matching neither pattern is skipped; both lists are appended to and not
				// cleared first.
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

		boolean dedupe =false;
		try {

			String Query = "SELECT DEDUPE_STATUS from SG_CHUNK_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
			PreparedStatement stmt = conn.prepareStatement(Query);
			int index = 1;
			stmt.setInt(index++, repoID);
			rSet = stmt.executeQuery();
			while (rSet.next()) {
				int status = rSet.getInt("DEDUPE_STATUS");
				// With several rows the last one decides; no row means dedupe is off.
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
			// Uses the shared stmt field, which Finalize also closes; several rows leave the last
			// SERVER_NAME.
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
}
