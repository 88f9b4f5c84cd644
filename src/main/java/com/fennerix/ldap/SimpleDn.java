/*
 * Wraps a distinguished name as a plain string so it can serve as a map key or set member, parsing
 * it into the directory API's Dn only when toDn is called. Equality and hashing both ignore case,
 * so names differing only in letter case collide.
 */
package com.fennerix.ldap;

import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.log4j.Logger;

public class SimpleDn {

    /**
     * Cached hash where zero means not yet computed; a name whose hash happens to be zero is
     * simply recomputed on each call.
     */
    private transient int hashcode = 0;

    private String         dn;

    public SimpleDn(String dn)
    {
        this.dn = dn;
    }

    public Dn toDn()
    {
        try {
            if (dn == null) {
                return null;
            }
            // A string that fails to parse is logged at debug level and returned as null, just
            // like a null name.
            return new Dn(dn);
        } catch (Exception e) { 
            Logger.getLogger(getClass()).debug("Failed to create Dn from '" + dn + "'");
            return null;
        }
    }

    public SimpleDn(Dn dn, boolean intern)
    {
        // Interning lets many equal names share one string instance.
        this.dn = intern?dn.toString().intern():dn.toString();
    }

    public SimpleDn(Dn dn)
    {
        this(dn, false);
    }

    public String getDn()
    {
        return dn;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;

        if (hashcode == 0) {
            int result = 1;
            result = prime * result + ((dn == null) ? 0 : dn.toLowerCase().hashCode());
            hashcode = result;
        }

        return hashcode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SimpleDn other = (SimpleDn)obj;
        if (this.dn == null) {
            if (other.dn != null) return false;
        } else if (!this.dn.equalsIgnoreCase(other.dn)) return false;
        return true;
    }

}
