/*
 * Stand-in for the Active Directory behaviours that the library relies on, on top of UnboundID's
 * in-memory server: ranged retrieval of the member attribute, and AD's diagnostic text with its
 * data code on a failed simple bind (52e: wrong password, 525: no such user).
 */
package com.fennerix.directorystub;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActiveDirectoryInterceptor extends InMemoryOperationInterceptor {

    /**
     * Only member is ranged, and the requested end is ignored, so each slice holds up to
     * maxRangeValues values; Active Directory ranges any multi-valued attribute and caps a slice
     * at a smaller requested end.
     */
    private static final Pattern MEMBER_RANGE = Pattern.compile("member;range=(\\d+)-(?:\\d+|\\*)", Pattern.CASE_INSENSITIVE);
    private static final String RANGE_START = "memberRangeStart";

    private final int maxRangeValues;
    private InMemoryDirectoryServer server;

    public ActiveDirectoryInterceptor(int maxRangeValues) {
        this.maxRangeValues = maxRangeValues;
    }

    void setServer(InMemoryDirectoryServer server) {
        this.server = server;
    }

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
        List<String> attributes = new ArrayList<>(request.getRequest().getAttributeList());
        for (int i = 0; i < attributes.size(); i++) {
            Matcher range = MEMBER_RANGE.matcher(attributes.get(i));
            if (range.matches()) {
                request.setProperty(RANGE_START, Integer.parseInt(range.group(1)));
                attributes.set(i, "member");
            }
        }
        if (request.getProperty(RANGE_START) != null) {
            SearchRequest rewritten = request.getRequest().duplicate();
            rewritten.setAttributes(attributes);
            request.setRequest(rewritten);
        }
    }

    @Override
    public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
        Entry entry = result.getSearchEntry();
        Attribute member = entry.getAttribute("member");
        Integer start = (Integer) result.getProperty(RANGE_START);
        if (member == null || (start == null && member.size() <= maxRangeValues)) {
            return;
        }
        String[] values = member.getValues();
        int from = start != null ? Math.min(start, values.length) : 0;
        int to = Math.min(from + maxRangeValues, values.length);
        Entry sliced = entry.duplicate();
        sliced.removeAttribute("member");
        sliced.addAttribute(new Attribute("member;range=" + from + "-" + (to == values.length ? "*" : String.valueOf(to - 1)),
                Arrays.copyOfRange(values, from, to)));
        result.setSearchEntry(sliced);
    }

    @Override
    public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
        BindResult bindResult = result.getResult();
        if (bindResult.getResultCode() != ResultCode.INVALID_CREDENTIALS) {
            return;
        }
        String dataCode = "52e";
        try {
            if (server.getEntry(result.getRequest().getBindDN()) == null) {
                dataCode = "525";
            }
        } catch (LDAPException e) {
            dataCode = "525";
        }
        // Only data codes 52e and 525 occur and the rest of the text is fixed, while Active
        // Directory gives other codes too, such as 775 for a locked account.
        result.setResult(new BindResult(bindResult.getMessageID(), ResultCode.INVALID_CREDENTIALS,
                "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data " + dataCode + ", v4563",
                null, null, null));
    }
}
