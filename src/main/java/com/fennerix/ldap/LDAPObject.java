/*
 * Base for typed directory objects such as groups. It holds one entry and a service type, and its
 * generic getters pass the attribute name straight to the entry's matching conversion. Subclasses
 * read ldapEntry and getType() directly to build type-specific getters. For example, a group asks
 * the service type which attribute holds its name.
 */
package com.fennerix.ldap;

import java.util.Set;

public abstract class LDAPObject {

    /**
     * Protected so subclasses can use it. It is set once in the constructor and never reassigned
     * here.
     */
    protected LDAPServiceType ldapServiceType;

    protected LDAPEntry ldapEntry;

    public LDAPObject(LDAPServiceType ldapServiceType, LDAPEntry ldapEntry) {
        this.ldapEntry = ldapEntry;
        this.ldapServiceType = ldapServiceType;
    }

    public Boolean getAttributeAsBoolean(String key) {
        return ldapEntry.getObjectAsBoolean(key);
    }

    public String getAttributeAsGUID(String key) {
        return ldapEntry.getObjectAsGUID(key);
    }

    public Long getAttributeAsLong(String key) {
        return ldapEntry.getObjectAsLong(key);
    }

    public Object getAttributeAsObject(String key) {
        return ldapEntry.getObject(key);
    }

    public Set<Object> getAttributeAsObjects(String key) {
        return ldapEntry.getObjects(key);
    }

    public String getAttributeAsSID(String key) {
        return ldapEntry.getObjectAsSID(key);
    }

    public String getAttributeAsString(String key) {
        return ldapEntry.getObjectAsString(key);
    }

    public Set<String> getAttributeAsStrings(String key) {
        return ldapEntry.getObjectAsStrings(key);
    }

    /**
     * The spelling differs ("Timestamp" here, "TimeStamp" on the entry), but both call the same
     * conversion.
     */
    public Long getAttributeAsTimestamp(String key) {
        return ldapEntry.getObjectAsTimeStamp(key);
    }

    public Set<Long> getAttributeAsTimestamps(String key) {
        return ldapEntry.getObjectAsTimeStamps(key);
    }

    public Set<String> getAttributeNames() {
        return ldapEntry.getAttributeNames();
    }

    public String getDn() {
        return ldapEntry.getDn();
    }

    /**
     * The level count reaches the entry unchanged, including null.
     */
    public String getDn(Integer levels) {
        return ldapEntry.getDn(levels);
    }

    /**
     * Hands out the wrapped entry itself, so callers can use reads that are not wrapped here, such
     * as SID values or hex forms.
     */
    public LDAPEntry getEntry() {
        return ldapEntry;
    }

    public LDAPServiceType getType() {
        return ldapServiceType;
    }

    public boolean hasAttributeEquals(String key, String needle, boolean ignoreCase) {
        return ldapEntry.hasAttributeEquals(key, needle, ignoreCase);
    }

    /**
     * Using the DN as the text form makes a logged object show its DN.
     */
    @Override
    public String toString() {
        return getDn();
    }
}
