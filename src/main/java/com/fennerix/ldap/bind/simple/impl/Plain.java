/*
 * Performs an LDAP simple bind with a name and password fixed at construction. Each bind builds a
 * new request from them and sends it over the given connection.
 */
package com.fennerix.ldap.bind.simple.impl;

import com.fennerix.ldap.bind.BindReq;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindRequest;
import org.apache.directory.api.ldap.model.message.BindRequestImpl;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

public class Plain implements BindReq<BindRequest> {
    private final String username;
    private final String password;

    public Plain(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the concrete request class rather than the interface, and a new instance on every
     * call, so callers can adjust it without touching later binds.
     */
    public BindRequestImpl bindRequest() {
        final BindRequestImpl simpleRequest = new BindRequestImpl();
        // The username becomes the bind name, so it must be in whatever form the server accepts
        // for a simple bind, commonly a distinguished name.
        simpleRequest.setName(username);
        simpleRequest.setCredentials(password);
        return simpleRequest;
    }

    @Override
    public BindResponse bind(final LdapNetworkConnection connection) throws LdapException {
        return connection.bind(bindRequest());
    }
}
