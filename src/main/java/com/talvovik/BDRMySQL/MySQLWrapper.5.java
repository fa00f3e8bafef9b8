package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MySQLWrapper
{

	Connection conn; // For main database.
	Connection shardDBConn; // For shard database (sgchunk database for SQLite).
	Connection subShardDBConn; // For sub level database.
	Connection chunkReplDBConn; // For Chunk replication database
	Connection m_oShardDBConnection; // For SQLite sgbackup database

	Statement stmt;
	ResultSet rSet;

	String url;
	String mySQLDBName;
	int repoID;
	String subLevelName;
	String m_chunkNameForNewDb;

	String m_strHostName;
	String m_strTempDBPath;
	String m_strClientName;
	String m_strBackupName;
	String m_strSubShardDBName;
	boolean m_subShardDBChanged;

	TreeMap<String, String> m_mTempChunkDBPathAndLocalDrivePath = null;

	SGLogger log4j;
	public static int DBPort;

	Map<String, String> dsnMap;

	// BDR DB type definitions
	// Source DB types
	public static int SQLITE_MAIN_DATABASE = 0;
	public static int MYSQL_MAIN_DATABASE = 1;
	public static int POSTGRES_MAIN_DATABASE = 2;

	// Destination DB type
	public static int POSTGRES_SHARD_DATABASE = 1;
	public static int SQLITE_SHARD_DATABASE = 2;

	int blockMetaDataDBType;

	int m_iMainDBType;
	
	public void GetNewTempChunkDBPathForNaasDrive()
	{
		if (IsNaasOrMountedDriveBackupJob(m_chunkNameForNewDb) && !m_strTempDBPath.isEmpty())
		{
			String l_strWord = "/1/" + m_strClientName + "/" + m_strBackupName + "/";
			int position = m_chunkNameForNewDb.indexOf(l_strWord);
			if (position != -1)
			{
				int start = position + l_strWord.length();
				String result = m_chunkNameForNewDb.substring(start).trim();
				String l_StrTempChunkNameForNewDb = m_chunkNameForNewDb;
				m_chunkNameForNewDb = m_strTempDBPath + "1/" + m_strClientName + "/" + m_strBackupName + "/" + result;
				m_mTempChunkDBPathAndLocalDrivePath.put(m_chunkNameForNewDb, l_StrTempChunkNameForNewDb);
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
			TreeMap<String, String> bckupClientmap = new TreeMap<String, String>();
			bckupClientmap = GetBackupAndClientNameUsingRepoID(repoID);

			m_strBackupName = bckupClientmap.firstKey();
			m_strClientName = bckupClientmap.get(m_strBackupName);

			log4j.info("MySQLWrapper :CreateShardDBConnection Getting connection to the shard database for repo :"
					+ repoID + ":backupName:" + m_strBackupName);

			String getShardDBNameQuery = "select GSD.DATABASE_NAME, SDC.HOST_NAME, SDC.DBCONNECT_USER_NAME, SDC.DBCONNECT_PASSWORD, SDC.DATASOURCE_NAME from GROUP_SHARD_DATABASES as GSD, SG_GROUP_REPOSITORY_DETAILS as SGRD, SG_GROUPS as SG1, SG_GROUPS as SG2, SHARD_DATASOURCE_CONFIG as SDC, DATABASE_SERVERS as DS where DS.DATABASE_SERVER_ID=GSD.DATASOURCE_ID and SDC.DATASOURCE_ID=GSD.DATASOURCE_ID and GSD.BACKUP_NAME = SG1.SG_GROUP_NAME and GSD.CLIENT_NAME = SG2.SG_GROUP_NAME and SG2.SG_GROUP_ID = SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID = SGRD.GROUP_ID and SGRD.REPOSITORY_ID = ? and GSD.SUB_LEVEL_NAME=?";

			getShardDBNameStmt = conn.prepareStatement(getShardDBNameQuery);
			getShardDBNameStmt.setInt(1, repoID);
			getShardDBNameStmt.setString(2, subLevelName);

			rSet = getShardDBNameStmt.executeQuery();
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
			if ((m_iMainDBType == SQLITE_MAIN_DATABASE || blockMetaDataDBType == SQLITE_SHARD_DATABASE)
					&& !shardDBName.isEmpty() && sqliteDBPath.length() > 0)
			{
				String l_strSqliteDBPath = "";
				String l_strSqliteReplDBPath = ""; // Chunk replication

				if (!sqliteDBPath.endsWith("/"))
					sqliteDBPath = sqliteDBPath + "/";

				if (getSubLevelConn)
				{
					if (!m_strHostName.isEmpty())
					{
						sqliteDBPath = sqliteDBPath + m_strHostName + "/";
					}
					sqliteDBPath = sqliteDBPath + "DBs/" + shardDBName + "_backupdiskschema.db";
					sqliteDBPath = GetFinalDBPath(sqliteDBPath, m_strClientName, m_strBackupName, m_strHostName,
							shardDBName, "_backupdiskschema.db", 2);
					m_subShardDBChanged = !m_strSubShardDBName.equals(shardDBName);
					m_strSubShardDBName = shardDBName;
				}
				else
				{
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

				if (getSubLevelConn && blockMetaDataDBType == SQLITE_SHARD_DATABASE && m_subShardDBChanged)
				{
					subShardDBConn = null;
					subShardDBConn = getThreadedConnectionFromCache(sqliteDBPath);
				}

				try
				{
					if (!getSubLevelConn && shardDBConn == null)
					{
						shardDBConn = DriverManager.getConnection(url, userName, password);
						m_oShardDBConnection = DriverManager.getConnection(url1, userName, password);

						// Chunk Replication
						if (l_strSqliteReplDBPath != null && !l_strSqliteReplDBPath.isEmpty()
								&& Files.exists(Paths.get(l_strSqliteReplDBPath)))
						{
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
						subShardDBConn = DriverManager.getConnection(url);

						registerThreadedConnection(sqliteDBPath, subShardDBConn);
					}
					else if (subShardDBConn == null)
					{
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

						ArrayList<String> l_ShardDBPathList = new ArrayList<String>();
						l_ShardDBPathList.add(sqliteDBPath);
						l_ShardDBPathList.add(l_strSqliteDBPath);
						l_ShardDBPathList.add(l_strSqliteReplDBPath);

						ImplementRetryMechanismForShardDBConnection(getSubLevelConn, l_ShardDBPathList, userName,
								password);
					}
					else
					{
						throw new RuntimeException(error);
					}
				}
			}

			else if (!shardDBName.isEmpty() && !hostName.isEmpty() && !userName.isEmpty() && !password.isEmpty())
			{
				mainDBName = mySQLDBName;
				if (dsnMap.containsKey(dsName))
				{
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
					else if (subShardDBConn == null)
					{
						subShardDBConn = DriverManager.getConnection(this.url, userName, password);
					}

					// With PostgreSQL on both sides, point the connection at the shard schema
					if (m_iMainDBType == POSTGRES_MAIN_DATABASE && blockMetaDataDBType == POSTGRES_SHARD_DATABASE)
					{
						String Query = " Set search_path to " + shardDBName;
						System.out.println(
								"Switching DB conection to this schema ::" + shardDBName + ":sublevelname:" + subLevelName);

						System.out.println("setting search to sharddb through prepare : " + Query + "::" + getSubLevelConn);
						log4j.info("Switching DB conection to this schema through prepare::" + shardDBName
								+ ":sublevelname:" + subLevelName + ":" + getSubLevelConn);

						if (!getSubLevelConn)
						{
							pStmt = shardDBConn.prepareStatement(Query);
						}
						else if(blockMetaDataDBType != SQLITE_SHARD_DATABASE)
						{
							pStmt = subShardDBConn.prepareStatement(Query);
						}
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
			CleanUpResources(getShardDBNameStmt, rSet);
			CleanUpResources(pStmt, null);
		}
	}

	

	String GetFinalDBPath(String a_strOriginalPath, String a_strClientName, String a_strBackupName, String a_strHostName, String a_strSchemaName, String a_strDBName, Integer a_iDBType)
	{
		Integer backupGroupId = -1;

		try
		{
			backupGroupId = getBackupGroupIdWithClientNameAndBackupName(a_strClientName, a_strBackupName);
		}
		catch (SQLException ex)
		{
			log4j.error("Error getting backupGroupId", ex);
			throw new RuntimeException("Failed to fetch backupGroupId", ex);
		}

		String l_strTempPath = getLocationByBackupGroupId(backupGroupId, a_strSchemaName, a_iDBType);

		// Debug
		System.out.println("Robin Debug print a_iDBType:" + a_iDBType + "::l_strTempPath::" + l_strTempPath);
		if (l_strTempPath == null || l_strTempPath.trim().isEmpty())
		{
			log4j.info("Debug: DB path is empty for DBType:" + a_iDBType + " :: l_strTempPath::" + l_strTempPath);
			System.out.println(
					("Debug: DB path is empty for DBType:" + a_iDBType + " :: l_strTempPath::" + l_strTempPath));
			l_strTempPath = a_strOriginalPath;
		}

		if (IsNaasOrMountedDriveBackupJob(a_strOriginalPath) && !m_strTempDBPath.isEmpty())
		{
			if (!m_strTempDBPath.endsWith("/"))
			{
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
			Integer backupGroupId = getBackupGroupIdWithClientNameAndBackupName(m_strClientName, m_strBackupName);
			String dbLocPath = getLocationByBackupGroupId(backupGroupId, schemaName,a_iDBType);

			if (dbLocPath == null || dbLocPath.isEmpty())
			{
				return constructedPath;
			}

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
		return null;
	}

	public String getLocationByBackupGroupId(int backupGroupId,String schemaName,Integer a_iDBType)
	{
		String query = "SELECT location FROM database_location_details WHERE group_id = ? and type = ?";
		if (schemaName != null && !schemaName.isEmpty())
		{
			query += " AND location LIKE ?";
		}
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
		return "";
	}

	

	private String rebuildPath(String constructedPath, String dbLocPath)
	{
		String extractedDbPath = getPathBeforeDBs(dbLocPath);
		if (extractedDbPath == null)
		{
			return constructedPath;
		}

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

	

}
