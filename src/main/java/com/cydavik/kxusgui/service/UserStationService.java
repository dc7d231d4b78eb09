package com.cydavik.kxusgui.service;

import com.cydavik.kxusgui.model.StringPair;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import java.util.List;
import java.util.logging.Level;

/**
 * Service for the user station's ports and per port settings, with listeners to be notified of
 * changes.
 */
public interface UserStationService extends ListenableService<UserStationService.ServiceListenerAdapter> {

	public abstract List<StringPair> getClientId() throws ServiceException;

	public abstract TargetPortSettings getPortSettings(final String value) throws ServiceException;

	void savePortSettings(String portId, TargetPortSettings settings) throws ServiceException;

	public abstract KvmUtils getGlobalSettings() throws ServiceException;

	public abstract Level getDisplay() throws ServiceException;

	/**
	 * Adapter with empty bodies, so a listener overrides only the events it handles.
	 */
	public static class ServiceListenerAdapter implements Listener2 {
		public void onPortsChanged(List<StringPair> ports) {
		}
		public void onTargetPortSettingsChanged(String rPortId, TargetPortSettings settings) {
		}
	}
}
