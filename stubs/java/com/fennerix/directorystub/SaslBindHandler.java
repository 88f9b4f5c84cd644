/*
 * Stand-in for a directory server's SASL CRAM-MD5 and DIGEST-MD5 binds, which UnboundID's
 * in-memory server lacks: the JDK's own SASL server checks the userPassword of the entry
 * that the SASL name names (a DN, with or without the "dn:" prefix).
 */
package com.fennerix.directorystub;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class SaslBindHandler extends InMemorySASLBindHandler {

    private final String mechanism;
    private final String host;

    public SaslBindHandler(String mechanism, String host) {
        this.mechanism = mechanism;
        this.host = host;
    }

    @Override
    public String getSASLMechanismName() {
        return mechanism;
    }

    @Override
    public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
            ASN1OctetString credentials, List<Control> controls) {
        Map<String, Object> state = handler.getConnectionState();
        String key = SaslServer.class.getName() + "/" + mechanism;
        try {
            SaslServer server = (SaslServer) state.get(key);
            if (server == null) {
                server = Sasl.createSaslServer(mechanism, "ldap", host, null, callbacks -> answer(handler, callbacks));
                state.put(key, server);
            }
            byte[] challenge = server.evaluateResponse(credentials == null ? new byte[0] : credentials.getValue());
            ASN1OctetString serverCredentials = challenge == null ? null : new ASN1OctetString(challenge);
            if (!server.isComplete()) {
                return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null, serverCredentials);
            }
            state.remove(key);
            handler.setAuthenticatedDN(new DN(withoutPrefix(server.getAuthorizationID())));
            return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null, serverCredentials);
        } catch (Exception e) {
            state.remove(key);
            return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, mechanism + " bind failed: " + e.getMessage(), null, null, null);
        }
    }

    private static void answer(InMemoryRequestHandler handler, Callback[] callbacks) throws SaslException {
        String name = null;
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                NameCallback nameCallback = (NameCallback) callback;
                name = nameCallback.getName() != null ? nameCallback.getName() : nameCallback.getDefaultName();
            } else if (callback instanceof RealmCallback) {
                RealmCallback realmCallback = (RealmCallback) callback;
                realmCallback.setText(realmCallback.getDefaultText());
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(passwordOf(handler, name).toCharArray());
            } else if (callback instanceof AuthorizeCallback) {
                AuthorizeCallback authorize = (AuthorizeCallback) callback;
                authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
            }
        }
    }

    private static String passwordOf(InMemoryRequestHandler handler, String name) throws SaslException {
        try {
            // A plain user name finds no entry here and the bind fails, whereas OpenLDAP maps a
            // SASL user name to an entry through its authz-regexp rules.
            Entry entry = handler.getEntry(withoutPrefix(name));
            Attribute password = entry != null ? entry.getAttribute("userPassword") : null;
            if (password == null) {
                throw new SaslException("no entry with a password for '" + name + "'");
            }
            return password.getValue();
        } catch (com.unboundid.ldap.sdk.LDAPException e) {
            throw new SaslException("invalid name '" + name + "'", e);
        }
    }

    private static String withoutPrefix(String name) {
        return name != null && name.startsWith("dn:") ? name.substring(3) : name;
    }
}
