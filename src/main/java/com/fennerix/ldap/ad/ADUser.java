package com.fennerix.ldap.ad;

import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.LDAPUser;

import java.text.ParseException;

import org.apache.directory.api.util.GeneralizedTime;
import org.apache.log4j.Logger;

/**
 * Represents an Active Directory user.
 *
 */
public class ADUser extends LDAPUser {
	public ADUser(final LDAPServiceType serviceType, final LDAPObjectIdType objectIdType, final LDAPEntry entry) {
		super(serviceType, objectIdType, entry);
	}

	public Long getLastLogonTime() {
		return getAttributeAsLong("lastlogon");
	}

	public Long getExpiryTime() {
		return getAttributeAsLong("accountExpires");
	}

	/**
	 * Returns the SID.
	 *
	 * @return The SID or null, if no SID is set.
	 */
	public String getSID() {
		return getAttributeAsSID("objectSid");
	}

	/**
	 * Returns the GUID.
	 *
	 * @return The GUID or null, if no GUID is set.
	 */
	public String getGUID() {
		return getAttributeAsGUID("objectGUID");
	}

	/**
	 * Returns the timestamp when the user has been created.
	 *
	 * @return The timestamp when the user has been created.
	 */
	public Long getCreationTime() {
		final String generalizedTimeStr = getAttributeAsString("whenCreated");
		if (generalizedTimeStr != null) {
			try {
				final GeneralizedTime generalizedTime = new GeneralizedTime(generalizedTimeStr);
				return generalizedTime.getTime();
			} catch (final ParseException e) {
				Logger.getLogger(getClass()).warn("Failed to parse generalized time from '" + generalizedTimeStr + "': " + e.getMessage());
			}
		}
		return null;
	}
}
