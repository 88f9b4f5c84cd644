/*
 * Formats an LDAP operation result as one line of log text: the result code, the matched DN and,
 * if present, the diagnostic message with its lines trimmed and joined by " | ".
 */
package com.fennerix.ldap;

import java.util.StringTokenizer;

import org.apache.directory.api.ldap.model.message.LdapResult;

public class LDAPResultPrinter {
    private final LdapResult result;

    public LDAPResultPrinter(LdapResult result) {
        this.result = result;
    }
    @Override
    public String toString() {
        if (result == null) {
            return "Result: null";
        }
        String out = "Result: " + result.getResultCode();
        out += ". Matched Dn: " + result.getMatchedDn();
        if (result.getDiagnosticMessage() != null) {
            String diagnostics = "";
            // StringTokenizer skips blank lines. For example, "a\n\n  b\n" gives tokens "a" and
            // "b", which build "a | b | ". The trim then removes only the final space, leaving "a
            // | b |".
            StringTokenizer st = new StringTokenizer(result.getDiagnosticMessage(), "\n");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                diagnostics += token + " | ";
            }
            diagnostics = diagnostics.trim();
            out += ". Diagnostics: " + diagnostics;
        }
        return out;
    }
}
