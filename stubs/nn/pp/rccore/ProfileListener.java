/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the events of a session, its
 * ports, mouse, media, USB profiles and video settings.
 */
package nn.pp.rccore;

import java.awt.Dimension;
import java.util.List;

import nn.pp.common.Event2;

public interface ProfileListener {

    void sessionOpened();

    void sessionClosed(Exception cause);

    void onNotification(Event2 event);

    void desktopSizeChanged(Dimension size);

    String portsChanged(List<? extends TargetPort> ports);

    void scalingAvailable(boolean available);

    void scalingChanged(ScalingMode mode);

    void usbAvailabilityChanged(boolean available);

    void usersChanged(UserList users);

    void vmAvailabilityChanged(boolean available);

    void mouseModeSupportChanged(boolean supported);

    void mouseModesChanged(List<RcCore.MouseMode> modes);

    void mouseModeChanged(RcCore.MouseMode mode);

    void singleCursorAvailable(boolean available);

    void mouseSyncAvailable(boolean available);

    void mouseSyncedChanged(boolean synced);

    void hotkeyChanged(int index);

    void exitHintRequested(boolean active);

    void vmStatusChanged(VmConfigInfo info);

    void imageListChanged(int count);

    void mediaAccessChanged(String media, boolean allowed);

    void remoteIsoResponse(RemoteIsoResponse response);

    void mediaStateChanged(VirtualMediaInfo info);

    void keymapChanged(String keymap);

    void profilesChanged(Identity profiles);

    void videoSettingsChanged(VideoSettings settings);
}
