/*
 * Reads and writes the kxus configuration service over D-Bus and turns its replies into the GUI's
 * model types. Each public method first calls connect(), which opens the connection and stub on
 * first use and registers the signal handlers once, then makes one remote call and converts its
 * result. Any failure, including a cast that does not match the remote types, is rethrown as a
 * ServiceException. The two signal handlers build the same model objects from change signals and
 * hand them to every registered listener on the dispatch thread.
 */
package com.cydavik.kxusgui.dbus;

import com.cydavik.kxus.Config;
import com.cydavik.kxus.NTuple19;
import com.cydavik.kxus.Pair;
import com.cydavik.kxusgui.model.StringPair;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.service.ServiceException;
import com.cydavik.kxusgui.service.UserStationService;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusSigHandler;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * D-Bus client for the kxus configuration service.
 */
class ConfigClient extends DBusListenerProxy<Config,
			UserStationService.ServiceListenerAdapter>
		implements UserStationService {

	/**
	 * Every instance addresses the same fixed bus name and object path; the bus type passed here
	 * is not used by the superclass, which always connects with bus type 0.
	 */
	public ConfigClient() {
		super(DBusConnection.SYSTEM, "com.cydavik.kxus.config", "/com/cydavik/kxus/Config/0", Config.class);
	}
	

	@Override
	public final List<StringPair> getKeyboardMacros() throws ServiceException {
		try {
			connect();
			// Each map entry becomes one StringPair with the key first; an empty map gives an
			// empty list, and the list order is the map's iteration order.
			Map<String, String> macros = remoteObject.get_keyboard_macros();
			List<StringPair> entries = new ArrayList<>();
	        for (Iterator<Map.Entry<String, String>> i = macros.entrySet()
	                .iterator(); i.hasNext();) {
	            Map.Entry<String, String> macro = i.next();
	            entries.add(new StringPair(macro.getKey(), macro.getValue()));
	        }
			return entries;
		}
		catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}
	
	@Override
	public final TargetPortSettings getPortSettings(String portId) throws ServiceException {
		try {
			connect();
			// The 19 tuple fields are cast by position, a to s, into the constructor's parameters;
			// if the service sends another type in any slot, the ClassCastException is caught
			// below and surfaces as a ServiceException.
			NTuple19 settings = remoteObject.get_port_settings(portId);
			return new TargetPortSettings(
					(Boolean) settings.a,
					(String) settings.b,
					(String) settings.c,
					(String) settings.d,
					(Integer) settings.e,
					(String) settings.f,
					(String) settings.g,
					(String) settings.h,
					(String) settings.i,
					(Boolean) settings.j,
					(Integer) settings.k,
					(Integer) settings.l,
					(Integer) settings.m,
					(Integer) settings.n,
					(Boolean) settings.o,
					(Integer) settings.p,
					(Integer) settings.q,
					(Integer) settings.r,
					(Integer) settings.s
					);
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}
	
	@Override
	public final void savePortSettings(String portId, TargetPortSettings settings) throws ServiceException {
		try {
			connect();
			// Arguments go out in the same positional order that getPortSettings reads them back,
			// so both methods must change together if a field is added or moved.
			remoteObject.set_port_settings(portId,
					settings.isAudioAutoConnect(),
					settings.getVideoOptimizationName(),
					settings.getCompressionName(),
					settings.getColorModeName(),
					settings.getVideoLevel(), 
					settings.getLegacyCompressionName(),
					settings.getLegacyColorModeName(),
					settings.getNoiseFilterName(),
					settings.getPreferredReader(),
					settings.isPlaybackEnabled(),
					settings.getPlaybackSampleSizeInBits(),
					settings.getPlaybackSampleRate(),
					settings.getPlaybackChannels(),
					settings.getPlaybackBuffer(),
					settings.isCaptureEnabled(),
					settings.getCaptureSampleSizeInBits(),
					settings.getCaptureSampleRate(),
					settings.getCaptureChannels(),
					settings.getCaptureBuffer()
					);
			
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}	

	
	@Override
	public final KvmUtils getCertificateSettings() throws ServiceException {
		try {
			connect();
			// Both tuple fields are cast to Boolean and passed in order a, b.
			Pair settings = remoteObject.get_certificate_settings();
			return new KvmUtils((Boolean) settings.a, 
		    		(Boolean) settings.b);
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}
	
	@Override
	public final Level getLogLevel() throws ServiceException {
    	try {
			connect();
			// The remote level is a number: 0 gives FINEST, 1 INFO, 2 WARNING, and both 3 and 4
			// give SEVERE; any other value, such as -1 or 7, falls back to INFO.
			switch (remoteObject.get_log_level())
			{
			case 0: return Level.FINEST;
			case 1: return Level.INFO;
			case 2: return Level.WARNING;
			case 3: return Level.SEVERE;
			case 4: return Level.SEVERE;
			default: return Level.INFO;
			}
		}
		catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}


	/**
	 * Called by connect() only when the remote object is first obtained, so each handler is
	 * registered once per proxy; addSignalHandler makes both handlers run on the dispatch thread.
	 */
	@Override
	protected final void registerSignalHandlers() throws DBusException {
		addSignalHandler(Config.keyboard_macros_changed.class, 
				new DBusSigHandler<Config.keyboard_macros_changed>() {
					@Override public void handle(Config.keyboard_macros_changed signal) {
						List<StringPair> entries = new ArrayList<>();
						// The map key holds the VK codes and the value holds the label, the same
						// pairing as in getKeyboardMacros().
						for (Iterator<Map.Entry<String, String>> i = signal.macros.entrySet()
								.iterator(); i.hasNext();) {
							Map.Entry<String, String> macro = i.next();
							String vkcodes = macro.getKey(), label = macro.getValue();
							entries.add(new StringPair(vkcodes, label));
						}
                        // getListeners() returns a copy, so a listener that adds or clears
                        // listeners during its callback does not disturb this loop.
                        for (UserStationService.ServiceListenerAdapter listener: getListeners())
                            listener.onKeyboardMacrosChanged(entries);
					}
				});

		addSignalHandler(Config.port_settings_changed.class,
	            new DBusSigHandler<Config.port_settings_changed>() {
	                @Override public void handle(Config.port_settings_changed signal)  {

							// Argument order follows the TargetPortSettings constructor used in
							// getPortSettings(String).
							TargetPortSettings settings_snapshot = new TargetPortSettings(
									signal.auto_connect_audio,
									signal.preferred_connection_type,
									signal.g3_connection_speed,
									signal.g3_color_depth,
									signal.noise_filter,
									signal.g2_connection_speed,
									signal.g2_color_depth,
									signal.g2_smoothing,
									signal.preferred_smartcard_reader,

									signal.connect_playback_device,
									signal.playback_bitrate,
									signal.playback_samplerate,
									signal.playback_channels,
									signal.playback_bufsize,
									signal.connect_capture_device,
									signal.capture_bitrate,
									signal.capture_samplerate,
									signal.capture_channels,
									signal.capture_bufsize
									);

	    		            // Every listener receives the same settings object together with the
	    		            // port id taken from the signal.
	    		            for (UserStationService.ServiceListenerAdapter listener: getListeners())
	    		            	listener.onTargetPortSettingsChanged(signal.port_id, settings_snapshot);
	                }
	
	            });
	}


}
