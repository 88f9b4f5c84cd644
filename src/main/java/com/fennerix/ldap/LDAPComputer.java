/*
 * Wraps one directory entry as a computer record, reading fixed attributes such as host name,
 * operating system and the LAPS password fields through the entry's typed getters, plus generic
 * lookups by attribute name. The settings object is used only to report the service type. Every
 * other value comes from the entry, so a null entry makes each attribute getter throw.
 */
package com.fennerix.ldap;

import java.util.Set;

public class LDAPComputer {

    private LDAPServiceSettings ldapSettings;

    private LDAPEntry ldapEntry;

    public LDAPComputer(LDAPServiceSettings ldapSettings, LDAPEntry ldapEntry) {
        this.ldapSettings = ldapSettings;
        this.ldapEntry = ldapEntry;
    }

    public String getDisplayName() {
        return ldapEntry.getObjectAsString("name");
    }

    public String getDn() {
        return ldapEntry.getDn();
    }

    public String getDnsHostname() {
        return ldapEntry.getObjectAsString("dnshostname");
    }

    public String getOperatingSystem() {
        return ldapEntry.getObjectAsString("operatingsystem");
    }

    public String getLapsPassword() {
        return ldapEntry.getObjectAsString("ms-Mcs-AdmPwd");
    }

    /**
     * The conversion to a Long, and its unit, come from the entry's timestamp reading, not from
     * the raw attribute value.
     */
    public Long getLapsPasswordExpiry() {
        return ldapEntry.getObjectAsTimeStamp("ms-Mcs-AdmPwdExpirationTime");
    }

    public String getGUID() {
        return ldapEntry.getObjectAsGUID("objectGUID");
    }

    /**
     * The type comes from the settings, not from the entry, so every computer built with the same
     * settings reports the same type.
     */
    public LDAPServiceType getType() {
        return ldapSettings.getLdapType();
    }

    public String getDomain() {
        return ldapEntry.getDomain();
    }

    public String getAttributeAsSID(String key) {
        return ldapEntry.getObjectAsSID(key);
    }

    public String getAttributeAsGUID(String key) {
        return ldapEntry.getObjectAsGUID(key);
    }

    /**
     * The generic getters pass the attribute name to the entry unchanged.
     */
    public String getAttributeAsString(String key) {
        return ldapEntry.getObjectAsString(key);
    }

    public Set<String> getAttributeAsStrings(String key) {
        return ldapEntry.getObjectAsStrings(key);
    }

    public boolean hasAttributeEquals(String key, String needle, boolean ignoreCase) {
        return ldapEntry.hasAttributeEquals(key, needle, ignoreCase);
    }
}
