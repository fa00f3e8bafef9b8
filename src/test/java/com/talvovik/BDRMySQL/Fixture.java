package com.talvovik.BDRMySQL;

import com.talvovik.SGLogger.SGLogger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests share: a fresh PostgreSQL database loaded from stubs/, shard schemas and
 * SQLite shard files, the conf in the test working directory, and a wrapper set up as a caller
 * sets it up.
 */
class Fixture
{
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/";
	/**
	 * stubs/ and data/ are resolved under this path, which defaults to two folders above the
	 * working directory.
	 */
	static final Path ROOT = Paths.get(System.getProperty("project.root", "../.."));

	/**
	 * Writes the conf and loads MySQLWrapper, whose static DB_TYPE reads the conf once per JVM;
	 * copies data/ beside the conf.
	 */
	static void workDir(int a_iUseODBC, String a_strDBName) throws Exception
	{
		Files.createDirectories(Paths.get("data"));
		// REPLACE_EXISTING lets reruns overwrite the copy left in the working directory.
		Files.copy(ROOT.resolve("data/chunkmetadataschema.sql"), Paths.get("data/chunkmetadataschema.sql"), StandardCopyOption.REPLACE_EXISTING);
		writeConf(a_iUseODBC, a_strDBName, "");
		// This forces the single read of DB_TYPE now, while the conf holds UseODBC and this
		// database name.
		MySQLWrapper.ParseAndGetDBType();
	}

	/** Drops and creates the database, loads the main stub into it, and prepares the working directory for it. */
	static Connection freshDatabase(String a_strDBName) throws Exception
	{
		// The admin session is on the postgres database, because PostgreSQL will not drop the
		// database a session is connected to.
		try (Connection l_oAdmin = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			// FORCE drops the database even while sessions from an earlier run are still connected
			// to it.
			l_oAdmin.createStatement().execute("DROP DATABASE IF EXISTS " + a_strDBName + " WITH (FORCE)");
			l_oAdmin.createStatement().execute("CREATE DATABASE " + a_strDBName);
		}
		workDir(2, a_strDBName);
		// The connection stays open; each test class closes it in @AfterAll.
		Connection l_oConn = DriverManager.getConnection(PG + a_strDBName, "postgres", "");
		for (String l_strSQL : statements("stubs/main-db.sql")) {
			exec(l_oConn, l_strSQL);
		}
		return l_oConn;
	}

	/** The statements of a stubs/ file, comments left out. */
	static List<String> statements(String a_strFile) throws Exception
	{
		List<String> l_aStatements = new ArrayList<>();
		StringBuilder l_oText = new StringBuilder();
		for (String l_strLine : Files.readAllLines(ROOT.resolve(a_strFile))) {
			// Only whole lines starting with "--" are dropped, so a comment after SQL on the same
			// line stays in the text.
			if (!l_strLine.startsWith("--")) {
				l_oText.append(l_strLine).append('\n');
			}
		}
		// The split is on every ';', so the stubs must not have a semicolon inside a literal or a
		// body.
		for (String l_strSQL : l_oText.toString().split(";")) {
			if (!l_strSQL.isBlank()) {
				l_aStatements.add(l_strSQL.trim());
			}
		}
		return l_aStatements;
	}

	/** Creates the named main-database tables of the stub in another database (MariaDB, SQLite). */
	static void stubTables(Connection a_oConn, String... a_strTables) throws Exception
	{
		for (String l_strSQL : statements("stubs/main-db.sql")) {
			// The third word is taken as the table name, so this expects "CREATE TABLE name ..."
			// statements with single spaces. Matching is exact and case-sensitive, and a statement
			// of fewer than three words throws.
			if (Arrays.asList(a_strTables).contains(l_strSQL.split(" ")[2])) {
				exec(a_oConn, l_strSQL);
			}
		}
	}

	/** A PostgreSQL shard schema in the database, with the shard tables. */
	static void pgShard(Connection a_oConn, String a_strSchema) throws Exception
	{
		exec(a_oConn, "CREATE SCHEMA " + a_strSchema);
		// The unqualified stub tables are created in the schema, and the path is reset to public
		// afterwards so later statements on this connection reach the main tables.
		exec(a_oConn, "SET search_path TO " + a_strSchema);
		for (String l_strSQL : statements("stubs/shard-db.sql")) {
			exec(a_oConn, l_strSQL);
		}
		exec(a_oConn, "SET search_path TO public");
	}

	/** An empty folder under the working directory, as an absolute path. */
	static Path freshDir(String a_strName) throws Exception
	{
		Path l_oDir = Paths.get(a_strName).toAbsolutePath();
		// This clears what an earlier run left. A missing folder is not an error.
		org.apache.commons.io.FileUtils.deleteDirectory(l_oDir.toFile());
		Files.createDirectories(l_oDir);
		return l_oDir;
	}

	/** A SQLite shard file with the shard tables; returns an open connection to it. */
	static Connection sqliteShard(Path a_oFile) throws Exception
	{
		Files.createDirectories(a_oFile.getParent());
		// The file is removed first, otherwise the stub CREATE TABLEs would fail on the old
		// tables; SQLite creates the file on connect.
		Files.deleteIfExists(a_oFile);
		Connection l_oConn = DriverManager.getConnection("jdbc:sqlite:" + a_oFile);
		for (String l_strSQL : statements("stubs/shard-db.sql")) {
			exec(l_oConn, l_strSQL);
		}
		return l_oConn;
	}

