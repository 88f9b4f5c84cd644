package com.fennerix.ldap;

import static com.fennerix.ldap.DirectoryFixture.SERVICE_PASSWORD;
import static com.fennerix.ldap.DirectoryFixture.warningsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennerix.directorystub.DirectoryStub;
import com.fennerix.ldap.ad.ADGroup;
import com.fennerix.ldap.ad.ADUser;
import com.fennerix.ldap.impl.LDAPServiceImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class ActiveDirectoryTest {

	private static final String BASE_DN = "dc=corp,dc=example,dc=com";
	/**
	 * Every connection in this class binds as this account; only the password varies.
	 */
	private static final String SERVICE_DN = "cn=svc-ldap,cn=Users," + BASE_DN;
	private static final String JDOE_DN = "cn=John Doe,cn=Users," + BASE_DN;
	/**
	 * Milliseconds since the epoch; whenCreated and the first dSCorePropagationData value in the
	 * sample data both parse to it.
	 */
	private static final long JAN_2_2024_0930_UTC = 1704187800000L;

	private static DirectoryStub stub;

	private LDAPServiceImpl service;

	@BeforeClass
	public static void startDirectory() throws Exception {
		stub = DirectoryStub.start(true, BASE_DN, "stubs/ad.ldif", 0, 0, 3);
	}

	@AfterClass
	public static void stopDirectory() {
		stub.stop();
	}

	private static LDAPServiceSettings settings(LDAPServiceType type, String password) {
		return DirectoryFixture.settings(stub, type, LDAPConnectionType.LDAPS, LDAPBindMethod.Plain, BASE_DN, SERVICE_DN, password);
	}

	@Before
	public void connect() throws LdapException {
		service = new LDAPServiceImpl(settings(LDAPServiceType.AD, SERVICE_PASSWORD), LDAPObjectIdType.V2);
		// connect returns false rather than throwing when the bind fails, so a failed bind stops
		// each test here.
		assertTrue(service.connect(5000L));
	}

	@After
	public void dispose() {
		service.dispose();
	}

	private LDAPEntry entry(String filter, String... attributes) throws LdapException {
		return DirectoryFixture.entry(service, BASE_DN, filter, attributes);
	}

	@Test
	public void settingsOfTypeLdapBecomeActiveDirectory() throws LdapException {
		// Configured as plain LDAP; the assertions show that connect itself switches the type to
		// AD and the user name attribute to sAMAccountName.
		LDAPServiceImpl detected = new LDAPServiceImpl(settings(LDAPServiceType.LDAP, SERVICE_PASSWORD), null);
		assertTrue(detected.connect(5000L));
		assertEquals(LDAPServiceType.AD, detected.getLdapServiceType());
		assertEquals("sAMAccountName", detected.getSettings().getUserNameAttribute());
		detected.dispose();
	}

	@Test
	public void wrongServicePasswordWarnsWithTheReadableReason() throws LdapException {
		// The recorder must be attached before connect, because it only collects warnings logged
		// after this call.
		List<String> warnings = warningsOf(LDAPServiceImpl.class);
		LDAPServiceImpl failing = new LDAPServiceImpl(settings(LDAPServiceType.AD, "wrong"), null);
		assertFalse(failing.connect(5000L));
		// The warning must carry both the result code name and a readable reason that mentions
		// Active Directory, not only the code.
		assertTrue(warnings.toString(), warnings.get(0).startsWith("Failed to bind to LDAP Service: INVALID_CREDENTIALS: Invalid credentials. The user is managed by an Active Directory"));
		failing.dispose();
	}

	@Test
	public void serverIsReadFromTheRootDse() throws LdapException {
		assertTrue(service.getRootDse().getObjectAsStrings("namingContexts").contains(BASE_DN));
		assertTrue(service.getRootDse().hasAttributeEquals("supportedCapabilities", "1.2.840.113556.1.4.800", false));
		assertTrue(service.getSchema().getObjectAsStrings("objectClasses").size() > 0);
		assertEquals("localhost", service.getdnsHostName());
		// The server name is the full DN of the server object under the configuration naming
		// context, not the short dnsHostName checked above.
		assertEquals("CN=localhost,CN=Servers,CN=Default-First-Site-Name,CN=Sites,CN=Configuration," + BASE_DN, service.getServerName());
	}

	@Test
	public void rangedMembersAreFetchedAndMerged() throws LdapException {
		ADGroup group = new ADGroup(LDAPServiceType.AD, LDAPObjectIdType.V2, entry("(cn=All Staff)"));
		// Seven values exceed the 3 passed at start in the range-limit position, so the full count
		// needs every range to be fetched and merged.
		assertEquals(7, group.getUserIds().size());
		assertTrue(group.getUserIds().contains(JDOE_DN));
		assertEquals("All Staff", group.getGroupName());
		assertEquals("Everyone in the company", group.getDescription());
		assertEquals("S-1-5-21-1004336348-1177238915-682003330-1200", group.getSID());
	}

	@Test
	public void entryValuesAreReadByType() throws Exception {
		LDAPEntry entry = entry("(sAMAccountName=jdoe)");
		assertEquals("6f1a2b3c-4d5e-4f60-8172-93a4b5c6d701", entry.getObjectAsGUID("objectGUID"));
		assertEquals("S-1-5-21-1004336348-1177238915-682003330-1101", entry.getObjectAsSID("objectSid"));
		// The same GUID bytes as lowercase hex pairs separated by spaces, unlike the dashed text
		// above.
		assertEquals("6f 1a 2b 3c 4d 5e 4f 60 81 72 93 a4 b5 c6 d7 01", entry.getObjectAsHexValue("objectGUID"));
		assertEquals(Long.valueOf(JAN_2_2024_0930_UTC), entry.getObjectAsTimeStamp("whenCreated"));
		// getObjectAsLong returns the stored number as is, with no conversion to milliseconds.
		assertEquals(Long.valueOf(133910000000000000L), entry.getObjectAsLong("lastLogon"));
		assertEquals(Collections.singleton(133910000000000000L), entry.getObjectAsLongs("lastLogon"));
		// Two values one day apart, 24 * 3600 * 1000 = 86,400,000 ms; Set.equals ignores the
		// LinkedHashSet's order.
		assertEquals(new LinkedHashSet<>(Arrays.asList(JAN_2_2024_0930_UTC, JAN_2_2024_0930_UTC + 24 * 3600 * 1000L)),
				entry.getObjectAsTimeStamps("dSCorePropagationData"));
		assertEquals("corp.example.com", entry.getDomain());
		// getDn(1) drops one leading RDN, so cn=John Doe is removed and its parent remains.
		assertEquals("cn=Users,dc=corp,dc=example,dc=com", entry.getDn(1));
		// The third argument makes the comparison ignore case; the stored value is lowercase.
		assertTrue(entry.hasAttributeEquals("sAMAccountName", "JDOE", true));
		assertFalse(entry.hasAttributeEquals("sAMAccountName", "JDOE", false));
		// A binary attribute is matched against its hex text written without spaces or dashes.
		assertTrue(entry.hasAttributeEquals("objectGUID", "6f1a2b3c4d5e4f60817293a4b5c6d701", true));
		assertEquals(Boolean.FALSE, entry("(cn=WS01)").getObjectAsBoolean("isCriticalSystemObject"));
	}

	@Test
	public void oversizedAndIgnoredAttributesAreDropped() throws Exception {
		StringBuilder large = new StringBuilder();
		// Grows in steps of ten to 17,410 characters, the first length at or above 17 * 1024 =
		// 17,408.
		while (large.length() < 17 * 1024) {
			large.append("0123456789");
		}
		// Writes straight to the in-memory server, bypassing the library; thumbnailPhoto gets a
		// short value, so only its name, not its size, can get it dropped.
		stub.getServer().modify("cn=Bob Jones,cn=Users," + BASE_DN,
				new Modification(ModificationType.REPLACE, "info", large.toString()),
				new Modification(ModificationType.REPLACE, "thumbnailPhoto", "small"));

		LDAPEntry entry = entry("(sAMAccountName=bjones)");
		// An unrequested value of this size is left out of the entry.
		assertNull(entry.getObject("info"));
		assertNull(entry.getObject("thumbnailPhoto"));
		assertEquals("Bob Jones", entry.getObjectAsString("displayName"));
		// Naming info in the request brings the full value back, so the size rule applies only to
		// attributes that were not asked for.
		assertEquals(large.toString(), entry("(sAMAccountName=bjones)", "info").getObjectAsString("info"));
	}

	@Test
	public void directoryObjectsReadTheSampleData() throws Exception {
		ADUser user = new ADUser(LDAPServiceType.AD, LDAPObjectIdType.V2, entry("(sAMAccountName=jdoe)"));
		assertEquals("jdoe", user.getUsername());
		assertEquals("John Doe", user.getDisplayName());
		assertEquals("jdoe@corp.example.com", user.getEmail());
		// With V2 ids the id is the objectGUID bytes as uppercase hex with no separators.
		assertEquals("6F1A2B3C4D5E4F60817293A4B5C6D701", user.getId());
		assertEquals("S-1-5-21-1004336348-1177238915-682003330-1101", user.getSID());
		assertEquals("6f1a2b3c-4d5e-4f60-8172-93a4b5c6d701", user.getGUID());
		assertEquals(Long.valueOf(JAN_2_2024_0930_UTC), user.getCreationTime());
		assertEquals(Long.valueOf(133910000000000000L), user.getLastLogonTime());
		// The expiry stays in raw AD ticks here, whereas the computer's LAPS expiry below is
		// compared in milliseconds through ADTime.
		assertEquals(Long.valueOf(134102592000000000L), user.getExpiryTime());
		assertTrue(user.getId(), new LDAPUser(LDAPServiceType.AD, LDAPObjectIdType.DN, user.getEntry()).getId().startsWith("jdoe"));

		// With false the known ids include the DN; with true, checked below, the DN is left out.
		Map<String, String> ids = LDAPObjectIds.getKnownIds(user, false);
		assertEquals(JDOE_DN, ids.get(LDAPObjectIds.ID_DN));
		assertEquals(user.getSID(), ids.get(LDAPObjectIds.ID_OBJ_SID));
		assertFalse(LDAPObjectIds.getKnownIds(user, true).containsKey(LDAPObjectIds.ID_DN));

		LDAPComputer computer = new LDAPComputer(service.getSettings(), entry("(objectCategory=computer)"));
		assertEquals("WS01", computer.getDisplayName());
		assertEquals("ws01.corp.example.com", computer.getDnsHostname());
		assertEquals("Windows 11 Enterprise", computer.getOperatingSystem());
		assertEquals("Laps-Pw-7x!Q", computer.getLapsPassword());
		assertEquals(new ADTime(134102592000000000L).getTimeInMs(), computer.getLapsPasswordExpiry());
	}
}
