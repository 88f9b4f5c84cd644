/*
 * Collects the identifier attributes known for a directory user into a name-to-value map. The DN
 * and sambaSID entries are left out for service accounts.
 */
package com.fennerix.ldap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LDAPObjectIds {
    public static String ID_OBJ_SID = "objectSid";

    public static String ID_OBJ_GUID = "objectGUID";


    public static String ID_UID = "uid";

    public static String ID_DN = "dn";

    public static String ID_SAMBA_SID = "sambaSID";

    /**
     * Priority order for identifier lookup. sambaSID is not in this list.
     */
    public static final List<String> idSearchOrder = Arrays.asList(
            ID_OBJ_GUID,
            ID_OBJ_SID,
            ID_UID,
            ID_DN
    );

    /**
     * A null user gives an empty map, never null. Attributes whose value is null are skipped, so
     * the map holds only the ids that were found. For example, a service account with only
     * objectGUID and uid set yields two entries.
     */
    public static Map<String, String> getKnownIds(LDAPUser ldapUser, boolean serviceAccount) {
        Map<String,String> ids = new HashMap<>();
        if(ldapUser == null) {
            return ids;
        }
        // add as alternative as is the most volatile name
        // only add it if its not a service account user
        if(!serviceAccount) {
            String dn = getId(ldapUser,ID_DN);
            if(dn != null) {
                ids.put(ID_DN,dn);
            }
        }
        String objectGUID = getId(ldapUser,ID_OBJ_GUID);
        if(objectGUID != null) {
            ids.put(ID_OBJ_GUID,objectGUID);
        }

        String objectSid = getId(ldapUser,ID_OBJ_SID);
        if(objectSid != null) {
            ids.put(ID_OBJ_SID,objectSid);
        }

        String uid = getId(ldapUser,ID_UID);
        if(uid != null) {
            ids.put(ID_UID,uid);
        }

        if(!serviceAccount) {
            String sambaId = getId(ldapUser, ID_SAMBA_SID);
            if(sambaId != null) {
                ids.put(ID_SAMBA_SID,sambaId);
            }
        }
        return ids;
    }

    public static String getId(LDAPUser ldapUser, String id) {

        // Uses == reference identity, so only the constant objects themselves match. An equal
        // string built at runtime, such as "dn" read from input, falls through to
        // getAttributeAsString. getKnownIds always passes the constants.
        if(id == ID_DN) {
            return ldapUser.getDn();
        }
        else if( id == ID_OBJ_SID) {
            return ldapUser.getAttributeAsSID(id);
        }
        return ldapUser.getAttributeAsString(id);
    }
}
