/*
 * Defines a D-Bus interface with dbus-java, so callers hold a proxy and each method call travels
 * over the bus to the object exporting it. Reads cover keyboard macros, per-port and per-desktop
 * settings, privileges per user id, the user id list, display, certificate and system settings,
 * and the log level. Port and desktop settings also have setters. The two nested DBusSignal
 * subclasses are change notifications that carry the complete new port settings or the complete
 * macro map.
 */
package com.cydavik.kxus;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

public interface Config extends DBusInterface
{
    public Map<String, String> get_keyboard_macros();

    /**
     * The 19 tuple slots follow the set_port_settings parameters in order with port_id dropped.
     * Slot 1 is auto_connect_audio, slot 5 is noise_filter, slot 10 is connect_playback_device and
     * slots 11 to 14 are the playback integers. Changing one signature means changing the other,
     * or reads and writes stop lining up.
     */
    public NTuple19<Boolean, String, String, String, Integer, String, String, String, String, Boolean, Integer, Integer, Integer, Integer, Boolean, Integer, Integer, Integer, Integer> get_port_settings(String port_id); 

    public void set_port_settings(String port_id, boolean auto_connect_audio, String preferred_connection_type, String g3_connection_speed, String g3_color_depth, int noise_filter, String g2_connection_speed, String g2_color_depth, String g2_smoothing, String preferred_smartcard_reader, boolean connect_playback_device, int playback_bitrate,  int playback_samplerate, int playback_channels, int playback_bufsize, boolean connect_capture_device, int capture_bitrate,  int capture_samplerate, int capture_channels, int capture_bufsize); 

    public List<String> get_privileges(int user_id);

    public SystemSettings get_system_settings();

    public List<Integer> get_user_ids();

    public String authenticate(String os_user_name, String user_pass);
     
    /**
     * Returns five Strings, the same count and type as the parameters set_desktop_settings takes
     * after desktop_id.
     */
    public Quintuple<String, String, String, String, String> get_desktop_settings(int desktop_id);
    public void set_desktop_settings(int desktop_id, String panel, String location, String width, String offset, String autohide);

    public Pair<Integer, Boolean> get_display_settings();

    public Pair<Boolean, Boolean> get_certificate_settings();
    
    public int get_log_level();

    /**
     * Its fields repeat the set_port_settings parameters one for one, so a listener receives a
     * whole port configuration in one signal.
     */
    public static class port_settings_changed extends DBusSignal
    {
        public final String port_id;
        public final boolean auto_connect_audio;
        public final String preferred_connection_type;
        public final String g3_connection_speed;
        public final String g3_color_depth;
        public final int noise_filter;
        public final String g2_connection_speed;
        public final String g2_color_depth;
        public final String g2_smoothing;
        public final String preferred_smartcard_reader;
        public final boolean connect_playback_device;
        public final int playback_bitrate;
        public final int playback_samplerate;
        public final int playback_channels;
        public final int playback_bufsize;
        public final boolean connect_capture_device;
        public final int capture_bitrate;
        public final int capture_samplerate;
        public final int capture_channels;
        public final int capture_bufsize;

        /**
         * dbus-java builds the signal body from the arguments passed to super after path. Their
         * order must match this parameter list; the field assignments below give receivers named
         * access to the same values.
         */
        public port_settings_changed(String path, String port_id, boolean auto_connect_audio, String preferred_connection_type, String g3_connection_speed, String g3_color_depth, int noise_filter, String g2_connection_speed, String g2_color_depth, String g2_smoothing, String preferred_smartcard_reader, boolean connect_playback_device, int playback_bitrate,  int playback_samplerate, int playback_channels, int playback_bufsize, boolean connect_capture_device, int capture_bitrate,  int capture_samplerate, int capture_channels, int capture_bufsize) throws DBusException
        {
            super(path, port_id, auto_connect_audio, preferred_connection_type, g3_connection_speed, g3_color_depth, noise_filter, g2_connection_speed, g2_color_depth, g2_smoothing, preferred_smartcard_reader, connect_playback_device, playback_bitrate, playback_samplerate, playback_channels, playback_bufsize, connect_capture_device, capture_bitrate, capture_samplerate, capture_channels, capture_bufsize);
            this.port_id = port_id;
            this.auto_connect_audio = auto_connect_audio;
            this.preferred_connection_type = preferred_connection_type;
            this.g3_connection_speed = g3_connection_speed;
            this.g3_color_depth = g3_color_depth;
            this.noise_filter = noise_filter;
            this.g2_connection_speed = g2_connection_speed;
            this.g2_color_depth = g2_color_depth;
            this.g2_smoothing = g2_smoothing;
            this.preferred_smartcard_reader = preferred_smartcard_reader;
            this.connect_playback_device = connect_playback_device;
            this.playback_bitrate = playback_bitrate;
            this.playback_samplerate = playback_samplerate;
            this.playback_channels = playback_channels;
            this.playback_bufsize = playback_bufsize;
            this.connect_capture_device  = connect_capture_device;
            this.capture_bitrate = capture_bitrate;
            this.capture_samplerate = capture_samplerate;
            this.capture_channels = capture_channels;
            this.capture_bufsize = capture_bufsize;
        }
    }

    public static class keyboard_macros_changed extends DBusSignal
    {
        /**
         * The whole map sent with the signal, with the same key and value types that
         * get_keyboard_macros returns.
         */
        public final Map<String, String> macros;

        public keyboard_macros_changed(String path, Map<String, String> macros) throws DBusException
        {
            super(path, macros);
            this.macros = macros;
        }
    }

}
