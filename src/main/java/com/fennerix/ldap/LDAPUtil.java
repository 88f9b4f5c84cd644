package com.fennerix.ldap;

import com.fennerix.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.util.GeneralizedTime;
import org.apache.directory.api.util.Strings;

public class LDAPUtil {

	/**
	 * Fourteen digits alone, or followed by ".<digits>Z". Matching ignores case, so a lowercase
	 * "z" also passes.
	 */
	public static Pattern dotZTimePattern = Pattern.compile("[0-9]{14}(?:$|\\.([0-9]+)Z)", Pattern.CASE_INSENSITIVE);
	public static Pattern adTimePattern = Pattern.compile("[0-9]{16,19}", Pattern.CASE_INSENSITIVE);
	private static Pattern yyyyMMddDatePattern = Pattern.compile("[0-9][0-9][0-9][0-9][-][0-1][0-9][-][0-3][0-9]", Pattern.CASE_INSENSITIVE);

	/**
	 * Entries are lowercase because parseValue lowercases the key before every lookup in these
	 * sets.
	 */
	private static Set<String> timeAttributes = new HashSet<String>();
	static {
		timeAttributes.add("creationtime");
		timeAttributes.add("whenchanged");
		timeAttributes.add("whencreated");
		timeAttributes.add("lastlogon");
		timeAttributes.add("lastlogontimestamp");
		timeAttributes.add("badpasswordtime");
		timeAttributes.add("pwdlastset");
		timeAttributes.add("accountexpires");
		timeAttributes.add("dscorepropagationdata");
	}

	private static Set<String> guidAttributes = new HashSet<String>();
	static {
		guidAttributes.add("objectguid");
	}

	private static Set<String> sidAttributes = new HashSet<String>();
	static {
		sidAttributes.add("objectsid");
		sidAttributes.add("ms-ds-creatorsid");
	}

	/**
	 * isNotBlacklistedForAutoPopulating does not lowercase its argument, so only lowercase keys
	 * match these entries.
	 */
	private static Set<String> blacklistedAttributes = new HashSet<String>();
	static {
		blacklistedAttributes.add("usnchanged");
		blacklistedAttributes.add("usncreated");
		blacklistedAttributes.add("dscorepropagationdata");
		blacklistedAttributes.add("usercertificate");
		blacklistedAttributes.add("serviceprincipalname");
		blacklistedAttributes.add("msds-allowedtodelegateto");
		blacklistedAttributes.add("url");
		blacklistedAttributes.add("wellknownobjects");
		blacklistedAttributes.add("ms-ds-creatorsid;binary");
	}

	private static Set<String> osAttributes = new HashSet<String>();
	static {
		osAttributes.add("operatingsystem");
		osAttributes.add("operatingsystemversion");
		osAttributes.add("operatingsystemservicepack");
	}

	/**
	 * Create a copy of the search request
	 * 
	 * @param request The request to copy
	 * @return The copied request
	 */
	public static SearchRequest copySearchRequest(SearchRequest request) {
		if (request == null) {
			return null;
		}

		// Only the fields set below are carried over; everything else keeps the defaults of a new
		// SearchRequestImpl.
		SearchRequestImpl requestCopy = new SearchRequestImpl();
		requestCopy.setBase(request.getBase());
		requestCopy.setFilter(request.getFilter());
		requestCopy.setScope(request.getScope());
		requestCopy.setDerefAliases(request.getDerefAliases());
		requestCopy.setSizeLimit(request.getSizeLimit());
		requestCopy.setTimeLimit(request.getTimeLimit());
		requestCopy.setTypesOnly(request.getTypesOnly());
		if (request.getAttributes() != null && !request.getAttributes().isEmpty()) {
			requestCopy.addAttributes(request.getAttributes().toArray(new String[] {}));
		}

		return requestCopy;
	}

	public static String getId(SearchRequest request) {
		// Time limit, alias dereferencing and typesOnly are not part of the id, so requests that
		// differ only in those share one id.
		String constructedId = request.getBase() + "|" + request.getFilter() + "|" + request.getScope();

		if (request.getAttributes() != null && !request.getAttributes().isEmpty()) {
			// The TreeSet sorts and dedupes, so attribute order and repeats do not change the id.
			constructedId += "|" + new TreeSet<String>(request.getAttributes());
		}

		// A size limit of 0 adds nothing, so it gives the same id as a request with no limit.
		if (request.getSizeLimit() != 0L) {
			constructedId += "|SizeLimit" + request.getSizeLimit();
		}

		return DigestUtils.md2Hex(constructedId);
	}

