/*
 * A checked exception for failures in the LDAP service, with or without an underlying cause.
 */
package com.fennerix.ldap;

public class LDAPServiceException extends Exception {

    /**
     * Fixed so that the serialized form of this exception keeps a stable version id.
     */
    private static final long serialVersionUID = -7358967964554570899L;

    public LDAPServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public LDAPServiceException(String message) {
        super(message);
    }
}
