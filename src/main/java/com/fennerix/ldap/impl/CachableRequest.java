package com.fennerix.ldap.impl;

import com.fennerix.ldap.LDAPUtil;

import org.apache.directory.api.ldap.model.message.SearchRequest;

/**
 * Key of the search cache: two requests are equal when they have the same id.
 */
public class CachableRequest {
	private final SearchRequest request;
	private final String id;

	public CachableRequest(SearchRequest request) {
		this.request = LDAPUtil.copySearchRequest(request);
		this.id = LDAPUtil.getId(request);
	}

	public SearchRequest getRequest() {
		return request;
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CachableRequest && id.equals(((CachableRequest) obj).id);
	}
}