	public static String hexSIDtoStringSID(byte[] byteSID) {
		try {
			// Bound checks
			if (byteSID == null) {
				return null;
			}

			// Check that the first byte is one
			if (byteSID[0] != 0x01) {
				return null;
			}
			final StringBuilder strSID = new StringBuilder("S-1-");

			// The next 6 bytes are the Identifier Authority (48-bit/6 bytes big-endian)
			// If it is larger than (2^32) - 1 then format it in hex
			long identifierAuthority = 0;
			int offset = 2;// The identifier authority begins only at the third byte
			int length = 6;
			// Iterate over the 6 bytes
			for (int t = 0; t < length; t++) {
				// Shift the number left by the correct number of bytes
				identifierAuthority |= ((long) byteSID[offset + t] & 0xff) << (8 * (length - 1 - t));
			}
			// Authority bytes 00 00 00 00 00 05 give "S-1-5". Values of 4294967296 or more are
			// printed as uppercase hex with "0x".
			if (identifierAuthority < Math.pow(2, 32))
				strSID.append(Long.toString(identifierAuthority));
			else
				strSID.append("0x").append(Long.toHexString(identifierAuthority).toUpperCase());

			// The second byte is the number of sub authorities
			int subAuthorityCount = byteSID[1] & 0xFF;

			// Loop over all of the sub authorities
			offset = 8;// The sub authorities begin at the sub authority offset. Each sub authority is
			// four bytes little endian.
			length = 4;
			// Sub-authority bytes 15 00 00 00 append "-21". An array shorter than the count needs
			// throws, and the catch returns null. Bytes past the count are ignored.
			for (int i = 0; i < subAuthorityCount; i++) {
				// Format the base 10 string as [-t[0-9]+]
				long subAuthority = 0;

				// Iterate over each of the four bytes
				for (int t = 0; t < length; t++) {
					// Shift the number left by the correct number of bytes
					subAuthority |= ((long) byteSID[offset + t] & 0xff) << (8 * t);
				}
				strSID.append("-").append(subAuthority);
				offset += length;
			}
			return strSID.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static Object parseValue(String attributeKey, Object value) {
		// A null key throws here.
		String attributeKeyLowercase = attributeKey.toLowerCase();

		// Check for time attributes
		if (timeAttributes.contains(attributeKeyLowercase)) {
			try {
				Long timeInMs = parseValueAsTimestamp(value);
				if (timeInMs != null) {
					return timeInMs;
				}
			} catch (Exception e) {
				// Ignoring
			}
		} else if (value instanceof byte[] && guidAttributes.contains(attributeKeyLowercase)) {
			String guid = Strings.uuidToString((byte[]) value);
			if (Strings.isValidUuid(guid)) {
				return guid;
			}
		} else if (value instanceof byte[] && sidAttributes.contains(attributeKeyLowercase)) {
			String sid = hexSIDtoStringSID((byte[]) value);
			if (sid != null) {
				return sid;
			}
		} else if (value != null && value.getClass().isArray()) {
			LoggerFactory.getLogger(LDAPUtil.class).warn("Attempting to set array as property: " + attributeKey);
			return null;
		}

		if (value instanceof String) {
			// Lowercased only for the checks below. The final fallback returns the original text
			// with its case unchanged.
			String stringValue = ((String) value).toLowerCase();

			// Check for double
			try {
				if (stringValue.contains(".") || stringValue.contains(",")) {
					// A comma counts as a decimal point: "1,5" gives 1.5 and "1,000" gives 1.0.
					return Double.parseDouble(stringValue.replace(",", "."));
				}
			} catch (Exception e) {
				// Ignoring
			}

			// Check for integers
			try {
				// The pattern also accepts strings like "1-2". Those, and numbers beyond the long
				// range, throw and stay strings.
				if (stringValue.matches("[0-9-+]+")) {
					return Long.parseLong(stringValue);
				}
			} catch (Exception e) {
				// Ignoring
			}

			// Check for boolean
			try {
				if (stringValue.equals("true") || stringValue.equals("false")) {
					return Boolean.parseBoolean(stringValue);
				}
			} catch (Exception e) {
				// Ignoring
			}
		}

		return value != null ? value.toString() : null;
	}

	public static Long parseValueAsTimestamp(Object value) throws Exception {
		if (value instanceof String) {
			try {
				// The "Z" check is case-sensitive. If GeneralizedTime fails, the value still goes
				// on to the checks below.
				if (((String) value).endsWith("Z")) {
					// GeneralizedTime value
					GeneralizedTime generalizedTime = new GeneralizedTime((String) value);
					return generalizedTime.getTime();
				}
			} catch (Exception e) {
				// Ignoring
			}

			// Check for dotZTime format
			if (dotZTimePattern.matcher((String) value).matches()) {
				SimpleDateFormat dotZTimeParser = new SimpleDateFormat("yyyyMMddHHmmss");
				// parse reads only the leading yyyyMMddHHmmss, so a ".<digits>Z" suffix is
				// ignored. The default time zone applies.
				Date result = dotZTimeParser.parse((String) value);
				// A result at or before the epoch falls through. Since 14 digits match no later
				// pattern, it ends in the exception.
				if (result.getTime() > 0) {
					return result.getTime();
				}
			}

			// Check for AD time format
			if (adTimePattern.matcher((String) value).matches()) {
				// A 19-digit value above Long.MAX_VALUE throws NumberFormatException out of this
				// method.
				Long timeInMs = new ADTime(Long.parseLong((String) value)).getTimeInMs();
				if (timeInMs > 0L) {
					return timeInMs;
				}
			}

			// Check for yyyy-MM-dd
			if (yyyyMMddDatePattern.matcher((String) value).matches()) {
				// The pattern only checks the shape. SimpleDateFormat is lenient by default, so
				// "2020-13-01" rolls over into the next year. Negative results are returned as
				// they are.
				return new SimpleDateFormat("yyyy-MM-dd").parse((String) value).getTime();
			}
		}
		throw new IllegalArgumentException("Cannot parse '" + value + "' as timestamp");
	}

	public static String bytesToHex(byte[] bytes) {
		if (bytes != null) {
			StringBuilder sb = new StringBuilder();
			for (byte byt : bytes) {
				// Negative bytes print as unsigned: {0x0a, -1} gives "0a ff". An empty array
				// returns null.
				sb.append(String.format("%02x", byt) + " ");
			}
			String result = sb.toString().trim();
			if (!result.isEmpty()) {
				return result;
			}
		}
		return null;
	}

	public static boolean isNotBlacklistedForAutoPopulating(String attributeKey) {
		return !blacklistedAttributes.contains(attributeKey);
	}

	/**
	 * @return Set of known operating system attributes
	 */
	public static Set<String> getOSAttributes() {
		// This returns the shared set itself, so changes made through it affect every later
		// caller.
		return osAttributes;
	}
}
