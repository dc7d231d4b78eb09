/*
 * Exports a D-Bus object that implements KvmClient and turns each remote call into a call on the
 * inherited service, converting between flat D-Bus arguments and the connection and window model
 * objects. The constructor picks a unique bus name and an index-based object path, builds the
 * anonymous client, and createRemoteObject hands that client to the exporter. Calls that only
 * change the view go through runInUiThread, calls that return a value go through callInUiThread,
 * and target switches go through invokeAndWait. Results that come back null are turned into fixed
 * defaults or a false flag.
 */
package com.cydavik.kxusgui.dbus;

import com.cydavik.kxus.KvmClient;
import com.cydavik.kxus.Quintuple;
import com.cydavik.kxus.Sextuple;
import com.cydavik.kxus.Triplet;
import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.model.ConnectionState;
import com.cydavik.kxusgui.model.MonitorConnectionSettings;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.freedesktop.dbus.DBusInterface;

public class KvmClientBridge extends DBusServiceExporter {

    /**
     * Shared by all bridges; it holds the last bus-name suffix handed out and is only read and
     * written inside the synchronized nextNameTime.
     */
    private static long lastNameTime;
    /**
     * The object that createRemoteObject exposes on the bus; its methods read the inherited
     * service and objectPath fields.
     */
    private KvmClient client;

    /**
     * Uses client index 0, so the object path ends in /0.
     */
    public KvmClientBridge() {
        this(0);
    }

