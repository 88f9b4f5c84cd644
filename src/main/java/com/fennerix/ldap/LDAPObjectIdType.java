/*
 * Versions the kind of identifier stored for LDAP objects. V2 is the newest kind.
 */
package com.fennerix.ldap;

public enum LDAPObjectIdType {
    DN,
    V2;

    /**
     * Matches by ordinal, so 1 gives V2. A null value or an unknown one such as 5 falls back to
     * DN, and reordering the constants would change this mapping.
     */
    public static LDAPObjectIdType fromInteger(Integer integer) {
        if (integer != null) {
            for (LDAPObjectIdType lit : LDAPObjectIdType.values()) {
                if (lit.ordinal() == integer) {
                    return lit;
                }
            }
        }
        return DN;
    }

    public static LDAPObjectIdType getLatest() {
        return V2;
    }
}
