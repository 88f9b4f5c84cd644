/*
 * Puts a SearchRequest's multi-line toString on one line for logging, joining its trimmed lines
 * with " | ".
 */
package com.fennerix.ldap;

import java.util.StringTokenizer;

import org.apache.directory.api.ldap.model.message.SearchRequest;

public class SearchRequestPrinter {
	private final SearchRequest request;

	public SearchRequestPrinter(SearchRequest request) {
		this.request = request;
	}

	/**
	 * Prints the search request on one line instead of multiple lines
	 */
	@Override
	public String toString() {
		if (request == null) {
			return "Request: null";
		}

		String str = "Request: ";
		// Empty lines are dropped. The final trim removes only the trailing space, so "a\n b"
		// gives "Request: a | b |".
		StringTokenizer tokenizer = new StringTokenizer(request.toString(), "\n");
		while (tokenizer.hasMoreTokens()) {
			String next = tokenizer.nextToken().trim();
			str += next + " | ";
		}

		return str.trim();
	}
}
