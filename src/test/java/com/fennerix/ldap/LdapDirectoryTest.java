package com.fennerix.ldap;

import static com.fennerix.ldap.DirectoryFixture.SERVICE_PASSWORD;
import static com.fennerix.ldap.DirectoryFixture.entry;
import static com.fennerix.ldap.DirectoryFixture.USER_PASSWORD;
import static com.fennerix.ldap.DirectoryFixture.request;
import static com.fennerix.ldap.DirectoryFixture.warningsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennerix.directorystub.DirectoryStub;
import com.fennerix.ldap.impl.LDAPServiceCachedImpl;
import com.fennerix.ldap.impl.LDAPServiceImpl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.name.Dn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.Entry;

public class LdapDirectoryTest {

	private static final String BASE_DN = "dc=example,dc=com";
	private static final String MANY_DN = "ou=many," + BASE_DN;
	private static final String SERVICE_DN = "cn=service,ou=system," + BASE_DN;
	private static final int MANY = 1100;
	/** The stand-in answers an extensible-match filter with the error INAPPROPRIATE_MATCHING. */
	private static final String REFUSED_FILTER = "(cn:caseExactMatch:=John Doe)";

	private static DirectoryStub stub;

	@BeforeClass
	public static void startDirectory() throws Exception {
		stub = DirectoryStub.start(false, BASE_DN, "stubs/ldap.ldif", 0, 0, DirectoryStub.AD_MAX_RANGE_VALUES);
		List<Entry> entries = new ArrayList<>();
		entries.add(new Entry("dn: " + MANY_DN, "objectClass: organizationalUnit", "ou: many"));
		for (int i = 0; i < MANY; i++) {
			// Each generated entry gets uid userN and cn "User N"; the search tests count that all
			// of them come back.
			entries.add(new Entry("dn: uid=user" + i + "," + MANY_DN, "objectClass: person", "uid: user" + i, "cn: User " + i, "sn: " + i));
		}
		// Added in one call, after the LDIF data has loaded, directly on the in-memory server.
		stub.getServer().addEntries(entries);
	}

	@AfterClass
	public static void stopDirectory() {
		stub.stop();
	}

	private static LDAPServiceSettings settings(LDAPConnectionType connectionType, LDAPBindMethod bindMethod, String userName, String password) {
		// Always service type LDAP under BASE_DN; the connection type, bind method and credentials
		// vary per test.
		return DirectoryFixture.settings(stub, LDAPServiceType.LDAP, connectionType, bindMethod, BASE_DN, userName, password);
	}

	private static LDAPServiceImpl connected() throws LdapException {
		// Plain connection and plain bind as the service account, with V2 ids; if connect fails,
		// the calling test fails here.
		LDAPServiceImpl service = new LDAPServiceImpl(settings(LDAPConnectionType.Plain, LDAPBindMethod.Plain, SERVICE_DN, SERVICE_PASSWORD), LDAPObjectIdType.V2);
		assertTrue(service.connect(5000L));
		return service;
	}

	@Test
	public void connectsOverEachConnectionType() throws LdapException {
		// Loops over the enum, so every connection type must connect and find jdoe, including any
		// value added later.
		for (LDAPConnectionType connectionType : LDAPConnectionType.values()) {
			LDAPServiceImpl service = new LDAPServiceImpl(settings(connectionType, LDAPBindMethod.Plain, SERVICE_DN, SERVICE_PASSWORD), null);
			assertTrue(connectionType.toString(), service.connect(5000L));
			assertEquals(connectionType.toString(), 1, service.search(request(BASE_DN, "(uid=jdoe)")).size());
			service.dispose();
		}

		LDAPServiceImpl untrusting = new LDAPServiceImpl(settings(LDAPConnectionType.LDAPS, LDAPBindMethod.Plain, SERVICE_DN, SERVICE_PASSWORD), null);
		// Cleared only after settings() has run, because settings() sets it; the failure shows as
		// a thrown LdapException rather than a false return.
		System.clearProperty("javax.net.ssl.trustStore");
		try {
			untrusting.connect(5000L);
			fail("the stand-in's self-signed certificate was accepted without being trusted");
		} catch (LdapException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Failed to create LDAP Service connection"));
		}
	}

