/*
 * Checks that constructing StartupCheck, as the launch does, on an empty profile table leaves
 * exactly one profile, aliased Default and with no user hash.
 */
package uk.co.privevel.pdv.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.Test;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Profile;

/**
 * The launch as the jar's Main-Class makes it, on the test database that pom.xml names
 */
public class StartupCheckTest {

	@Test
	public void launchLeavesTheBlankProfile() throws SQLException {
		Connection c = Database.instance().getConnection();
		try {
			// The table is emptied first so that the single row counted below can only come from
			// the launch.
			Profile.deleteAll(c);

			new StartupCheck();

			List<Profile> profiles = Profile.findAllProfiles(c);
			assertEquals(1, profiles.size());
			assertEquals("Default", profiles.get(0).getAlias());
			assertNull(profiles.get(0).getProfileKey().getUserHash());
		} finally {
			Database.closeConnection(c);
		}
	}
}
