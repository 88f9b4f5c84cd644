/*
 * Builds an Apache Directory filter node for one attribute. A value without '*' becomes an
 * equality node, and one with '*' becomes a substring node split on the stars. Backslashes become
 * \5c unless escaping was turned off.
 */
package com.fennerix.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.directory.api.ldap.model.entry.StringValue;
import org.apache.directory.api.ldap.model.filter.EqualityNode;
import org.apache.directory.api.ldap.model.filter.ExprNode;
import org.apache.directory.api.ldap.model.filter.SubstringNode;

public class LdapAttributeFilter {

	private final String attributeName;
	private final String valueFilter;
	private final boolean escapeValueFilter;

	public LdapAttributeFilter(String attributeName, String valueFilter) {
		this(attributeName, valueFilter, true);
	}

	public LdapAttributeFilter(String attributeName, String valueFilter, boolean escapeValueFilter) {
		this.attributeName = attributeName;
		this.valueFilter = valueFilter;
		this.escapeValueFilter = escapeValueFilter;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getValueFilter() {
		return valueFilter;
	}

	public ExprNode toExpressionNode() {
		if (valueFilter == null) {
			// A null value still gives an equality node, one holding a null StringValue.
			return new EqualityNode(attributeName, new StringValue(valueFilter));
		} else {

			// Only the backslash is escaped, and '*' stays a wildcard.
			String escapedValueFilter = !escapeValueFilter ? valueFilter : valueFilter.replace("\\", "\\5c");

			if (escapedValueFilter.contains("*")) {

				List<String> values = new ArrayList<String>();
				String initial = null;
				String any = null;

				// StringTokenizer drops empty tokens, so "a**b" splits the same way as "a*b".
				StringTokenizer tokenizer = new StringTokenizer(escapedValueFilter, "*");
				while (tokenizer.hasMoreTokens()) {
					String nextToken = tokenizer.nextToken();
					// Trace of "ab*cd*ef": "ab" becomes initial, "cd" goes to values, and "ef",
					// the last token with no trailing star, goes to any, which is passed as
					// SubstringNode's fourth argument. For "*ab", initial stays null and "ab" goes
					// to any.
					if (escapedValueFilter.startsWith("*") || initial != null) {
						if (escapedValueFilter.endsWith("*") || tokenizer.hasMoreElements()) {
							values.add(nextToken);
						} else {
							any = nextToken;
						}
					} else {
						initial = nextToken;
					}
				}

				return new SubstringNode(values, attributeName, initial, any);
			} else {
				return new EqualityNode(attributeName, new StringValue(escapedValueFilter));
			}

		}
	}

}
