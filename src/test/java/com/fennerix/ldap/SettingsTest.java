/*
 * Checks LDAPServiceSettings: the defaults a service type fills in, copies with changed fields,
 * and how search base DNs are resolved against the base DN. It also checks the message verify
 * gives for each missing field, masking of the password in toString, and a round trip through
 * EncryptedSettings.
 */
package com.fennerix.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class SettingsTest {

	private static LDAPServiceSettings settings(String host, String baseDn, String userName, String password, String... searchBaseDns) {
		// The port, connection type, bind method and the other unset fields are passed as null so
		// that the type's defaults apply; no search base DNs gives null, not an empty list.
		return new LDAPServiceSettings(LDAPServiceType.LDAP, host, null, null, null, null, baseDn,
				searchBaseDns.length > 0 ? Arrays.asList(searchBaseDns) : null, userName, password);
	}

	@Test
	public void settingsTakeTheTypeDefaultsAndCopyWithChanges() {
		LDAPServiceSettings settings = settings("localhost", "dc=example,dc=com", "cn=admin,dc=example,dc=com", "secret");
		assertEquals(LDAPConnectionType.LDAPS, settings.getLdapConnectionType());
		// With the connection type left null, the default is LDAPS on port 636.
		assertEquals(Integer.valueOf(636), settings.getLdapPort());
		assertEquals("uid", settings.getUserNameAttribute());
		assertEquals("(objectClass=person)", settings.getUsersFilter());
		assertEquals("memberUid", settings.getGroupMembersAttribute());

		// Each change returns a new settings object; switching to AD also brings AD's attribute
		// defaults, while the original keeps its password.
		LDAPServiceSettings ad = settings.serviceType(LDAPServiceType.AD).password("other").baseDn("dc=corp,dc=com");
		assertEquals("sAMAccountName", ad.getUserNameAttribute());
		assertEquals("member", ad.getGroupMembersAttribute());
		assertEquals("other", ad.getPassword());
		assertEquals("dc=corp,dc=com", ad.getBaseDn());
		assertEquals("secret", settings.getPassword());

		LDAPServiceSettings defaults = LDAPServiceType.AD.toLDAPServiceSettings();
		assertEquals(Integer.valueOf(636), defaults.getLdapPort());
		assertEquals("(objectCategory=group)", defaults.getGroupsFilter());
	}

	@Test
	public void searchBaseDnsAreJoinedToTheBaseDnAndNestedOnesDropped() {
		// "ou=people" is relative and gets the base DN appended; the ou=staff DN lies under it and
		// is dropped as nested; full DNs stay as given.
		LDAPServiceSettings settings = settings("localhost", "dc=example,dc=com", "admin", "secret",
				"ou=people", "ou=staff,ou=people,dc=example,dc=com", "ou=groups,dc=example,dc=com");
		assertEquals(new LinkedHashSet<>(Arrays.asList("ou=people,dc=example,dc=com", "ou=groups,dc=example,dc=com")),
				settings.getSearchBaseDns());

		// One unparsable entry leaves no search base DNs at all.
		assertEquals(null, settings("localhost", "dc=example,dc=com", "admin", "secret", "not a dn").getSearchBaseDns());
	}

	@Test
	public void verifyNamesWhatIsMissing() throws LDAPServiceException {
		settings("localhost", "dc=example,dc=com", "admin", "secret").verify();
		assertVerifyFails(settings(null, "dc=example,dc=com", "admin", "secret"), "No host specified");
		// An empty user name fails just like a missing one.
		assertVerifyFails(settings("localhost", "dc=example,dc=com", "", "secret"), "No username specified");
		assertVerifyFails(settings("localhost", "dc=example,dc=com", "admin", null), "No password specified");
		assertVerifyFails(settings("localhost", null, "admin", "secret"), "No baseDn specified");
	}

	private static void assertVerifyFails(LDAPServiceSettings settings, String message) {
		try {
			settings.verify();
			fail("verify() passed: " + settings);
		} catch (LDAPServiceException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void toStringMasksThePassword() {
		String text = settings("localhost", "dc=example,dc=com", "admin", "secret").toString();
		assertFalse(text, text.contains("secret"));
		// The password is replaced by asterisks in the text.
		assertTrue(text, text.contains("(password: ******)"));
	}

	@Test
	public void encryptedSettingsGiveBackTheSameSettings() {
		LDAPServiceSettings settings = settings("localhost", "dc=example,dc=com", "admin", "secret", "ou=people");
		EncryptedSettings encrypted = new EncryptedSettings(settings);
		assertTrue(new String(encrypted.getData()).contains("ou=people,dc=example,dc=com"));

		LDAPServiceSettings restored = encrypted.getSettings();
		// The round trip keeps every field that toString shows, and the real password, which
		// toString masks.
		assertEquals(settings.toString(), restored.toString());
		assertEquals("secret", restored.getPassword());
	}
}
