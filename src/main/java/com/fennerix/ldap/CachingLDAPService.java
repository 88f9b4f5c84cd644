/*
 * Extends the LDAP service contract with a way to read cache statistics as a name-to-value map.
 */
package com.fennerix.ldap;

import java.util.Map;

public interface CachingLDAPService extends LDAPService {

    Map<String, Object> getCacheStats();
}
