/*
 * Wraps one LDAP entry fetched through the Apache Directory API as a map of attribute names to
 * plain Java values, a String, a byte[] or a LinkedHashSet of them when there are several. The
 * constructor copies the entry's attributes and follows ranged attributes with extra base-object
 * searches until no new ranges turn up. Each value is stored under the attribute id and also under
 * the range-stripped and renamed names that LdapValueUtil derives. The getters all go through
 * getObjects, a case-insensitive lookup, and convert its first value or every value to booleans,
 * longs, SIDs, GUIDs, hex, strings or timestamps. Equality and hashing use only the DN.
 */
package com.fennerix.ldap.impl;

import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPService;
import com.fennerix.ldap.LDAPUtil;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.BinaryValue;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.StringValue;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.api.util.Strings;
import org.apache.log4j.Logger;

public class LDAPEntryImpl implements LDAPEntry {
   /**
    * Each value is either a lone object or a Set of objects, so every reader must handle both
    * shapes.
    */
   private Map<String, Object> attributeMap = new HashMap<>();
   private SimpleDn simpleDn;

   protected LDAPEntryImpl(Entry entry, LDAPService ldapService) {
      // Strings are interned only when the service does not cache, so that many uncached entries
      // share one copy of repeated names and values.
      boolean intern = !ldapService.isCaching();
      simpleDn = new SimpleDn(entry.getDn(), intern);
      addAttributes(entry.getAttributes(), intern);
      // Fetch remaining ranged attribute values until no new ranges are reported
      Set<String> nextRanges = LdapValueUtil.getNextAttributeRanges(LdapValueUtil.getRangeAttributes(entry));
      // A null result means the entry reported no ranged attributes, so no extra search is made.
      if (nextRanges != null) {
         // Remembers every range already asked for, so a range the server reports again is not
         // fetched again and the loop cannot repeat forever.
         Set<String> processedRanges = new HashSet<>();
         while (!nextRanges.isEmpty() && ldapService != null) {
            try {
               // A base-object search with the match-all filter returns only this entry, carrying
               // just the requested ranged attributes.
               SearchRequest request = new SearchRequestImpl();
               request.setBase(entry.getDn());
               request.setFilter("(objectClass=*)");
               request.setScope(SearchScope.OBJECT);
               request.addAttributes(nextRanges.toArray(new String[0]));
               // The ranges are marked as processed and cleared before the search, so the next set
               // of ranges comes only from the results.
               processedRanges.addAll(nextRanges);
               nextRanges.clear();
               for (SearchResultEntry result : ldapService.search(request)) {
                  if (result.getEntry() != null) {
                     addAttributes(result.getEntry().getAttributes(), intern);
                  }
                  // The set is replaced on every result, so with several results only the ranges
                  // reported by the last one are followed.
                  nextRanges = LdapValueUtil.getNextAttributeRanges(LdapValueUtil.getRangeAttributes(result.getEntry()));
               }
               nextRanges.removeAll(processedRanges);
            } catch (LdapException e) {
               LoggerFactory.getLogger(getClass()).debug("Failed to parse ranges", e);
               // A failed range fetch makes construction fail, so no entry is built that holds
               // only part of a ranged attribute.
               throw new IllegalStateException("Failed to fetch the remaining ranged attribute values of " + entry.getDn(), e);
            }
         }
      }
   }

