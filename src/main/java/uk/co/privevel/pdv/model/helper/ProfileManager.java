package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

/**
 * Operations related to profiles for the currently authenticated user
 * 
 */
public class ProfileManager {

	private static Logger logger = Logger.getLogger(ProfileManager.class);
	private static ProfileManager instance;
	/**
	 * Keyed by employer reference plus SHA-1 of the username. It holds only profiles whose user
	 * hash is non-null, so a blank profile is never found by key.
	 */
	private HashMap<Profile.ProfileKey, Profile> userHashProfileMap = new HashMap<Profile.ProfileKey, Profile>();
	/**
	 * Holds every loaded profile by id, including a blank one, so it can hold more entries than
	 * userHashProfileMap.
	 */
	private HashMap<Long, Profile> profileIdHashMap = new HashMap<Long, Profile>();
	private Profile currentProfile;
	/**
	 * BLANK means exactly one profile and it has no user hash. SINGLE means exactly one profile
	 * with a user hash. MULTI means more than one profile. Only reload and the data-entry method
	 * change it.
	 */
	private Mode mode;

	/**
	 * Singleton 
	 * @return ProfileManager instance
	 */
	public static synchronized ProfileManager getInstance() {
		if (instance == null) {
			instance = new ProfileManager();
		}

		return instance;
	}

	/**
	 * private constructor to make singleton.
	 */
	private ProfileManager() {
		reload();
	}

	/**
	 * Clears and initiates profile lookups
	 */
	public void reload() {
		// Both maps are emptied first so deleted profiles do not survive a reload. The current
		// profile and the mode are always reassigned below.
		userHashProfileMap.clear();
		profileIdHashMap.clear();

		logger.info("loading profiles");

		Connection c = null;
		try {
			c = Database.instance().getConnection();
			List<Profile> profiles = Profile.findAllProfiles(c);

			// List of all profiles should always contain at least one profile.
			// No existence = brand new local database. Lookups still work with
			// no exception i.e. isUsernameInAProfile is
			// false for any username so onboarding based on whether a username
			// already has a Profile or not works still.
			if (profiles.size() != 0) {
				// After any reload the first profile returned by findAllProfiles becomes current,
				// whichever one was selected before.
				currentProfile = profiles.get(0);
				logger.info("set current profile. " + currentProfile.getAlias());

				if (profiles.size() > 1) {
					mode = Mode.MULTI;
					logger.info("multi profile mode with " + profiles.size() + " profiles.");
				} else {
					// A lone profile without a user hash is the startup placeholder waiting for
					// its first username.
					if (currentProfile.getProfileKey().getUserHash() == null) {
						mode = Mode.BLANK;
					} else {
						mode = Mode.SINGLE;
					}

					logger.info(mode + " profile mode with " + profiles.size() + " profiles.");
				}

				for (Profile aProfile : profiles) {
					putProfileIntoHash(aProfile);
				}
			} else {
				logger.info("no profiles found creating");

				// The placeholder has neither employer reference nor user hash. It is the profile
				// that BLANK-mode data entry later fills in.
				Profile p = new Profile(new Profile.ProfileKey(null, null), Resources.getString("profile.default.alias"), null);
				p.save(c);

				profiles = Profile.findAllProfiles(c);

				currentProfile = p;
				putProfileIntoHash(p);

				mode = Mode.BLANK;

				logger.info("set current profile and created blank profile. " + p.getAlias());
			}
		} catch (SQLException e) {
			// Wrapped because reload declares no checked exceptions. The constructor, and so
			// getInstance, fails with it too.
			throw new DataCacheInitializationException(e);
		} finally {
			Database.closeConnection(c);
		}
	}

	/**
	 * The current profile selected
	 * 
	 * @return long
	 */
	public long getCurrentProfileId() {
		return currentProfile.getProfileId();
	}

	/** 
	 * @return selected profile
	 */
	public Profile getCurrentProfile() {
		return currentProfile;
	}

	/** 
	 * @return all profiles i.e. in the local database by user
	 */
	public Collection<Profile> getProfiles() {
		return profileIdHashMap.values();
	}

	/**
	 * Retrieve the profile id from the associated hash given an employer and
	 * username
	 * 
	 * @param employerReference
	 * @param username
	 * @return Long
	 */
	public Long getProfileId(String employerReference, String username) {
		Profile aProfile = getProfileFromHash(new Profile.ProfileKey(employerReference, Util.SHA1(username)));
		return (aProfile != null) ? aProfile.getProfileId() : null;
	}

