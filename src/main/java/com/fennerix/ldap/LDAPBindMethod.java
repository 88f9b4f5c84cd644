/*
 * Lists the bind methods a caller can pick for LDAP authentication.
 */
package com.fennerix.ldap;

public enum LDAPBindMethod {
    Plain,
    SASLPlain,
    SASLCramMD5,
    SASLDigestMD5
}
