/*
 * Holds the connection and directory-layout settings for one LDAP service. Unset values fall back,
 * at read time, to defaults supplied by the service type. The short constructors delegate to the
 * full one. The full constructor copies the base DN collections into insertion-ordered sets and
 * validates the search base DNs against the base DN through SearchBaseDns. The serviceType,
 * password and baseDn methods return a new instance with one value replaced rather than changing
 * this one. The users and groups base DN getters also move a deprecated single DN into its set the
 * first time they find the set empty.
 */
package com.fennerix.ldap;

import com.fennerix.logging.LoggerFactory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;

public class LDAPServiceSettings {

	private final LDAPServiceType ldapType;
	private final String ldapHost;
	private final Integer ldapPort;

	private final LDAPConnectionType ldapConnectionType;
	private final LDAPBindMethod ldapBindMethod;

	private final String baseDn;
	private final String userName;
	private final String password;

	private final LDAPGroupResolveMode groupResolveMode;

	/**
	 * Null when no values were given or when SearchBaseDns rejected them. Otherwise it keeps the
	 * order produced by SearchBaseDns.
	 */
	private Set<String> searchBaseDns;
	/**
	 * @deprecated Use {@link #usersBaseDns} instead of this.
	 */
	@Deprecated
	private String usersBaseDn;
	/**
	 * Null or empty makes getUsersBaseDns fall back first to usersBaseDn, then to the service
	 * type's defaults.
	 */
	private Set<String> usersBaseDns;
	private final String usersFilter;
	/**
	 * @deprecated Use {@link #groupsBaseDns} instead of this.
	 */
	@Deprecated
	private String groupsBaseDn;
	/**
	 * Null or empty makes getGroupsBaseDns fall back first to groupsBaseDn, then to the service
	 * type's defaults.
	 */
	private Set<String> groupsBaseDns;
	private final String groupsFilter;

	private final String userNameAttribute;
	private final String firstNameAttribute;
	private final String lastNameAttribute;
	private final String fullNameAttribute;
	private final String mailAttribute;

	private final String groupNameAttribute;
	private final String groupDescriptionAttribute;
	private final String userMembershipAttribute;
	private final String groupMembersAttribute;
	private final String groupMembersUsersAttribute;

	/**
	 * Every setting is null here, including ldapType. Any getter that defers to a type default
	 * dereferences ldapType, so those getters need a type set through serviceType first.
	 */
	public LDAPServiceSettings() {
		this(null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null);
	}

	/**
	 * This signature takes searchBaseDnValues before userName and password, while the full
	 * constructor takes it after them. The delegation below reorders the arguments accordingly.
	 */
	public LDAPServiceSettings(final LDAPServiceType ldapType, final String ldapHost, final Integer ldapPort, final LDAPConnectionType ldapConnectionType,
			final LDAPBindMethod ldapBindMethod, final LDAPGroupResolveMode groupResolveMode, final String baseDn,
			final Collection<String> searchBaseDnValues,
			final String userName, final String password) {
		this(ldapType, ldapHost, ldapPort, ldapConnectionType, ldapBindMethod, groupResolveMode, baseDn, userName, password,
				searchBaseDnValues, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null);
	}

