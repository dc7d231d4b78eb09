/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore). It opens a plain TCP connection to
 * the KVM device stand-in, logs in with "LOGIN <portId> <credential kind>", and on the device's
 * "OK <width>x<height>" fires what a session start fires: session opened, the desktop size, the
 * port list, the mouse modes, the virtual-media configuration and the "video mode initiated"
 * notification. Every command a job sends to the target goes to the device as one text line, and
 * a "NOTIFY <code> <severity>" line from the device reaches the notification listeners. The
 * settings the client reads back (mouse mode, video settings, single cursor) are kept here. No
 * video is decoded: the canvas shows a blank desktop of the reported size.
 */
package nn.pp.rccore;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.common.DeviceConnection;
import nn.pp.common.Event2;
import nn.pp.common.UiThread;

public class RcCore {

    /** Notification code of a session whose video mode has been initiated. */
    public static final int VIDEO_MODE_INITIATED = 302120971;

    public enum MouseMode { STANDARD, ABSOLUTE, AUTOMATIC }

    public enum VideoOptimization { TEXT, VIDEO }

    public enum Compression { LOSSLESS, JPEG_HIGH, JPEG_MEDIUM, JPEG_LOW }

    public enum ColorMode { COLOR_24BIT, COLOR_15BIT, COLOR_8BIT, GRAYSCALE }

    public enum NoiseFilter { OFF, LOW, MEDIUM, HIGH }

    private static final String CONNECTION = "connection";
    private static final String NOTIFICATION = "notification";
    private static final String DISPLAY = "display";
    private static final String TARGET_PORT = "targetPort";
    private static final String MOUSE_MODE = "mouseMode";
    private static final String MEDIA = "media";
    private static final String SERVER_MESSAGE = "serverMessage";
    private static final String PROFILES = "profiles";
    private static final String VIDEO = "video";

    protected final Logger logger;
    private final Map<String, List<ProfileListener>> listeners = new HashMap<String, List<ProfileListener>>();
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    private final VideoSettings videoSettings = new VideoSettings();
    private volatile DeviceConnection link;
    private String portId;
    private String userName;
    private int sessionId;
    private Dimension desktopSize = new Dimension(640, 480);
    private Dimension viewportSize;
    private MouseMode mouseMode = MouseMode.ABSOLUTE;
    private boolean singleCursor;
    private boolean singleCursorGrabbed;
    private Locale keyboardLocale;
    private String message;
    private Runnable repaint;

    protected RcCore(Logger logger) {
        this.logger = logger;
        services.put(KeyboardService.class, new KeyboardService(this));
        services.put(MouseService.class, new MouseService(this));
        services.put(VideoService.class, new VideoService(this));
        services.put(SingleCursorService.class, new SingleCursorService(this));
        services.put(DisplayService.class, new DisplayService(this));
        services.put(SslService.class, new SslService());
        services.put(AudioService.class, new AudioService(this));
        services.put(VideoSettingsCache.class, new VideoSettingsCache(this));
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    // ---- listeners ----------------------------------------------------------

    private List<ProfileListener> list(String name) {
        synchronized (listeners) {
            return listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<ProfileListener>());
        }
    }

    final void fire(String name, Consumer<ProfileListener> event) {
        for (ProfileListener listener : list(name)) {
            UiThread.run(() -> event.accept(listener));
        }
    }

    public void addServerMessageListener(ProfileListener l, int mask) { list(SERVER_MESSAGE).add(l); }
    public void removeServerMessageListener(ProfileListener l) { list(SERVER_MESSAGE).remove(l); }
    public void addConnectionListener(ProfileListener l) { list(CONNECTION).add(l); }
    public void removeConnectionListener(ProfileListener l) { list(CONNECTION).remove(l); }
    public void addDisplayListener(ProfileListener l, int mask) { list(DISPLAY).add(l); }
    public void removeDisplayListener(ProfileListener l) { list(DISPLAY).remove(l); }
    public void addTargetPortListener(ProfileListener l, int mask) { list(TARGET_PORT).add(l); }
    public void removeTargetPortListener(ProfileListener l) { list(TARGET_PORT).remove(l); }
    public void addNotificationListener(ProfileListener l) { list(NOTIFICATION).add(l); }
    public void removeNotificationListener(ProfileListener l) { list(NOTIFICATION).remove(l); }
    public void addMouseModeListener(ProfileListener l, int mask) { list(MOUSE_MODE).add(l); }
    public void removeMouseModeListener(ProfileListener l) { list(MOUSE_MODE).remove(l); }
    public void addMediaListener(ProfileListener l, int mask) { list(MEDIA).add(l); }
    public void removeMediaListener(ProfileListener l) { list(MEDIA).remove(l); }

