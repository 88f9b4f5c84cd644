/*
 * Streams the entries of an LDAP search one page at a time, using the paged results control.
 * hasNext refills the buffer list through getNextPage only when the list is empty and the search
 * is not finished; next and remove take entries from the head of that list. Each page sends a copy
 * of the caller's request with the control attached, and the control returned in the done message
 * replaces it, so its cookie carries the paging state into the next request. The search ends when
 * no cookie comes back, when the size limit is reached, or on a no-such-object result.
 */
package com.fennerix.ldap;

import com.fennerix.ldap.impl.BoundConnection;
import com.fennerix.ldap.impl.LdapValueUtil;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.directory.api.ldap.codec.controls.search.pagedSearch.PagedResultsDecorator;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.controls.PagedResults;
import org.apache.directory.api.util.Strings;

public class SearchResultIterator implements Iterator<SearchResultEntry> {

	private static final int PAGED_SEARCH_ENTRIES = 1000;

	private BoundConnection connection = null;
	private final SearchRequest req;

	private boolean isDone = false;

	private PagedResults pagedResultsControl = null;

	/**
	 * Buffer for the current page only; getNextPage appends to it and next() empties it from the
	 * front.
	 */
	private List<SearchResultEntry> results = new ArrayList<SearchResultEntry>();

	/** The entries of all pages so far, held against the size limit: next() drains the list of the current page. */
	private int entryCount = 0;

	public SearchResultIterator(BoundConnection connection, SearchRequest req) {
		this.connection = connection;
		this.req = req;
		pagedResultsControl = new PagedResultsDecorator(connection.getConnection().getCodecService());
	}

	@Override
	public boolean hasNext() {

		// Catch next chunk
		if (this.results.isEmpty() && !this.isDone) {
			try {
				// On failure isDone is set first, so later calls stop fetching and just report
				// whether buffered entries remain.
				this.isDone = getNextPage(this.req, results);
			} catch (LdapException e) {
				LoggerFactory.getLogger(getClass()).error("Failed to get next page", e);
				this.isDone = true;
				throw new IllegalStateException("Failed to get next page: " + e.getMessage(), e);
			}
		}

		// Remove reference to connection if we are finished
		if (this.isDone) {
			// Once finished the connection is dropped, so any direct call to getNextPage after
			// that throws "Not connected".
			this.connection = null;
		}

		return !this.results.isEmpty();
	}

	@Override
	public void remove() {
		if (!this.results.isEmpty()) {
			this.results.remove(0);
		}
	}

	@Override
	public SearchResultEntry next() {
		// Does not fetch pages: returns null when the buffer is empty, so hasNext must be called
		// first to load each page.
		if (this.results.isEmpty()) {
			return null;
		}
		SearchResultEntry entry = this.results.get(0);
		this.results.remove(0);
		return entry;
	}