	/**
	 * Retrieve or add a profile id from passed in profile key
	 * 
	 * @param profileKey
	 * @param alias
	 * @param dataSource
	 * @return profileId
	 */
	public long addOrRetrieveProfileForDataEntryFromProfileKey(Profile.ProfileKey profileKey, String alias, Profile.DataSource dataSource) {
		// Returned as -1 only if no case below runs.
		long returnValue = -1;
		Connection c = null;

		try {
			c = Database.instance().getConnection();
			Profile aProfile = getProfileFromHash(profileKey);

			if (aProfile == null) {
				logger.info("creating or (init blank profile) for data entry.");

				// On a key miss the outcome depends on the mode. BLANK fills in the placeholder.
				// SINGLE and MULTI add a new row.
				switch (mode) {
				case BLANK:
					if (alias == null) {
						// The placeholder is reused rather than adding a second row, so the
						// profile id stays the same.
						alias = "Default";
					}

					// Entering username or username + payereference
					// but a move from a username without a profile to
					// a profile. Setup the main blank profile.
					currentProfile.setDataSource(dataSource);
					currentProfile.setAlias(alias);
					currentProfile.setUserHash(profileKey.getUserHash());
					currentProfile.setEmployerReference(profileKey.getEmployerReference());

					setAssistantMode(dataSource, currentProfile);

					currentProfile.save(c);

					// now we are in single profile mode as one profile with
					// a username associated
					mode = Mode.SINGLE;

					// Only now does the profile have a user hash, so only now does it enter
					// userHashProfileMap.
					putProfileIntoHash(currentProfile);

					logger.info("added username to blank profile setup userhashprofile map and set single mode " + currentProfile.getAlias());

					returnValue = currentProfile.getProfileId();
					break;

				// No break here. After switching to MULTI it falls through to MULTI and creates
				// the new profile.
				case SINGLE:
					logger.info("currently single mode changing to multi");
					// username doesn't belong to a profile.
					// We are entering a username when there is already a profile
					// created with another username.
					mode = Mode.MULTI;

					// Save current profile
					currentProfile.save(c);

					// now in multi mode fall through to add a new profile
				case MULTI:
					logger.info("adding new profile to multi mode");
					// The new profile is hashed but not made current. The caller must use
					// setProfileId to select it.
					aProfile = new Profile(profileKey, alias, dataSource);

					setAssistantMode(dataSource, aProfile);

					aProfile.save(c);

					// Also add the new profile created to the username profile
					// hashmap
					// but do not set the current profile to be this new one!
					putProfileIntoHash(aProfile);

					logger.info("added new profile and userhashprofile map entry " + aProfile.getAlias());
					returnValue = aProfile.getProfileId();
					break;
				default:
				}
			} else {
				logger.info("existing profile used for data entry. " + aProfile.getAlias());
				returnValue = aProfile.getProfileId();
			}
		} catch (SQLException e) {
			throw new DataCacheInitializationException(e);
		} finally {
			Database.closeConnection(c);
		}

		return returnValue;
	}

	/**
	 * When creating with a data source of imported automatically set the
	 * assistant mode.
	 * 
	 * @param dataSource
	 * @param aProfile
	 */
	private void setAssistantMode(Profile.DataSource dataSource, Profile aProfile) {
		if (dataSource != null) {
			// Only IMPORTED turns assistant mode on. Other sources leave it at its existing value.
			if (dataSource == Profile.DataSource.IMPORTED) {
				aProfile.setAssistantMode(true);
			}
		}
	}

	/**
	 * Retrieve or add a profile id given a username
	 * 
	 * @param username
	 * @param alias
	 * @param employerReference
	 * @param dataSource
	 * @return long - profile id
	 * @throws DataCacheInitializationException 
	 */
	public long addOrRetrieveProfileForDataEntry(String username, String alias, String employerReference, Profile.DataSource dataSource) throws DataCacheInitializationException {

		return addOrRetrieveProfileForDataEntryFromProfileKey(new Profile.ProfileKey(employerReference, Util.SHA1(username)), alias, dataSource);
	}

	/**
	 * Select profile to be the current selected profile
	 * 
	 * @param profileId
	 */
	public void setProfileId(long profileId) {
		// An unknown id is ignored and the current profile stays unchanged.
		Profile aProfile = getProfile(profileId);
		if (aProfile != null) {
			currentProfile = aProfile;
			logger.info("set current profile. " + currentProfile.getAlias());
		}
	}

	/**
	 * Multiple profiles exist
	 * 
	 * @return boolean
	 */
	public boolean isMultiProfile() {
		return (mode == Mode.MULTI) ? true : false;
	}

	/**
	 * Records a successful download for the current profile. Downloads on the
	 * same day increase the success count, a new day resets it to one.
	 * 
	 * @throws SQLException
	 */
	public void setCurrentProfileDownloadSuccess() throws SQLException {
		Connection c = null;

		try {
			c = Database.instance().getConnection();

			// Days are compared by the yyyy-mm-dd text of java.sql.Date, so time of day is
			// ignored. Example: a count of 3 from earlier today becomes 4, while a count of 3 from
			// another day becomes 1.
			Date today = new Date(new java.util.Date().getTime());
			Profile p = getCurrentProfile();

			if (p.getLastSuccessfulDownload() != null) {
				// has a previous successful download. Check whether it was today
				if (p.getLastSuccessfulDownload().toString().equals(today.toString())) {
					p.setDownloadSuccessCount(p.getDownloadSuccessCount() + 1);
				} else {
					p.setDownloadSuccessCount(1);
				}
			} else {
				p.setDownloadSuccessCount(1);
			}

			p.setLastSuccessfulDownload(today);
			p.save(c);
		} finally {
			Database.closeConnection(c);
		}
	}