   /**
    * Merges one attribute's values into the map under up to three names: the attribute id, the
    * range-stripped name (org) and the renamed name, each used only when LdapValueUtil returns a
    * non-null name.
    */
   private void addAttribute(Attribute attribute, boolean intern) {
      String key = attribute.getId();
      String org = LdapValueUtil.getRangeAttributeName(key);
      String renamed = LdapValueUtil.getRenamedAttributeName(key);
      Object obj = attributeMap.get(key);
      Set<Object> existingValues = null;
      // An existing Set is changed in place; a lone value is first wrapped in a new LinkedHashSet
      // so that later range chunks append to it in order.
      if (obj instanceof Set<?>) {
         existingValues = (Set<Object>) obj;
      } else if (obj != null) {
         existingValues = new LinkedHashSet<>(Collections.singleton(obj));
      } else {
         existingValues = new LinkedHashSet<>(attribute.size());
      }

      // Same merge rule for the range-stripped name, so that chunks such as member;range=0-999 and
      // member;range=1000-1999 can build up one combined value set.
      Set<Object> orgValues = null;
      obj = org != null ? attributeMap.get(org) : null;
      if (org != null) {
         if (obj instanceof Set<?>) {
            orgValues = (Set<Object>) obj;
         } else if (obj != null) {
            orgValues = new LinkedHashSet<>(Collections.singleton(obj));
         } else {
            orgValues = new LinkedHashSet<>(attribute.size());
         }
      }

      Set<Object> renamedValues = null;
      obj = renamed != null ? attributeMap.get(renamed) : null;
      if (renamed != null) {
         if (obj instanceof Set<?>) {
            renamedValues = (Set<Object>) obj;
         } else if (obj != null) {
            renamedValues = new LinkedHashSet<>(Collections.singleton(obj));
         } else {
            renamedValues = new LinkedHashSet<>(attribute.size());
         }
      }

      // String values go in as Strings and binary values as byte[]. Since arrays compare by
      // identity, equal byte arrays are not merged the way equal strings are.
      for (Value value : attribute) {
         try {
            if (value instanceof StringValue) {
               String stringValue = value.getString();
               stringValue = intern ? (stringValue != null ? stringValue.intern() : null) : stringValue;
               existingValues.add(stringValue);
               if (org != null) {
                  orgValues.add(stringValue);
               }
               if (renamed != null) {
                  renamedValues.add(stringValue);
               }
            } else if (value instanceof BinaryValue) {
               existingValues.add(value.getBytes());
               if (org != null) {
                  orgValues.add(value.getBytes());
               }
               if (renamed != null) {
                  renamedValues.add(value.getBytes());
               }
            } else {
               Logger.getLogger(getClass()).warn("Unhandled attribute: " + attribute);
            }
         } catch (Exception e) {
            Logger.getLogger(getClass()).warn("Failed to get value for attribute '" + attribute + "': " + e.getMessage(), e);
         }
      }

      // Interned after the lookups above; the interned string is equal to the original, so it
      // still maps to the same entry.
      key = intern ? (key != null ? key.intern() : null) : key;
      org = intern ? (org != null ? org.intern() : null) : org;
      renamed = intern ? (renamed != null ? renamed.intern() : null) : renamed;

      // A name whose attribute brought no values gets no map entry. One value is stored unwrapped
      // and several as the Set, for example one objectClass gives a String and three give a
      // three-element set.
      if (existingValues != null && !existingValues.isEmpty()) {
         if (existingValues.size() == 1) {
            attributeMap.put(key, existingValues.iterator().next());
         } else {
            attributeMap.put(key, existingValues);
         }
      }
      if (orgValues != null && !orgValues.isEmpty()) {
         if (orgValues.size() == 1) {
            attributeMap.put(org, orgValues.iterator().next());
         } else {
            attributeMap.put(org, orgValues);
         }
      }
      if (renamedValues != null && !renamedValues.isEmpty()) {
         if (renamedValues.size() == 1) {
            attributeMap.put(renamed, renamedValues.iterator().next());
         } else {
            attributeMap.put(renamed, renamedValues);
         }
      }
   }

   /**
    * A null collection is ignored, so an entry without attributes produces an empty map.
    */
   private void addAttributes(Collection<Attribute> attributes, boolean intern) {
      if (attributes == null) {
         return;
      }

      for (Attribute attribute : attributes) {
         addAttribute(attribute, intern);
      }
   }