	/**
	 * Returns true when no further page should be requested. A NoSuchElementException from a
	 * no-such-object result is only logged, so the method returns true with whatever entries it
	 * already added.
	 */
	public boolean getNextPage(SearchRequest request, List<SearchResultEntry> list) throws LdapException {
		boolean done = true;

		if (this.connection == null || !connection.isAuthenticated() || !connection.isConnected()) {
			throw new LdapException("Not connected to LDAP Service");
		}

		final int sizeLimit = request != null ? (int) request.getSizeLimit() : 0;
		// Page size is capped by both limits: a size limit of 250 gives pages of 250, 5000 gives
		// 1000, and 0 (no limit) gives 1000.
		final int pageSize = sizeLimit > 0 ? Math.min(sizeLimit, PAGED_SEARCH_ENTRIES) : PAGED_SEARCH_ENTRIES;
		pagedResultsControl.setSize(pageSize);

		try {
			SearchCursor cursor = null;

			try {
				// Copy the request into a new one that carries the paged results control
				SearchRequest pageRequest = new SearchRequestImpl();
				pageRequest.setBase(request.getBase());
				pageRequest.setFilter(request.getFilter());
				pageRequest.setScope(request.getScope());
				pageRequest.setDerefAliases(request.getDerefAliases());
				pageRequest.setSizeLimit(request.getSizeLimit());
				pageRequest.setTimeLimit(request.getTimeLimit());
				pageRequest.setTypesOnly(request.getTypesOnly());

				if (request.getAttributes() != null && !request.getAttributes().isEmpty()) {
					pageRequest.addAttributes(request.getAttributes().toArray(new String[0]));
				}

				pageRequest.addControl(pagedResultsControl);

				cursor = this.connection.search(pageRequest);

				// Entries are read until the cursor ends. Entries past the size limit are still
				// consumed but not kept, and non-entry responses such as referrals are skipped.
				while (cursor != null && cursor.next()) {
					Response response = cursor.get();
					if (response instanceof SearchResultEntry) {
						LdapValueUtil.cleanEntry(((SearchResultEntry) response).getEntry(), request.getAttributes());
						if (sizeLimit <= 0 || entryCount < sizeLimit) {
							list.add((SearchResultEntry) response);
							entryCount++;
						}
					}
				}

				if (cursor == null) {
					throw new IllegalStateException("SearchCursor was null. Connection closed?");
				}

				SearchResultDone searchResultDone = cursor.getSearchResultDone();
				// The server's control, with its new cookie, is reused for the next page. If the
				// server sends none, the field becomes null, the cookie check below sees no cookie
				// and paging stops.
				this.pagedResultsControl = (PagedResults) searchResultDone
						.getControl(PagedResults.OID);
				ResultCodeEnum resultCode = searchResultDone.getLdapResult().getResultCode();

				switch (resultCode) {

				case SUCCESS:
				case PARTIAL_RESULTS:
				case COMPARE_FALSE:
				case COMPARE_TRUE:
				case REFERRAL:
				case SASL_BIND_IN_PROGRESS:
					break;
				// Hitting the server's size limit is only warned about; the entries received so
				// far are kept.
				case SIZE_LIMIT_EXCEEDED:
					LoggerFactory.getLogger(getClass()).warn(new LDAPResultPrinter(searchResultDone.getLdapResult()).toString());
					break;
				case UNWILLING_TO_PERFORM:
					throw new IllegalStateException(
							new LDAPResultPrinter(searchResultDone.getLdapResult()).toString());
				case NO_SUCH_OBJECT:
					throw new NoSuchElementException(
							new LDAPResultPrinter(searchResultDone.getLdapResult()).toString());

				case OPERATIONS_ERROR:
				case PROTOCOL_ERROR:
				case TIME_LIMIT_EXCEEDED:
				case STRONG_AUTH_REQUIRED:
				case ADMIN_LIMIT_EXCEEDED:
				case UNAVAILABLE_CRITICAL_EXTENSION:
				case CONFIDENTIALITY_REQUIRED:
				case NO_SUCH_ATTRIBUTE:
				case UNDEFINED_ATTRIBUTE_TYPE:
				case INAPPROPRIATE_MATCHING:
				case CONSTRAINT_VIOLATION:
				case INVALID_ATTRIBUTE_SYNTAX:
				case TOO_LATE:
				case CANNOT_CANCEL:
				case OTHER:
				default:
					LoggerFactory.getLogger(getClass()).error("Non-OK result code (" + resultCode + ")" + " Result:\n" + searchResultDone.getLdapResult());
					throw new IllegalStateException("Code: " + searchResultDone.getLdapResult());
				}

				// check cookie for further pages, but also whether we reached size
				// limit.
				// There are more pages left, we continue.
				if (!Strings.isEmpty(this.pagedResultsControl != null ? this.pagedResultsControl.getCookie() : null)) {
					done = false;
				}

				// The size limit wins over the cookie: with a limit of 250 and a first page of 250
				// entries, entryCount reaches 250 and paging ends.
				if (sizeLimit > 0 && entryCount >= sizeLimit) {
					done = true;
				}
			} finally {
				// The cursor is closed on every path, including the exception paths below.
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (final NoSuchElementException e) {
			LoggerFactory.getLogger(getClass()).error("Search request failed: " + e.getMessage() + " (" + new SearchRequestPrinter(request)
			+ ")");
		} catch (final Exception e) {
			LoggerFactory.getLogger(getClass()).error("Search request failed. Request: " + new SearchRequestPrinter(request), e);
			throw new LdapException("Search request failed: " + e.getMessage(), e);
		}

		return done;
	}

}