	public LDAPServiceSettings(final LDAPServiceType ldapType, final String ldapHost, final Integer ldapPort, final LDAPConnectionType ldapConnectionType,
			final LDAPBindMethod ldapBindMethod, final LDAPGroupResolveMode groupResolveMode, final String baseDn,
			final String userName, final String password, final Collection<String> searchBaseDnValues,
			final Collection<String> usersBaseDnValues,
			final String usersFilter,
			final Collection<String> groupsBaseDnValues,
			final String groupsFilter,
			final String userNameAttribute, final String firstNameAttribute, final String lastNameAttribute,
			final String fullNameAttribute, final String mailAttribute,
			final String groupNameAttribute, final String groupDescriptionAttribute, final String userMembershipAttribute,
			final String groupMembersAttribute, final String groupMembersUsersAttribute) {
		this.ldapType = ldapType;
		this.ldapHost = ldapHost;
		this.ldapPort = ldapPort;

		this.ldapConnectionType = ldapConnectionType;
		this.ldapBindMethod = ldapBindMethod;

		this.baseDn = baseDn;
		this.userName = userName;
		this.password = password;

		this.groupResolveMode = groupResolveMode;

		// an invalid search base DN is logged and leaves the search base DNs unset
		final List<String> checkedSearchBaseDns = searchBaseDnValues != null ? sanityCheckSearchBaseDns(baseDn, searchBaseDnValues) : null;
		// For input ["ou=a", "ou=a", "ou=b"] the set holds ["ou=a", "ou=b"] in that order.
		// Validation failure leaves the field null.
		this.searchBaseDns = checkedSearchBaseDns != null ? new LinkedHashSet<>(checkedSearchBaseDns) : null;
		// Copying into new sets means later changes to the caller's collections do not reach this
		// object.
		this.usersBaseDns = usersBaseDnValues != null ? new LinkedHashSet<>(usersBaseDnValues) : null;
		this.usersFilter = usersFilter;
		this.groupsBaseDns = groupsBaseDnValues != null ? new LinkedHashSet<>(groupsBaseDnValues) : null;
		this.groupsFilter = groupsFilter;

		this.userNameAttribute = userNameAttribute;
		this.firstNameAttribute = firstNameAttribute;
		this.lastNameAttribute = lastNameAttribute;
		this.fullNameAttribute = fullNameAttribute;
		this.mailAttribute = mailAttribute;

		this.groupNameAttribute = groupNameAttribute;
		this.groupDescriptionAttribute = groupDescriptionAttribute;
		this.userMembershipAttribute = userMembershipAttribute;
		this.groupMembersAttribute = groupMembersAttribute;
		this.groupMembersUsersAttribute = groupMembersUsersAttribute;
	}

	/**
	 * Errors are logged rather than thrown, so construction always succeeds. A rejected list
	 * simply leaves searchBaseDns null. The returned strings are whatever SearchBaseDns derives
	 * from baseDn and the given values.
	 */
	private List<String> sanityCheckSearchBaseDns(final String baseDn, final Collection<String> searchBaseDnValues) {
		try {

			final SearchBaseDns searchBaseDns = new SearchBaseDns(baseDn, searchBaseDnValues);

			return searchBaseDns.getSearchBaseDnStrings();

		} catch (final LdapInvalidDnException exc) {
			LoggerFactory.getLogger(getClass()).error("Invalid Search Base Dns: " + searchBaseDnValues, exc);

			return null;
		}
	}

	/**
	 * The copy methods go through the full constructor, so the search base DNs are validated
	 * again. Raw fields are passed, not getter results, so unset values stay unset and keep
	 * deferring to defaults.
	 */
	public LDAPServiceSettings serviceType(final LDAPServiceType serviceType) {
		return new LDAPServiceSettings(serviceType, ldapHost, ldapPort, ldapConnectionType, ldapBindMethod, groupResolveMode, baseDn, userName, password,
				searchBaseDns, usersBaseDns, usersFilter, groupsBaseDns, groupsFilter,
				userNameAttribute, firstNameAttribute, lastNameAttribute, fullNameAttribute, mailAttribute,
				groupNameAttribute, groupDescriptionAttribute, userMembershipAttribute, groupMembersAttribute, groupMembersUsersAttribute);
	}

	public String getBaseDn() {
		// Returns an empty string instead of null, so callers can concatenate or compare without a
		// null check.
		return baseDn != null ? baseDn : "";
	}

	public LDAPConnectionType getLdapConnectionType() {
		// Uses the service type's default when no explicit type was given. This needs ldapType to
		// be non-null.
		return ldapConnectionType != null ? ldapConnectionType : ldapType.getDefaultLDAPConnectionType();
	}

	public LDAPBindMethod getLdapBindMethod() {
		return ldapBindMethod != null ? ldapBindMethod : ldapType.getDefaultLDAPBindMethod();
	}

	public String getFirstNameAttribute() {
		return firstNameAttribute != null ? firstNameAttribute : ldapType.getDefaultFirstNameAttribute();
	}

	public String getFullNameAttribute() {
		return fullNameAttribute != null ? fullNameAttribute : ldapType.getDefaultFullNameAttribute();
	}

	public String getGroupDescriptionAttribute() {
		return groupDescriptionAttribute != null ? groupDescriptionAttribute : ldapType.getDefaultGroupDescriptionAttribute();
	}

