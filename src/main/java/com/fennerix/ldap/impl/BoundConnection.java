/*
 * Holds an LDAP network connection with its bind response and closes it after 15 minutes without a
 * search. The constructor, and each search on a live connection, call startConnectionTimer, which
 * cancels any pending idle task and schedules a new one, so the countdown restarts with use. When
 * the task fires it calls disconnect, which cancels the timer, marks the object disposed and
 * closes the connection. After that, search returns null.
 */
package com.fennerix.ldap.impl;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.log4j.Logger;

public class BoundConnection {
	private LdapNetworkConnection connection = null;
	private BindResponse authResponse = null;

	/** The 'idle timeout' task and timer. The connection gets disposed after a defined period without usage. */
	private TimerTask connectionTimeoutTask;
	private Timer connectionTimer;
	/**
	 * Set only in close and never reset, so after the timeout or disconnect has run, search keeps
	 * returning null.
	 */
	private boolean disposed = false;
	private final int idleTimeoutMinutes = 15;

	public BoundConnection(final LdapNetworkConnection connection, final BindResponse authResponse) {
		this.connection = connection;
		this.authResponse = authResponse;
		startConnectionTimer();
	}

	public Entry getRootDse() throws LdapException {
		// "+" asks for the operational attributes and "*" for all user attributes.
		return connection != null ? connection.getRootDse("+", "*") : null;
	}

	private void close() throws IOException {
		if (connectionTimeoutTask != null) {
			connectionTimeoutTask.cancel();
			connectionTimeoutTask = null;
		}
		if (connectionTimer != null) {
			// Cancelling the Timer ends its background thread.
			connectionTimer.cancel();
		}
		disposed = true;
		if (connection != null) {
			connection.close();
		}
		Logger.getLogger(getClass()).debug("Disconnected from LDAP Service");
	}

	public synchronized void disconnect() {
		try {
			close();
		} catch (final IOException e) {
			Logger.getLogger(getClass()).warn("Failed to disconnect from LDAP Service: " + e.getMessage(), e);
		}
	}

	public BindResponse getAuthResponse() {
		return authResponse;
	}

	public LdapNetworkConnection getConnection() {
		return connection;
	}

	public boolean isAuthenticated() {
		if (connection != null && connection.isAuthenticated()) {
			return true;
		}
		return false;
	}

	public boolean isConnected() {
		if (connection != null && connection.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Both this method and disconnect lock this object, so the idle task cannot close the
	 * connection between the disposed check and the search.
	 */
	public synchronized SearchCursor search(final SearchRequest req) throws LdapException {
		if (!disposed && connection != null) {
			startConnectionTimer();
			return connection.search(req);
		}
		return null;
	}

	private synchronized void startConnectionTimer() {
		if (connectionTimer == null) {
			connectionTimer = new Timer();
		}
		if (connectionTimeoutTask != null) {
			connectionTimeoutTask.cancel();
			connectionTimeoutTask = null;
		}
		connectionTimeoutTask = new TimerTask() {
			@Override
			public void run() {
				Logger.getLogger(getClass()).debug("Closing Directory Service connection after being idle for " + idleTimeoutMinutes + " minutes");
				disconnect();
			}
		};
		// The delay is in milliseconds: 1000 * 60 * 15 = 900,000. The long literal keeps the
		// product in long arithmetic.
		connectionTimer.schedule(connectionTimeoutTask, 1000l * 60 * idleTimeoutMinutes);
	}
}