    /**
     * Profile (mask 4) and video settings (mask 8) listeners.
     */
    public void addListener(ProfileListener l, int mask) {
        if ((mask & 4) != 0) {
            list(PROFILES).add(l);
        }
        if ((mask & 8) != 0) {
            list(VIDEO).add(l);
        }
    }

    public void removeListener(ProfileListener l) {
        list(PROFILES).remove(l);
        list(VIDEO).remove(l);
    }

    final void addServiceListener(String service, ProfileListener l) { list(service).add(l); }
    final void removeServiceListener(String service, ProfileListener l) { list(service).remove(l); }

    // ---- connection ---------------------------------------------------------

    public void connect(String host, int port, boolean ssl, String portId, String user, String password) throws IOException {
        userName = user;
        open(host, port, portId, "password");
    }

    public void connectWithToken(String host, int port, boolean ssl, String portId, String token) throws IOException {
        userName = null;
        open(host, port, portId, "token");
    }

    public void connectWithSession(String host, int port, boolean ssl, String portId, String sessionId, String unused1, String unused2) throws IOException {
        userName = null;
        open(host, port, portId, "session");
    }

    private void open(String host, int port, String portId, String kind) throws IOException {
        final DeviceConnection connection = new DeviceConnection(host, port, "LOGIN " + portId + " " + kind, this::lost);
        link = connection;
        connection.setNotificationHandler(line -> {
            String[] words = line.split(" ");
            final Event2 event = new Event2(Integer.parseInt(words[0]), Integer.parseInt(words[1]));
            fire(NOTIFICATION, l -> l.onNotification(event));
        });
        this.portId = portId;
        sessionId = connection.hashCode() & 0x7FFF;
        String[] size = connection.getFirstReply().substring(3).trim().split("x");
        desktopSize = new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1].split(" ")[0]));
        startSession();
    }

    private void startSession() throws IOException {
        final Dimension size = desktopSize;
        final List<TargetPort> ports = Collections.singletonList((TargetPort) new SimpleTargetPort(portId, portId, "Port " + portId,
                TargetPort.AccessLevel.CONTROL, TargetPort.WriteLevel.READWRITE, false));
        final VmConfigInfo vmConfig = new VmConfigInfo(parseInts(request("VM CONFIG")));
        if (keyboardLocale != null) {
            setKeyboardLocale(keyboardLocale);
        }
        fire(CONNECTION, l -> l.sessionOpened());
        fire(DISPLAY, l -> l.desktopSizeChanged(size));
        fire(DISPLAY, l -> l.scalingAvailable(true));
        fire(TARGET_PORT, l -> l.portsChanged(ports));
        fire(TARGET_PORT, l -> l.usersChanged(getUserList()));
        fire(MOUSE_MODE, l -> l.mouseModeSupportChanged(true));
        fire(MOUSE_MODE, l -> l.mouseModesChanged(Arrays.asList(MouseMode.values())));
        fire(MOUSE_MODE, l -> l.mouseModeChanged(mouseMode));
        fire(MOUSE_MODE, l -> l.singleCursorAvailable(true));
        fire(MOUSE_MODE, l -> l.mouseSyncAvailable(true));
        fire(MEDIA, l -> l.vmAvailabilityChanged(true));
        fire(MEDIA, l -> l.usbAvailabilityChanged(true));
        fire(MEDIA, l -> l.vmStatusChanged(vmConfig));
        fire(NOTIFICATION, l -> l.onNotification(new Event2(VIDEO_MODE_INITIATED, Event2.INFO)));
        repaint();
    }

    private void lost() {
        link = null;
        fire(CONNECTION, l -> l.sessionClosed(new IOException("Connection closed by the device")));
    }

    public void switchPort(int index, String portId) throws IOException {
        request("SWITCH " + portId);
        this.portId = portId;
        startSession();
    }

    /**
     * Logs out and closes the connection; no session-closed event follows a close from this side.
     */
    public void disconnect() {
        DeviceConnection connection = link;
        link = null;
        if (connection != null) {
            try {
                connection.request("LOGOUT");
            } catch (IOException e) {
                logger.log(Level.FINE, "Device gone before logout", e);
            }
            connection.close();
        }
        singleCursor = false;
        singleCursorGrabbed = false;
    }

    public void dispose() {
        disconnect();
    }

    /**
     * Sends one line to the device and returns its answer without the leading "OK".
     */
    final String request(String line) throws IOException {
        DeviceConnection connection = link;
        if (connection == null) {
            throw new IOException("Not connected to the target");
        }
        String reply = connection.request(line);
        if (!reply.startsWith("OK")) {
            throw new IOException("Device answered " + reply + " to " + line);
        }
        return reply.substring(2).trim();
    }

    /**
     * Sends a command whose failure the user sees as a notification with the given code.
     */
    final boolean command(String line, int failureCode) {
        try {
            request(line);
            return true;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Command failed: " + line, e);
            fire(NOTIFICATION, l -> l.onNotification(new Event2(failureCode, Event2.ERROR)));
            return false;
        }
    }

    final boolean isConnected() {
        return link != null;
    }

    private static int[] parseInts(String text) {
        String[] parts = text.trim().split("\\s+");
        int[] values = new int[text.trim().isEmpty() ? 0 : parts.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    public int getSessionId() {
        return sessionId;
    }

    public UserList getUserList() {
        List<String> users = new ArrayList<String>();
        if (link != null && userName != null) {
            users.add(userName);
        }
        return new UserList(users);
    }

    // ---- display ------------------------------------------------------------

    public Dimension getDesktopSize() {
        return desktopSize;
    }

    public void setViewportSize(Dimension size) {
        viewportSize = size;
        repaint();
    }

    /**
     * Shows a message over the desktop; null removes it. The time and modality are kept by the
     * canvas only as the text.
     */
    public void showMessage(String text, int millis, boolean modal) {
        message = text;
        repaint();
    }

    /** The message shown over the desktop, or null. */
    public String getMessage() {
        return message;
    }

    /** Runs when the picture changes, so the canvas can redraw. */
    public void setRepaintListener(Runnable listener) {
        repaint = listener;
    }

    private void repaint() {
        Runnable listener = repaint;
        if (listener != null) {
            UiThread.run(listener);
        }
    }

    // ---- mouse --------------------------------------------------------------

    public void setSingleCursor(boolean enabled) {
        if (command("MOUSE SINGLE " + (enabled ? "ON" : "OFF"), 10001)) {
            singleCursor = enabled;
        }
    }

    public boolean isSingleCursorEnabled() {
        return singleCursor;
    }

    public void setMouseGrab(boolean grab) {
        singleCursorGrabbed = grab && singleCursor;
    }

    final boolean isSingleCursorGrabbed() {
        return singleCursorGrabbed;
    }

    final void releaseSingleCursor() {
        singleCursorGrabbed = false;
    }

    public boolean isMouseModeSelectable() {
        return isConnected();
    }

    final void setMouseMode(MouseMode mode) {
        if (command("MOUSE MODE " + mode, 10001)) {
            mouseMode = mode;
            fire(MOUSE_MODE, l -> l.mouseModeChanged(mode));
        }
    }

    final void synchronizeMouse() {
        if (command("MOUSE SYNC", 10001)) {
            fire(MOUSE_MODE, l -> l.mouseSyncedChanged(true));
        }
    }

    // ---- keyboard and power -------------------------------------------------

    /**
     * The profile's key code for a key; this engine sends the key codes as they are.
     */
    public int mapKeyCode(int keyCode, int keySym, int usbCode) {
        return keyCode;
    }

    final void sendKeys(KeySequence keys) {
        command("KEYS " + keys, 10001);
    }

    /**
     * Sends the local keyboard layout to the target; without a session it is sent when one starts.
     */
    public void setKeyboardLocale(Locale locale) throws IOException {
        keyboardLocale = locale;
        if (isConnected()) {
            request("KEYBOARD LOCALE " + locale);
            fire(SERVER_MESSAGE, l -> l.keymapChanged(locale.toString()));
        }
    }

    /**
     * Power control of the target, or null without a session.
     */
    public PowerControl getPowerControl() {
        return isConnected() ? new PowerControl(this) : null;
    }

    // ---- video --------------------------------------------------------------

    public boolean isVideoSettingsSupported() {
        return isConnected();
    }

    public boolean usesExtendedVideoSettings() {
        return true;
    }

    public void setVideoOptimization(VideoOptimization optimization) throws IOException {
        request("VIDEO OPTIMIZATION " + optimization);
    }

    public void setCompression(Compression compression, boolean apply) throws IOException {
        request("VIDEO COMPRESSION " + compression);
    }

    public void setColorMode(ColorMode colorMode, boolean apply) throws IOException {
        request("VIDEO COLOR " + colorMode);
    }

    public void setQualityBoost(int boost) throws IOException {
        request("VIDEO QUALITY BOOST " + boost);
    }

    public void setVideoLevel(int level) throws IOException {
        request("VIDEO LEVEL " + level);
    }

    public void useDefaultCompression() throws IOException {
        request("VIDEO COMPRESSION DEFAULT");
    }

    public void setNoiseFilter(NoiseFilter filter) throws IOException {
        request("VIDEO NOISE FILTER " + filter);
    }

    public VideoSettings getVideoSettings() {
        return videoSettings;
    }

    /**
     * Sends the video settings to the target; they are kept as the current ones.
     */
    public void setVideoSettings(VideoSettings settings) throws IOException {
        request("VIDEO SETTINGS " + settings);
        videoSettings.copyFrom(settings);
    }

    /**
     * Asks the target for its video settings; the video listeners get them.
     */
    public void requestUpdate() throws IOException {
        request("VIDEO GET");
        final VideoSettings current = videoSettings;
        fire(VIDEO, l -> l.videoSettingsChanged(current));
    }

    public void saveChanges() throws IOException {
        request("VIDEO SAVE");
        videoSettings.keep();
    }

    public void discardChanges() throws IOException {
        request("VIDEO DISCARD");
        videoSettings.restore();
    }

    public boolean canAutoSense() {
        return isConnected();
    }

    public void autoSense() throws IOException {
        request("VIDEO AUTOSENSE");
    }

    public boolean canCalibrateColor() {
        return isConnected();
    }

    public void calibrateColor() throws IOException {
        request("VIDEO CALIBRATE");
    }

    public boolean isNoiseFilterFixed() {
        return !usesExtendedVideoSettings();
    }

    // ---- USB profiles and remote ISO ----------------------------------------

    /**
     * The USB profiles of the target, as the device lists them ("OK active;id,std|custom,name;...").
     */
    public Identity getUsbProfiles() {
        try {
            return Identity.parse(request("USB PROFILES"));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read the USB profiles", e);
            return new Identity(null, Collections.<Name>emptyList(), null);
        }
    }

    public void selectUsbProfile(String id) throws IOException {
        request("USB PROFILE " + id);
        final Identity profiles = getUsbProfiles();
        fire(PROFILES, l -> l.profilesChanged(profiles));
    }

    /**
     * The server images the device offers ("OK host:image;host:image").
     */
    public Iterable<VirtualMediaInfo> getRemoteIsoImages() {
        List<VirtualMediaInfo> images = new ArrayList<VirtualMediaInfo>();
        try {
            for (String entry : request("ISO LIST").split(";")) {
                int colon = entry.indexOf(':');
                if (colon > 0) {
                    images.add(new VirtualMediaInfo(entry.substring(0, colon), entry.substring(colon + 1), 0, 0));
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not list the remote ISO images", e);
        }
        return images;
    }

    public void connectRemoteIso(RemoteIso request) throws IOException, ConnectionException {
        if (!isConnected()) {
            throw new ConnectionException("Not connected to the target");
        }
        request("ISO MOUNT " + request.getSlot() + " " + request.getHost() + " " + request.getImage() + " " + request.getUser());
        request.setState(1);
        final VirtualMediaInfo info = new VirtualMediaInfo(request.getHost(), request.getImage(), nn.pp.rccore.impl.rfb.MediaStatus.CONNECTED, 1);
        fire(MEDIA, l -> l.mediaStateChanged(info));
    }

    public void unmountRemoteIso(RemoteIso request) throws RemoteIsoException, IOException {
        if (request == null) {
            throw new RemoteIsoException("No remote ISO image mounted");
        }
        request("ISO UNMOUNT " + request.getSlot());
        final RemoteIsoResponse response = new RemoteIsoResponse(nn.pp.rccore.impl.rfb.MediaStatus.MOUNT_RESPONSE, 0);
        fire(MEDIA, l -> l.remoteIsoResponse(response));
    }

    final String getAudioStatus(String direction) {
        try {
            return request("AUDIO STATUS " + direction);
        } catch (IOException e) {
            return "-";
        }
    }
}
