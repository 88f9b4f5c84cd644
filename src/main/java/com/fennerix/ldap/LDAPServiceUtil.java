/*
 * Connects with the given settings, reads the root DSE and reduces its namingContexts to the
 * top-level DNs, the ones no other listed context is an ancestor of. getBaseDns opens a
 * short-lived LDAPServiceImpl, turns a failed connect into an LDAPServiceException built from the
 * bind response, and disposes the service on every exit path. getPossibleDomains does the
 * filtering on its own and logs failures instead of throwing them.
 */
package com.fennerix.ldap;

import com.fennerix.ldap.impl.LDAPEntryImpl;
import com.fennerix.ldap.impl.LDAPServiceImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.log4j.Logger;

public class LDAPServiceUtil {

	/**
	 * Gets the Base distinguished names
	 * 
	 * @param settings The LDAP settings to use
	 * @return The discovered base dns
	 * @throws LDAPServiceException Failed to retrieve the base dns
	 */
	public static Collection<Dn> getBaseDns(LDAPServiceSettings settings) throws LDAPServiceException {
		final Set<Dn> possibleDomains = new HashSet<Dn>();
		LDAPServiceImpl service = null;

		try {
			service = new LDAPServiceImpl(settings, null);
			// When connect returns false, the reason is read from the bind response; invalid
			// credentials get their own message, and any other result code is put into the text.
			if (!service.connect(5000L)) {
				BindResponse authResponse = service.getAuthResponse();
				if (Objects.equals(authResponse.getLdapResult().getResultCode(), ResultCodeEnum.INVALID_CREDENTIALS)) {
					throw new LDAPServiceException("Failed to retrieve base dns, invalid credentials: " + authResponse.getLdapResult().getDiagnosticMessage());
				}
				throw new LDAPServiceException("Failed to retrieve base dns: " + authResponse.getLdapResult().getResultCode().toString() + ": " + authResponse.getLdapResult().getDiagnosticMessage());
			}

			possibleDomains.addAll(getPossibleDomains(service.getRootDse()));
		} catch (LDAPServiceException e) {
			// LDAPServiceException is rethrown as is, so only LdapException gets wrapped below.
			throw e;
		} catch (LdapException e) {
			throw new LDAPServiceException("Failed to retrieve base dns: " + e.getMessage(), e);
		} finally {
			// service is still null if the constructor threw, so there is nothing to dispose.
			if (service != null) {
				service.dispose();
			}
		}

		return possibleDomains;
	}

	/**
	 * Extract possible domains from naming contexts of the root dse
	 * 
	 * @param rootDse The root dse
	 * @return The possible domains
	 */
	public static Set<Dn> getPossibleDomains(LDAPEntryImpl rootDse) {
		Set<Dn> possibleDomains = new LinkedHashSet<Dn>();
		try {
			Set<Dn> namingContextDns = new HashSet<Dn>();
			Set<String> namingContexts = rootDse != null ? rootDse.getObjectAsStrings("namingContexts") : null;
			if (namingContexts != null) {
				for (String namingContext : namingContexts) {
					namingContextDns.add(new Dn(namingContext));
				}
			}

			// Keeps only contexts with no ancestor in the set, for example dc=example,dc=com and
			// ou=a,dc=example,dc=com leave just dc=example,dc=com.
			for (Dn namingContextDn1 : namingContextDns) {
				boolean isAncestor = false;
				for (Dn namingContextDn2 : namingContextDns) {
					// The set already removes duplicates, and skipping the comparison of a DN with
					// itself keeps it from being counted as its own ancestor.
					if (Objects.equals(namingContextDn1, namingContextDn2)) {
						continue;
					}
					if (namingContextDn2.isAncestorOf(namingContextDn1)) {
						isAncestor = true;
						break;
					}
				}
				if (!isAncestor) {
					possibleDomains.add(namingContextDn1);
				}
			}
		} catch (Exception e) {
			// A malformed DN string stops the parsing above before anything is added, so the
			// result is then an empty set rather than an exception.
			Logger.getLogger(LDAPServiceUtil.class).warn("Failed to retrieve naming contexts", e);
		}

		return possibleDomains;
	}
}
