package com.cydavik.kxusgui.service;

/**
 * A service that can have listeners that get notified of events.
 *
 * @param <L> The listener the service can notify.
 */
public interface ListenableService<L extends Listener2> extends Disposable {

	/**
	 * Base contract for services that support listeners. disconnect comes from Disposable.
	 */
	public abstract void exitProcess() throws ServiceException;

	void addListener(L listener);

	/**
	 * Replaces every registered listener with this one.
	 */
	void setListener(L listener);

	void getFocusedWindow();

}
