/*
 * Holds the built-in connection defaults for two directory flavours, Active Directory style and
 * plain LDAP with posix groups. Each constant carries ports, connection type, bind method, group
 * resolve mode, base DNs, search filters and the attribute names for users and groups. The getters
 * expose these values. toLDAPServiceSettings copies them into a new LDAPServiceSettings, leaving
 * the remaining fields null. Base DN sets are copied on every read, so the shared constants cannot
 * be changed through a returned set.
 */
package com.fennerix.ldap;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum LDAPServiceType {

	/**
	 * Row values follow the constructor's positional order. Both constants leave all three base
	 * DNs null. The rows differ mainly in their user and group filters and in the attribute names
	 * for user name, membership and group members.
	 */
	AD	(389, 636,	LDAPConnectionType.LDAPS,	LDAPBindMethod.Plain,	LDAPGroupResolveMode.AUTOMATIC,		null,	null, "(&(objectCategory=person)(objectClass=user))", null, "(objectCategory=group)", "sAMAccountName", "givenName", "sn", "displayName",	"mail",	"cn", "description", "memberOf",	"member", "dn"),
	/**
	 * The user-membership attribute is null for this flavour. Group members are listed in
	 * memberUid, and uid is given as the matching members-users attribute.
	 */
	LDAP(389, 636,	LDAPConnectionType.LDAPS,	LDAPBindMethod.Plain,	LDAPGroupResolveMode.AUTOMATIC,		null,	null, "(objectClass=person)", 					 null, "(objectClass=posixGroup)", "uid", 						"givenName","sn", "displayName", 	"mail",	"cn", "description",	null,				"memberUid","uid");

	private final Integer defaultPort;
	private final Integer defaultLDAPSPort;

	private final LDAPConnectionType defaultLDAPConnectionType;
	private final LDAPBindMethod defaultLDAPBindMethod;
	private final LDAPGroupResolveMode defaultLDAPGroupResolveMode;

	/**
	 * Either null, when no default DN was given, or a one-element set with insertion order kept.
	 * It is never an empty set.
	 */
	private final Set<String> defaultSearchBaseDns;

	private final Set<String> defaultUsersBaseDns;
	private final String defaultUsersFilter;
	private final Set<String> defaultGroupsBaseDns;
	private final String defaultGroupsFilter;

	private final String defaultUserNameAttribute;
	private final String defaultFirstNameAttribute;
	private final String defaultLastNameAttribute;
	private final String defaultFullNameAttribute;
	private final String defaultMailAttribute;

	private final String defaultGroupNameAttribute;
	private final String defaultGroupDescriptionAttribute;
	private final String defaultUserMembershipAttribute;
	private final String defaultGroupMembersAttribute;
	private String defaultGroupMembersUsersAttribute;

	/**
	 * Each base DN argument is a single string, wrapped into a set below. The remaining arguments
	 * are stored exactly as given.
	 */
	LDAPServiceType(Integer				defaultPort,
		Integer	defaultLDAPSPort,
		LDAPConnectionType	defaultLDAPConnectionType,
		LDAPBindMethod		defaultLDAPBindMethod,
		LDAPGroupResolveMode	defaultLDAPGroupResolveMode,

		String		searchBaseDnDefault,
		String		usersBaseDnDefault,
		String		defaultUsersFilter,
		String		groupsBaseDnDefault,
		String		defaultGroupsFilter,

		String		defaultUserNameAttribute,
		String		defaultFirstNameAttribute,
		String		defaultLastNameAttribute,
		String		defaultFullNameAttribute,
		String		defaultMailAttribute,

		String		defaultGroupNameAttribute,
		String		defaultGroupDescriptionAttribute,
		String		defaultUserMembershipAttribute,
		String		defaultGroupMembersAttribute,
		String		defaultGroupMembersUsersAttribute
		)
	{

		this.defaultPort = defaultPort;
		this.defaultLDAPSPort = defaultLDAPSPort;

		this.defaultLDAPConnectionType = defaultLDAPConnectionType;
		this.defaultLDAPBindMethod = defaultLDAPBindMethod;
		this.defaultLDAPGroupResolveMode = defaultLDAPGroupResolveMode;

		// A null DN stays null rather than becoming an empty set, so later code can tell "no
		// default" apart from an empty selection.
		this.defaultSearchBaseDns = searchBaseDnDefault != null ? new LinkedHashSet<>(Arrays.asList(searchBaseDnDefault)) : null;
		this.defaultUsersBaseDns = usersBaseDnDefault != null ? new LinkedHashSet<>(Arrays.asList(usersBaseDnDefault)) : null;
		this.defaultUsersFilter = defaultUsersFilter;
		this.defaultGroupsBaseDns = groupsBaseDnDefault != null ? new LinkedHashSet<>(Arrays.asList(groupsBaseDnDefault)) : null;
		this.defaultGroupsFilter = defaultGroupsFilter;

		this.defaultUserNameAttribute = defaultUserNameAttribute;
		this.defaultFirstNameAttribute = defaultFirstNameAttribute;
		this.defaultLastNameAttribute = defaultLastNameAttribute;
		this.defaultFullNameAttribute = defaultFullNameAttribute;
		this.defaultMailAttribute = defaultMailAttribute;

		this.defaultGroupNameAttribute = defaultGroupNameAttribute;
		this.defaultGroupDescriptionAttribute = defaultGroupDescriptionAttribute;
		this.defaultUserMembershipAttribute = defaultUserMembershipAttribute;
		this.defaultGroupMembersAttribute = defaultGroupMembersAttribute;
		this.defaultGroupMembersUsersAttribute = defaultGroupMembersUsersAttribute;
	}

	public LDAPConnectionType getDefaultLDAPConnectionType() {
		return defaultLDAPConnectionType;
	}

	public LDAPBindMethod getDefaultLDAPBindMethod() {
		return defaultLDAPBindMethod;
	}

	/**
	 * Returns the raw secure port whatever the connection type. getDefaultPort is the method that
	 * chooses between the two ports.
	 */
	public Integer getDefaultLDAPSPort() {
		return defaultLDAPSPort;
	}

	public String getDefaultGroupMembersUsersAttribute() {
		return defaultGroupMembersUsersAttribute;
	}

	public String getDefaultFirstNameAttribute() {
		return defaultFirstNameAttribute;
	}

	public String getDefaultFullNameAttribute() {
		return defaultFullNameAttribute;
	}

	public String getDefaultGroupDescriptionAttribute() {
		return defaultGroupDescriptionAttribute;
	}

	public String getDefaultGroupMembersAttribute() {
		return defaultGroupMembersAttribute;
	}

	public String getDefaultGroupNameAttribute() {
		return defaultGroupNameAttribute;
	}

	public LDAPGroupResolveMode getDefaultLDAPGroupResolveMode() {
		return defaultLDAPGroupResolveMode;
	}

	/**
	 * Returns a fresh copy because the enum constant is a single shared instance. A caller adding
	 * to the result would otherwise change the defaults for every later user.
	 */
	public Set<String> getDefaultGroupsBaseDns() {
		return defaultGroupsBaseDns != null ? new LinkedHashSet<>(defaultGroupsBaseDns) : null;
	}

	public String getDefaultGroupsFilter() {
		return defaultGroupsFilter;
	}

	public String getDefaultLastNameAttribute() {
		return defaultLastNameAttribute;
	}

	public String getDefaultMailAttribute() {
		return defaultMailAttribute;
	}

	/**
	 * The choice depends on the connection type. Both constants use LDAPS, so AD gives 636 rather
	 * than 389. defaultPort is returned only for a constant whose type is not LDAPS.
	 */
	public Integer getDefaultPort() {
		if (getDefaultLDAPConnectionType() == LDAPConnectionType.LDAPS)
			return getDefaultLDAPSPort();
		return defaultPort;
	}

	public String getDefaultUserMembershipAttribute() {
		return defaultUserMembershipAttribute;
	}

	public String getDefaultUserNameAttribute() {
		return defaultUserNameAttribute;
	}

	/**
	 * Copied for the same reason as the groups base DNs. Null is passed through unchanged.
	 */
	public Set<String> getDefaultUsersBaseDns() {
		return defaultUsersBaseDns != null ? new LinkedHashSet<>(defaultUsersBaseDns) : null;
	}

	public Set<String> getDefaultSearchBaseDns() {
		return defaultSearchBaseDns != null ? new LinkedHashSet<>(defaultSearchBaseDns) : null;
	}

	public String getDefaultUsersFilter() {
		return defaultUsersFilter;
	}

	/**
	 * Arguments are positional, so this list must follow the LDAPServiceSettings constructor's
	 * parameter order. Slots with no enum default are passed as null. The port is the one chosen
	 * by getDefaultPort, and the DN sets are fresh copies, so editing the new settings leaves this
	 * constant untouched.
	 */
	public LDAPServiceSettings toLDAPServiceSettings() {
		return new LDAPServiceSettings(this,
				null,
				getDefaultPort(),
				getDefaultLDAPConnectionType(),
				getDefaultLDAPBindMethod(),
				getDefaultLDAPGroupResolveMode(),
				null,
				null,
				null,
				getDefaultSearchBaseDns(),
				getDefaultUsersBaseDns(),
				getDefaultUsersFilter(),
				getDefaultGroupsBaseDns(),
				getDefaultGroupsFilter(),
				getDefaultUserNameAttribute(),
				getDefaultFirstNameAttribute(),
				getDefaultLastNameAttribute(),
				getDefaultFullNameAttribute(),
				getDefaultMailAttribute(),
				getDefaultGroupNameAttribute(),
				getDefaultGroupDescriptionAttribute(),
				getDefaultUserMembershipAttribute(),
				getDefaultGroupMembersAttribute(),
				getDefaultGroupMembersUsersAttribute()
				);
	}

}
