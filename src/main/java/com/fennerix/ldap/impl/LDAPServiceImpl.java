/*
 * Connects to and queries an LDAP directory through the Apache Directory LDAP API. It opens a
 * network connection (plain, LDAPS or StartTLS), binds with one of four bind methods, and keeps
 * that bound connection in a field shared by the RootDSE, schema and search methods. Each public
 * query first calls getActiveConnection, which reconnects when the connection has dropped, may
 * switch the settings to AD, may derive a BaseDn from the RootDSE, and reports failures to an
 * error manager that throttles attempts and notifies admins. search pages through results with the
 * paged results control until no cookie comes back or the size limit is reached; searchAsync hands
 * the shared connection to an iterator instead. authenticate binds each user on its own
 * short-lived connection.
 */
package com.fennerix.ldap.impl;

import com.fennerix.ldap.LDAPBindMethod;
import com.fennerix.ldap.LDAPConnectionType;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPResultParser;
import com.fennerix.ldap.LDAPResultPrinter;
import com.fennerix.ldap.LDAPService;
import com.fennerix.ldap.LDAPServiceSettings;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.LDAPServiceUtil;
import com.fennerix.ldap.LDAPUser;
import com.fennerix.ldap.LdapThrottledException;
import com.fennerix.ldap.SearchRequestPrinter;
import com.fennerix.ldap.SearchResultIterator;
import com.fennerix.ldap.SupportedCapability;
import com.fennerix.ldap.bind.BindReq;
import com.fennerix.ldap.bind.sasl.impl.CramMd5;
import com.fennerix.ldap.bind.sasl.impl.DigestMd5;
import com.fennerix.ldap.bind.sasl.impl.PlainSASL;
import com.fennerix.ldap.bind.simple.impl.Plain;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;

import org.apache.directory.api.ldap.codec.controls.search.pagedSearch.PagedResultsDecorator;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.message.controls.PagedResults;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.util.Strings;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.exception.InvalidConnectionException;

/**
 * Holds one shared bound connection per instance; getActiveConnection and dispose are synchronized
 * on the instance, while the query methods read the connection field afterwards without holding
 * that lock.
 */
public class LDAPServiceImpl implements LDAPService {
	/**
	 * Timeout used by authenticate, getRootDse, search and searchAsync; LdapConnectionConfig takes
	 * milliseconds, so 10 * 1000 is ten seconds.
	 */
	private static final long CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * Largest page size requested per round of the paged search; a smaller positive size limit on
	 * the request replaces it, e.g. a limit of 200 gives pages of 200.
	 */
	private static final int PAGED_SEARCH_ENTRIES = 1000;

	/**
	 * Null until the first connect; getActiveConnection replaces it whenever it is found
	 * disconnected.
	 */
	private BoundConnection connection;
	/**
	 * Not final: getActiveConnection swaps in a copy with service type AD or a detected BaseDn, so
	 * later calls and getSettings see the updated values.
	 */
	private LDAPServiceSettings settings;
	private boolean attemptToFindBaseDn;
	/**
	 * Admin notification only happens once this is set through setNotifyErrors; otherwise failures
	 * are still recorded in the error manager.
	 */
	private boolean notifyErrors = false;
	/**
	 * Records bind errors and decides throttling and notification; getActiveConnection resets it
	 * after any pass that ends without error.
	 */
	private LdapErrorManager ldapErrorManager = new LdapErrorManager();
	private final LDAPObjectIdType idType;

	public LDAPServiceImpl(LDAPServiceSettings settings, LDAPObjectIdType idType) {
		this(settings, idType, false);
	}

	/**
	 * When attemptToFindBaseDn is set and the settings have no BaseDn, the BaseDn is derived from the RootDSE after a
	 * successful bind. Exactly one possible domain must be found, otherwise connecting fails.
	 */
	public LDAPServiceImpl(LDAPServiceSettings settings, LDAPObjectIdType idType, boolean attemptToFindBaseDn) {
		this.settings = settings;
		// A null id type falls back to the latest one, so getIdType never returns null.
		this.idType = idType != null ? idType : LDAPObjectIdType.getLatest();
		this.attemptToFindBaseDn = attemptToFindBaseDn;
	}

