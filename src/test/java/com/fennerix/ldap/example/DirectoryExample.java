/*
 * Lists and checks accounts in a directory named on the command line. It binds a service account
 * with a 10-second timeout and wraps that service in a cached one. It prints each entry that
 * matches the users filter and the groups filter under the base DN. Given two extra arguments, it
 * looks up that username under the users filter and tries its password. AD servers get AD user and
 * group objects, and other types get the plain ones.
 */
package com.fennerix.ldap.example;

import com.fennerix.ldap.LDAPBindMethod;
import com.fennerix.ldap.LDAPConnectionType;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPGroup;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPResultParser;
import com.fennerix.ldap.LDAPServiceSettings;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.LDAPUser;
import com.fennerix.ldap.ad.ADGroup;
import com.fennerix.ldap.ad.ADUser;
import com.fennerix.ldap.impl.LDAPServiceCachedImpl;
import com.fennerix.ldap.impl.LDAPServiceImpl;

import java.util.List;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

/**
 * Lists the users and groups of a directory and, given a username and a password, authenticates that user.
 */
public class DirectoryExample {

	private static final LDAPObjectIdType ID_TYPE = LDAPObjectIdType.V2;

	public static void main(String[] args) throws Exception {
		// Eight arguments only list users and groups, while ten add a username and a password to
		// authenticate.
		if (args.length != 8 && args.length != 10) {
			System.err.println("Arguments: AD|LDAP host port Plain|StartTLS|LDAPS Plain|SASLPlain|SASLCramMD5|SASLDigestMD5"
					+ " serviceUser servicePassword baseDn [username password]");
			System.exit(2);
		}
		// Enum names must match a constant exactly, or valueOf throws IllegalArgumentException
		// before any connection is made.
		LDAPServiceSettings settings = new LDAPServiceSettings(LDAPServiceType.valueOf(args[0]), args[1], Integer.valueOf(args[2]),
				LDAPConnectionType.valueOf(args[3]), LDAPBindMethod.valueOf(args[4]), null, args[7], null, args[5], args[6]);

		LDAPServiceImpl ldapService = new LDAPServiceImpl(settings, ID_TYPE);
		if (!ldapService.connect(10000L)) {
			System.out.println("Could not bind as " + args[5]);
			// A failed bind disposes the plain service here, because the finally block below only
			// covers the cached wrapper.
			ldapService.dispose();
			return;
		}
		LDAPServiceCachedImpl service = new LDAPServiceCachedImpl(ldapService);
		try {
			// The filters and attribute names used below are read from the service's settings
			// rather than from the arguments.
			settings = service.getSettings();
			LDAPServiceType type = service.getLdapServiceType();
			System.out.println("Server type: " + type);

			System.out.println("Users:");
			for (SearchResultEntry entry : service.search(request(settings.getBaseDn(), settings.getUsersFilter()))) {
				LDAPUser user = toUser(type, service.getLDAPEntry(entry));
				System.out.println("  " + user.getUsername() + " | " + user.getDisplayName() + " | " + user.getEmail() + " | " + user.getId());
			}

			System.out.println("Groups:");
			for (SearchResultEntry entry : service.search(request(settings.getBaseDn(), settings.getGroupsFilter()))) {
				LDAPEntry ldapEntry = service.getLDAPEntry(entry);
				LDAPGroup group = type == LDAPServiceType.AD ? new ADGroup(type, ID_TYPE, ldapEntry) : new LDAPGroup(type, ID_TYPE, ldapEntry);
				System.out.println("  " + group.getGroupName() + ": " + group.getUserIds());
			}

			if (args.length == 10) {
				// Example: with users filter (objectClass=person), attribute uid and username a*b,
				// this gives (&(objectClass=person)(uid=a\2ab)), so characters such as * or ) in
				// the username cannot widen or break the filter.
				String filter = "(&" + settings.getUsersFilter() + "(" + settings.getUserNameAttribute() + "="
						+ FilterEncoder.encodeFilterValue(args[8]) + "))";
				List<SearchResultEntry> found = service.search(request(settings.getBaseDn(), filter));
				if (found.isEmpty()) {
					System.out.println("No user " + args[8]);
					return;
				}
				// If several entries share the username, only the first returned is tried.
				LDAPUser user = toUser(type, service.getLDAPEntry(found.get(0)));
				try {
					System.out.println("Authenticated " + user.getUsername() + ": " + service.authenticate(user, args[9]));
				} catch (LdapException e) {
					// Falls back to the raw exception message when the parser yields no readable
					// reason.
					String reason = new LDAPResultParser(e.getMessage()).getHumanReadableError();
					System.out.println("Authentication of " + user.getUsername() + " failed: " + (reason != null ? reason : e.getMessage()));
				}
			}
		} finally {
			service.dispose();
		}
	}

	private static LDAPUser toUser(LDAPServiceType type, LDAPEntry entry) {
		return type == LDAPServiceType.AD ? new ADUser(type, ID_TYPE, entry) : new LDAPUser(type, ID_TYPE, entry);
	}

	/**
	 * Searches the whole subtree below the base DN, and a malformed DN makes new Dn throw
	 * LdapException.
	 */
	private static SearchRequest request(String baseDn, String filter) throws LdapException {
		SearchRequest request = new SearchRequestImpl();
		request.setBase(new Dn(baseDn));
		request.setFilter(filter);
		request.setScope(SearchScope.SUBTREE);
		return request;
	}
}
