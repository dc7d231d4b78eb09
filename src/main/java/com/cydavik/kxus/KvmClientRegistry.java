/*
 * Declares a D-Bus interface, through dbus-java, that clients report to. It covers lifecycle
 * callbacks for start, focus, close, port change and error, and login and logout by user id. It
 * also handles media connection queries, command execution, logging, and actions over all client
 * windows.
 */
package com.cydavik.kxus;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

public interface KvmClientRegistry extends DBusInterface
{
    public void onstart(String sender_id, String port_instance_id);
    
    public void onfocus();
    
    public void onclose();
    
    public void onportchanged(String port_instance_id);
    
    public void onerror(String error);

    public void onlogin(int user_id);
    public void onlogout(int user_id);

    public String get_sender_id(int user_id, String port_instance_id);
    public void set_media_connections(boolean _audio, boolean _video, boolean _usb, boolean _smartcard, boolean _serial_port);
    public List<String> get_media_connections(int user_id, String port_instance_id);
    public Map<String, List<String>> get_connected_ports_and_media_connections(int user_id);
    
    public String execute_command(String sender_id, int user_id, String command, Map<String, String> args);
    public void kvm_client_log(int log_level, String message);

    public void minimize_client_windows ();
    public void unminimize_client_windows ();
    public void tile_client_windows ();
    public void untile_client_windows ();
    public void close_client_windows ();
    public void save_user_session ();
    public void restore_user_session ();

    /**
     * Carries no arguments beyond the object path, so the signal itself is the whole message.
     */
    public static class reregister_client extends DBusSignal
    {
        public reregister_client(String path) throws DBusException
        {
            super(path);
        }
    }
}
