package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The agent-employer table, whose rows belong to a profile
 * 
 */
public class AgentEmployer {

	private static Logger logger = Logger.getLogger(AgentEmployer.class);

	/**
	 * Deletes the agent employers of a profile
	 * 
	 * @param profileId
	 * @param c
	 * @throws SQLException
	 */
	public static void deleteProfile(long profileId, Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM AGENT_EMPLOYER WHERE PROFILE_ID = ?")) {
			ps.setLong(1, profileId);
			logger.info("deleted " + ps.executeUpdate() + " agent employers of profile " + profileId);
		}
	}
}
