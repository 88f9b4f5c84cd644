/*
 * Names the configuration-problem topic and the key under which its description is posted.
 */
package com.fennerix.messaging;

public class Topics {

    public static final String APPLICATION_EVENT_CONFIGURATION_PROBLEM = "application/event/configuration/problem";

    public static final String APPLICATION_EVENT_CONFIGURATION_PROBLEM_DESCRIPTION = "description";
}
