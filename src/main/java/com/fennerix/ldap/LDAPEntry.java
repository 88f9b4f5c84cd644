/*
 * Defines read access to one directory entry: its object classes and attribute names, each
 * attribute read as a single value or as a set and converted to boolean, long, GUID, SID, hex or
 * timestamp form, and the entry's domain and distinguished name in several forms.
 */
package com.fennerix.ldap;

import java.util.Set;

import org.apache.directory.api.ldap.model.name.Dn;

public interface LDAPEntry {

    Set<String> getObjectClasses();

    Set<String> getAttributeNames();

    Object getObject(String attributeName);

    Boolean getObjectAsBoolean(String attributeName);

    String getObjectAsGUID(String attributeName);

    Long getObjectAsLong(String attributeName);

    Set<Long> getObjectAsLongs(String attributeName);

    Set<Object> getObjects(String attributeName);

    String getObjectAsSID(String attributeName);

    String getObjectAsSIDValue(String attributeName);

    Set<String> getObjectAsSIDValues(String attributeName);

    String getObjectAsString(String attributeName);

    Set<String> getObjectAsStrings(String attributeName);

    String getObjectAsHexValue(String attributeName);

    Set<String> getObjectAsHexValues(String attributeName);

    Long getObjectAsTimeStamp(String attributeName);

    Set<Long> getObjectAsTimeStamps(String attributeName);

    String getDomain();

    String getDn();

    /**
     * The level count shapes the returned DN string, and the implementation decides how levels are
     * counted.
     */
    String getDn(Integer levels);

    SimpleDn getSimpleDn();

    /**
     * Returns the Apache Directory API Dn type, while getDn returns plain strings.
     */
    Dn getRealDn();

    boolean hasAttributeEquals(String attributeName, String value, boolean ignoreCase);
}
