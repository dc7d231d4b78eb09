/*
 * Outgoing calls to the KVM service, each able to fail with ServiceException; listeners registered
 * through ListenableService receive reregisterClient.
 */
package com.cydavik.kxusgui.service;

import java.util.logging.Level;

/**
 * Interface to the KVM service.
 *
 */
public interface KvmService extends ListenableService<KvmService.KvmServiceListener> {

	void sendStart(final String portId, final String senderId) throws ServiceException;

	void sendFocus() throws ServiceException;
	void sendClose() throws ServiceException;
	void sendPortChanged(String portId) throws ServiceException;
	void sendError(String error) throws ServiceException;
	void setMediaConnections(boolean drives, boolean smartCard, boolean playback, boolean capture,
			boolean remoteIso) throws ServiceException;
	/**
	 * The DBus log handler in LogConfigurator sends each formatted record here and ignores a
	 * ServiceException.
	 */
	void log(Level level, String message) throws ServiceException;

	public interface KvmServiceListener extends ServiceListener {
		void reregisterClient();
	}
}
