package com.cydavik.kxusgui.service;

/**
 * A service that can have listeners that get notified of events.
 *
 * @param <L> The listener the service can notify.
 */
public interface ListenableService<L extends ServiceListener> extends Disposable {

	/**
	 * Checks that the service can be reached. disconnect comes from Disposable.
	 */
	public abstract void checkAvailable() throws ServiceException;

	void addListener(L listener);

	/**
	 * Replaces every registered listener with this one.
	 */
	void setListener(L listener);

	void removeListeners();

}
