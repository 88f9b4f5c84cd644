/*
 * Drops unwanted or oversized attributes from LDAP entries and helps page through ranged attribute
 * values. Static pattern sets, filled once in static initializers, decide three things: which
 * attributes are always removed, which may exceed the size cap, and which ranged attributes get a
 * follow-up range. cleanEntry applies the ignore list and the size cap to an Entry in place. The
 * range helpers find ranged attribute ids in an entry and build the ids for the next range to
 * request. A fixed rename map gives a replacement id for one attribute.
 */
package com.fennerix.ldap.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.BinaryValue;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.StringValue;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.log4j.Logger;

public class LdapValueUtil {
	/**
	 * Compared against a running sum that counts characters for string values and bytes for binary
	 * values, so the cap is not a pure byte count; reaching it exactly already counts as oversize
	 * because the test is >=.
	 */
	public static final long MAX_ATTR_LENGTH = 16 * 1024; // we'll skip any
															// attributes
															// larger than 16kb
															// (unless white
															// listed)

	private static Set<Pattern> whiteListedFields = new HashSet<Pattern>();
	private static Set<Pattern> whiteListedRangeAttributes = null;
	private static Set<Pattern> ignoredFields = null;
	
	static {
		whiteListedFields.add(Pattern.compile("^member.*", Pattern.CASE_INSENSITIVE)); //members of groups
		whiteListedFields.add(Pattern.compile("^gplink.*", Pattern.CASE_INSENSITIVE)); //links for group policies
		
		
		whiteListedRangeAttributes = new HashSet<Pattern>();
		// Matches the bare id "member" or "member;range=..." but not "memberOf", which has its own
		// pattern; getNextAttributeRanges passes the name with the range part already stripped, so
		// there only the bare alternative applies.
		whiteListedRangeAttributes.add(Pattern.compile("^member(?:$|;range=.*)", Pattern.CASE_INSENSITIVE));
		whiteListedRangeAttributes.add(Pattern.compile("^memberof(?:$|;range=.*)", Pattern.CASE_INSENSITIVE));

		ignoredFields = new HashSet<Pattern>();
		//attributes that are always dropped from entries
		ignoredFields.add(Pattern.compile("^directreports.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^msds-revealed.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^mspkiaccountcredentials.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^mspkidpapimasterkeys.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^msds-authenticatedtoaccountlist.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^thumbnailphoto$", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^msexchumspokenname$", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^managedobjects.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^dsasignature.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^repluptodatevector.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^repsfrom.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^repsto.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^protocom.*", Pattern.CASE_INSENSITIVE));
		ignoredFields.add(Pattern.compile("^msmqsigncertificates.*", Pattern.CASE_INSENSITIVE));
	}
	/**
	 * Groups are name, low index and high index, neither index containing a hyphen:
	 * "member;range=0-1499" yields "member", "0", "1499", and "*" is accepted as the high index.
	 */
	public static Pattern rangePattern = Pattern.compile("^(.*);range=([^\\-]+)-([^\\-]+)$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Builds the id of the next chunk for each ranged id; a high index of "*" marks the last chunk
	 * and produces nothing, and null input gives an empty set. Example: "member;range=0-1499"
	 * gives "member;range=1500-*".
	 */
	public static Set<String> getNextAttributeRanges(Set<String> attributeRanges) {
		Set<String> rval = new LinkedHashSet<String>();
		
		if (attributeRanges != null) {
			for (String range : attributeRanges) {
				//parse to get the last indexes:
				Matcher matcher = rangePattern.matcher(range);
				if (matcher.find()) {
					String attributeName = matcher.group(1).trim();
					String lowIndex = matcher.group(2).trim();
					String highIndex = matcher.group(3).trim();

					if (isWhiteListedRangeAttribute(attributeName) && !highIndex.equals("*")) {
						try {
							// A non-numeric index throws NumberFormatException, caught below, so
							// only that range is logged and skipped.
							Long.parseLong(lowIndex); //only to test the number.
							long nextLowIndex = Long.parseLong(highIndex)+1; //the next range starts right after the last index of this one
							String nextRange = attributeName + ";range=" + nextLowIndex + "-*";
							rval.add(nextRange);
						} catch (Exception ex) {
							Logger.getLogger(LdapValueUtil.class).warn("Failed to parse range '" + range + "': " + ex.getMessage(), ex);
						}
					}
				}
			}
		}		
		return rval;
	}
	
	public static String getRangeAttributeName(String attributeName) {
		if (isRangeAttribute(attributeName)) {
			// Cuts at the first semicolon, e.g. "member;range=0-999" gives "member"; non-range ids
			// give null.
			return attributeName.substring(0, attributeName.indexOf(';'));
		} else {
			return null;
		}
	}
	public static boolean isRangeAttribute(String attributeName) {
		//e.g.: member;range=0-999
		if ((attributeName != null) && attributeName.indexOf(';')>0) {
			if (attributeName.toLowerCase().contains(";range=")) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isWhiteListedRangeAttribute(String attributeName) {
		boolean rval = false;
		if (attributeName != null) {
			for (Pattern pattern : whiteListedRangeAttributes) {
				if (pattern.matcher(attributeName).matches()) {
					rval = true;
					break;
				}
			}
		}
		return rval;
	}

	/**
	 * Returns null rather than an empty set when no ranged id is present, so callers must check
	 * for null.
	 */
	public static Set<String> getRangeAttributes(Entry entry) {
		Set<String> rval = null;
		if ((entry != null) && (entry.getAttributes() != null)) {
			for (Attribute a : entry.getAttributes()) {
				if (isRangeAttribute(a.getId())) {
					if (rval == null) {
						rval = new LinkedHashSet<String>();
					}
					rval.add(a.getId());
				}
			}
		}
		
		return rval;
	}
	
	/**
	 * attributeName must be non-null, since it is passed straight to the matcher; the same holds
	 * for isIgnoredAttribute.
	 */
	public static boolean isWhiteListedAttribute(String attributeName) {
		boolean whiteListed = false;
		for (Pattern pattern : whiteListedFields) {
			if (pattern.matcher(attributeName).matches()) {
				whiteListed = true;
				break;
			}
		}
		return whiteListed;
	}

	public static boolean isIgnoredAttribute(String attributeName) {
		boolean ignored = false;
		for (Pattern pattern : ignoredFields) {
			if (pattern.matcher(attributeName).matches()) {
				ignored = true;
				break;
			}
		}
		return ignored;
	}

	private static Map<String, String> renamedAttributes = new HashMap<String, String>();
	static {
		renamedAttributes.put("ms-ds-creatorsid;binary", "ms-ds-creatorsid");
	}
	public static boolean isRenamedAttribute(String attributeName) {
		return renamedAttributes.containsKey(attributeName);
	}
	
	public static String getRenamedAttributeName(String oldAttributeName) {
		if (renamedAttributes.containsKey(oldAttributeName)) {
			return renamedAttributes.get(oldAttributeName);
		} else {
			return null;
		}
	}
	
	/**
	 * Exact, case-insensitive name comparison; a null or empty list means every attribute may be
	 * cleaned.
	 */
	private static boolean mustNotClean(String attributeName, List<String> attributesNotToClean) {
		if ((attributeName != null) && (attributesNotToClean != null) && (!attributesNotToClean.isEmpty())) {
			for (String anAttribute : attributesNotToClean) {
				if (attributeName.compareToIgnoreCase(anAttribute) == 0) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Returns 1 when at least one attribute was marked for removal, even if the removal then
     * fails, and 0 otherwise, not the number removed. Attributes listed in attributesNotToClean
     * are kept without any check.
     */
    public static int cleanEntry(Entry entry, List<String> attributesNotToClean) {
    	int rval = 0;
    	if ((entry != null) && (entry.size() > 0)) {
    		// Removals are collected and done after the loop so the entry is not changed while its
    		// attributes are being iterated.
    		List<Attribute> attributesToRemove = new ArrayList<Attribute>();
    		
    		for (Attribute attribute : entry.getAttributes()) {
    			String attributeName = attribute.getId();
    			long attrSize = 0;
    			
    			if (mustNotClean(attributeName, attributesNotToClean)) {
    				continue;
    			}
    			
				boolean ignore = isIgnoredAttribute(attributeName);
				if (!ignore) {
    				// Sums value sizes and stops once the cap is reached: three 6000-character
    				// strings give 6000, 12000, then 18000, which breaks. A value that throws adds
    				// nothing.
    				for (Value value : attribute) {
    					try {
	    					if (value instanceof StringValue) {
	    						attrSize += value.getString().length();
	    					} else if (value instanceof BinaryValue) {
	    						attrSize += (value.getBytes() != null ? value.getBytes().length : 0);
	    					}
	    					if (attrSize >= MAX_ATTR_LENGTH) {
	    						//do not process any more 
	    						break;
	    					}
    					} catch (Exception ex) {
    						//no-op
    					}
    				}
    				// Oversize whitelisted attributes are kept and all other oversize attributes
    				// are marked for removal; ignored attributes never reach this size check.
    				if (attrSize >= MAX_ATTR_LENGTH) {
    					if (isWhiteListedAttribute(attributeName)) {
    						//ok, don't drop it
    					} else {
	    					//don't log the dropping of photo attributes
    						if (attributeName != null && (!attributeName.toLowerCase().contains("photo"))) {
    							Logger.getLogger(LdapValueUtil.class).debug("Skipping large (" + attrSize + " bytes): " + attributeName);
    						}
	    					ignore = true;
    					}
    				}
				}
				if (ignore) {
					attributesToRemove.add(attribute);
				}
			}
    		if (!attributesToRemove.isEmpty()) {
                try {
                	// Counted before the remove call, so a failed removal still returns 1.
                	rval +=1;
					entry.remove(attributesToRemove.toArray(new Attribute[0]));
				} catch (LdapException e) {
                    Logger.getLogger(LdapValueUtil.class).debug("Failed to clean " + attributesToRemove.size() + " attributes", e);
				}
    		}
    	}
    	return rval;
    }
	
	
}
