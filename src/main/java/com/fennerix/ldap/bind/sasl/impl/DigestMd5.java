/*
 * Binds to an LDAP server with SASL DIGEST-MD5. The username and password are kept from
 * construction, and each bind call copies them into a fresh request that the connection sends.
 */
package com.fennerix.ldap.bind.sasl.impl;

import com.fennerix.ldap.bind.BindReq;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.SaslDigestMd5Request;

public class DigestMd5 implements BindReq<SaslDigestMd5Request> {
    private final String username;
    private final String password;

    public DigestMd5(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Creates a new request on every call, so changes a caller makes to the returned object never
     * reach later binds; only username and credentials are filled in.
     */
    public SaslDigestMd5Request bindRequest() {
        final SaslDigestMd5Request saslRequest = new SaslDigestMd5Request();
        saslRequest.setUsername(username);
        saslRequest.setCredentials(password);
        return saslRequest;
    }

    @Override
    public BindResponse bind(final LdapNetworkConnection connection) throws LdapException {
        return connection.bind(bindRequest());
    }
}
