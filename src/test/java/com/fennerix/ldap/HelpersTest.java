/*
 * Exercises the small helpers the library builds on: AD time conversion, DN comparison, copying,
 * identifying and printing search requests, result printing, value parsing, capability and id-type
 * lookup, filter building, timestamp formats and SID conversion. Each assertion pins one input to
 * its exact output.
 */
package com.fennerix.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

import org.apache.directory.api.ldap.model.filter.EqualityNode;
import org.apache.directory.api.ldap.model.filter.ExprNode;
import org.apache.directory.api.ldap.model.filter.SubstringNode;
import org.apache.directory.api.ldap.model.message.LdapResultImpl;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.junit.Test;

public class HelpersTest {

	private static final long JAN_1_2024_UTC = 1704067200000L;

	@Test
	public void helpersServeTheirCallers() throws Exception {
		TimeZone defaultZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // AD times count from 1601 in UTC, whatever the host's zone
		try {
			// 133485408000000000 ticks / 10,000 = 13,348,540,800,000 ms since 1601; minus the
			// 11,644,473,600,000 ms between 1601 and 1970 this gives JAN_1_2024_UTC.
			assertEquals(Long.valueOf(JAN_1_2024_UTC), new ADTime(133485408000000000L).getTimeInMs());
		} finally {
			TimeZone.setDefault(defaultZone);
		}
		// Zero ticks give null rather than an instant in 1601.
		assertNull(new ADTime(0L).getTimeInMs());

		// SimpleDn equality ignores the case of attribute names and values.
		assertEquals(new SimpleDn("CN=Admin,DC=Example,DC=com"), new SimpleDn(new Dn("cn=admin,dc=example,dc=com")));
		assertEquals(new Dn("cn=admin,dc=example,dc=com"), new SimpleDn("cn=admin,dc=example,dc=com").toDn());

		SearchRequest request = new SearchRequestImpl();
		request.setBase(new Dn("dc=example,dc=com"));
		request.setFilter("(uid=jdoe)");
		request.setScope(SearchScope.SUBTREE);
		request.addAttributes("uid", "mail");
		SearchRequest copy = LDAPUtil.copySearchRequest(request);
		// A copy keeps the original's id, which CachableRequest relies on when it keys a stored
		// copy by the original's id.
		assertEquals(LDAPUtil.getId(request), LDAPUtil.getId(copy));
		copy.setSizeLimit(5);
		// The size limit is part of the id, so the same search with another limit is a different
		// cache key.
		assertFalse(LDAPUtil.getId(request).equals(LDAPUtil.getId(copy)));
		String printed = new SearchRequestPrinter(request).toString();
		assertFalse(printed.contains("\n"));
		assertTrue(printed, printed.contains("(uid=jdoe)"));

		LdapResultImpl result = new LdapResultImpl();
		result.setResultCode(ResultCodeEnum.INVALID_CREDENTIALS);
		result.setDiagnosticMessage("line one\nline two");
		// Each line of the diagnostic message is followed by " |", so a two-line message ends with
		// a bar.
		assertEquals("Result: INVALID_CREDENTIALS. Matched Dn: null. Diagnostics: line one | line two |", new LDAPResultPrinter(result).toString());

		assertEquals(Long.valueOf(42L), LDAPUtil.parseValue("logonCount", "42"));
		assertEquals(Boolean.TRUE, LDAPUtil.parseValue("enabled", "TRUE"));
		// Generalized time under whenCreated comes back as epoch milliseconds, not as text.
		assertEquals(JAN_1_2024_UTC, LDAPUtil.parseValue("whenCreated", "20240101000000.0Z"));
		// Each byte becomes two lowercase hex digits, and the pairs are separated by spaces.
		assertEquals("01 ff", LDAPUtil.bytesToHex(new byte[] { 1, (byte) 0xff }));

		assertEquals(SupportedCapability.LDAP_CAP_ACTIVE_DIRECTORY_OID, SupportedCapability.fromString("1.2.840.113556.1.4.800"));
		assertNull(SupportedCapability.fromString("1.2.3"));
		assertEquals(LDAPObjectIdType.V2, LDAPObjectIdType.fromInteger(1));
		assertEquals(LDAPObjectIdType.DN, LDAPObjectIdType.fromInteger(7));
	}

	@Test
	public void attributeFilterChoosesEqualityOrSubstring() {
		ExprNode equality = new LdapAttributeFilter("cn", "a\\b").toExpressionNode();
		assertTrue(equality instanceof EqualityNode);
		// A value with no asterisk becomes an equality node, with its backslash escaped as \5c.
		assertEquals("(cn=a\\5cb)", equality.toString());

		// Asterisks split the value: text before the first is the initial part, text between them
		// the any parts, text after the last the final part.
		SubstringNode substring = (SubstringNode) new LdapAttributeFilter("cn", "ab*cd*ef").toExpressionNode();
		assertEquals("ab", substring.getInitial());
		assertEquals(Arrays.asList("cd"), substring.getAny());
		assertEquals("ef", substring.getFinal());

		SubstringNode anyOnly = (SubstringNode) new LdapAttributeFilter("cn", "*cd*").toExpressionNode();
		// Leading and trailing asterisks leave initial and final null, not empty.
		assertNull(anyOnly.getInitial());
		assertEquals(Arrays.asList("cd"), anyOnly.getAny());
		assertNull(anyOnly.getFinal());
	}

	@Test
	public void timestampsParseInEachFormat() throws Exception {
		// 01:02:03 past midnight adds 3600 + 120 + 3 = 3,723 s, that is 3,723,000 ms.
		assertEquals(Long.valueOf(JAN_1_2024_UTC + 3723000L), LDAPUtil.parseValueAsTimestamp("20240101010203.0Z"));
		// A bare large number is read as AD ticks, giving the same instant as ADTime above.
		assertEquals(Long.valueOf(JAN_1_2024_UTC), LDAPUtil.parseValueAsTimestamp("133485408000000000"));
		// A plain date is taken as the start of that day in the JVM's default zone, not in UTC.
		assertEquals(Long.valueOf(LocalDate.of(2024, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()),
				LDAPUtil.parseValueAsTimestamp("2024-01-01"));
		try {
			LDAPUtil.parseValueAsTimestamp("yesterday");
			throw new AssertionError("parsed a word as a timestamp");
		} catch (IllegalArgumentException expected) {
			// a value in none of the formats
		}
	}

	@Test
	public void sidBytesBecomeText() {
		byte[] administrators = { 1, 2, 0, 0, 0, 0, 0, 5, 32, 0, 0, 0, 32, 2, 0, 0 };
		assertEquals("S-1-5-32-544", LDAPUtil.hexSIDtoStringSID(administrators));
		// An array too short to hold a SID gives null.
		assertNull(LDAPUtil.hexSIDtoStringSID(new byte[] { 2, 0 }));
	}
}
