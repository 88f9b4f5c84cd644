/*
 * LdapException subtype that marks throttling. Both constructors only pass the message and
 * optional cause on to LdapException.
 */
package com.fennerix.ldap;

import org.apache.directory.api.ldap.model.exception.LdapException;

public class LdapThrottledException extends LdapException {

	private static final long serialVersionUID = -4594914184048897548L;

	public LdapThrottledException(String message, Throwable cause) {
		super(message, cause);
	}

	public LdapThrottledException(String message) {
		super(message);
	}

}
