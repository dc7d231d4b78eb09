/*
 * Reads per-port settings, keyboard macros, certificate settings and the log level, saves port
 * settings, and reports macro and port-setting changes to a single listener type.
 */
package com.cydavik.kxusgui.service;

import com.cydavik.kxusgui.model.StringPair;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import java.util.List;
import java.util.logging.Level;

public interface UserStationService extends ListenableService<UserStationService.ServiceListenerAdapter> {

	public abstract List<StringPair> getKeyboardMacros() throws ServiceException;

	public abstract TargetPortSettings getPortSettings(final String portId) throws ServiceException;

	void savePortSettings(String portId, TargetPortSettings settings) throws ServiceException;

	public abstract KvmUtils getCertificateSettings() throws ServiceException;

	public abstract Level getLogLevel() throws ServiceException;

	/**
	 * Every callback is empty, so a listener subclass overrides only the events it needs.
	 */
	public static class ServiceListenerAdapter implements ServiceListener {
		public void onKeyboardMacrosChanged(List<StringPair> macros) {
		}
		public void onTargetPortSettingsChanged(String portId, TargetPortSettings settings) {
		}
	}
}
