/*
 * Callback through which NetworkStateMonitor reports a connectivity change.
 */
package com.vellelio.budgetplaces;

public interface NetworkStateListener {
	public void networkStateChanged(Boolean connected);
}
