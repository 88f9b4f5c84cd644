/*
 * Binds to an LDAP server with SASL PLAIN, using the username and password given at construction.
 * It offers a request-building method, but bind hands both fields straight to the connection.
 */
package com.fennerix.ldap.bind.sasl.impl;

import com.fennerix.ldap.bind.BindReq;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.SaslPlainRequest;

public class PlainSASL implements BindReq<SaslPlainRequest> {
    private final String username;
    private final String password;

    public PlainSASL(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns a fresh request holding the same username and password that bind passes directly to
     * the connection, so both paths carry identical credentials.
     */
    public SaslPlainRequest bindRequest() {
        final SaslPlainRequest saslRequest = new SaslPlainRequest();
        saslRequest.setUsername(username);
        saslRequest.setCredentials(password);
        return saslRequest;
    }

    @Override
    public BindResponse bind(final LdapNetworkConnection connection) throws LdapException {
        // Binds via the two-argument SASL PLAIN call instead of bindRequest()
        return connection.bindSaslPlain(username, password);
    }
}
