package uk.co.privevel.pdv.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * The local H2 database. Its JDBC URL is the system property pdv.db.url, by default a file
 * under the user's home folder.
 */
public class Database {

	private static Logger logger = Logger.getLogger(Database.class);
	private static Database instance;
	private String url = System.getProperty("pdv.db.url", "jdbc:h2:~/.pdv/pdv");
	private boolean schemaCreated;

	/**
	 * Singleton
	 * @return Database instance
	 */
	public static synchronized Database instance() {
		if (instance == null) {
			instance = new Database();
		}

		return instance;
	}

	/**
	 * Opens a connection. The first one creates the tables that are missing.
	 * 
	 * @return Connection
	 * @throws SQLException
	 */
	public synchronized Connection getConnection() throws SQLException {
		Connection c = DriverManager.getConnection(url);

		if (!schemaCreated) {
			logger.info("opening database " + url);
			try (Statement s = c.createStatement()) {
				s.execute("RUNSCRIPT FROM 'classpath:/uk/co/privevel/pdv/db/schema.sql'");
			}
			schemaCreated = true;
		}

		return c;
	}

	/**
	 * Closes a connection, if there is one
	 * 
	 * @param c
	 */
	public static void closeConnection(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (SQLException e) {
				logger.error("could not close connection", e);
			}
		}
	}
}