	@Override
	public LDAPObjectIdType getIdType() {
		return idType;
	}

	@Override
	public LDAPEntryImpl getLDAPEntry(SearchResultEntry entry) {
		return new LDAPEntryImpl(entry.getEntry(), this);
	}

	private LDAPEntryImpl getLDAPEntry(Entry entry) {
		return new LDAPEntryImpl(entry, this);
	}

	@Override
	public boolean authenticate(LDAPUser user, String password) throws LdapException {
		BoundConnection boundConnection = null;
		try {
			boundConnection = createConnection(CONNECT_TIMEOUT, settings, user, password);
			if (boundConnection.isAuthenticated()) {
				return true;
			} else if (boundConnection.getAuthResponse().getLdapResult() != null) {
				throw new LdapException(
						"Authentication failed for '" + user.getUsername() + "' (" + user.getDisplayName() + "): "
								+ boundConnection.getAuthResponse().getLdapResult().getResultCode() + " ("
								+ boundConnection.getAuthResponse().getLdapResult().getDiagnosticMessage() + ")");
			}
		} finally {
			// Runs on every path, including the exception thrown above, so each check closes its
			// own connection.
			if (boundConnection != null) {
				boundConnection.disconnect();
			}
		}

		return false;
	}

	@Override
	public void clearCaches() {
		// no caching support
	}

	@Override
	public boolean isCaching() {
		return false;
	}

	/**
	 * Public entry to the same reconnect logic the queries use; returns whether the shared
	 * connection ended up authenticated, or false without trying while throttled.
	 */
	public boolean connect(long timeout) throws LdapException {
		return getActiveConnection(timeout);
	}

	/**
	 * Opens and binds a new connection from the given settings and returns it with its bind
	 * response; it does not store it, so callers decide whether it becomes the shared connection
	 * or is disconnected.
	 */
	private BoundConnection createConnection(long timeout, LDAPServiceSettings settings, LDAPUser user, String password)
			throws LdapException {
		final LdapConnectionConfig config = new LdapConnectionConfig();
		config.setLdapHost(settings.getLdapHost());
		config.setLdapPort(settings.getLdapPort());
		config.setTimeout(timeout);

		// LDAPS uses SSL from the start, StartTLS upgrades after connecting; any other type sets
		// neither flag.
		if (settings.getLdapConnectionType() == LDAPConnectionType.LDAPS) {
			config.setUseSsl(true);
		} else if (settings.getLdapConnectionType() == LDAPConnectionType.StartTLS) {
			config.setUseTls(true);
		}

		// Server certificates are verified against the trusted certificates of the
		// JVM's trust store (javax.net.ssl.trustStore, else the JDK's cacerts).
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			config.setTrustManagers(trustManagerFactory.getTrustManagers());
		} catch (GeneralSecurityException e) {
			throw new LdapException("Failed to load the trusted certificates", e);
		}

		LdapNetworkConnection connection = new LdapNetworkConnection(config);
		long connStart = System.currentTimeMillis();
		connection.connect();
		long connEnd = System.currentTimeMillis();
		long connDuration = connEnd - connStart;
		// A connect slower than three seconds is only logged; the connection is still used.
		if (connDuration > 3000) {
			LoggerFactory.getLogger(getClass()).warn("LDAP connect took " + connDuration + "ms");
		}

		// A null user binds as the service account from settings; otherwise the user's DN is the
		// bind name.
		String userName = user != null ? user.getDn() : settings.getUserName();
		// A null password falls back to the settings password even when a user is given.
		String pass = password != null ? password : settings.getPassword();

		LDAPBindMethod ldapBindMethod = settings.getLdapBindMethod();
		// A missing bind method in settings defaults to a simple bind.
		if (ldapBindMethod == null) {
			ldapBindMethod = LDAPBindMethod.Plain;
		}

