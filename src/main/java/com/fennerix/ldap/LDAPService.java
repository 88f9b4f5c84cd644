/*
 * Defines the operations an LDAP backend exposes: authenticating a user by password, searching,
 * reading the root DSE and the schema, reporting settings and the id type, and clearing caches or
 * disposing of the backend.
 */
package com.fennerix.ldap;

import com.fennerix.ldap.impl.LDAPEntryImpl;

import java.util.Iterator;
import java.util.List;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;

public interface LDAPService {

    /**
     * Returns the outcome as a boolean. Directory errors come out as LdapException instead.
     */
    public boolean authenticate(LDAPUser ldapUser, String password) throws LdapException;


    public void clearCaches();

    public void dispose();

    public LDAPServiceType getLdapServiceType();

    public LDAPEntryImpl getRootDse() throws LdapException;
    public LDAPEntryImpl getSchema() throws LdapException;
    public LDAPServiceSettings getSettings();

    /**
     * Returns every matching entry in one list.
     */
    public List<SearchResultEntry> search(SearchRequest searchRequest) throws LdapException;
    /**
     * Hands back results through an iterator instead of a full list.
     */
    public Iterator<SearchResultEntry> searchAsync(SearchRequest searchRequest) throws LdapException;

    public LDAPObjectIdType getIdType();

    public boolean isCaching();

    /**
     * Wraps a raw search result as this module's entry type.
     */
    public LDAPEntry getLDAPEntry(SearchResultEntry resultEntry);

}