	/**
	 * A repository of one backup: client group a_iGroupID - 1 holding backup group a_iGroupID,
	 * block metadata of type a_iDBType in shard a_strShard, served by the main database.
	 */
	static void repository(Connection a_oConn, int a_iRepoID, int a_iGroupID, String a_strClient, String a_strBackup,
			String a_strRepoPath, int a_iDBType, String a_strShard) throws Exception
	{
		// This adds two group rows, for example 10 for the client and 11 for the backup, with the
		// backup row's third column set to the client's ID 10.
		exec(a_oConn, "INSERT INTO SG_GROUPS VALUES (?,?,0),(?,?,?)", a_iGroupID - 1, a_strClient, a_iGroupID, a_strBackup, a_iGroupID - 1);
		exec(a_oConn, "INSERT INTO SG_GROUP_REPOSITORY_DETAILS VALUES (?,?)", a_iGroupID, a_iRepoID);
		exec(a_oConn, "INSERT INTO SG_REPOSITORY_PATH_DETAILS VALUES (?,?,?)", a_iRepoID, a_iRepoID, a_strRepoPath);
		exec(a_oConn, "INSERT INTO BACKUP_LEVEL_DBTYPE VALUES (?,?,?)", a_strClient, a_strBackup, a_iDBType);
		// NOT EXISTS keeps these to one row when several repositories go into one database.
		exec(a_oConn, "INSERT INTO DATABASE_SERVERS SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM DATABASE_SERVERS)");
		exec(a_oConn, "INSERT INTO SHARD_DATASOURCE_CONFIG SELECT 1,'bdr','127.0.0.1','postgres','trust' WHERE NOT EXISTS (SELECT 1 FROM SHARD_DATASOURCE_CONFIG)");
		subLevel(a_oConn, a_strClient, a_strBackup, "", a_strShard);
	}

	static void subLevel(Connection a_oConn, String a_strClient, String a_strBackup, String a_strSubLevel, String a_strShard) throws Exception
	{
		// The last column is 2 for the backup's own row (empty sub level) and 5 for a sub level.
		exec(a_oConn, "INSERT INTO GROUP_SHARD_DATABASES VALUES (?,?,?,?,1,?)", a_strClient, a_strBackup, a_strSubLevel, a_strShard, a_strSubLevel.isEmpty() ? 2 : 5);
	}

	/** Writes conf/SGConfiguration.conf; a_strExtra is placed inside the root element. */
	static void writeConf(int a_iUseODBC, String a_strDBName, String a_strExtra) throws Exception
	{
		Files.createDirectories(Paths.get("conf"));
		// UserName is root only for UseODBC 1. PortNo is always 5432 and Password is always empty.
		Files.writeString(Paths.get("conf/SGConfiguration.conf"), "<SGConfiguration>\n"
				+ "<Database UseODBC=\"" + a_iUseODBC + "\" HostName=\"127.0.0.1\" PortNo=\"5432\" DatabaseName=\"" + a_strDBName
				+ "\" UserName=\"" + (a_iUseODBC == 1 ? "root" : "postgres") + "\" Password=\"\" DSName=\"bdr\"/>\n"
				+ "<Debug DebugPrint=\"0\"/>\n" + a_strExtra + "\n</SGConfiguration>\n");
	}

	static MySQLWrapper wrapper()
	{
		MySQLWrapper l_oWrapper = new MySQLWrapper();
		l_oWrapper.SetLoggerObject(new SGLogger("test"));
		return l_oWrapper;
	}

	/** A wrapper on the main database with repository a_iRepoID's shard databases open. */
	static MySQLWrapper wrapper(int a_iRepoID)
	{
		MySQLWrapper l_oWrapper = wrapper();
		// The repository must be set before InitializeServerDB, which opens that repository's
		// shard databases.
		l_oWrapper.SetRepoID(a_iRepoID);
		l_oWrapper.InitializeServerDB();
		return l_oWrapper;
	}

	/** The statement with its parameters bound in order. */
	static PreparedStatement prepare(Connection a_oConn, String a_strSQL, Object... a_oParams) throws Exception
	{
		PreparedStatement l_oStmt = a_oConn.prepareStatement(a_strSQL);
		for (int i = 0; i < a_oParams.length; i++) {
			// JDBC parameter indexes start at 1.
			l_oStmt.setObject(i + 1, a_oParams[i]);
		}
		return l_oStmt;
	}

	static int exec(Connection a_oConn, String a_strSQL, Object... a_oParams) throws Exception
	{
		try (PreparedStatement l_oStmt = prepare(a_oConn, a_strSQL, a_oParams)) {
			return l_oStmt.executeUpdate();
		}
	}

	/** The first column of every row, as text. */
	static List<String> column(Connection a_oConn, String a_strSQL, Object... a_oParams) throws Exception
	{
		List<String> l_aValues = new ArrayList<>();
		try (PreparedStatement l_oStmt = prepare(a_oConn, a_strSQL, a_oParams)) {
			try (ResultSet l_oRows = l_oStmt.executeQuery()) {
				while (l_oRows.next()) {
					// Reading as text lets numbers and strings be compared alike; SQL NULL comes
					// back as null.
					l_aValues.add(l_oRows.getString(1));
				}
			}
		}
		return l_aValues;
	}
}
