/*
 * Tracks failed directory binds to decide when to refuse further binds and when to alert
 * administrators. Each failure is recorded through logBindError(String), which increments a
 * consecutive count, stores a timestamp and keeps the message. shouldThrottleConnectionAttempts
 * counts the timestamps still inside a 15-minute window. shouldNotify weighs the consecutive count
 * against a threshold and a once-a-day limit that markNotified starts. reset clears the failure
 * state, and every method synchronizes on the instance.
 */
package com.fennerix.ldap.impl;

import com.fennerix.logging.LoggerFactory;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class LdapErrorManager {
	//throttle means refuse the bind
	private static long BIND_ERRORS_COUNT_THROTTLE = 2; //We'll reject bind attempts after this many errors
	/**
	 * 15 minutes, or 900,000 ms.
	 */
	private static long BIND_ERRORS_WINDOW = 15*60*1000; //But only for this amount of time
	private static long NUM_CONSECUTIVE_ERRORS_NOTIFY_THRESHOLD = 3; //Notify administrators at this number of consecutive errors
	/**
	 * 24 hours, or 86,400,000 ms.
	 */
	private static long NOTIFY_INTERVAL = 24*3600*1000; //if we're failing ... notify at most once a day

	private final Set<String> bindErrorMessages = new LinkedHashSet<String>();
	/**
	 * A sorted set of milliseconds, so two failures in the same millisecond are counted as one.
	 */
	private final SortedSet<Long> lastBindTimestamps = new TreeSet<Long>();
	private final AtomicLong numConsecutiveBindErrors = new AtomicLong(0);
	/**
	 * Starts at 0, so the first time the error threshold is reached, the interval check passes at
	 * once.
	 */
	private final AtomicLong lastNotifyTime = new AtomicLong(0); 

	private synchronized void logBindError() {
		this.numConsecutiveBindErrors.incrementAndGet();
		
		this.lastBindTimestamps.add(System.currentTimeMillis());
	}
	
	public synchronized boolean shouldThrottleConnectionAttempts() {
		// With failures at 0 and 10 minutes, a check at 12 minutes sees two and throttles; a check
		// at 16 minutes prunes the first, sees one and does not.
		if (getLastBindTimestamps().size() >= BIND_ERRORS_COUNT_THROTTLE) {
			return true;
		} else {
			return false;
		}
	}
	
	private synchronized Set<String> getBindErrorMessages() {
		if (bindErrorMessages != null) {
			return new LinkedHashSet<String>(bindErrorMessages);
		} else {
			return new LinkedHashSet<String>();
		}
	}
	
	private synchronized SortedSet<Long> getLastBindTimestamps() {
		// Pruning removes stale entries from the stored set itself, and the live set is returned
		// rather than a copy.
		Long cutoff = (System.currentTimeMillis()-BIND_ERRORS_WINDOW);
		
		for (final Iterator<Long> i = lastBindTimestamps.iterator(); i.hasNext();) {
			final Long e = i.next();
			if ((e == null) || (e < cutoff)) {
				i.remove();
			}
		}
		
		return lastBindTimestamps;
	}
	
	public synchronized void logBindError(String message) {
		this.logBindError();
		if (message != null) {
			bindErrorMessages.add(message);
		}
	}
	
	public synchronized void markNotified() {
		this.lastNotifyTime.set(System.currentTimeMillis());
	}
	
	/**
	 * lastNotifyTime is left alone, so a new run of failures within 24 hours of the last notice
	 * does not notify again.
	 */
	public synchronized void reset() {
		numConsecutiveBindErrors.set(0);
		lastBindTimestamps.clear();
		bindErrorMessages.clear();
	}
	
	private synchronized String getProblemDescription() {
		String description = "Directory integration is not functioning correctly. There have been ";
		if (getNumConsecutiveBindErrors() > 0) {
			Set<String> messages = getBindErrorMessages();
			// Only the first message in insertion order is shown, and a repeated message is stored
			// once, e.g. "There have been 3 consecutive failed connections: <first message>."
			description += getNumConsecutiveBindErrors() + " consecutive failed connections" + (messages.isEmpty() ? "" : ": " + messages.iterator().next());
		}
		description += ".";
		return description;
	}
	
	private synchronized long getNumConsecutiveBindErrors() {
		return numConsecutiveBindErrors.get();
	}
	
	public synchronized boolean shouldNotify() {
		if ((getNumConsecutiveBindErrors() >= NUM_CONSECUTIVE_ERRORS_NOTIFY_THRESHOLD) && ((System.currentTimeMillis()-lastNotifyTime.get()) > NOTIFY_INTERVAL)) {
			return true;
		} else {
			return false;			
		}
	}
	
	public synchronized void notifyAdmins() {
		LoggerFactory.getLogger(getClass()).debug("Notifying administrators about " + getNumConsecutiveBindErrors() + " consecutive LDAP connection errors. Description: " + getProblemDescription());

		Messaging.post(Topics.APPLICATION_EVENT_CONFIGURATION_PROBLEM, Topics.APPLICATION_EVENT_CONFIGURATION_PROBLEM_DESCRIPTION, getProblemDescription());
	}

}
