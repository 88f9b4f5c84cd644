/*
 * Maps capability OIDs to enum constants by linear search, matching exact strings.
 */
package com.fennerix.ldap;

import java.util.Objects;

public enum SupportedCapability {

	LDAP_CAP_ACTIVE_DIRECTORY_OID("1.2.840.113556.1.4.800");

	private String identifier;

	private SupportedCapability(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public static SupportedCapability fromString(String identifier) {
		for (SupportedCapability supportedCapability : SupportedCapability.values()) {
			// Objects.equals accepts null, so a null identifier matches nothing and yields null.
			if (Objects.equals(identifier, supportedCapability.getIdentifier())) {
				return supportedCapability;
			}
		}
		return null;
	}

}
