package uk.co.privevel.pdv.model;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * One row of the profile table: a user's profile under an employer
 * 
 */
public class Profile {

	private static Logger logger = Logger.getLogger(Profile.class);
	/**
	 * 0 until the first save, when the database gives the id.
	 */
	private long profileId;
	private ProfileKey profileKey;
	private String alias;
	private DataSource dataSource;
	private boolean assistantMode;
	private Date lastSuccessfulDownload;
	private int downloadSuccessCount;

	/**
	 * A new profile, not yet saved
	 * 
	 * @param profileKey
	 * @param alias
	 * @param dataSource
	 */
	public Profile(ProfileKey profileKey, String alias, DataSource dataSource) {
		this.profileKey = profileKey;
		this.alias = alias;
		this.dataSource = dataSource;
	}

	/**
	 * Inserts the profile when new, setting its id, and updates it otherwise
	 * 
	 * @param c
	 * @throws SQLException
	 */
	public void save(Connection c) throws SQLException {
		boolean isNew = profileId == 0;
		String sql = isNew
				? "INSERT INTO PROFILE (EMPLOYER_REFERENCE, USER_HASH, ALIAS, DATA_SOURCE, ASSISTANT_MODE, LAST_SUCCESSFUL_DOWNLOAD, DOWNLOAD_SUCCESS_COUNT) VALUES (?, ?, ?, ?, ?, ?, ?)"
				: "UPDATE PROFILE SET EMPLOYER_REFERENCE = ?, USER_HASH = ?, ALIAS = ?, DATA_SOURCE = ?, ASSISTANT_MODE = ?, LAST_SUCCESSFUL_DOWNLOAD = ?, DOWNLOAD_SUCCESS_COUNT = ? WHERE PROFILE_ID = ?";

		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, profileKey.getEmployerReference());
			ps.setString(2, profileKey.getUserHash());
			ps.setString(3, alias);
			ps.setString(4, (dataSource != null) ? dataSource.name() : null);
			ps.setBoolean(5, assistantMode);
			ps.setDate(6, lastSuccessfulDownload);
			ps.setInt(7, downloadSuccessCount);
			if (!isNew) {
				ps.setLong(8, profileId);
			}
			ps.executeUpdate();

			if (isNew) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					keys.next();
					profileId = keys.getLong(1);
				}
				logger.info("inserted profile " + profileId);
			}
		}
	}

	/**
	 * @param c
	 * @return all profiles in id order
	 * @throws SQLException
	 */
	public static List<Profile> findAllProfiles(Connection c) throws SQLException {
		List<Profile> profiles = new ArrayList<Profile>();

		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM PROFILE ORDER BY PROFILE_ID")) {
			while (rs.next()) {
				String dataSource = rs.getString("DATA_SOURCE");
				Profile p = new Profile(new ProfileKey(rs.getString("EMPLOYER_REFERENCE"), rs.getString("USER_HASH")), rs.getString("ALIAS"),
						(dataSource != null) ? DataSource.valueOf(dataSource) : null);
				p.profileId = rs.getLong("PROFILE_ID");
				p.assistantMode = rs.getBoolean("ASSISTANT_MODE");
				p.lastSuccessfulDownload = rs.getDate("LAST_SUCCESSFUL_DOWNLOAD");
				p.downloadSuccessCount = rs.getInt("DOWNLOAD_SUCCESS_COUNT");
				profiles.add(p);
			}
		}

		return profiles;
	}

	/**
	 * Deletes one profile row
	 * 
	 * @param profileId
	 * @param c
	 * @throws SQLException
	 */
	public static void delete(long profileId, Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("DELETE FROM PROFILE WHERE PROFILE_ID = ?")) {
			ps.setLong(1, profileId);
			ps.executeUpdate();
		}
	}

	/**
	 * Deletes every profile row
	 * 
	 * @param c
	 * @throws SQLException
	 */
	public static void deleteAll(Connection c) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.executeUpdate("DELETE FROM PROFILE");
		}
	}

	/**
	 * @return id given by the database, 0 before the first save
	 */
	public long getProfileId() {
		return profileId;
	}

	/**
	 * @return employer reference and user hash
	 */
	public ProfileKey getProfileKey() {
		return profileKey;
	}

	/**
	 * @return alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @param userHash SHA-1 of the username
	 */
	public void setUserHash(String userHash) {
		profileKey = new ProfileKey(profileKey.getEmployerReference(), userHash);
	}

	/**
	 * @param employerReference
	 */
	public void setEmployerReference(String employerReference) {
		profileKey = new ProfileKey(employerReference, profileKey.getUserHash());
	}

	/**
	 * @param assistantMode
	 */
	public void setAssistantMode(boolean assistantMode) {
		this.assistantMode = assistantMode;
	}

	/**
	 * @return day of the last successful download, or null
	 */
	public Date getLastSuccessfulDownload() {
		return lastSuccessfulDownload;
	}

	/**
	 * @param lastSuccessfulDownload
	 */
	public void setLastSuccessfulDownload(Date lastSuccessfulDownload) {
		this.lastSuccessfulDownload = lastSuccessfulDownload;
	}

	/**
	 * @return successful downloads on the day of the last one
	 */
	public int getDownloadSuccessCount() {
		return downloadSuccessCount;
	}

	/**
	 * @param downloadSuccessCount
	 */
	public void setDownloadSuccessCount(int downloadSuccessCount) {
		this.downloadSuccessCount = downloadSuccessCount;
	}

	/**
	 * Employer reference plus user hash, either of which may be null
	 * 
	 */
	public static class ProfileKey {

		private final String employerReference;
		private final String userHash;

		/**
		 * @param employerReference
		 * @param userHash
		 */
		public ProfileKey(String employerReference, String userHash) {
			this.employerReference = employerReference;
			this.userHash = userHash;
		}

		/**
		 * @return employer reference
		 */
		public String getEmployerReference() {
			return employerReference;
		}

		/**
		 * @return SHA-1 of the username
		 */
		public String getUserHash() {
			return userHash;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ProfileKey)) {
				return false;
			}
			ProfileKey other = (ProfileKey) o;
			return Objects.equals(employerReference, other.employerReference) && Objects.equals(userHash, other.userHash);
		}

		@Override
		public int hashCode() {
			return Objects.hash(employerReference, userHash);
		}
	}

	/**
	 * Where a profile's data came from, stored by name
	 * 
	 */
	public enum DataSource {
		IMPORTED, DOWNLOADED
	}
}
