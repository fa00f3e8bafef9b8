package com.talvovik.BDRMySQL;

import com.talvovik.SGLogger.SGLogger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * What the tests share: a fresh PostgreSQL database of their own, the conf in the test working
 * directory, and a wrapper set up as a caller sets it up.
 */
class Fixture
{
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	static final Path ROOT = Paths.get(System.getProperty("project.root", "../.."));

	/** Drops and creates the database, copies data/ beside the conf, and writes the conf. */
	static Connection freshDatabase(String a_strDBName) throws Exception
	{
		try (Connection l_oAdmin = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
			l_oAdmin.createStatement().execute("DROP DATABASE IF EXISTS " + a_strDBName + " WITH (FORCE)");
			l_oAdmin.createStatement().execute("CREATE DATABASE " + a_strDBName);
		}
		Files.createDirectories(Paths.get("data"));
		Files.copy(ROOT.resolve("data/chunkmetadataschema.sql"), Paths.get("data/chunkmetadataschema.sql"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		writeConf(2, a_strDBName, "");
		return DriverManager.getConnection(PG + a_strDBName, "postgres", "");
	}

	/** Writes conf/SGConfiguration.conf; a_strExtra is placed inside the root element. */
	static void writeConf(int a_iUseODBC, String a_strDBName, String a_strExtra) throws Exception
	{
		Files.createDirectories(Paths.get("conf"));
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

	static int exec(Connection a_oConn, String a_strSQL, Object... a_oParams) throws Exception
	{
		try (PreparedStatement l_oStmt = a_oConn.prepareStatement(a_strSQL)) {
			for (int i = 0; i < a_oParams.length; i++) {
				l_oStmt.setObject(i + 1, a_oParams[i]);
			}
			return l_oStmt.executeUpdate();
		}
	}
}
