/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): a listener with empty bodies, so
 * a subclass overrides only the events it handles.
 */
package nn.pp.rccore;

import java.awt.Dimension;
import java.util.List;
import java.util.function.Consumer;

import nn.pp.common.Event2;

public class ProfileNotifier implements ProfileListener {

    /**
     * A listener that hands every change of the USB profiles to the consumer.
     */
    public static ProfileListener of(final Consumer<Identity> consumer) {
        return new ProfileNotifier() {
            @Override
            public void profilesChanged(Identity profiles) {
                consumer.accept(profiles);
            }
        };
    }

    public void sessionOpened() { }
    public void sessionClosed(Exception cause) { }
    public void onNotification(Event2 event) { }
    public void desktopSizeChanged(Dimension size) { }
    public String portsChanged(List<? extends TargetPort> ports) { return null; }
    public void scalingAvailable(boolean available) { }
    public void scalingChanged(ScalingMode mode) { }
    public void usbAvailabilityChanged(boolean available) { }
    public void usersChanged(UserList users) { }
    public void vmAvailabilityChanged(boolean available) { }
    public void mouseModeSupportChanged(boolean supported) { }
    public void mouseModesChanged(List<RcCore.MouseMode> modes) { }
    public void mouseModeChanged(RcCore.MouseMode mode) { }
    public void singleCursorAvailable(boolean available) { }
    public void mouseSyncAvailable(boolean available) { }
    public void mouseSyncedChanged(boolean synced) { }
    public void hotkeyChanged(int index) { }
    public void exitHintRequested(boolean active) { }
    public void vmStatusChanged(VmConfigInfo info) { }
    public void imageListChanged(int count) { }
    public void mediaAccessChanged(String media, boolean allowed) { }
    public void remoteIsoResponse(RemoteIsoResponse response) { }
    public void mediaStateChanged(VirtualMediaInfo info) { }
    public void keymapChanged(String keymap) { }
    public void profilesChanged(Identity profiles) { }
    public void videoSettingsChanged(VideoSettings settings) { }
}