	public String getGroupMembersAttribute() {
		return groupMembersAttribute != null ? groupMembersAttribute : ldapType.getDefaultGroupMembersAttribute();
	}

	public String getGroupNameAttribute() {
		return groupNameAttribute != null ? groupNameAttribute : ldapType.getDefaultGroupNameAttribute();
	}

	/**
	 * Returns a copy, so callers cannot change the stored set. Null stays null and has no type
	 * default.
	 */
	public Set<String> getSearchBaseDns() {
		return searchBaseDns != null ? new LinkedHashSet<>(searchBaseDns) : null;
	}

	public Set<String> getGroupsBaseDns() {
		// If groupsBaseDns is empty and groupsBaseDn is "ou=groups", the set becomes ["ou=groups"]
		// and the old field is cleared. Later calls then see the set directly. An empty set with
		// no deprecated DN falls through to the copy of the empty set, not to the defaults.
		if (groupsBaseDns == null || groupsBaseDns.isEmpty()) {
			if (groupsBaseDn != null) {
				groupsBaseDns = new LinkedHashSet<>();
				groupsBaseDns.add(groupsBaseDn);
				groupsBaseDn = null;
			}
		}
		// Only a null set reaches the type defaults.
		return groupsBaseDns != null ? new LinkedHashSet<>(groupsBaseDns) : ldapType.getDefaultGroupsBaseDns();
	}

	public String getGroupsFilter() {
		return groupsFilter != null ? groupsFilter : ldapType.getDefaultGroupsFilter();
	}

	public LDAPGroupResolveMode getGroupResolveMode() {
		// Unlike the other defaults, this one does not depend on ldapType.
		return groupResolveMode != null ? groupResolveMode : LDAPGroupResolveMode.AUTOMATIC;
	}

	public String getLastNameAttribute() {
		return lastNameAttribute != null ? lastNameAttribute : ldapType.getDefaultLastNameAttribute();
	}

	public String getLdapHost() {
		return ldapHost;
	}

	/**
	 * An explicit port always wins. Otherwise the effective connection type decides the port:
	 * Plain and StartTLS use the standard LDAP port, and LDAPS uses the LDAPS port. So with no
	 * port set and an LDAPS type default, LDAPS's port is returned.
	 */
	public Integer getLdapPort() {
		if (ldapPort != null)
			return ldapPort;
		final LDAPConnectionType ldapConnectionType = getLdapConnectionType();
		switch (ldapConnectionType) {
		case Plain:
		case StartTLS:
			return LdapConnectionConfig.DEFAULT_LDAP_PORT;
		case LDAPS:
			return LdapConnectionConfig.DEFAULT_LDAPS_PORT;
		// Any other connection type also gets the plain LDAP port.
		default:
			return LdapConnectionConfig.DEFAULT_LDAP_PORT;
		}
	}

	public LDAPServiceType getLdapType() {
		return ldapType;
	}

