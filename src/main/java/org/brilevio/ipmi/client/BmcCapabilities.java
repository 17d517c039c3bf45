package org.brilevio.ipmi.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.brilevio.ipmi.core.coding.commands.session.GetChannelAuthenticationCapabilitiesResponseData;
import org.brilevio.ipmi.core.coding.security.CipherSuite;

/**
 * Authentication and encryption capabilities of a BMC, as they bear on choosing a cipher suite for a
 * session. A thin layer over what the BMC reports: the data is kept and exposed as well, for the
 * properties this does not single out.
 */
@SuppressFBWarnings(
		value = "EI_EXPOSE_REP",
		justification = "The decoded reply of the protocol core is handed out by reference for the " +
				"callers that need its every field")
public final class BmcCapabilities {

	private final GetChannelAuthenticationCapabilitiesResponseData data;
	private final List<CipherSuite> cipherSuites;

	BmcCapabilities(GetChannelAuthenticationCapabilitiesResponseData data, List<CipherSuite> cipherSuites) {
		this.data = data;
		// The list is copied and wrapped, so later changes to the caller's list do not show and
		// callers cannot modify it.
		this.cipherSuites = Collections.unmodifiableList(new ArrayList<>(cipherSuites));
	}

	/**
	 * @return the IPMI v2.0 cipher suites the BMC documents
	 */
	public List<CipherSuite> cipherSuites() {
		return cipherSuites;
	}

	/** @return whether the BMC speaks IPMI v2.0 */
	public boolean ipmi20() {
		// Every flag is read from the stored reply on each call, never cached.
		return data.isIpmiv20Support();
	}

	/** @return whether opening a session requires the BMC key */
	public boolean bmcKeyRequired() {
		return data.isKgEnabled();
	}

	/** @return whether the BMC is set up to take logins as its anonymous user */
	public boolean anonymousLogin() {
		return data.isAnonymusLoginEnabled();
	}

	/** @return whether null usernames are accepted */
	public boolean nullUserNames() {
		return data.isNullUsernamesEnabled();
	}

	/** @return whether non-null usernames are accepted */
	public boolean nonNullUserNames() {
		return data.isNonNullUsernamesEnabled();
	}

	/** @return whether per message authentication is enabled */
	public boolean perMessageAuthentication() {
		return data.isPerMessageAuthenticationEnabled();
	}

	/** @return whether user level authentication is enabled */
	public boolean userLevelAuthentication() {
		return data.isUserLevelAuthenticationEnabled();
	}

	/** @return the decoded reply of the protocol core */
	public GetChannelAuthenticationCapabilitiesResponseData data() {
		// This is the very object the flags are read from, so changes made through it show in
		// every accessor.
		return data;
	}

	@Override
	public String toString() {
		var ids = new StringBuilder();
		for (CipherSuite cipherSuite : cipherSuites) {
			// Ids are comma separated, so suites 3 and 17 give "3, 17". An empty list leaves
			// nothing after "cipher suites".
			ids.append(ids.length() == 0 ? "" : ", ").append(cipherSuite.getId());
		}
		return "IPMI 2.0 " + (ipmi20() ? "supported" : "not supported") +
				", BMC key " + (bmcKeyRequired() ? "required" : "not required") +
				", anonymous login " + (anonymousLogin() ? "enabled" : "disabled") +
				", cipher suites " + ids;
	}
}
