/*
 * Stand-in for the station's com.cydavik.kxus.Config D-Bus service: port settings kept in memory,
 * keyboard macros, log level and certificate settings read from a properties file that is
 * re-read (and announced with keyboard_macros_changed) whenever it changes.
 */
package station;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

import com.cydavik.kxus.Config;
import com.cydavik.kxus.NTuple19;
import com.cydavik.kxus.Pair;
import com.cydavik.kxus.Quintuple;
import com.cydavik.kxus.SystemSettings;

/** The exported Config object. */
final class ConfigStandIn implements Config {

    private static final String MACRO_PREFIX = "macro.";

    private final DBusConnection bus;
    private final String path;
    private final File settingsFile;

    /** Settings per port id, as given to set_port_settings. */
    private final Map<String, NTuple19<Boolean, String, String, String, Integer, String, String,
            String, String, Boolean, Integer, Integer, Integer, Integer, Boolean, Integer, Integer,
            Integer, Integer>> ports = new ConcurrentHashMap<>();

    // Read from the settings file; replaced as a whole on every re-read.
    private volatile Map<String, String> macros = new LinkedHashMap<>();
    private volatile int logLevel = 1;
    private volatile boolean certificateCustom = false;
    private volatile boolean certificateCheck = false;

    ConfigStandIn(DBusConnection bus, String path, File settingsFile) {
        this.bus = bus;
        this.path = path;
        this.settingsFile = settingsFile;
        readSettings();
    }

    /**
     * Reads the settings file: log_level (0-4, default 1), certificate_custom and
     * certificate_check (default false), and one macro.&lt;key codes&gt;=&lt;label&gt; per macro.
     * A missing or unreadable file gives the defaults and no macros.
     */
    private void readSettings() {
        Properties p = new Properties();
        String source = "read " + settingsFile;
        try (InputStream in = Files.newInputStream(settingsFile.toPath())) {
            p.load(in);
        } catch (IOException e) {
            source = "cannot read " + settingsFile + " (" + e + "), using defaults";
        }
        // Macros in label order, as a menu would list them.
        List<String> keys = new ArrayList<>(p.stringPropertyNames());
        keys.removeIf(key -> !key.startsWith(MACRO_PREFIX) || key.equals(MACRO_PREFIX));
        keys.sort((x, y) -> p.getProperty(x).trim().compareTo(p.getProperty(y).trim()));
        Map<String, String> read = new LinkedHashMap<>();
        for (String key : keys) {
            read.put(key.substring(MACRO_PREFIX.length()), p.getProperty(key).trim());
        }
        int level = 1;
        String levelText = p.getProperty("log_level", "1").trim();
        if (levelText.matches("[0-4]")) {
            level = Integer.parseInt(levelText);
        } else {
            StationStandIn.print("config: bad log_level '" + levelText + "', using 1");
        }
        macros = read;
        logLevel = level;
        certificateCustom = Boolean.parseBoolean(p.getProperty("certificate_custom", "").trim());
        certificateCheck = Boolean.parseBoolean(p.getProperty("certificate_check", "").trim());
        StationStandIn.print("config: " + source + ": log_level=" + logLevel
                + " certificate_custom=" + certificateCustom + " certificate_check="
                + certificateCheck + " macros=" + read);
    }