	@Test
	public void bindsWithEachBindMethod() throws LdapException {
		for (LDAPBindMethod bindMethod : LDAPBindMethod.values()) {
			// SASL PLAIN takes an authorization id, so the DN gets the dn: prefix; the other
			// methods take the bare DN.
			String userName = bindMethod == LDAPBindMethod.SASLPlain ? "dn:" + SERVICE_DN : SERVICE_DN;
			LDAPServiceImpl service = new LDAPServiceImpl(settings(LDAPConnectionType.Plain, bindMethod, userName, SERVICE_PASSWORD), null);
			assertTrue(bindMethod.toString(), service.connect(5000L));
			service.dispose();

			service = new LDAPServiceImpl(settings(LDAPConnectionType.Plain, bindMethod, userName, "wrong"), null);
			// A wrong password makes connect return false rather than throw, for every bind
			// method.
			assertFalse(bindMethod.toString(), service.connect(5000L));
			service.dispose();
		}
	}

	@Test
	public void wrongPasswordWarnsAndRepeatedFailuresThrottle() throws Exception {
		// Attached before the first connect so that its warning is captured.
		List<String> warnings = warningsOf(LDAPServiceImpl.class);
		LDAPServiceImpl service = new LDAPServiceImpl(settings(LDAPConnectionType.Plain, LDAPBindMethod.Plain, SERVICE_DN, "wrong"), null);
		assertFalse(service.connect(5000L));
		assertTrue(warnings.toString(), warnings.get(0).startsWith("Failed to bind to LDAP Service: INVALID_CREDENTIALS: "));
		Thread.sleep(2); // failures are counted by their millisecond
		assertFalse(service.connect(5000L));
		try {
			// After two failures the service does not try again: search throws
			// LdapThrottledException and logs a throttling warning.
			service.search(request(BASE_DN, "(uid=jdoe)"));
			fail("search after repeated failures was not throttled");
		} catch (LdapThrottledException expected) {
			assertTrue(warnings.contains("Throttling LDAP connection attempt"));
		}
		service.dispose();
	}

