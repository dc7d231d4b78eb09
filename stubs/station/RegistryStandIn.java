/*
 * Stand-in for the station's com.cydavik.kxus.KvmClientRegistry D-Bus service: prints every call
 * with its arguments and keeps the media connections last set; the window and session commands
 * are not supported.
 */
package station;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.cydavik.kxus.KvmClientRegistry;

/** The exported KvmClientRegistry object. */
final class RegistryStandIn implements KvmClientRegistry {

    /** The names of set_media_connections' parameters, without the leading underscore. */
    private static final String[] MEDIA_NAMES = {
        "audio", "video", "usb", "smartcard", "serial_port"
    };

    private final String path;

    /** The five flags of the last set_media_connections call, in its argument order. */
    private final boolean[] media = new boolean[5];

    RegistryStandIn(String path) {
        this.path = path;
    }

    private static void print(String call) {
        StationStandIn.print("registry: " + call);
    }

    /** Prints the call and refuses it. */
    private static UnsupportedOperationException unsupported(String call) {
        print(call + " -> not supported");
        return new UnsupportedOperationException("not supported");
    }

    @Override
    public void onstart(String sender_id, String port_instance_id) {
        print("onstart(sender_id=" + sender_id + ", port_instance_id=" + port_instance_id + ")");
    }

    @Override
    public void onfocus() {
        print("onfocus()");
    }

    @Override
    public void onclose() {
        print("onclose()");
    }

    @Override
    public void onportchanged(String port_instance_id) {
        print("onportchanged(port_instance_id=" + port_instance_id + ")");
    }

    @Override
    public void onerror(String error) {
        print("onerror(error=" + error + ")");
    }

    @Override
    public void onlogin(int user_id) {
        print("onlogin(user_id=" + user_id + ")");
    }

    @Override
    public void onlogout(int user_id) {
        print("onlogout(user_id=" + user_id + ")");
    }

    @Override
    public void kvm_client_log(int log_level, String message) {
        print("kvm_client_log(log_level=" + log_level + ", message=" + message + ")");
    }

    @Override
    public synchronized void set_media_connections(boolean _audio, boolean _video, boolean _usb,
            boolean _smartcard, boolean _serial_port) {
        boolean[] flags = {_audio, _video, _usb, _smartcard, _serial_port};
        System.arraycopy(flags, 0, media, 0, media.length);
        print("set_media_connections(audio=" + _audio + ", video=" + _video + ", usb=" + _usb
                + ", smartcard=" + _smartcard + ", serial_port=" + _serial_port + ")");
    }

    /** The names of the flags that the last set_media_connections call set to true. */
    @Override
    public synchronized List<String> get_media_connections(int user_id, String port_instance_id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < media.length; i++) {
            if (media[i]) {
                names.add(MEDIA_NAMES[i]);
            }
        }
        print("get_media_connections(user_id=" + user_id + ", port_instance_id="
                + port_instance_id + ") -> " + names);
        return names;
    }

    @Override
    public String get_sender_id(int user_id, String port_instance_id) {
        throw unsupported("get_sender_id(user_id=" + user_id + ", port_instance_id="
                + port_instance_id + ")");
    }

    @Override
    public Map<String, List<String>> get_connected_ports_and_media_connections(int user_id) {
        throw unsupported("get_connected_ports_and_media_connections(user_id=" + user_id + ")");
    }

    @Override
    public String execute_command(String sender_id, int user_id, String command,
            Map<String, String> args) {
        throw unsupported("execute_command(sender_id=" + sender_id + ", user_id=" + user_id
                + ", command=" + command + ", args=" + args + ")");
    }

    @Override
    public void minimize_client_windows() {
        throw unsupported("minimize_client_windows()");
    }

    @Override
    public void unminimize_client_windows() {
        throw unsupported("unminimize_client_windows()");
    }

    @Override
    public void tile_client_windows() {
        throw unsupported("tile_client_windows()");
    }

    @Override
    public void untile_client_windows() {
        throw unsupported("untile_client_windows()");
    }

    @Override
    public void close_client_windows() {
        throw unsupported("close_client_windows()");
    }

    @Override
    public void save_user_session() {
        throw unsupported("save_user_session()");
    }

    @Override
    public void restore_user_session() {
        throw unsupported("restore_user_session()");
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public String getObjectPath() {
        return path;
    }
}
