package com.fennerix.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LDAPGroup extends LDAPObject {

    public LDAPGroup(LDAPServiceType type, LDAPObjectIdType objectId, LDAPEntry ldapEntry) {
        super(type, ldapEntry);
    }

    public String getDescription() {
        return ldapEntry.getObjectAsString(getType().getDefaultGroupDescriptionAttribute());
    }

    public String getDomain() {
        return ldapEntry.getDomain();
    }

    public String getGroupName() {
        return ldapEntry.getObjectAsString(getType().getDefaultGroupNameAttribute());
    }

    public List<String> getUserIds() {
        List<String> list = new ArrayList<>();

        // do not use ObjectAsStrings this will fail for binary data
        // and eventually fail the whole operation ActiveDirectory
        // might return binary GUIDs for example
        Set<Object> result = ldapEntry.getObjects(getType().getDefaultGroupMembersAttribute());

        if (result != null) {
            for (Object res : result) {
                if (res != null) {
                    list.add(res.toString());
                }
            }

            return list;
        }

        return list;
    }
}