	public String getMailAttribute() {
		return mailAttribute != null ? mailAttribute : ldapType.getDefaultMailAttribute();
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Gives one star per password character, so "secret" becomes "******". A null password stays
	 * null and is not shown as an empty string.
	 */
	public String getPasswordAsStars() {
		if (password == null) {
			return null;
		}
		String stars = "";
		for (int i = 0; i < password.length(); i++) {
			stars += "*";
		}
		return stars;
	}

	public String getGroupMembersUsersAttribute() {
		return groupMembersUsersAttribute != null ? groupMembersUsersAttribute : ldapType.getDefaultGroupMembersUsersAttribute();
	}

	public String getUserMembershipAttribute() {
		return userMembershipAttribute != null ? userMembershipAttribute : ldapType.getDefaultUserMembershipAttribute();
	}

	public String getUserName() {
		return userName;
	}

	public String getUserNameAttribute() {
		return userNameAttribute != null ? userNameAttribute : ldapType.getDefaultUserNameAttribute();
	}

	public Set<String> getUsersBaseDns() {
		if (usersBaseDns == null || usersBaseDns.isEmpty()) {
			if (usersBaseDn != null) {
				usersBaseDns = new LinkedHashSet<>();
				usersBaseDns.add(usersBaseDn);
				usersBaseDn = null;
			}
		}
		return usersBaseDns != null ? new LinkedHashSet<>(usersBaseDns) : ldapType.getDefaultUsersBaseDns();
	}

	public String getUsersFilter() {
		return usersFilter != null ? usersFilter : ldapType.getDefaultUsersFilter();
	}

	/**
	 * Built from the getters, so it shows effective values including defaults, and the password
	 * appears only as stars. Calling it also runs the deprecated base DN migration in
	 * getUsersBaseDns and getGroupsBaseDns, and it needs ldapType for the defaulted values.
	 */
	@Override
	public String toString() {
		String s = "";
		s += "Type: " + getLdapType();
		s += " / Host: " + getLdapHost() + ":" + getLdapPort() + " (" + getLdapConnectionType() + ")";
		s += " (baseDn: \"" + getBaseDn() + "\")";
		s += " (userName: \"" + getUserName() + "\")";
		s += " (password: " + getPasswordAsStars() + ")";
		s += " (groupMode: " + getGroupResolveMode() + ")";
		s += " (searchBaseDns: \"" + getSearchBaseDns() + "\")";
		s += " (usersBaseDns: \"" + getUsersBaseDns() + "\")";
		s += " (usersFilter: \"" + getUsersFilter() + "\")";
		s += " (groupsBaseDns: \"" + getGroupsBaseDns() + "\")";
		s += " (groupsFilter: \"" + getGroupsFilter() + "\")";
		s += " (userNameAttribute: \"" + getUserNameAttribute() + "\")";
		s += " (firstNameAttribute: \"" + getFirstNameAttribute() + "\")";
		s += " (lastNameAttribute: \"" + getLastNameAttribute() + "\")";
		s += " (fullNameAttribute: \"" + getFullNameAttribute() + "\")";
		s += " (mailAttribute: \"" + getMailAttribute() + "\")";
		s += " (groupNameAttribute: \"" + getGroupNameAttribute() + "\")";
		s += " (groupDescriptionAttribute: \"" + getGroupDescriptionAttribute() + "\")";
		s += " (userMembershipAttribute: \"" + getUserMembershipAttribute() + "\")";
		s += " (groupMembersAttribute: \"" + getGroupMembersAttribute() + "\")";
		s += " (groupMembersUsersAttribute: \"" + getGroupMembersUsersAttribute() + "\")";

		return s;
	}

	/**
	 * The new instance keeps every other setting. The search base DNs are re-validated against the
	 * unchanged baseDn.
	 */
	public LDAPServiceSettings password(final String newPassword) {
		return new LDAPServiceSettings(ldapType, ldapHost, ldapPort, ldapConnectionType, ldapBindMethod, groupResolveMode, baseDn, userName, newPassword,
				searchBaseDns, usersBaseDns, usersFilter, groupsBaseDns, groupsFilter,
				userNameAttribute, firstNameAttribute, lastNameAttribute, fullNameAttribute, mailAttribute,
				groupNameAttribute, groupDescriptionAttribute, userMembershipAttribute, groupMembersAttribute, groupMembersUsersAttribute);
	}

	/**
	 * The existing search base DNs are re-validated against the new base DN. If SearchBaseDns
	 * rejects them under it, the copy logs the error and has no search base DNs.
	 */
	public LDAPServiceSettings baseDn(final String newBaseDn) {
		return new LDAPServiceSettings(ldapType, ldapHost, ldapPort, ldapConnectionType, ldapBindMethod, groupResolveMode, newBaseDn, userName, password,
				searchBaseDns, usersBaseDns, usersFilter, groupsBaseDns, groupsFilter,
				userNameAttribute, firstNameAttribute, lastNameAttribute, fullNameAttribute, mailAttribute,
				groupNameAttribute, groupDescriptionAttribute, userMembershipAttribute, groupMembersAttribute, groupMembersUsersAttribute);
	}

	/**
	 * Checks run in this order and the first empty value is reported. Port, type, connection type
	 * and the attribute names are not checked here, since most of them have defaults.
	 */
	public void verify() throws LDAPServiceException {
		if (ldapHost == null || ldapHost.isEmpty())
			throw new LDAPServiceException("No host specified");
		if (userName == null || userName.isEmpty())
			throw new LDAPServiceException("No username specified");
		if (password == null || password.isEmpty())
			throw new LDAPServiceException("No password specified");
		if (baseDn == null || baseDn.isEmpty())
			throw new LDAPServiceException("No baseDn specified");
	}

}
