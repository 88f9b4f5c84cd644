/*
 * Puts a Guava loading cache in front of a wrapped directory service so that repeated searches are
 * answered from memory. search wraps each SearchRequest in a CachableRequest key and asks the
 * cache. On a miss, the cache's loader calls the wrapped service, wraps the entries through
 * CachingSearchResultEntry and logs any load slower than three seconds. The remaining methods
 * forward to the wrapped service. Once dispose has cleared that service, they fall back to null, a
 * default id type or an exception.
 */
package com.fennerix.ldap.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.fennerix.ldap.CachingLDAPService;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPServiceSettings;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.LDAPUser;
import com.fennerix.ldap.LdapThrottledException;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;

public class LDAPServiceCachedImpl implements CachingLDAPService {
	private LDAPServiceImpl ldapService = null;

	/**
	 * Holds at most 5000 results, and each is dropped six hours after it was loaded; recordStats
	 * is what lets getCacheStats report hits, misses and load times.
	 */
	private LoadingCache<CachableRequest, List<SearchResultEntry>> searchCache = null;
	/**
	 * Three hours in milliseconds (3 * 60 * 60 * 1000 = 10,800,000); search logs the cache size at
	 * most once per interval.
	 */
	private long cacheStatsInterval = 3 * 60 * 60 * 1000;
	/**
	 * Set at construction, so the first size log waits until a search happens more than three
	 * hours after the instance was built.
	 */
	private long lastCacheStats = System.currentTimeMillis();

	private Logger log = LoggerFactory.getLogger(getClass());

	public LDAPServiceCachedImpl(LDAPServiceImpl ldapService) {
		this.ldapService = ldapService;
		searchCache = CacheBuilder.newBuilder().maximumSize(5000L).expireAfterWrite(6L, TimeUnit.HOURS)
				.recordStats().build(new CacheLoader<CachableRequest, List<SearchResultEntry>>() {
					@Override
					public List<SearchResultEntry> load(final CachableRequest request) throws Exception {
						// The loader runs only on a cache miss; anything it throws reaches search
						// wrapped by the cache, and nothing is stored for that key.
						long startTime = System.currentTimeMillis();
						try {
							// With no wrapped service the loader returns an empty list, and the
							// cache keeps that empty list like any other result.
							if (LDAPServiceCachedImpl.this.ldapService != null) {
								return CachingSearchResultEntry.wrap(LDAPServiceCachedImpl.this.ldapService.search(request.getRequest()));
							} else {
								return new ArrayList<SearchResultEntry>();
							}
						} finally {
							// Timing sits in finally so that a slow search is logged even when it
							// fails.
							long endTime = System.currentTimeMillis();
							// Strictly over 3000 ms: a 3200 ms load is logged, a 3000 ms one is
							// not.
							if ((endTime-startTime) > 3000) {
								//query is slow - log it!
								LogBuilder builder = log.debugp("Query Stats");
								builder.p("queryId", request.getId());
								builder.p("time", endTime-startTime);
								SearchRequest searchRequest = request.getRequest();
								if (searchRequest != null) {
									if (searchRequest.getBase() != null) {
										builder.p("baseDn", searchRequest.getBase().toString());
									}
									if (searchRequest.getAttributes() != null) {
										builder.p("attributes", searchRequest.getAttributes().toString());
									}
									if (searchRequest.getFilter() != null) {
										builder.p("filter", searchRequest.getFilter().toString());
									}
									if (searchRequest.getScope() != null) {
										builder.p("scope", searchRequest.getScope().toString());
									}
									builder.p("sizelimit", searchRequest.getSizeLimit());
									builder.p("timelimit", searchRequest.getTimeLimit());
								}
								
								// Newlines become " | " so a multi-line request prints on one log
								// line, e.g. "a\nb" becomes "a | b".
								builder.p("query", request.getRequest().toString().replace("\n", " | "));
								
								builder.log();
							}
						}
					}
				});
		
	}

	@Override
	public LDAPEntry getLDAPEntry(SearchResultEntry entry) {
		// Entries loaded through the cache are CachingSearchResultEntry wrappers, which supply
		// their own entry; any other entry gets a new LDAPEntryImpl on every call.
		if (entry instanceof CachingSearchResultEntry) {
			return ((CachingSearchResultEntry)entry).getLdapEntry(this);
		} else {
			return new LDAPEntryImpl(entry.getEntry(), this);
		}
	}

