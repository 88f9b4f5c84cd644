/*
 * Carries the outcome of an LDAP bind. The constructor fixes the success flag, the raw bind
 * response and a message. The user and group location maps are not set there and stay null until
 * their setters are called.
 */
package com.fennerix.ldap;

import java.util.Map;

import org.apache.directory.api.ldap.model.message.BindResponse;

public class LDAPAuthResult {

    private final BindResponse bindResponse;

    /**
     * A boxed Boolean, so it holds whatever the caller passed, null included.
     */
    private Boolean successful;

    private String message;

    /**
     * Maps a name to an integer position. It is null unless setUserLocations has been called.
     */
    private Map<String, Integer> userLocations;

    private Map<String, Integer> groupLocations;


    public LDAPAuthResult(Boolean successful, BindResponse bindResponse, String message) {
        this.bindResponse = bindResponse;
        this.successful = successful;
        this.message = message;
    }

    public BindResponse getBindResponse() {
        return bindResponse;
    }

    public String getMessage() {
        return message;
    }

    /**
     * If the flag was constructed as null, unboxing this result in a condition throws
     * NullPointerException.
     */
    public Boolean isSuccessful() {
        return successful;
    }

    public Map<String, Integer> getUserLocations() {
        return userLocations;
    }

    public Map<String, Integer> getGroupLocations()
    {
        return groupLocations;
    }

    public void setUserLocations(Map<String,Integer> userLocations)
    {
        this.userLocations = userLocations;
    }

    /**
     * Stores the caller's map reference as given.
     */
    public void setGroupLocations(Map<String,Integer> groupLocations)
    {
        this.groupLocations = groupLocations;
    }
}
