/*
 * Turns a base DN and a semicolon-delimited list of search bases into the distinct Dn values to
 * search under. The collection constructor joins its entries with trailing delimiters.
 * getSearchBaseDns splits on unescaped semicolons and prefixes the base DN to entries outside it.
 * It then drops entries nested under another entry, and getSearchBaseDnStrings maps the result to
 * strings.
 */
package com.fennerix.ldap;

import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.name.Dn;

public class SearchBaseDns {

	private static final char DELIMITER = ';';

	private final String baseDn;
	private final String searchBaseDns;

	public SearchBaseDns(String baseDn, String searchBaseDns) {
		this.baseDn = baseDn;
		this.searchBaseDns = searchBaseDns;
	}

	public SearchBaseDns(String baseDn, Collection<String> rawSearchBaseDns) {
		String tmpSearchBase = null;
		// A null or empty collection leaves searchBaseDns null, so no search bases are returned;
		// otherwise ["ou=a","ou=b"] becomes "ou=a;ou=b;".
		if (rawSearchBaseDns != null && !rawSearchBaseDns.isEmpty()) {
			tmpSearchBase = "";
			for (String rawSearchBaseDn : rawSearchBaseDns) {
				tmpSearchBase += rawSearchBaseDn + DELIMITER;
			}
		}
		this.baseDn = baseDn;
		this.searchBaseDns = tmpSearchBase;
	}

	/**
	 * @return Distinguished names to search on, or null to search on base DN
	 * @throws LdapInvalidDnException 
	 */
	public List<Dn> getSearchBaseDns() throws LdapInvalidDnException {
		if (searchBaseDns == null) {
			return null;
		}

		Set<Dn> possibleDns = new LinkedHashSet<Dn>();

		String buffer = "";
		boolean escaped = false;
		for (int i = 0; i < searchBaseDns.length(); i++) {
			char c = searchBaseDns.charAt(i);
			// Escaped semicolons stay in the buffer along with their backslash, so Dn parsing
			// still sees the escape.
			if (c == DELIMITER && !escaped) {
				possibleDns.add(new Dn(buffer.trim()));
				buffer = "";
			} else {
				buffer += c;
			}
			// A backslash escapes only the next character, so in "\\\\;" the second backslash is
			// escaped and the semicolon still splits.
			escaped = c == '\\' && !escaped;
		}

		// Text after the last delimiter is kept; the trailing semicolon from the collection
		// constructor leaves an empty buffer here.
		if (!buffer.trim().isEmpty()) {
			possibleDns.add(new Dn(buffer.trim()));
		}

		if (baseDn != null) {
			// Add baseDn to all non-descendant Dns
			Dn baseDnObj = new Dn(baseDn);
			Set<Dn> adjustedPossibleDns = new LinkedHashSet<Dn>();
			for (Dn possibleDn : possibleDns) {

				// Lowercased copies make the ancestry test ignore case, while the original Dn is
				// what gets kept.
				Dn possibleDnObj = new Dn(possibleDn.toString().toLowerCase());
				Dn baseDnObj2 = new Dn(baseDnObj.toString().toLowerCase());

				if (!possibleDnObj.isDescendantOf(baseDnObj2)) {
					LoggerFactory.getLogger(this.getClass()).debug("Search Base Dn '" + possibleDn + "' is not a descendant of '" + baseDnObj + "'. Appending base Dn. Modified Dn: " + baseDnObj.add(possibleDn));
					// For example, base "dc=ex,dc=com" and entry "ou=users" give
					// "ou=users,dc=ex,dc=com".
					possibleDn = baseDnObj.add(possibleDn);
				}
				adjustedPossibleDns.add(possibleDn);
			}
			possibleDns = adjustedPossibleDns;
		}

		Set<Dn> dnsToRemove = new HashSet<Dn>();
		// Remove Dns that are descendants of other Dns in the set
		for (Dn dn1 : possibleDns) {

			Dn dn1Obj = new Dn(dn1.toString().toLowerCase());

			for (Dn dn2 : possibleDns) {
				Dn dn2Obj = new Dn(dn2.toString().toLowerCase());
				if (dn1Obj.equals(dn2Obj)) {
					continue;
				}
				// For example, with "ou=a,dc=x" and "dc=x", the first is removed.
				if (dn1Obj.isDescendantOf(dn2Obj)) {
					dnsToRemove.add(dn1);
					LoggerFactory.getLogger(this.getClass()).debug("Removing Search Base Dn '" + dn1 + "' because it is a descendant of '" + dn2 + "'");
					break;
				}
			}
		}

		if (!dnsToRemove.isEmpty()) {
			possibleDns.removeAll(dnsToRemove);
		}
		return possibleDns.isEmpty() ? null : new ArrayList<Dn>(possibleDns);
	}

	/**
	 * @return Distinguished names to search on, or null to search on base DN
	 * @throws LdapInvalidDnException 
	 */
	public List<String> getSearchBaseDnStrings() throws LdapInvalidDnException {
		List<Dn> dns = getSearchBaseDns();
		if (dns == null) {
			return null;
		}
		List<String> dnStrings = new ArrayList<String>();
		for (Dn dn : dns) {
			dnStrings.add(dn.toString());
		}
		return dnStrings;
	}
}