		BindReq bindRequest = null;

		switch (ldapBindMethod) {
		case Plain:
			bindRequest = new Plain(userName, pass);
			break;
		case SASLPlain:
			bindRequest = new PlainSASL(userName, pass);
			break;
		case SASLCramMD5:
			bindRequest = new CramMd5(userName, pass);
			break;
		case SASLDigestMD5:
			bindRequest = new DigestMd5(userName, pass);
			break;
		// Reached only for a bind method constant not listed above; the socket opened above is
		// closed before throwing so it is not left open.
		default:
			try {
				connection.close();
			} catch (IOException e) {
				LoggerFactory.getLogger(getClass()).error("Failed to close connection", e);
			}

			throw new LdapException("Unhandled bind method: " + ldapBindMethod);
		}

		long bindStart = System.currentTimeMillis();
		BindResponse response = bindRequest.bind(connection);
		long bindEnd = System.currentTimeMillis();
		long bindDuration = bindEnd - bindStart;
		if (bindDuration > 3000) {
			LoggerFactory.getLogger(getClass()).warn("LDAP bind took " + bindDuration + "ms");
		}

		return new BoundConnection(connection, response);
	}

	@Override
	public synchronized void dispose() {
		// Disconnects the shared connection but keeps the reference in the field.
		if (connection != null) {
			connection.disconnect();
		}
	}

	private boolean isThrottled() {
		// The error manager decides whether connection attempts are throttled
		if (ldapErrorManager != null && ldapErrorManager.shouldThrottleConnectionAttempts()) {
			return true;
		}

		return false;
	}

	/**
	 * Ensures the shared connection exists and returns whether it is authenticated. Steps run in
	 * order: throttle check, reconnect if dropped, bind failure reporting, AD override, BaseDn
	 * detection. A failed bind does not throw here; it is logged and recorded, and the method
	 * still returns the connection's authenticated flag.
	 */
	private synchronized boolean getActiveConnection(long timeout) throws LdapException {
		// Decides the finally branch: true may notify admins, false resets the error manager.
		boolean isError = false;

		if (isThrottled()) {
			LoggerFactory.getLogger(getClass()).warn("Throttling LDAP connection attempt");
			// This return sits before the try, so the finally below neither records nor resets
			// anything for a throttled call.
			return false;
		}

		try {
			// A connection that is still connected is reused even if its earlier bind failed; only
			// a dropped connection triggers a new connect and bind.
			if (connection == null || !connection.isConnected()) {
				connection = createConnection(timeout, settings, null, null);
			}
			if (connection != null && connection.getAuthResponse() != null) {
				BindResponse response = connection.getAuthResponse();
				ResultCodeEnum resultCode = response.getLdapResult().getResultCode();

				if (!Objects.equals(resultCode, ResultCodeEnum.SUCCESS)) {
					String humanReadableError = new LDAPResultParser(response.getLdapResult()).getHumanReadableError();
					String warnMsg = null;
					// When the parser recognizes the result, its readable text is placed before
					// the raw diagnostic.
					if (humanReadableError != null) {
						warnMsg = resultCode.toString() + ": " + humanReadableError + " (Diagnostic: " + response
								.getLdapResult().getDiagnosticMessage() + ")";
					} else {
						warnMsg = resultCode.toString() + ": "
								+ response.getLdapResult().getDiagnosticMessage();
					}
					LoggerFactory.getLogger(getClass()).warn("Failed to bind to LDAP Service: " + warnMsg);

					if (ldapErrorManager != null) {
						ldapErrorManager.logBindError("Failed to bind to LDAP Service: " + warnMsg);
					}

					isError = true;
				}
			}

			// Check the service type, if LDAP and we have AD supported capabilities, we
			// should actually be using AD
			if (Objects.equals(getSettings().getLdapType(), LDAPServiceType.LDAP)
					&& getSupportedCapabilities().contains(SupportedCapability.LDAP_CAP_ACTIVE_DIRECTORY_OID)) {
				LoggerFactory.getLogger(getClass())
						.debug("Settings specify service type '" + getSettings().getLdapType()
								+ "' but server reports AD capabilities. Overriding to AD.");
				// Disconnecting makes the recursive call below open and bind a fresh connection
				// using the AD settings; once the settings report AD this branch is skipped there.
				// The recursive result is ignored and execution continues with BaseDn detection on
				// the new connection.
				if (connection != null) {
					connection.disconnect();
				}

				settings = settings.serviceType(LDAPServiceType.AD);
				getActiveConnection(timeout);
			}

			// Detection runs only when enabled, the settings have no non-blank BaseDn and the bind
			// succeeded; a null RootDSE leaves the BaseDn blank without error.
			if (attemptToFindBaseDn) {
				if (settings.getBaseDn() == null || settings.getBaseDn().trim().isEmpty()) {
					if (connection.isAuthenticated()) {
						// we need to calculate the BaseDn from RootDSE
						Entry rootDse = connection.getRootDse();
						if (rootDse != null) {
							LDAPEntryImpl entry = getLDAPEntry(rootDse);
							Set<Dn> possibleDomains = LDAPServiceUtil.getPossibleDomains(entry);
							// With e.g. two candidate domains the IllegalStateException below is
							// caught further down and rethrown as LdapException; after one success
							// later calls skip detection because the BaseDn is no longer blank.
							if (possibleDomains.size() == 1) {
								LoggerFactory.getLogger(getClass())
										.debug("Automatic BaseDn detection: " + possibleDomains.iterator().next());
								settings = settings.baseDn(possibleDomains.iterator().next().toString());
							} else {
								throw new IllegalStateException(
										"Automatic BaseDn detection enabled. Exactly 1 required. Found "
												+ possibleDomains.size() + ": " + possibleDomains);
							}
						}
					}
				}
			}

			return connection.isAuthenticated();
		} catch (Exception e) {
			// Every failure, including detection errors and a failed recursive call, is recorded
			// and rethrown as LdapException naming type, host, port and connection type.
			isError = true;

			String ldapUrl = String.format("%s:%s:%s:%s", settings.getLdapType(), settings.getLdapHost(),
					settings.getLdapPort(), settings.getLdapConnectionType());

			// Only this exception type with this message text is reported as a timeout; all other
			// failures keep their own message and cause.
			if (e instanceof InvalidConnectionException && e.getMessage() != null
					&& e.getMessage().contains("Cannot connect on the server")) {
				if (ldapErrorManager != null) {
					ldapErrorManager.logBindError(
							"Failed to create LDAP Service connection (" + ldapUrl + "): Connection timed out");
				}

				throw new LdapException(
						"Failed to create LDAP Service connection (" + ldapUrl + "): Connection timed out");
			} else {
				if (ldapErrorManager != null) {
					ldapErrorManager.logBindError(
							"Failed to create LDAP Service connection (" + ldapUrl + "): " + e.getMessage());
				}

				throw new LdapException("Failed to create LDAP Service connection (" + ldapUrl + "): " + e.getMessage(), e);
			}
		} finally {
			// After a notification the manager is marked and reset; a pass without error resets it
			// as well, clearing any recorded failures.
			if (ldapErrorManager != null) {
				if (isError) {
					if (shouldNotifyErrors() && ldapErrorManager.shouldNotify()) {
						ldapErrorManager.markNotified();
						ldapErrorManager.notifyAdmins();
						ldapErrorManager.reset();
					}
				} else {
					ldapErrorManager.reset();
				}
			}
		}
	}

	/**
	 * Reads one RootDSE attribute from the current connection without reconnecting; returns null
	 * without a connection or on any failure, such as a missing attribute or a null RootDSE.
	 */
	private String getAttribute(String param) {
		if (connection == null || connection.getConnection() == null) {
			return null;
		}

		try {
			Entry rootDse = connection.getRootDse();
			return rootDse.get(param).getString();
		} catch (Exception e) {
			return null;
		}
	}

	public BindResponse getAuthResponse() {
		// Bind response of the shared connection's last bind; null before the first connect.
		return connection != null ? connection.getAuthResponse() : null;
	}

	public String getdnsHostName() {
		return getAttribute("dnsHostName");
	}

	@Override
	public LDAPServiceType getLdapServiceType() {
		return settings.getLdapType();
	}

	@Override
	public LDAPEntryImpl getRootDse() throws LdapException {
		// Connects first; if the connection is still not connected and authenticated, throws
		// LdapThrottledException while throttled, else LdapException carrying the last bind result
		// code and diagnostic.
		getActiveConnection(CONNECT_TIMEOUT);

		if (!isConnectedAndAuthenticated()) {
			String error = null;
			if (connection != null && connection.getAuthResponse() != null) {
				BindResponse response = connection.getAuthResponse();
				ResultCodeEnum resultCode = response.getLdapResult().getResultCode();

				error = resultCode.toString() + ": "
						+ response.getLdapResult().getDiagnosticMessage() + "\n";
			}

			if (isThrottled()) {
				throw new LdapThrottledException("Not connected to LDAP Service. " + (error != null ? " " + error : ""));
			}

			throw new LdapException("Not connected to LDAP Service." + (error != null ? " " + error : ""));
		}

		Entry rootDse = connection.getRootDse();
		if (rootDse != null) {
			return getLDAPEntry(rootDse);
		}

		return null;
	}

	@Override
	public LDAPEntryImpl getSchema() throws LdapException {
		// Fetches the entry named by the RootDSE's subschemaSubentry with object scope, requesting
		// only objectClasses and attributeTypes; returns the last non-null entry found, or null
		// when the search returns none.
		LDAPEntryImpl rootDse = getRootDse();
		if (rootDse == null) {
			throw new LdapException("Failed to retrieve RootDSE");
		}
		String subSchemaSubEntryDn = rootDse.getObjectAsString("subschemasubentry");

		SearchRequestImpl search = new SearchRequestImpl();
		search.setBase(new Dn(subSchemaSubEntryDn));
		search.setFilter("(objectClass=*)");
		search.setScope(SearchScope.OBJECT);
		search.addAttributes("objectclasses", "attributetypes");

		LDAPEntryImpl schema = null;

		for (SearchResultEntry entry : search(search)) {
			if (entry.getEntry() != null) {
				schema = getLDAPEntry(entry.getEntry());
			}
		}

		return schema;
	}

	public String getServerName() {
		return getAttribute("serverName");
	}

	@Override
	public LDAPServiceSettings getSettings() {
		return settings;
	}

	/**
	 * Maps RootDSE supportedCapabilities values to known constants and drops unknown ones; without
	 * a connection or on any failure it returns an empty list, which the AD check in
	 * getActiveConnection treats as not AD.
	 */
	private List<SupportedCapability> getSupportedCapabilities() {
		List<SupportedCapability> supportedCapabilities = new ArrayList<SupportedCapability>();

		try {
			if (connection != null && connection.isConnected() && connection.getConnection() != null) {
				Entry rootDse = connection.getRootDse();
				if (rootDse != null) {
					Set<String> capabilities = getLDAPEntry(rootDse)
							.getObjectAsStrings("supportedCapabilities");
					if (capabilities != null) {
						for (String capability : capabilities) {
							SupportedCapability cap = SupportedCapability.fromString(capability);
							if (cap != null) {
								supportedCapabilities.add(cap);
							}
						}

						return supportedCapabilities;
					}
				}
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(getClass()).debug("Failed to get supportedCapabilities through RootDSE", e);
		}

		return supportedCapabilities;
	}

	public boolean isConnectedAndAuthenticated() {
		// All three must hold: a connection that bound earlier but has since dropped counts as
		// unusable.
		return (connection != null && connection.isAuthenticated() && connection.isConnected());
	}

	public boolean shouldNotifyErrors() {
		return notifyErrors;
	}

	@Override
	public List<SearchResultEntry> search(SearchRequest originalSearch) throws LdapException {
		List<SearchResultEntry> searchResults = new ArrayList<>();
		// The request's long size limit is narrowed to int; zero or less means no limit.
		int resultLimit = originalSearch != null ? (int) originalSearch.getSizeLimit() : 0;

		int pageSize = resultLimit > 0 ? Math.min(resultLimit, PAGED_SEARCH_ENTRIES) : PAGED_SEARCH_ENTRIES;

		getActiveConnection(CONNECT_TIMEOUT);

		if (!isConnectedAndAuthenticated()) {
			String error = null;
			if (connection != null && connection.getAuthResponse() != null) {
				BindResponse response = connection.getAuthResponse();
				ResultCodeEnum resultCode = response.getLdapResult().getResultCode();

				error = resultCode.toString() + ": "
						+ response.getLdapResult().getDiagnosticMessage();
			}

			if (isThrottled()) {
				throw new LdapThrottledException("Not connected to LDAP Service. " + (error != null ? " " + error : ""));
			}

			throw new LdapException("Not connected to LDAP Service." + (error != null ? " " + error : ""));
		}

		try {
			PagedResults prc = new PagedResultsDecorator(
					connection.getConnection().getCodecService());
			prc.setSize(pageSize);

			// The control is attached to the caller's request too, so that object still carries it
			// after the call.
			originalSearch.addControl(prc);
			boolean pagingNotSupported = false;

			pagingLoop: do {
				SearchCursor cursor = null;
				SearchResultDone lastSearchResult = null;

				try {
					// A fresh request per page copies the original's fields and attaches the
					// current control, whose cookie comes from the previous page.
					SearchRequest search = new SearchRequestImpl();
					search.setBase(originalSearch.getBase());
					search.setFilter(originalSearch.getFilter());
					search.setScope(originalSearch.getScope());
					search.setDerefAliases(originalSearch.getDerefAliases());
					search.setSizeLimit(originalSearch.getSizeLimit());
					search.setTimeLimit(originalSearch.getTimeLimit());
					search.setTypesOnly(originalSearch.getTypesOnly());

					if (originalSearch.getAttributes() != null && !originalSearch.getAttributes().isEmpty()) {
						search.addAttributes(originalSearch.getAttributes().toArray(new String[0]));
					}

					search.addControl(prc);

					long queryStart = System.currentTimeMillis();
					cursor = connection.search(search);
					while (cursor != null && cursor.next()) {
						Response response = cursor.get();
						if (response instanceof SearchResultEntry) {
							// Clean up the entry against the requested attributes.
							LdapValueUtil.cleanEntry(((SearchResultEntry) response).getEntry(),
									originalSearch.getAttributes());

							// Entries past the limit are still read from the cursor and cleaned
							// but not kept, so the whole page is drained.
							if (resultLimit <= 0 || searchResults.size() < resultLimit)
								searchResults.add((SearchResultEntry) response);
						}
					}
					long queryEnd = System.currentTimeMillis();
					long queryDuration = queryEnd - queryStart;
					if (queryDuration > 5000) {
						LoggerFactory.getLogger(getClass()).warn("Paged search took " + queryDuration + "ms");
					}

					// The loop above tolerates a null cursor; this turns it into a failure wrapped
					// as LdapException below.
					if (cursor == null) {
						throw new IllegalStateException("SearchCursor was null. Connection closed?");
					}

					// get the controls and cookie from the search result done, to be used in the
					// next simple paged results control
					lastSearchResult = cursor.getSearchResultDone();

					// update the paged results control with the response so we'll have the cookie
					// in the next round of this loop, if one is returned
					prc = (PagedResults) lastSearchResult.getControl(PagedResults.OID);

					// check the search's ldap result
					ResultCodeEnum resultCode = lastSearchResult.getLdapResult().getResultCode();
					// Codes in this group count as usable pages. UNWILLING_TO_PERFORM ends paging
					// and is reported after the loop as unsupported paging; the others, including
					// SIZE_LIMIT_EXCEEDED, continue while a cookie is returned and the limit is
					// not yet met.
					switch (resultCode) {
					case COMPARE_TRUE:
					case COMPARE_FALSE:
					case SUCCESS:
					case PARTIAL_RESULTS:
					case REFERRAL:
					case SASL_BIND_IN_PROGRESS:
					case UNWILLING_TO_PERFORM:
					case SIZE_LIMIT_EXCEEDED:
						if (resultCode == ResultCodeEnum.UNWILLING_TO_PERFORM) {
							pagingNotSupported = true;
							break pagingLoop;
						}
						// stop paging once the result limit is reached
						if (resultLimit > 0 && searchResults.size() >= resultLimit) {
							break pagingLoop;
						}
						break;
					// Caught below and only logged, so the method returns the entries gathered so
					// far instead of throwing.
					case NO_SUCH_OBJECT:
						throw new NoSuchElementException(new LDAPResultPrinter(lastSearchResult.getLdapResult()).toString());
					default:
						// Any code outside the lists above is logged and wrapped as LdapException
						// by the outer catch.
						LoggerFactory.getLogger(getClass()).error("Non-OK result code (" + resultCode + ") Result:\n" + lastSearchResult.getLdapResult());
						throw new IllegalStateException("Code: " + lastSearchResult.getLdapResult());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				// When the response has no paged results control, prc becomes null and this page
				// is the last.
				byte[] cookie = prc != null ? prc.getCookie() : null;
				// Strings.isEmpty treats both a null and a zero-length cookie as the end of
				// paging.
				if (Strings.isEmpty(cookie)) {
					break;
				}

				// The control returned by the server carries the cookie; its size is set again
				// before it goes out with the next page's request.
				prc.setSize(pageSize);
			} while (true);

			if (pagingNotSupported) {
				throw new IllegalStateException("LDAP Service cannot handle paging");
			}

			return searchResults;
		} catch (NoSuchElementException e) {
			// Every NoSuchElementException raised during paging, including the NO_SUCH_OBJECT
			// case, ends up here and is not rethrown.
			LoggerFactory.getLogger(getClass()).error("Search request failed: " + e.getMessage() + " ("
					+ new SearchRequestPrinter(originalSearch) + ")");
		} catch (Exception e) {
			// All other failures, including the unsupported-paging and unexpected-code
			// IllegalStateExceptions, become an LdapException with the request printed in the log.
			LoggerFactory.getLogger(getClass()).error("Search request failed. " + new SearchRequestPrinter(originalSearch), e);
			throw new LdapException("Search request failed: " + e.getMessage(), e);
		}

		return searchResults;
	}

	@Override
	public Iterator<SearchResultEntry> searchAsync(SearchRequest originalSearch) throws LdapException {
		// Same connect-and-check as search, without paging here; the returned iterator holds the
		// shared connection and the caller's request.
		getActiveConnection(CONNECT_TIMEOUT);

		if (!isConnectedAndAuthenticated()) {
			String error = null;
			if (connection != null && connection.getAuthResponse() != null) {
				BindResponse response = connection.getAuthResponse();
				ResultCodeEnum resultCode = response.getLdapResult().getResultCode();

				error = resultCode.toString() + ": "
						+ response.getLdapResult().getDiagnosticMessage() + "\n";
			}

			if (isThrottled()) {
				throw new LdapThrottledException("Not connected to LDAP Service. " + (error != null ? " " + error : ""));
			}

			throw new LdapException("Not connected to LDAP Service." + (error != null ? " " + error : ""));
		}

		return new SearchResultIterator(connection, originalSearch);
	}

	/**
	 * Read on each failure in getActiveConnection, so a change takes effect with the next
	 * connection attempt.
	 */
	public void setNotifyErrors(boolean notifyErrors) {
		this.notifyErrors = notifyErrors;
	}
}