    /**
     * Starts a daemon thread that checks the settings file's modification time once a second and,
     * when it changed, re-reads the file and sends keyboard_macros_changed with the new macros.
     */
    void watchSettings() {
        Thread watcher = new Thread(() -> {
            FileTime seen = modified();
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                FileTime now = modified();
                if (now == null ? seen == null : now.equals(seen)) {
                    continue;
                }
                seen = now;
                StationStandIn.print("config: " + settingsFile + " changed, re-reading it");
                readSettings();
                try {
                    bus.sendSignal(new Config.keyboard_macros_changed(path, macros));
                    StationStandIn.print("config: sent keyboard_macros_changed(" + macros + ")");
                } catch (DBusException e) {
                    StationStandIn.print("config: cannot send keyboard_macros_changed: " + e);
                }
            }
        }, "settings-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The settings file's modification time, or null if it can't be read. */
    private FileTime modified() {
        try {
            return Files.getLastModifiedTime(settingsFile.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Map<String, String> get_keyboard_macros() {
        Map<String, String> result = macros;
        StationStandIn.print("config: get_keyboard_macros() -> " + result);
        return result;
    }

    @Override
    public NTuple19<Boolean, String, String, String, Integer, String, String, String, String,
            Boolean, Integer, Integer, Integer, Integer, Boolean, Integer, Integer, Integer,
            Integer> get_port_settings(String port_id) {
        var stored = ports.get(port_id);
        var result = stored != null ? stored
                : new NTuple19<>(false, "", "", "", -1, "", "", "", "", false, 16, 44100, 2, 0,
                        false, 16, 44100, 1, 0);
        StationStandIn.print("config: get_port_settings(port_id=" + port_id + ") -> "
                + (stored != null ? "stored " : "defaults ") + text(result));
        return result;
    }

    @Override
    public void set_port_settings(String port_id, boolean auto_connect_audio,
            String preferred_connection_type, String g3_connection_speed, String g3_color_depth,
            int noise_filter, String g2_connection_speed, String g2_color_depth,
            String g2_smoothing, String preferred_smartcard_reader,
            boolean connect_playback_device, int playback_bitrate, int playback_samplerate,
            int playback_channels, int playback_bufsize, boolean connect_capture_device,
            int capture_bitrate, int capture_samplerate, int capture_channels,
            int capture_bufsize) {
        var settings = new NTuple19<>(auto_connect_audio, preferred_connection_type,
                g3_connection_speed, g3_color_depth, noise_filter, g2_connection_speed,
                g2_color_depth, g2_smoothing, preferred_smartcard_reader, connect_playback_device,
                playback_bitrate, playback_samplerate, playback_channels, playback_bufsize,
                connect_capture_device, capture_bitrate, capture_samplerate, capture_channels,
                capture_bufsize);
        ports.put(port_id, settings);
        StationStandIn.print("config: set_port_settings(port_id=" + port_id + ", "
                + text(settings) + ")");
        try {
            bus.sendSignal(new Config.port_settings_changed(path, port_id, auto_connect_audio,
                    preferred_connection_type, g3_connection_speed, g3_color_depth, noise_filter,
                    g2_connection_speed, g2_color_depth, g2_smoothing, preferred_smartcard_reader,
                    connect_playback_device, playback_bitrate, playback_samplerate,
                    playback_channels, playback_bufsize, connect_capture_device, capture_bitrate,
                    capture_samplerate, capture_channels, capture_bufsize));
            StationStandIn.print("config: sent port_settings_changed(port_id=" + port_id + ")");
        } catch (DBusException e) {
            StationStandIn.print("config: cannot send port_settings_changed: " + e);
        }
    }

    /** The 19 values as "[a, b, ...]", strings quoted. */
    private static String text(
            NTuple19<?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?> t) {
        Object[] values = {t.a, t.b, t.c, t.d, t.e, t.f, t.g, t.h, t.i, t.j, t.k, t.l, t.m, t.n,
                t.o, t.p, t.q, t.r, t.s};
        StringBuilder sb = new StringBuilder("[");
        for (Object v : values) {
            sb.append(sb.length() > 1 ? ", " : "");
            sb.append(v instanceof String ? "\"" + v + "\"" : String.valueOf(v));
        }
        return sb.append(']').toString();
    }

    @Override
    public Pair<Boolean, Boolean> get_certificate_settings() {
        Pair<Boolean, Boolean> result = new Pair<>(certificateCustom, certificateCheck);
        StationStandIn.print("config: get_certificate_settings() -> (" + result.a + ", "
                + result.b + ")");
        return result;
    }

    @Override
    public int get_log_level() {
        int result = logLevel;
        StationStandIn.print("config: get_log_level() -> " + result);
        return result;
    }

    /** Prints the call and refuses it. */
    private static UnsupportedOperationException unsupported(String call) {
        StationStandIn.print("config: " + call + " -> not supported");
        return new UnsupportedOperationException("not supported");
    }

    @Override
    public List<String> get_privileges(int user_id) {
        throw unsupported("get_privileges(user_id=" + user_id + ")");
    }

    @Override
    public SystemSettings get_system_settings() {
        throw unsupported("get_system_settings()");
    }

    @Override
    public List<Integer> get_user_ids() {
        throw unsupported("get_user_ids()");
    }

    @Override
    public String authenticate(String os_user_name, String user_pass) {
        throw unsupported("authenticate(os_user_name=" + os_user_name + ", user_pass=***)");
    }

    @Override
    public Quintuple<String, String, String, String, String> get_desktop_settings(int desktop_id) {
        throw unsupported("get_desktop_settings(desktop_id=" + desktop_id + ")");
    }

    @Override
    public void set_desktop_settings(int desktop_id, String panel, String location, String width,
            String offset, String autohide) {
        throw unsupported("set_desktop_settings(desktop_id=" + desktop_id + ", panel=" + panel
                + ", location=" + location + ", width=" + width + ", offset=" + offset
                + ", autohide=" + autohide + ")");
    }

    @Override
    public Pair<Integer, Boolean> get_display_settings() {
        throw unsupported("get_display_settings()");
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
