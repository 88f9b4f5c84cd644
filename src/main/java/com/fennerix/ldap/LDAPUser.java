/*
 * Wraps an LDAPEntry as a user, reading names and mail through the attribute names that the
 * service type supplies, and derives a stable id that is cached after the first call.
 */
package com.fennerix.ldap;

public class LDAPUser extends LDAPObject {

	private final LDAPObjectIdType idType;
	/**
	 * Transient, so the id is worked out again after deserialization.
	 */
	private transient String id = null;

	public LDAPUser(LDAPServiceType serviceType, LDAPObjectIdType idType, LDAPEntry ldapEntry) {
		super(serviceType, ldapEntry);
		// A null idType falls back to LDAPObjectIdType.getLatest().
		this.idType = idType != null ? idType : LDAPObjectIdType.getLatest();
	}

	public String getDescription() {
		return ldapEntry.getObjectAsString("description");
	}

	public String getDisplayName() {
		return ldapEntry.getObjectAsString(getType().getDefaultFullNameAttribute());
	}

	public String getDomain() {
		return ldapEntry.getDomain();
	}

	public String getEmail() {
		return ldapEntry.getObjectAsString(getType().getDefaultMailAttribute());
	}

	public String getFirstName() {
		String name = ldapEntry.getObjectAsString(getType().getDefaultFirstNameAttribute());
		// With no first-name attribute, the username is returned instead.
		return name == null ? getUsername() : name;
	}

	public String getId() {
		if (id == null) {
			// DN ids are the username plus the absolute DN hash, so "jdoe" with hash -42 gives
			// "jdoe42". Other types try GUID, then SID with dashes removed, then UID, and use the
			// DN form if all three are null.
			switch (idType) {
			case DN:
				id = getUsername() + Math.abs(ldapEntry.getDn().hashCode());
				break;
			default:
				id = LDAPObjectIds.getId(this, LDAPObjectIds.ID_OBJ_GUID);
				if (id != null) {
					break;
				}
				id = LDAPObjectIds.getId(this, LDAPObjectIds.ID_OBJ_SID);
				if (id != null) {
					id = id.replace("-", "");
					break;
				}
				id = LDAPObjectIds.getId(this, LDAPObjectIds.ID_UID);
				if (id != null) {
					break;
				}
			}
			if (id == null) {
				id = getUsername() + Math.abs(ldapEntry.getDn().hashCode());
			}
		}
		return id;
	}

	public String getLastName() {
		return ldapEntry.getObjectAsString(getType().getDefaultLastNameAttribute());
	}

	public String getUsername() {
		return ldapEntry.getObjectAsString(getType().getDefaultUserNameAttribute());
	}

}
