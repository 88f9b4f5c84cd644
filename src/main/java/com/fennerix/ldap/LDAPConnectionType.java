/*
 * Lists the transport choices for an LDAP connection.
 */
package com.fennerix.ldap;

public enum LDAPConnectionType {
    Plain,
    LDAPS,
    StartTLS
}
