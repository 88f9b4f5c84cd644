/*
 * Checks how failed binds are reported. LDAPResultParser turns an Active Directory data code found
 * in a diagnostic message into words. LdapErrorManager counts consecutive bind errors to decide
 * when to throttle connection attempts and when to post one notice to Messaging subscribers.
 */
package com.fennerix.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennerix.ldap.impl.LdapErrorManager;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.api.ldap.model.message.LdapResultImpl;
import org.junit.Test;

public class FailedBindsTest {

	@Test
	public void adDataCodesAreTurnedIntoWords() {
		LdapResultImpl result = new LdapResultImpl();
		result.setDiagnosticMessage("80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data 52e, v3839");
		// A whole LdapResult is accepted; the code after "data" in its diagnostic message is what
		// gets read.
		assertTrue(new LDAPResultParser(result).getHumanReadableError().startsWith("Invalid credentials."));

		// The DATA keyword is matched regardless of case.
		assertEquals("User account locked", new LDAPResultParser("AcceptSecurityContext error, DATA 775, v3839").getHumanReadableError());
		// A code the parser does not know yields null, as does a message with no code at all.
		assertNull(new LDAPResultParser("AcceptSecurityContext error, data 999, v3839").getHumanReadableError());
		assertNull(new LDAPResultParser("no code here").getHumanReadableError());
	}

	@Test
	public void errorManagerThrottlesAndNotifiesSubscribers() throws InterruptedException {
		List<String> posted = new ArrayList<>();
		Messaging.subscribe(Topics.APPLICATION_EVENT_CONFIGURATION_PROBLEM, (key, value) -> posted.add(key + "=" + value));

		LdapErrorManager manager = new LdapErrorManager();
		manager.logBindError("first failure");
		assertFalse(manager.shouldThrottleConnectionAttempts());
		Thread.sleep(2); // errors are told apart by their millisecond
		manager.logBindError("second failure");
		// Two errors at distinct milliseconds start throttling, but notifying waits for a third.
		assertTrue(manager.shouldThrottleConnectionAttempts());
		assertFalse(manager.shouldNotify());

		manager.logBindError("third failure");
		assertTrue(manager.shouldNotify());
		manager.notifyAdmins();
		assertEquals(1, posted.size());
		// The notice gives the failure count and quotes only the first error's text.
		assertEquals(Topics.APPLICATION_EVENT_CONFIGURATION_PROBLEM_DESCRIPTION
				+ "=Directory integration is not functioning correctly. There have been 3 consecutive failed connections: first failure.",
				posted.get(0));

		// markNotified stops further notices for the same run of failures; reset then clears the
		// count, so throttling stops.
		manager.markNotified();
		assertFalse(manager.shouldNotify());
		manager.reset();
		assertFalse(manager.shouldThrottleConnectionAttempts());

		for (int i = 0; i < 3; i++) {
			// Null error texts are still counted, and the notice then ends after the count with no
			// quoted reason.
			manager.logBindError(null);
		}
		manager.notifyAdmins();
		assertEquals(Topics.APPLICATION_EVENT_CONFIGURATION_PROBLEM_DESCRIPTION
				+ "=Directory integration is not functioning correctly. There have been 3 consecutive failed connections.", posted.get(1));
	}
}
