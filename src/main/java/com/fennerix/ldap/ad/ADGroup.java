package com.fennerix.ldap.ad;

import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPGroup;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPServiceType;

import java.text.ParseException;

import org.apache.directory.api.util.GeneralizedTime;
import org.apache.log4j.Logger;

/**
 * Represents an Active Directory group.
 *
 */
public class ADGroup extends LDAPGroup {
	public ADGroup(final LDAPServiceType serviceType, final LDAPObjectIdType objectIdType, final LDAPEntry entry) {
		super(serviceType, objectIdType, entry);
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
	 * Returns the timestamp when the group has been created.
	 *
	 * @return The timestamp when the group has been created.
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