    public KvmClientBridge(int clientIndex) {
        // The bus name gets the current time in milliseconds, or one more than the last bridge's
        // when that is not earlier, so each bridge asks for a different well-known name. The
        // object path carries the client index, so bridges made by index get distinct paths.
        super(0, "com.cydavik.kxus.kvm_client.id" + nextNameTime(), "/com/cydavik/kxus/KvmClient/" + clientIndex);
        client = new KvmClient() {

            @Override
            public final void switchToTarget(String host, int port, boolean ssl, String ericKey, String rdmSessionId, String osgTicket, String gatewayMac, String targetPortId, String targetPortDatabaseId, String portName, boolean gatewayMode) {
                // Every argument is copied into a new settings object, and gatewayMode is stored
                // as the VM port type.
                final ConnectionSettings cs = new ConnectionSettings();
                cs.setHost(host);
                cs.setPort(port);
                cs.setSsl(ssl);
                cs.setEricKey(ericKey);
                cs.setRdmSessionId(rdmSessionId);
                cs.setOsgTicket(osgTicket);
                cs.setGatewayMac(gatewayMac);
                cs.setTargetPortId(targetPortId);
                cs.setTargetPortDatabaseId(targetPortDatabaseId);
                cs.setPortName(portName);
                cs.setVmPortType(gatewayMode);
                // The call waits until the view has switched on the UI thread, so a failure in
                // switchToTarget reaches the caller.
                invokeAndWait(() -> {
                    service.switchTarget(cs);
                });
            }

            @Override
            public final void switchToMultiMonitorTarget(String host, int port, boolean ssl, String ericKey, String rdmSessionId, String osgTicket, String gatewayMac, List<String> targetPortId, List<String> targetPortDatabaseId, List<String> portName, List<Boolean> gatewayMode, List<Integer> positionOfMonitor, List<Integer> xOfMonitor, List<Integer> yOfMonitor) {
                // Only the four port lists are checked against each other. If positionOfMonitor,
                // xOfMonitor or yOfMonitor is shorter, get(idx) throws IndexOutOfBoundsException
                // before anything reaches the view.
                int portCount = targetPortId.size();
                if (portCount > 0 &&
                    portCount == targetPortDatabaseId.size() &&
                    portCount == portName.size() &&
                    portCount == gatewayMode.size()) {
                    final List<MonitorConnectionSettings> cs = new ArrayList<>(portCount);
                    for (int idx = 0; idx < portCount; ++idx) {
                        MonitorConnectionSettings mcs = new MonitorConnectionSettings();
                        mcs.setHost(host);
                        mcs.setPort(port);
                        mcs.setSsl(ssl);
                        mcs.setEricKey(ericKey);
                        mcs.setRdmSessionId(rdmSessionId);
                        mcs.setOsgTicket(osgTicket);
                        mcs.setGatewayMac(gatewayMac);
                        mcs.setTargetPortId(targetPortId.get(idx));
                        mcs.setTargetPortDatabaseId(targetPortDatabaseId.get(idx));
                        mcs.setPortName(portName.get(idx));
                        mcs.setVmPortType(gatewayMode.get(idx));
                        // Every entry carries the total count. For example, two port ids give two
                        // entries, each with a count of 2, and entry i takes its monitor selection
                        // and position from element i of the position lists.
                        mcs.setNumberOfMonitorsForTarget(portCount);
                        mcs.setMonitorSelection(positionOfMonitor.get(idx));
                        mcs.setMonitorX(xOfMonitor.get(idx));
                        mcs.setMonitorY(yOfMonitor.get(idx));
                        cs.add(mcs);
                    }
                    invokeAndWait(() -> {
                        service.setMonitorLayouts(cs);
                    });
                }
                else {
                    // An empty port list or lists of unequal length, such as two port ids with one
                    // port name, fail in the caller's thread, before any UI work.
                    throw new IllegalArgumentException("Port information not consistent");
                }
            }

            @Override
            public final void close() {
                // Commands like this one return nothing to the D-Bus caller; the call is handed to
                // runInUiThread and not awaited here.
                runInUiThread(() -> {
                    service.close();
                });
            }

            @Override
            public final void focus() {
                runInUiThread(() -> {
                    service.bringToFront();
                });
            }

            @Override
            public final void setLocation(int x, int y, int monitorPosition) {
                runInUiThread(() -> {
                    service.setWindowPosition(monitorPosition, new Point(x, y));
                });
            }

            @Override
            public final Triplet<Boolean, Integer, Integer> getLocation(int monitorPosition) {
                // A null position becomes (false, 0, 0), so the caller must check the first flag
                // before using the coordinates. For example, Point(100, 50) becomes (true, 100,
                // 50).
                final Point location = callInUiThread(() -> {
                    return service.getWindowPosition(monitorPosition);
                });
                if (location == null) {
                    return new Triplet<Boolean, Integer, Integer>(false, 0, 0);
                }
                else {
                    return new Triplet<Boolean, Integer, Integer>(true, location.x, location.y);
                }
            }

            @Override
            public final void setSize(int width, int height, int monitorPosition) {
                runInUiThread(() -> {
                    service.setWindowSize(monitorPosition, new Dimension(width, height));
                });
            }

            @Override
            public final Triplet<Boolean, Integer, Integer> getSize(int monitorPosition) {
                // Same scheme as getLocation, with width and height in place of x and y.
                final Dimension pt = callInUiThread(() -> {
                    return service.getWindowSize(monitorPosition);
                });
                if (pt == null) {
                    return new Triplet<Boolean, Integer, Integer>(false, 0, 0);
                }
                else {
                    return new Triplet<Boolean, Integer, Integer>(true, pt.width, pt.height);
                }
            }

            @Override
            public final void setBounds(int x, int y, int width, int height, int monitorPosition) {
                runInUiThread(() -> {
                    service.setWindowBounds(monitorPosition, new Rectangle(x, y, width, height));
                });
            }

            @Override
            public final Quintuple<Boolean, Integer, Integer, Integer, Integer> getBounds(int monitorPosition) {
                // A null rectangle gives (false, 0, 0, 0, 0); otherwise the order is x, y, width,
                // height.
                final Rectangle rect = callInUiThread(() -> {
                    return service.getWindowBounds(monitorPosition);
                });
                if (rect == null) {
                    return new Quintuple<Boolean, Integer, Integer, Integer, Integer>(false, 0, 0, 0, 0);
                }
                else {
                    return new Quintuple<Boolean, Integer, Integer, Integer, Integer>(true, rect.x, rect.y, rect.width, rect.height);
                }
            }

            @Override
            public final void setRelativeLocation(int x, int y) {
                // Takes no monitor position, unlike setLocation; the point goes to placeWindow.
                runInUiThread(() -> {
                    service.placeWindow(new Point(x, y));
                });
            }

            @Override
            public final void setFullScreen(boolean fullScreen) {
                runInUiThread(() -> {
                    service.setFullScreen(fullScreen);
                });
            }

            @Override
            public final boolean isFullScreen() {
                return callInUiThread(() -> {
                    return service.isFullScreen();
                });
            }

            @Override
            public final void setMaximized(boolean maximized) {
                runInUiThread(() -> {
                    service.setMaximized(maximized);
                });
            }

            @Override
            public final boolean isMaximized() {
                return callInUiThread(() -> {
                    return service.isMaximized();
                });
            }

            @Override
            public final void setMinimized(boolean minimized) {
                runInUiThread(() -> {
                    service.setMinimized(minimized);
                });
            }

            @Override
            public final boolean isMinimized() {
                return callInUiThread(() -> {
                    return service.isMinimized();
                });
            }

            @Override
            public final void setScaleVideo(int monitorPosition, boolean scaleVideo) {
                runInUiThread(() -> {
                    service.setScaleVideo(monitorPosition, scaleVideo);
                });
            }

            @Override
            public final boolean isScaleVideo(int monitorPosition) {
                return callInUiThread(() -> {
                    return service.isScaleVideo(monitorPosition);
                });
            }

            @Override
            public final void setShowWindowDecorations(boolean showWindowDecorations) {
                runInUiThread(() -> {
                    service.setShowWindowDecorations(showWindowDecorations);
                });
            }

            @Override
            public final boolean isShowWindowDecorations() {
                return callInUiThread(() -> {
                    return service.isShowWindowDecorations();
                });
            }

            @Override
            public final void setSingleMouseMode(boolean singleMouseMode) {
                // The D-Bus name says mouse mode; the service calls it a single cursor.
                runInUiThread(() -> {
                    service.setSingleCursor(singleMouseMode);
                });
            }

            @Override
            public final boolean isSingleMouseMode() {
                return callInUiThread(() -> {
                    return service.isSingleCursorActive();
                });
            }

            @Override
            public final void adjustWindowSize() {
                runInUiThread(() -> {
                    service.fitWindowToDesktop();
                });
            }

            @Override
            public final int getNumberOfMonitorsForTarget() {
                return callInUiThread(() -> {
                    return service.getMonitorCount();
                });
            }

            @Override
            public final boolean isRemote() {
                // A constant; no call to the service is made.
                return false;
            }

            @Override
            public final String getObjectPath() {
                // objectPath is inherited, not declared in this class.
                return objectPath;
            }

            @Override
            public final String getHost() {
                // Each of these getters fetches the connection settings again on its own. When
                // none exist, the defaults are an empty string for text fields, 443 for the port
                // and true for SSL.
                final ConnectionSettings cs = callInUiThread(() -> {
                    return service.getConnectionSettings();
                });
                if (cs != null) {
                    return cs.getHost();
                }
                else {
                    return "";
                }
            }

            @Override
            public final int getTcpPort() {
                final ConnectionSettings cs = callInUiThread(() -> {
                    return service.getConnectionSettings();
                });
                if (cs != null) {
                    return cs.getPort();
                }
                else {
                    return 443;
                }
            }

            @Override
            public final boolean isSsl() {
                final ConnectionSettings cs = callInUiThread(() -> {
                    return service.getConnectionSettings();
                });
                if (cs != null) {
                    return cs.isSsl();
                }
                else {
                    return true;
                }
            }

            @Override
            public final String getPortInstanceId() {
                final ConnectionSettings cs = callInUiThread(() -> {
                    return service.getConnectionSettings();
                });
                if (cs != null) {
                    return cs.getTargetPortId();
                }
                else {
                    return "";
                }
            }

            @Override
            public final String getPortDatabaseId() {
                final ConnectionSettings cs = callInUiThread(() -> {
                    return service.getConnectionSettings();
                });
                if (cs != null) {
                    return cs.getTargetPortDatabaseId();
                }
                else {
                    return "";
                }
            }

            @Override
            public final String getPortName() {
                final ConnectionSettings cs = callInUiThread(() -> {
                    return service.getConnectionSettings();
                });
                if (cs != null) {
                    return cs.getPortName();
                }
                else {
                    return "";
                }
            }

            @Override
            public final Sextuple<String, Integer, Boolean, String, String, String> getConnectionInfo() {
                // A single fetch feeds all six values, so they come from one settings object,
                // whereas six separate getter calls could see a target switch happen between them.
                // The order is host, port, SSL, port id, port database id, port name, with the
                // same defaults as the single getters.
                final ConnectionSettings cs = callInUiThread(() -> {
                    return service.getConnectionSettings();
                });
                return new Sextuple<String, Integer, Boolean, String, String, String>(
                    cs != null ? cs.getHost() : "",
                    cs != null ? cs.getPort() : 443,
                    cs != null ? cs.isSsl() : true,
                    cs != null ? cs.getTargetPortId() : "",
                    cs != null ? cs.getTargetPortDatabaseId() : "",
                    cs != null ? cs.getPortName() : ""
                );
            }

            @Override
            public final Triplet<Boolean, Boolean, Boolean> getConnectionState() {
                // The triple is connected, connecting, error; with no state object, all three are
                // false.
                final ConnectionState cs = callInUiThread(() -> {
                    return service.getConnectionState();
                });
                return new Triplet<Boolean, Boolean, Boolean>(
                    cs != null ? cs.isConnected() : false,
                    cs != null ? cs.isConnecting() : false,
                    cs != null ? cs.hasError() : false
                );
            }
        };
    }

    private static synchronized long nextNameTime() {
        // The suffix grows by at least 1 on every call. For example, with a last value of 1000, a
        // clock reading of 1000 gives 1001 and a reading of 1500 gives 1500, so two bridges made
        // in the same millisecond still get different names.
        lastNameTime = Math.max(lastNameTime + 1, new Date().getTime());
        return lastNameTime;
    }

    @Override
    public final boolean isExported() {
        // This only delegates to the superclass; being final, it cannot be changed by a subclass.
        return super.isExported();
    }

    @Override
    protected final DBusInterface createRemoteObject() {
        // Returns the same client object, built once in the constructor, on every call.
        return client;
    }

    @Override
    public final void disconnect() {
        // Delegates to the superclass; InstanceRegistry.releaseAll reaches a bridge through this
        // method.
        super.disconnect();
    }
}