	/**
	 * In blank profile mode, meaning NO username is associated with a profile,
	 * or you ARE actually onboarding the current profile.
	 * 
	 * @param employerReference
	 * @param username
	 * @return boolean
	 */
	public boolean isBlankModeOrCurrentProfile(String employerReference, String username) {
		if (mode == Mode.BLANK) {
			return true;
		}

		// Both employer reference and user hash must match. The same username under another
		// employer is a different profile.
		return (currentProfile.getProfileKey().equals(new Profile.ProfileKey(employerReference, Util.SHA1(username)))) ? true : false;
	}

	/**
	 * Exactly one profile with a username exists. i.e. mode is single.
	 * 
	 * @return boolean
	 */
	public boolean isSingleProfile() {
		return (mode == Mode.SINGLE) ? true : false;
	}

	/**
	 * A profile based on id
	 * 
	 * @param profileId
	 * @return Profile
	 */
	public Profile getProfile(long profileId) {
		return profileIdHashMap.get(profileId);
	}

	/**
	 * A profile based on a profile key
	 * 
	 * @param profileKey
	 * @return Profile
	 */
	public Profile getProfileFromHash(Profile.ProfileKey profileKey) {
		return userHashProfileMap.get(profileKey);
	}

	/**
	 * Hash the profile based on id and then userhash and payeref
	 * 
	 * @param aProfile
	 */
	public void putProfileIntoHash(Profile aProfile) {
		profileIdHashMap.put(aProfile.getProfileId(), aProfile);

		// Don't associate a null username%payereference with a profile
		// This means its lookups are always false.
		if (aProfile.getProfileKey().getUserHash() != null) {
			userHashProfileMap.put(aProfile.getProfileKey(), aProfile);
		}
	}

	/**
	 * We are currently in blank mode. This is when there is no username running
	 * the application. i.e. A new username is required for onboarding. NOTE IN
	 * THIS SCENARIO CURRENT PROFILE WILL BE BLANK AS WELL. i.e. The default
	 * starting pos from startup where the blank profile is created on startup
	 * to avoid null profiles, where when added with a username we overwrite the
	 * blank default profile
	 * 
	 * @return boolean
	 */
	public boolean isBlankMode() {
		return (mode == Mode.BLANK) ? true : false;
	}

	/**
	 * Has a profile for a username been creating for any parefs
	 * 
	 * @param username
	 * @return boolean
	 */
	public boolean isUsernameInAProfile(String username) {
		// Hashed the same way as stored keys, since only hashes are kept.
		String userHashToCompare = Util.SHA1(username);
		return isUsernameHashInAProfile(userHashToCompare);
	}

	/**
	 * Has a profile for a user hash been creating for any parefs
	 * 
	 * @param userHashToCompare
	 * @return boolean
	 */
	public boolean isUsernameHashInAProfile(String userHashToCompare) {
		// Matches on user hash alone, under any employer reference.
		for (Profile profile : userHashProfileMap.values()) {
			String userHash = profile.getProfileKey().getUserHash();
			if (userHash != null) {
				if (userHashToCompare.equals(userHash)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Delete all profiles and reload
	 * 
	 * @throws SQLException
	 */
	public void deleteAllAndReload(Connection c) throws SQLException {
		// When no profiles remain, reload creates a fresh blank profile and returns to BLANK mode.
		Profile.deleteAll(c);
		reload();
	}

	/**
	 * Deletes a profile and then cascades that delete to profile dependencies
	 * 
	 * @param profileId
	 */
	public void deleteProfile(long profileId, Connection connection) {
		try {
			logger.info("Deleting profile " + profileId);
			// With auto-commit off, the three deletes commit together or are rolled back together.
			connection.setAutoCommit(Boolean.FALSE);

			Profile.delete(profileId, connection);
			Notice.deleteProfileNotices(profileId, connection);
			AgentEmployer.deleteProfile(profileId, connection);

			connection.commit();

			logger.info("Deleted profile " + profileId);
		} catch (Exception e1) {
			try {
				connection.rollback();
			} catch (SQLException e) {
				// If rollback itself fails, the original failure is still the one reported.
				throw new DataCacheInitializationException(e1);
			}
			throw new DataCacheInitializationException(e1);
		}

		// Reload runs only after a successful commit. It rebuilds the maps and resets the current
		// profile to the first one found.
		reload();
	}

	/**
	 * Different states of the profile manager
	 * 
	 * 
	 */
	private enum Mode {
		BLANK, SINGLE, MULTI
	};
}