	@Test(expected = LdapException.class)
	public void nothingListeningGivesAnLdapException() throws Exception {
		int port;
		// Binding to port 0 yields a free port; closing the socket leaves nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LDAPServiceSettings settings = new LDAPServiceSettings(LDAPServiceType.LDAP, DirectoryStub.HOST, port, LDAPConnectionType.Plain,
				LDAPBindMethod.Plain, null, BASE_DN, null, SERVICE_DN, SERVICE_PASSWORD);
		// An unreachable server throws LdapException, unlike a rejected bind, which returns false.
		new LDAPServiceImpl(settings, null).connect(2000L);
	}

	@Test
	public void searchPagesHonoursTheSizeLimitAndSurvivesAMissingBase() throws LdapException {
		LDAPServiceImpl service = connected();
		// All 1,100 entries come back from one search call.
		assertEquals(MANY, service.search(request(MANY_DN, "(objectClass=person)")).size());

		SearchRequest limited = request(MANY_DN, "(objectClass=person)");
		limited.setSizeLimit(5);
		// The request's own size limit caps the result.
		assertEquals(5, service.search(limited).size());

		// A base DN that does not exist gives an empty list, not an exception.
		assertEquals(Collections.emptyList(), service.search(request("ou=missing," + BASE_DN, "(objectClass=*)")));
		try {
			// A refusal by the server is thrown instead, with the result code in the message.
			service.search(request(BASE_DN, REFUSED_FILTER));
			fail("a search that the server refused returned as if it had found nothing");
		} catch (LdapException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("INAPPROPRIATE_MATCHING"));
		}
		service.dispose();
	}

	@Test
	public void searchAsyncIteratesAcrossPages() throws LdapException {
		LDAPServiceImpl service = connected();
		int count = 0;
		// Counts entries through the iterator alone; it must reach all 1,100.
		for (Iterator<SearchResultEntry> entries = service.searchAsync(request(MANY_DN, "(objectClass=person)")); entries.hasNext();) {
			assertNotNull(entries.next().getEntry());
			count++;
		}
		assertEquals(MANY, count);
		try {
			// The refusal surfaces from hasNext as an unchecked IllegalStateException, since
			// Iterator methods cannot throw LdapException.
			service.searchAsync(request(BASE_DN, REFUSED_FILTER)).hasNext();
			fail("a search that the server refused ended as if it had found nothing");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("INAPPROPRIATE_MATCHING"));
		}
		service.dispose();
	}

	@Test
	public void cachedSearchAnswersARepeatFromTheCache() throws LdapException {
		// Wraps an already connected service; the wrapper adds the search cache.
		LDAPServiceCachedImpl service = new LDAPServiceCachedImpl(connected());
		assertEquals(1, service.search(request(BASE_DN, "(uid=jdoe)", "uid", "mail")).size());
		// The same base and filter with the attributes in another order counts as a hit, so the
		// cache key ignores attribute order.
		assertEquals(1, service.search(request(BASE_DN, "(uid=jdoe)", "mail", "uid")).size());
		Map<String, Object> stats = service.getCacheStats();
		assertEquals(1L, stats.get("hits"));
		assertEquals(1L, stats.get("miss"));

		// After clearing, the next identical search is a miss again, and searchAsync is counted in
		// the same statistics.
		service.clearCaches();
		Iterator<SearchResultEntry> again = service.searchAsync(request(BASE_DN, "(uid=jdoe)", "uid", "mail"));
		assertEquals("jdoe", service.getLDAPEntry(again.next()).getObjectAsString("uid"));
		assertEquals(2L, service.getCacheStats().get("miss"));

		// Looked up through the cached service with null ids; authenticate, getRootDse and
		// getSchema are reached through the wrapper as well.
		LDAPUser user = new LDAPUser(LDAPServiceType.LDAP, null, entry(service, BASE_DN, "(uid=asmith)"));
		assertTrue(service.authenticate(user, USER_PASSWORD));
		assertNotNull(service.getRootDse().getObjectAsStrings("namingContexts"));
		assertTrue(service.getSchema().getObjectAsStrings("attributeTypes").size() > 0);
		service.dispose();
		// After dispose the wrapper returns no settings.
		assertEquals(null, service.getSettings());
	}

	@Test
	public void authenticateAcceptsTheRightPasswordAndNamesTheUserOtherwise() throws LdapException {
		LDAPServiceImpl service = connected();
		LDAPUser user = new LDAPUser(LDAPServiceType.LDAP, LDAPObjectIdType.V2, entry(service, BASE_DN, "(uid=jdoe)"));
		// The right password returns true; a wrong one throws rather than returning false.
		assertTrue(service.authenticate(user, USER_PASSWORD));
		try {
			service.authenticate(user, "wrong");
			fail("a wrong password was accepted");
		} catch (LdapException e) {
			// The message names the user's uid and cn, the result code, and a readable reason.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Authentication failed for 'jdoe' (John Doe): INVALID_CREDENTIALS ("));
			assertTrue(e.getMessage(), e.getMessage().contains("password was incorrect"));
		}
		service.dispose();
	}

	@Test
	public void usersAndGroupsReadTheSampleData() throws LdapException {
		LDAPServiceImpl service = connected();
		LDAPUser user = new LDAPUser(LDAPServiceType.LDAP, LDAPObjectIdType.V2, entry(service, BASE_DN, "(uid=jdoe)"));
		// With an LDAP service and V2 ids, the id is the uid value.
		assertEquals("jdoe", user.getId());
		assertEquals("John", user.getFirstName());
		assertEquals("Doe", user.getLastName());
		assertEquals("jdoe@example.com", user.getEmail());
		assertEquals("example.com", user.getDomain());

		LDAPGroup group = new LDAPGroup(LDAPServiceType.LDAP, LDAPObjectIdType.V2,
				entry(service, BASE_DN, service.getSettings().getGroupsFilter()));
		assertEquals("developers", group.getGroupName());
		assertEquals("Software developers", group.getDescription());
		// Members are read from memberUid as uids, in stored order.
		assertEquals(Arrays.asList("jdoe", "asmith"), group.getUserIds());
		service.dispose();
	}

	@Test
	public void baseDnsAreFoundInTheRootDse() throws Exception {
		LDAPServiceSettings settings = settings(LDAPConnectionType.Plain, LDAPBindMethod.Plain, SERVICE_DN, SERVICE_PASSWORD);
		// The base DNs are read from the root DSE while bound as the service account.
		assertEquals(Arrays.asList(new Dn(BASE_DN)), new ArrayList<>(LDAPServiceUtil.getBaseDns(settings)));

		// With the base DN cleared, connect fills it in from the directory.
		LDAPServiceImpl service = new LDAPServiceImpl(settings.baseDn(null), null, true);
		assertTrue(service.connect(5000L));
		assertEquals(BASE_DN, service.getSettings().getBaseDn());
		service.dispose();

		try {
			// A rejected bind here throws LDAPServiceException naming the invalid credentials,
			// unlike connect, which returns false.
			LDAPServiceUtil.getBaseDns(settings.password("wrong"));
			fail("base DNs were found with a wrong password");
		} catch (LDAPServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to retrieve base dns, invalid credentials: "));
		}
	}
}
