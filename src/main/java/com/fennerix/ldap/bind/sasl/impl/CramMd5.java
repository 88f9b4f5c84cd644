/*
 * Binds to an LDAP server with SASL CRAM-MD5. The username and password are kept from
 * construction, and each bind call copies them into a fresh request that the connection sends.
 */
package com.fennerix.ldap.bind.sasl.impl;

import com.fennerix.ldap.bind.BindReq;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.SaslCramMd5Request;

public class CramMd5 implements BindReq<SaslCramMd5Request> {
    private final String username;
    private final String password;

    public CramMd5(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * A new request object is created on every call, so changes a caller makes to the returned
     * request never reach later binds.
     */
    public SaslCramMd5Request bindRequest() {
        final SaslCramMd5Request saslRequest = new SaslCramMd5Request();
        saslRequest.setUsername(username);
        saslRequest.setCredentials(password);
        return saslRequest;
    }

    @Override
    public BindResponse bind(final LdapNetworkConnection connection) throws LdapException {
        // Delegates the exchange to the connection, passing a request rebuilt from the stored
        // fields, and hands back the server's response unchanged.
        return connection.bind(bindRequest());
    }
}
