/*
 * Turns an LDAP error into a readable reason. Built from either a raw message or an LdapResult, it
 * pulls the first "data <code>" token out of the text and looks the code up in a fixed table. It
 * returns null when no token is found or the code is not in the table.
 */
package com.fennerix.ldap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.directory.api.ldap.model.message.LdapResult;

public class LDAPResultParser {
    private final LdapResult ldapResult;

    private final String message;

    public LDAPResultParser(LdapResult ldapResult) {
        this.ldapResult = ldapResult;
        this.message = null;
    }
    public LDAPResultParser(String message) {
        this.ldapResult = null;
        this.message = message;
    }

    /**
     * Keys are lowercase, so lookups must lowercase the parsed code first.
     */
    private static Map<String,String> dataCodeToHuman = new HashMap<>();

    private static Pattern dataCodePattern;

    static {
        dataCodeToHuman.put("525","User not found");
        dataCodeToHuman.put("52e","Invalid credentials. The user is managed by an Active Directory, try to login with your domain credentials.");
        dataCodeToHuman.put("530","Not permitted to logon at this time");
        dataCodeToHuman.put("531","Not permitted to logon at this workstation");
        dataCodeToHuman.put("532","Password expired");
        dataCodeToHuman.put("533","Account disabled");
        dataCodeToHuman.put("534","The user has not been granted the requested logon type at this machine");
        dataCodeToHuman.put("701","Account expired");
        dataCodeToHuman.put("773","User must reset password");
        dataCodeToHuman.put("775","User account locked");

        // Matches "data" followed by one space and a run of letters and digits, in any case. In
        // "..., data 775, v4563" it captures 775, stopping at the comma.
        dataCodePattern = Pattern.compile("data ([a-z0-9]+)",Pattern.CASE_INSENSITIVE);
    }

    public String getHumanReadableError() {
        // it doesnt matter if we cant parse it
        // we then fail the auth in normal mode for any reason
        if(message != null) {
            // A message given to the constructor is checked first. If it holds a token, its lookup
            // result is returned even when that result is null, and the LdapResult is not
            // consulted.
            Matcher matchFound = dataCodePattern.matcher(message);
            if (matchFound.find()) {
                String dataCode = matchFound.group(1);
                // Lowercasing maps a code such as "52E" to the key "52e". A code missing from the
                // table, such as "52f", gives null.
                return dataCodeToHuman.get(dataCode.toLowerCase());
            }
        }

        // Only the diagnostic message of the result is searched. The result code is not used.
        if(ldapResult != null && ldapResult.getDiagnosticMessage() != null) {
            Matcher matchFound = dataCodePattern.matcher(ldapResult.getDiagnosticMessage());
            if (matchFound.find()) {
                String dataCode = matchFound.group(1);
                return dataCodeToHuman.get(dataCode.toLowerCase());
            }
        }
        return null;
    }

}