	@Override
	public Map<String, Object> getCacheStats() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		CacheStats searchCacheStats = null;
		if (searchCache != null) {
			searchCacheStats = searchCache.stats();
		}
		if (searchCacheStats != null) {
			map.put("size", searchCache.size());
			map.put("reqs", searchCacheStats.requestCount());
			map.put("hits", searchCacheStats.hitCount());
			map.put("miss", searchCacheStats.missCount());
			map.put("evictions", searchCacheStats.evictionCount());
			// Guava reports the average load penalty in nanoseconds, so dividing by 1,000,000
			// gives milliseconds: 2,500,000 ns becomes 2.5.
			map.put("loadPenalty", searchCacheStats.averageLoadPenalty() / 1000000.0);
		}

		return map;
	}
	
	@Override
	public void dispose() {
		// The wrapped service is disposed only once; a second call finds it null and just drops
		// the cache reference.
		if (ldapService != null) {
			ldapService.dispose();
			ldapService = null;
		}
		searchCache = null;
	}

	@Override
	public boolean isCaching() {
		return true;
	}

	@Override
	public LDAPServiceType getLdapServiceType() {
		if (ldapService != null) {
			return ldapService.getLdapServiceType();
		} else {
			return null;
		}
	}

	@Override
	public LDAPObjectIdType getIdType() {
		if (ldapService != null) {
			return ldapService.getIdType();
		} else {
			return LDAPObjectIdType.getLatest();
		}
	}

	@Override
	public LDAPServiceSettings getSettings() {
		if (ldapService != null) {
			return ldapService.getSettings();
		} else {
			return null;
		}
	}

	@Override
	public synchronized void clearCaches() {
		searchCache.invalidateAll();
	}

	@Override
	public Iterator<SearchResultEntry> searchAsync(SearchRequest request) throws LdapException {
		// loads everything into memory (through the search cache) and
		// returns an iterator over that list
		List<SearchResultEntry> entries = search(request);

		if (entries != null) {
			return entries.iterator();
		} else {
			return Collections.emptyIterator();
		}
	}

	@Override
	public List<SearchResultEntry> search(SearchRequest request) throws LdapException {
		// A null request or a disposed cache returns an empty list without contacting the server.
		if (request != null && searchCache != null) {
			try {
				// The inner try keeps a failure while logging stats from blocking the actual cache
				// lookup.
				try {
					Long highestCommittedUSN = getHighestCommittedUSN();
					if ((System.currentTimeMillis() - lastCacheStats) > cacheStatsInterval) {
						lastCacheStats = System.currentTimeMillis();
						LoggerFactory.getLogger(getClass()).debug("LDAP Cache: " + searchCache.size() + " entries (highestCommittedUSN: " + highestCommittedUSN + ")");
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(getClass()).error("Failed to dump cache stats", e);
				}
				return searchCache.get(new CachableRequest(request));
			} catch (ExecutionException e) {
				// Throttled failures are logged by message only, without a stack trace, while
				// other causes get the full trace.
				if (e.getCause() instanceof LdapThrottledException) {
					LoggerFactory.getLogger(getClass()).error("Failed to query search cache. Throttled: " + e.getMessage());
				} else {
					LoggerFactory.getLogger(getClass()).error("Failed to query search cache", e);
				}
				// Only the message text of the failure is carried into the new LdapException; the
				// cause object is not attached.
				throw new LdapException("Failed to populate search cache: " + e.getMessage());
			}
		}
		return new ArrayList<SearchResultEntry>();
	}

	@Override
	public boolean authenticate(LDAPUser user, String password) throws LdapException {
		if (ldapService != null) {
			return ldapService.authenticate(user, password);
		} else {
			throw new LdapException("No LDAP service configured");
		}
	}

	public Long getHighestCommittedUSN() {
		// Always returns -1, so the periodic size log always shows -1 for highestCommittedUSN.
		return -1l;
	}

	@Override
	public LDAPEntryImpl getRootDse() throws LdapException {
		if (ldapService != null) {
			return ldapService.getRootDse();
		} else {
			return null;
		}
	}

	@Override
	public LDAPEntryImpl getSchema() throws LdapException {
		if (ldapService != null) {
			return ldapService.getSchema();
		} else {
			return null;
		}
	}

}