   /**
    * Appends one value under key. The first value is stored as is; a second one turns the entry
    * into a LinkedHashSet holding both. A duplicate String leaves the set unchanged.
    */
   public void addValue(String key, Object value, boolean intern) {
      // The lookup uses the key before it is interned; the interned key is equal to it, so the put
      // below replaces the same entry.
      Object org = attributeMap.get(key);
      Object newObj = null;
      key = intern ? (key != null ? key.intern() : null) : key;
      value = intern ? (value instanceof String ? ((String) value).intern() : value) : value;
      if (org != null) {
         Set<Object> valueSet = null;
         if (org instanceof Set<?>) {
            valueSet = (Set<Object>) org;
         } else {
            valueSet = new LinkedHashSet<>(Collections.singleton(org));
         }
         valueSet.add(value);
         newObj = valueSet;
      } else {
         newObj = value;
      }
      attributeMap.put(key, newObj);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!(obj instanceof LDAPEntryImpl)) {
         return false;
      }
      LDAPEntryImpl other = (LDAPEntryImpl) obj;
      if (simpleDn == null) {
         if (other.simpleDn != null) {
            return false;
         }
      } else if (!simpleDn.equals(other.simpleDn)) {
         return false;
      }
      return true;
   }

   @Override
   public Set<String> getAttributeNames() {
      Set<String> names = new TreeSet<>();
      names.addAll(attributeMap.keySet());
      return names;
   }

   @Override
   public String getDn() {
      return getDn(null);
   }

   @Override
   public String getDn(Integer skip) {
      if (skip != null && skip > 0) {
         String nonNullDn = "";
         Iterator<Rdn> rdnIter = getRealDn().getRdns().iterator();
         while (rdnIter.hasNext()) {
            Rdn rdn = rdnIter.next();
            if (skip != null && skip > 0) {
               --skip;
               continue;
            }
            nonNullDn += rdn.toString();
            // A comma is added only when another RDN follows, so the result never ends with a
            // separator.
            if (rdnIter.hasNext()) {
               nonNullDn += ",";
            }
         }
         return nonNullDn;
      }
      return simpleDn.getDn();
   }

   @Override
   public String getDomain() {
      String nonNullDomain = "";
      List<Rdn> rdns = getRealDn().getRdns();
      for (Rdn rdn : rdns) {
         if (rdn.getType().toLowerCase().equals("dc")) {
            nonNullDomain += rdn.getValue() + ".";
         }
      }
      String returnVal = nonNullDomain.replaceAll("\\.$", "");
      return returnVal.isEmpty() ? null : returnVal;
   }

   @Override
   public Object getObject(String key) {
      Set<Object> objs = getObjects(key);
      return objs != null && !objs.isEmpty() ? objs.iterator().next() : null;
   }

   @Override
   public Boolean getObjectAsBoolean(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects.isEmpty()) {
         Object obj = objects.iterator().next();
         if (obj instanceof Boolean) {
            return (Boolean) obj;
         } else if (obj instanceof String) {
            // could be a boolean-looking string
            String bStr = (String) obj;
            if ("true".equalsIgnoreCase(bStr) || "false".equalsIgnoreCase(bStr)) {
               try {
                  return Boolean.parseBoolean(bStr);
               } catch (Exception e) {
                  Logger.getLogger(getClass()).warn("Failed to parse '" + key + "=" + obj + ": " + e.getMessage());
               }

            }
         }
      }

      return null;
   }

   @Override
   public String getObjectAsGUID(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects.isEmpty()) {
         Object obj = objects.iterator().next();
         if (obj instanceof byte[]) {
            String uuidStr = Strings.uuidToString((byte[]) obj);
            if (Strings.isValidUuid(uuidStr)) {
               return uuidStr;
            }
         }
      }

      return null;
   }

   @Override
   public Long getObjectAsLong(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects.isEmpty()) {
         return toLong(key, objects.iterator().next());
      }

      return null;
   }

   @Override
   public Set<Long> getObjectAsLongs(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null) {
         Set<Long> longs = new LinkedHashSet<>(objects.size());
         for (Object obj : objects) {
            Long l = obj != null ? toLong(key, obj) : null;
            if (l != null) {
               longs.add(l);
            }
         }
         return longs;
      }

      return null;
   }

   /**
    * Numbers are narrowed with longValue. Strings of digits and minus signs are parsed, so "42"
    * gives 42 and "-7" gives -7. "1-2" passes the pattern but fails to parse and is logged, and so
    * is a value beyond the long range; both give null.
    */
   private Long toLong(String key, Object obj) {
      if (obj instanceof Number) {
         return ((Number) obj).longValue();
      } else if (obj.toString().matches("^[0-9-]+$")) {
         // could be a number-looking string
         try {
            return Long.parseLong(obj.toString());
         } catch (Exception e) {
            Logger.getLogger(getClass()).warn("Failed to parse '" + key + "=" + obj + ": " + e.getMessage());
         }
      }
      return null;
   }

   @Override
   public String getObjectAsSID(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects.isEmpty()) {
         Object obj = objects.iterator().next();
         if (obj instanceof byte[]) {
            return LDAPUtil.hexSIDtoStringSID((byte[]) obj);
         }
      }
      return null;
   }

   @Override
   public String getObjectAsSIDValue(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects.isEmpty()) {
         Object obj = objects.iterator().next();
         if (obj instanceof byte[]) {
            return LDAPUtil.hexSIDtoStringSID((byte[]) obj);
         } else if (obj instanceof String) {
            // A string value is turned into bytes with the platform default charset before
            // conversion.
            return LDAPUtil.hexSIDtoStringSID(((String) obj).getBytes());
         }
      }
      return null;
   }

   @Override
   public Set<String> getObjectAsSIDValues(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null) {
         Set<String> strings = new LinkedHashSet<>(objects.size());
         for (Object obj : objects) {
            if (obj != null) {
               if (obj instanceof byte[]) {
                  strings.add(LDAPUtil.hexSIDtoStringSID((byte[]) obj));
               } else if (obj instanceof String) {
                  strings.add(LDAPUtil.hexSIDtoStringSID(((String) obj).getBytes()));
               }
            }
         }
         return strings;
      }

      return null;
   }

   @Override
   public String getObjectAsString(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects
            .isEmpty()) {
         Object obj = objects.iterator().next();
         if (obj instanceof byte[]) {
            return Strings.toHexString((byte[]) obj);
         } else if (obj instanceof String) {
            return (String) obj;
         } else {
            return obj.toString();
         }
      }

      if (key != null && key.equalsIgnoreCase("dn")) {
         return getDn();
      }

      return null;
   }

   @Override
   public Set<String> getObjectAsStrings(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null) {
         Set<String> strings = new LinkedHashSet<>(objects.size());
         for (Object obj : objects) {
            if (obj != null) {
               if (obj instanceof String) {
                  strings.add((String) obj);
               } else if (obj.getClass().isArray()) {
                  if (obj instanceof byte[]) {
                     strings.add(Strings.toHexString((byte[]) obj));
                  }
               } else {
                  strings.add(obj.toString());
               }
            }
         }
         return strings;
      }

      return null;
   }

   @Override
   public Long getObjectAsTimeStamp(String key) {
      Set<Long> times = getObjectAsTimeStamps(key);
      return times != null && !times.isEmpty() ? times.iterator().next() : null;
   }

   @Override
   public Set<Long> getObjectAsTimeStamps(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects.isEmpty()) {
         Set<Long> times = new LinkedHashSet<>();
         for (Object obj : objects) {
            try {
               // A value that throws while parsing is skipped, like one that parses to null, so
               // one bad value does not hide the others.
               Long l = LDAPUtil.parseValueAsTimestamp(obj);
               if (l != null) {
                  times.add(l);
               }
            } catch (Exception e) {
               // Silently fail...
            }
         }

         return times;
      }

      return null;
   }

   @Override
   public String getObjectAsHexValue(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null && !objects.isEmpty()) {
         Object obj = objects.iterator().next();
         if (obj instanceof byte[]) {
            return LDAPUtil.bytesToHex((byte[]) obj);
         } else if (obj instanceof String) {
            return LDAPUtil.bytesToHex(((String) obj).getBytes());
         }
      }
      return null;
   }

   @Override
   public Set<String> getObjectAsHexValues(String key) {
      Set<Object> objects = getObjects(key);
      if (objects != null) {
         Set<String> strings = new LinkedHashSet<>(objects.size());
         for (Object obj : objects) {
            if (obj != null) {
               if (obj instanceof byte[]) {
                  strings.add(LDAPUtil.bytesToHex((byte[]) obj));
               } else if (obj instanceof String) {
                  strings.add(LDAPUtil.bytesToHex(((String) obj).getBytes()));
               }
            }
         }

         return strings;
      }
      return null;
   }

   @Override
   public Set<String> getObjectClasses() {
      return getObjectAsStrings("objectClass");
   }

   @Override
   public Set<Object> getObjects(String key) {
      if (key == null) {
         return null;
      }

      // caseInsensitive match
      for (String attributeName : attributeMap.keySet()) {
         if (attributeName.compareToIgnoreCase(key) == 0) {
            Object obj = attributeMap.get(attributeName);
            if (obj instanceof Set) {
               // The returned set is a read-only view of the stored set, not a copy, so it
               // reflects later additions.
               return Collections.unmodifiableSet((Set) obj);
            } else if (obj != null) {
               return Collections.singleton(obj);
            }
         }
      }

      // Fall back to the entry's own DN
      if (key != null && key.equalsIgnoreCase("dn") && simpleDn.getDn() != null) {
         return Collections.singleton(simpleDn.getDn());
      }

      return null;
   }

   @Override
   public Dn getRealDn() {
      return simpleDn.toDn();
   }

   @Override
   public SimpleDn getSimpleDn() {
      return simpleDn;
   }

   @Override
   public boolean hasAttributeEquals(String key, String value, boolean ignoreCase) {
      Set<Object> objects = getObjects(key);
      if (objects != null) {
         // Just checking for presence of key, no value?
         if (value == null || value.equals("*")) {
            return true;
         }

         for (Object obj : objects) {
            if (obj != null) {
               String str = obj instanceof byte[] ? Strings.toHexString((byte[]) obj) : obj.toString();
               if (ignoreCase && value.compareToIgnoreCase(str) == 0) {
                  return true;
               } else if (value.compareTo(str) == 0) {
                  return true;
               }
            }
         }

         return false;
      }

      return false;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (simpleDn == null ? 0 : simpleDn.hashCode());
      return result;
   }

   /**
    * Called by Java serialization after deserializing. It empties the map and re-adds every value
    * through addValue with interning, so names and string values are shared again and
    * range-stripped and renamed names are filled in from the stored keys.
    */
   private Object readResolve() {
      if (attributeMap != null) {
         // The copy is iterated while the original map is refilled, since addValue writes into
         // attributeMap.
         Map<String, Object> tempAttributeMap = new HashMap<>(attributeMap);
         attributeMap.clear();
         Iterator<Map.Entry<String, Object>> iter = tempAttributeMap.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry<String, Object> attrEntry = iter.next();
            String key = attrEntry.getKey();
            Object obj = attrEntry.getValue();
            String nonRangeAttribute = LdapValueUtil.isRangeAttribute(key) ? LdapValueUtil.getRangeAttributeName(key)
                  : null;
            String nonRenamedAttribute = LdapValueUtil.isRenamedAttribute(key)
                  ? LdapValueUtil.getRenamedAttributeName(key)
                  : null;

            // A Set is unpacked and added one value at a time, so the rebuilt entry gets a fresh
            // LinkedHashSet in the same order.
            if (obj instanceof Collection<?>) {
               Collection<Object> values = (Collection<Object>) obj;
               for (Object val : values) {
                  addValue(key, val, true);
                  if (nonRangeAttribute != null) {
                     addValue(nonRangeAttribute, val, true);
                  }
                  if (nonRenamedAttribute != null) {
                     addValue(nonRenamedAttribute, val, true);
                  }
               }
            } else {
               addValue(key, obj, true);
               if (nonRangeAttribute != null) {
                  addValue(nonRangeAttribute, obj, true);
               }
               if (nonRenamedAttribute != null) {
                  addValue(nonRenamedAttribute, obj, true);
               }
            }
            iter.remove();
         }
      }

      return this;
   }

   @Override
   public String toString() {
      String str = "Dn: " + getDn() + "\n";
      for (Map.Entry<String, Object> e : attributeMap.entrySet()) {
         str += e.getKey() + "=" + e.getValue() + "\n";
      }

      return str;
   }
}
