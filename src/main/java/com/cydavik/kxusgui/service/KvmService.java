package com.cydavik.kxusgui.service;

import java.util.logging.Level;

/**
 * Interface to the KVM service.
 *
 */
public interface KvmService extends ListenableService<KvmService.KvmServiceListener> {

	/**
	 * Operations of the KVM service. Most of them report service failures through
	 * ServiceException.
	 */
	void sendStart(final String url, final String token) throws ServiceException;

	void connect2() throws ServiceException;
	void disconnect2() throws ServiceException;
	void sendPortChanged(String portId) throws ServiceException;
	void sendText(String text) throws ServiceException;
	void setInputOptions(boolean relativeMouse, boolean scalingEnabled,
			boolean synchronizeCapsLock, boolean synchronizeScrollLock,
			boolean synchronizeNumLock) throws ServiceException;
	/**
	 * LogConfigurator forwards every log record through this call.
	 */
	void log2(Level level, String message) throws ServiceException;

	public interface KvmServiceListener extends Listener2 {
		void reregisterClient();
	}
}
