package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * Represents the response data for the Get Session Info IPMI command.
 */
public class GetSessionInfoResponseData implements ResponseData {

	private int sessionHandle;
	/**
	 * GetSessionInfo fills this from the low six bits only, so it lies in 0..63.
	 */
	private int maxSessions;
	/**
	 * This is also taken from the low six bits, giving 0..63.
	 */
	private int activeSessions;
	/**
	 * When this is false, the three fields below are not read from the response and are left out
	 * of toString.
	 */
	private boolean sessionFound;
	/**
	 * The low six bits of the fourth response byte give 0..63.
	 */
	private int userId;
	/**
	 * The low four bits of the fifth response byte give 0..15.
	 */
	private int privilegeLevel;
	/**
	 * The low four bits of the sixth response byte give 0..15.
	 */
	private int channel;

	/**
	 * Returns the session handle.
	 *
	 * @return the session handle
	 */
	public int getSessionHandle() {
		return sessionHandle;
	}

	/**
	 * Sets the session handle.
	 *
	 * @param sessionHandle the session handle
	 */
	public void setSessionHandle(int sessionHandle) {
		this.sessionHandle = sessionHandle;
	}

	/**
	 * Returns the maximum number of sessions.
	 *
	 * @return the maximum number of sessions
	 */
	public int getMaxSessions() {
		return maxSessions;
	}

	/**
	 * Sets the maximum number of sessions.
	 *
	 * @param maxSessions the maximum number of sessions
	 */
	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	/**
	 * Returns the number of active sessions.
	 *
	 * @return the number of active sessions
	 */
	public int getActiveSessions() {
		return activeSessions;
	}

	/**
	 * Sets the number of active sessions.
	 *
	 * @param activeSessions the number of active sessions
	 */
	public void setActiveSessions(int activeSessions) {
		this.activeSessions = activeSessions;
	}

	/**
	 * Returns whether the session was found.
	 *
	 * @return true if the session was found, false otherwise
	 */
	public boolean isSessionFound() {
		return sessionFound;
	}

	/**
	 * Sets whether the session was found.
	 *
	 * @param sessionFound true if the session was found, false otherwise
	 */
	public void setSessionFound(boolean sessionFound) {
		this.sessionFound = sessionFound;
	}

	/**
	 * Returns the user ID.
	 *
	 * @return the user ID
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * Sets the user ID.
	 *
	 * @param userId the user ID
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Returns the privilege level.
	 *
	 * @return the privilege level
	 */
	public int getPrivilegeLevel() {
		return privilegeLevel;
	}

	/**
	 * Sets the privilege level.
	 *
	 * @param privilegeLevel the privilege level
	 */
	public void setPrivilegeLevel(int privilegeLevel) {
		this.privilegeLevel = privilegeLevel;
	}

	/**
	 * Returns the channel number.
	 *
	 * @return the channel number
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * Sets the channel number.
	 *
	 * @param channel the channel number
	 */
	public void setChannel(int channel) {
		this.channel = channel;
	}

	@Override
	public String toString() {
		// When sessionFound is false, userId, privilegeLevel and channel are replaced by "session
		// not found", even if a setter gave them values.
		return "GetSessionInfoResponseData{" +
				"sessionHandle=" + sessionHandle +
				", maxSessions=" + maxSessions +
				", activeSessions=" + activeSessions +
				(sessionFound
						? (", userId=" + userId +
								", privilegeLevel=" + privilegeLevel +
								", channel=" + channel)
						: ", session not found") +
				'}';
	}
}
