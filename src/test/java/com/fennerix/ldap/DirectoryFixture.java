/*
 * Shared helpers for the directory tests: settings aimed at a DirectoryStub, subtree search
 * requests, lookup of the one entry a filter matches, and capture of a class's warnings. entry
 * builds its search with request and fails the test unless exactly one entry comes back, then
 * turns that entry into an LDAPEntry through the same service.
 */
package com.fennerix.ldap;

import static org.junit.Assert.assertEquals;

import com.fennerix.directorystub.DirectoryStub;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Builds what the directory tests hand to the library: settings for the stand-in (whose certificate it trusts), search requests, the one
 * entry that a filter finds, and a record of the warnings that a class logs.
 */
class DirectoryFixture {

	static final String SERVICE_PASSWORD = "Service-Secret1";
	static final String USER_PASSWORD = "Passw0rd!";

	static LDAPServiceSettings settings(DirectoryStub stub, LDAPServiceType type, LDAPConnectionType connectionType,
			LDAPBindMethod bindMethod, String baseDn, String userName, String password) {
		int port = connectionType == LDAPConnectionType.LDAPS ? stub.getLdapsPort() : stub.getLdapPort();
		// A JVM-wide property: it stays set for later tests until cleared, which LdapDirectoryTest
		// does to try a connection without trust.
		System.setProperty("javax.net.ssl.trustStore", stub.getKeyStore().getPath());
		return new LDAPServiceSettings(type, DirectoryStub.HOST, port, connectionType, bindMethod, null, baseDn, null, userName, password);
	}

	static SearchRequest request(String baseDn, String filter, String... attributes) throws LdapException {
		SearchRequest request = new SearchRequestImpl();
		request.setBase(new Dn(baseDn));
		request.setFilter(filter);
		request.setScope(SearchScope.SUBTREE);
		request.addAttributes(attributes);
		return request;
	}

	static LDAPEntry entry(LDAPService service, String baseDn, String filter, String... attributes) throws LdapException {
		List<SearchResultEntry> found = service.search(request(baseDn, filter, attributes));
		// The filter is the failure message, so a search that finds none or several names its
		// filter.
		assertEquals(filter, 1, found.size());
		return service.getLDAPEntry(found.get(0));
	}

	static List<String> warningsOf(Class<?> loggingClass) {
		final List<String> warnings = new ArrayList<>();
		// Attaches to the same log4j logger that LoggerFactory.getLogger wraps for this class and
		// keeps only WARN events, as rendered text.
		Logger.getLogger(loggingClass).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.WARN) {
					warnings.add(event.getRenderedMessage());
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		// The returned list fills as warnings are logged after this call.
		return warnings;
	}
}
