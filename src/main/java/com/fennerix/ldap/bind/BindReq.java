/*
 * Declares the single operation each authentication strategy performs: binding an open LDAP
 * network connection.
 */
package com.fennerix.ldap.bind;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

public interface BindReq<T> {
    public BindResponse bind(LdapNetworkConnection connection) throws LdapException;
}
