/*
 * Lists the modes by which group membership can be resolved.
 */
package com.fennerix.ldap;

public enum LDAPGroupResolveMode {
    AUTOMATIC,
    RECURSIVE_QUERIES,
    LDAP_MATCHING_RULE_CHAIN,
    IMMEDIATE_ONLY
}
