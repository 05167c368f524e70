package uk.co.privevel.pdv.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The notice table, whose rows belong to a profile
 * 
 */
public class Notice {

	private static Logger logger = Logger.getLogger(Notice.class);

	/**
	 * Deletes the notices of a profile
	 * 
	 * @param profileId
	 * @param c
	 * @throws SQLException
	 */
	public static void deleteProfileNotices(long profileId, Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM NOTICE WHERE PROFILE_ID = ?")) {
			ps.setLong(1, profileId);
			logger.info("deleted " + ps.executeUpdate() + " notices of profile " + profileId);
		}
	}
}
