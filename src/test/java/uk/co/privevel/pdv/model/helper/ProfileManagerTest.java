/*
 * Runs the profile jobs of ProfileManager against the shared database connection, checking both
 * the manager's in-memory view and the raw rows. Each test starts from empty notice and
 * agent-employer tables and a deleteAllAndReload, so it begins with the single blank profile
 * aliased Default. Tests add profiles through data entry, switch the current profile, record
 * download successes and delete, then read the tables back through the small prepare, update and
 * query helpers.
 */
package uk.co.privevel.pdv.model.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Profile;

/**
 * The profile jobs through ProfileManager on the test database that pom.xml names
 */
public class ProfileManagerTest {

	private ProfileManager manager;
	private Connection c;

	@Before
	public void setUp() throws SQLException {
		// One connection serves the whole test, both for the helpers' SQL and for the manager
		// calls that take a connection.
		c = Database.instance().getConnection();
		update("DELETE FROM NOTICE");
		update("DELETE FROM AGENT_EMPLOYER");
		// The same manager object is used by every test, so this reset is what keeps one test's
		// profiles out of the next.
		manager = ProfileManager.getInstance();
		manager.deleteAllAndReload(c);
	}

	@After
	public void tearDown() {
		Database.closeConnection(c);
	}

	/**
	 * Binds the values by position, with the first value going to parameter 1; the caller owns the
	 * statement and must close it.
	 */
	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}

	private void update(String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = prepare(sql, values)) {
			ps.executeUpdate();
		}
	}

	/**
	 * Gives the first column of the first row as text, or null when there are no rows; for
	 * example, COUNT(*) over three profiles gives "3".
	 */
	private String query(String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void loadGivesModeByProfilesAndFirstBecomesCurrent() {
		assertTrue(manager.isBlankMode());
		assertEquals(1, manager.getProfiles().size());
		assertEquals("Default", manager.getCurrentProfile().getAlias());

		// The first data entry fills in the blank profile, so after the reload there is one real
		// profile.
		long first = manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		manager.reload();
		assertTrue(manager.isSingleProfile());

		manager.addOrRetrieveProfileForDataEntry("ben", "Ben", "E1", null);
		// Ben is made current here, yet the check below expects the first profile to be current
		// again after the reload.
		manager.setProfileId(manager.getProfileId("E1", "ben"));
		manager.reload();
		assertTrue(manager.isMultiProfile());
		assertEquals(2, manager.getProfiles().size());
		assertEquals(first, manager.getCurrentProfileId());
	}

	@Test
	public void dataEntryFillsInTheBlankProfile() throws SQLException {
		long blankId = manager.getCurrentProfileId();

		// The blank profile's id comes back, so data entry reuses that row instead of adding one,
		// and it keeps the alias Default even though no alias is passed.
		assertEquals(blankId, manager.addOrRetrieveProfileForDataEntry("abc", null, "E1", Profile.DataSource.DOWNLOADED));
		assertTrue(manager.isSingleProfile());
		assertEquals("Default", manager.getCurrentProfile().getAlias());
		// Only the SHA-1 of the username is kept.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", query("SELECT USER_HASH FROM PROFILE"));
		assertEquals("DOWNLOADED", query("SELECT DATA_SOURCE FROM PROFILE"));
	}

	@Test
	public void dataEntryAddsNewKeysAndReturnsKnownOnes() throws SQLException {
		long anna = manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		long ben = manager.addOrRetrieveProfileForDataEntry("ben", "Ben", "E1", Profile.DataSource.IMPORTED);
		long carl = manager.addOrRetrieveProfileForDataEntry("carl", "Carl", "E2", null);

		assertTrue(manager.isMultiProfile());
		assertEquals(anna, manager.getCurrentProfileId());
		assertEquals(3, manager.getProfiles().size());
		assertEquals("3", query("SELECT COUNT(*) FROM PROFILE"));
		// A known employer and username give back the existing id, and the count stays 3 even
		// though a different alias is passed.
		assertEquals(ben, manager.addOrRetrieveProfileForDataEntry("ben", "Other", "E1", null));
		assertEquals("3", query("SELECT COUNT(*) FROM PROFILE"));
		assertEquals("TRUE", query("SELECT ASSISTANT_MODE FROM PROFILE WHERE PROFILE_ID = ?", ben));
		assertEquals("FALSE", query("SELECT ASSISTANT_MODE FROM PROFILE WHERE PROFILE_ID = ?", carl));
	}

	@Test
	public void lookUpByEmployerAndUsername() {
		// With only the blank profile loaded, any employer and username pass this check.
		assertTrue(manager.isBlankModeOrCurrentProfile("E1", "anna"));

		long anna = manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		long noEmployer = manager.addOrRetrieveProfileForDataEntry("ben", "Ben", null, null);

		assertEquals(Long.valueOf(anna), manager.getProfileId("E1", "anna"));
		assertEquals(Long.valueOf(noEmployer), manager.getProfileId(null, "ben"));
		assertNull(manager.getProfileId("E2", "anna"));
		assertNull(manager.getProfileId("E1", "nobody"));
		assertTrue(manager.isUsernameInAProfile("anna"));
		assertFalse(manager.isUsernameInAProfile("nobody"));
		assertTrue(manager.isBlankModeOrCurrentProfile("E1", "anna"));
		assertFalse(manager.isBlankModeOrCurrentProfile("E2", "anna"));
		// Ben's profile, which has a null employer, is found by lookup but is not the current one.
		assertFalse(manager.isBlankModeOrCurrentProfile(null, "ben"));
	}

	@Test
	public void selectCurrentProfile() {
		manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		long ben = manager.addOrRetrieveProfileForDataEntry("ben", "Ben", "E1", null);

		manager.setProfileId(ben);
		assertEquals(ben, manager.getCurrentProfileId());
		// A negative id leaves the current profile as it was.
		manager.setProfileId(-5);
		assertEquals(ben, manager.getCurrentProfileId());
	}

	@Test
	public void downloadSuccessCountsPerDay() throws SQLException {
		manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		Profile p = manager.getCurrentProfile();

		manager.setCurrentProfileDownloadSuccess();
		assertEquals(1, p.getDownloadSuccessCount());
		manager.setCurrentProfileDownloadSuccess();
		assertEquals(2, p.getDownloadSuccessCount());

		// Moving the last success to an earlier day makes the next success restart the count at 1.
		p.setLastSuccessfulDownload(Date.valueOf("2020-01-01"));
		manager.setCurrentProfileDownloadSuccess();
		assertEquals(1, p.getDownloadSuccessCount());

		manager.setCurrentProfileDownloadSuccess();
		manager.reload();
		assertEquals(2, manager.getCurrentProfile().getDownloadSuccessCount());
		// The date is compared as a day string, so this only holds if the test does not run across
		// midnight.
		assertEquals(new Date(System.currentTimeMillis()).toString(), manager.getCurrentProfile().getLastSuccessfulDownload().toString());
	}

	@Test
	public void deleteProfileRemovesItsRows() throws SQLException {
		manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		long ben = manager.addOrRetrieveProfileForDataEntry("ben", "Ben", "E1", null);
		// In this schema each table takes just the profile id.
		update("INSERT INTO NOTICE VALUES (?)", ben);
		update("INSERT INTO AGENT_EMPLOYER VALUES (?)", ben);

		manager.deleteProfile(ben, c);

		assertEquals("0", query("SELECT COUNT(*) FROM NOTICE"));
		assertEquals("0", query("SELECT COUNT(*) FROM AGENT_EMPLOYER"));
		assertEquals("1", query("SELECT COUNT(*) FROM PROFILE"));
		assertNull(manager.getProfile(ben));
		assertTrue(manager.isSingleProfile());
	}

	@Test
	public void deleteProfileRemovesNothingWhenOneDeleteFails() throws SQLException {
		long anna = manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		update("INSERT INTO NOTICE VALUES (?)", anna);
		// Renaming the table makes the agent-employer delete fail after the notice delete has run.
		update("ALTER TABLE AGENT_EMPLOYER RENAME TO AGENT_EMPLOYER_OFF");
		try {
			manager.deleteProfile(anna, c);
			fail("expected DataCacheInitializationException");
		} catch (DataCacheInitializationException e) {
			assertTrue(e.getCause() instanceof SQLException);
		} finally {
			// Autocommit is turned back on in case the failed delete left it off, so the rename
			// back and the later queries are not held in an open transaction.
			c.setAutoCommit(true);
			update("ALTER TABLE AGENT_EMPLOYER_OFF RENAME TO AGENT_EMPLOYER");
		}

		assertEquals("1", query("SELECT COUNT(*) FROM PROFILE"));
		// The notice is still present, so the earlier notice delete was undone together with the
		// failed step.
		assertEquals("1", query("SELECT COUNT(*) FROM NOTICE"));
	}

	@Test
	public void deleteAllLeavesANewBlankProfile() throws SQLException {
		long anna = manager.addOrRetrieveProfileForDataEntry("anna", "Anna", "E1", null);
		manager.addOrRetrieveProfileForDataEntry("ben", "Ben", "E1", null);

		manager.deleteAllAndReload(c);

		// Deleting everything leaves a fresh blank profile and forgets the old usernames and ids.
		assertTrue(manager.isBlankMode());
		assertEquals(1, manager.getProfiles().size());
		assertFalse(manager.isUsernameInAProfile("anna"));
		assertNull(manager.getProfile(anna));
		assertEquals("Default", manager.getCurrentProfile().getAlias());
	}
}
