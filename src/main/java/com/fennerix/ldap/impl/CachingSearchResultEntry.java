/*
 * Wraps a search result entry so the application-level LDAP entry built from it is computed once
 * and reused. Every message, control and entry method forwards to the wrapped object. getLdapEntry
 * converts lazily through the supplied service, and setEntry clears the cached value so the next
 * call rebuilds it. The static wrap helper turns a whole result list into wrappers.
 */
package com.fennerix.ldap.impl;

import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.message.Control;
import org.apache.directory.api.ldap.model.message.Message;
import org.apache.directory.api.ldap.model.message.MessageTypeEnum;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.name.Dn;

public class CachingSearchResultEntry implements SearchResultEntry {
	/**
	 * Target of every forwarded call; if it is null, getLdapEntry yields null while the forwarding
	 * methods throw NullPointerException.
	 */
	private final SearchResultEntry searchResultEntry;
	/**
	 * Cached conversion result; null means not yet computed, or cleared by setEntry.
	 */
	private LDAPEntry ldapEntry;

	protected CachingSearchResultEntry(final SearchResultEntry searchResult) {
		this.searchResultEntry = searchResult;
	}

	/**
	 * Converts only when nothing is cached and an entry is present. A null result from the service
	 * is not kept, so the service is asked again next time. Once a value is cached, services
	 * passed on later calls are ignored.
	 */
	public LDAPEntry getLdapEntry(final LDAPService service) {
		if (ldapEntry == null && searchResultEntry != null && searchResultEntry.getEntry() != null) {
			ldapEntry = service.getLDAPEntry(searchResultEntry);
		}
		return ldapEntry;
	}

	/**
	 * A null list gives null; otherwise a new list of the same size holds one wrapper per element,
	 * in the same order, and the input list is left as it was.
	 */
	protected static List<SearchResultEntry> wrap(final List<SearchResultEntry> list) {
		List<SearchResultEntry> wrappedList = null;
		if (list != null) {
			wrappedList = new ArrayList<>(list.size());
			for (final SearchResultEntry entry : list) {
				wrappedList.add(new CachingSearchResultEntry(entry));
			}
			return wrappedList;
		}
		return wrappedList;
	}

	@Override
	public MessageTypeEnum getType() {
		return searchResultEntry.getType();
	}

	@Override
	public Map<String, Control> getControls() {
		return searchResultEntry.getControls();
	}

	@Override
	public Control getControl(final String oid) {
		return searchResultEntry.getControl(oid);
	}

	@Override
	public boolean hasControl(final String oid) {
		return searchResultEntry.hasControl(oid);
	}

	@Override
	public Message addControl(final Control control) {
		return searchResultEntry.addControl(control);
	}

	@Override
	public Message addAllControls(final Control[] controls) {
		return searchResultEntry.addAllControls(controls);
	}

	@Override
	public Message removeControl(final Control control) {
		return searchResultEntry.removeControl(control);
	}

	@Override
	public int getMessageId() {
		return searchResultEntry.getMessageId();
	}

	@Override
	public Object get(final Object key) {
		return searchResultEntry.get(key);
	}

	@Override
	public Object put(final Object key, final Object value) {
		return searchResultEntry.put(key, value);
	}

	@Override
	public Message setMessageId(final int messageId) {
		return searchResultEntry.setMessageId(messageId);
	}

	@Override
	public Dn getObjectName() {
		return searchResultEntry.getObjectName();
	}

	@Override
	public void setObjectName(final Dn objectName) {
		searchResultEntry.setObjectName(objectName);
	}

	@Override
	public Entry getEntry() {
		return searchResultEntry.getEntry();
	}

	@Override
	public void setEntry(final Entry entry) {
		searchResultEntry.setEntry(entry);
		// The cached entry was built from the old entry, so clearing it here keeps getLdapEntry
		// from returning outdated data.
		ldapEntry = null;
	}
}
