package com.cydavik.kxusgui;

import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.model.ConnectionState;
import com.cydavik.kxusgui.model.MonitorConnectionSettings;
import com.cydavik.kxusgui.service.KvmView;
import com.cydavik.kxusgui.service.ServiceException;
import com.cydavik.kxusgui.dbus.InstanceRegistry;
import com.cydavik.kxusgui.settings.ClientSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import nn.pp.common.Messages;

/**
 * Application class to start the KX III User Station KVM Client in daemon mode.
 */
public final class DaemonKvmClient extends KxUserStationKvmClient
{
    /** Settings used for all targets, i.e. all KVM targets inherit these same settings. */
    private ClientSettings defaults = new ClientSettings();
    
    /** Monitor settings of all monitors. */
    private List<ClientSettings> monitorSettings = new ArrayList<ClientSettings>();
    
    /**
     * Setup a daemon client.
     *
     * @param arguments
     *            command-line arguments.
     */
    public DaemonKvmClient(final String[] arguments)
    {
        super(arguments, "daemon");
    }
    
    /**
     * Get settings for specified monitor.
     * @param monitor
     *            monitor for which to return settings.
     * @return monitor settings.
     */
    private ClientSettings settingsFor(final int monitor)
    {
        // Grows the list on demand, so any index is valid: asking for monitor 3 on an empty list
        // creates entries 0 to 3 from the current defaults. Negative indices still fail in get.
        while (monitorSettings.size() <= monitor)
        {
            monitorSettings.add(new ClientSettings(defaults));
        }
        return monitorSettings.get(monitor);
    }
    
    /**
     * Run the daemon client.
     * <p>
     * This method blocks the caller until the SWT display is disposed.
     */
    final void run()
    {
        /* Read default values. */
        defaults.setScaleVideo(readBoolean("SCALE", defaults.isScaleVideo()));
        defaults.setShowWindowDecorations(readBoolean("DECORATIONS", defaults.isShowWindowDecorations()));
        defaults.setFullScreen(readBoolean("FULLSCREEN", defaults.isFullScreen()));

        /* Create a new primary port window. */
        final KvmTargetWindow window = new KvmTargetWindow(display, this, settingsFor(0), logger);
        windows.add(window);
        window.addDisposeListener(event -> onDispose(event));
        
        /* Export the daemon object on D-Bus. */
        try
        {
            InstanceRegistry.getKvmClient().export(new KvmView()
            {
                // This remote call shuts the daemon down: the registry is told first, then the loop
                // is woken so it notices the disposed display and returns.
                @Override
                public final void close()
                {
                    try
                    {
                        /* Tell the registry before disposing of the display. */
                        InstanceRegistry.getRegistryService().sendClose();
                        
                        /* Waken the loop to check for disposed display. */
                        display.wake();
                        
                        /* Dispose of the display. */
                        display.dispose();
                    }
                    catch (final Throwable t)
                    {
                        logger.log(Level.SEVERE, "Could not close KVM client daemon", t);
                    }
                    
                    /* Free system resources. */
                    InstanceRegistry.releaseAll();
                }

                @Override
                public final void bringToFront()
                {
                    throw new UnsupportedOperationException("Daemon cannot be focussed");
                }

                @Override
                public final void switchTarget(final ConnectionSettings connectionSettings)
                {
                    // A single connection is treated as a one-monitor layout.
                    List<MonitorConnectionSettings> monitorLayout = new ArrayList<MonitorConnectionSettings>(){{add(new MonitorConnectionSettings(connectionSettings));}};
                    setMonitorLayouts(monitorLayout);
                }

                @Override
                public final void setWindowPosition(final int monitor, final Point position)
                {
                    // Only the stored settings change; an already running window is not touched
                    // here.
                    settingsFor(monitor).setLocation(position);
                }

                @Override
                public final Point getWindowPosition(final int monitor)
                {
                    return settingsFor(monitor).getLocation();
                }

                @Override
                public final void setWindowSize(final int monitor, final Dimension size)
                {
                    settingsFor(monitor).setSize(size);
                }

                @Override
                public final Dimension getWindowSize(final int monitor)
                {
                    return settingsFor(monitor).getSize();
                }
                
                @Override
                public final void setWindowBounds(final int monitor, final Rectangle bounds)
                {
                    settingsFor(monitor).setLocation(new Point(bounds.x, bounds.y));
                    settingsFor(monitor).setSize(new Dimension(bounds.width, bounds.height));
                }
                
                @Override
                public final Rectangle getWindowBounds(final int monitor)
                {
                    final ClientSettings settings = settingsFor(monitor);
                    if (settings.getLocation() == null || settings.getSize() == null)
                    {
                        // Null unless both location and size are known.
                        return null;
                    }
                    return new Rectangle(settings.getLocation(), settings.getSize());
                }

                @Override
                public final void placeWindow(final Point location)
                {
                    /* Update defaults so that future ports inherit new location. */
                    defaults.setRelativeLocation(location);
                    
                    /* Apply to all existing monitor settings. */
                    for (final ClientSettings settings : monitorSettings)
                    {
                        settings.setRelativeLocation(location);
                    }
                }

                @Override
                public final void setFullScreen(final boolean fullScreen)
                {
                    /* Update defaults so that future ports inherit new value. */
                    defaults.setFullScreen(fullScreen);
                    
                    /* Apply to all existing monitor settings. */
                    for (final ClientSettings settings : monitorSettings)
                    {
                        settings.setFullScreen(fullScreen);
                    }
                }

                @Override
                public final boolean isFullScreen()
                {
                    // Daemon-wide getters report the defaults, not any single monitor's value.
                    return defaults.isFullScreen();
                }

                @Override
                public final void setScaleVideo(final int monitor, final boolean scaled)
                {
                    /* Update defaults so that future ports inherit new value. */
                    defaults.setScaleVideo(scaled);
                    
                    /* Apply to the specified monitor. */
                    settingsFor(monitor).setScaleVideo(scaled);
                }

                @Override
                public final boolean isScaleVideo(final int monitor)
                {
                    return settingsFor(monitor).isScaleVideo();
                }

                @Override
                public final void setShowWindowDecorations(final boolean visible)
                {
                    /* Update defaults so that future ports inherit new value. */
                    defaults.setShowWindowDecorations(visible);
                    
                    /* Apply to all existing monitor settings. */
                    for (final ClientSettings settings : monitorSettings)
                    {
                        settings.setShowWindowDecorations(visible);
                    }
                }

                @Override
                public final boolean isShowWindowDecorations()
                {
                    return defaults.isShowWindowDecorations();
                }
                
                @Override
                public final void setSingleCursor(final boolean enabled)
                {
                    /* Update defaults so that future ports inherit new value. */
                    defaults.setSingleMouseMode(enabled);

                    /* Apply to all existing monitor settings. */
                    for (final ClientSettings settings : monitorSettings)
                    {
                        settings.setSingleMouseMode(enabled);
                    }
                }

                @Override
                public final boolean isSingleCursorActive()
                {
                    return defaults.isSingleMouseMode();
                }

                @Override
                public final void setMinimized(final boolean minimized)
                {
                    /* Update defaults so that future ports inherit new value. */
                    defaults.setMinimized(minimized);
                    
                    /* Apply to all existing monitor settings. */
                    for (final ClientSettings settings : monitorSettings)
                    {
                        settings.setMinimized(minimized);
                    }
                }

                @Override
                public final boolean isMinimized()
                {
                    return defaults.isMinimized();
                }

                @Override
                public final void setMaximized(final boolean maximized)
                {
                    /* Update defaults so that future ports inherit new value. */
                    defaults.setMaximized(maximized);
                    
                    /* Apply to all existing monitor settings. */
                    for (final ClientSettings settings : monitorSettings)
                    {
                        settings.setMaximized(maximized);
                    }
                }

                @Override
                public final boolean isMaximized()
                {
                    return defaults.isMaximized();
                }

                @Override
                public final void fitWindowToDesktop()
                {
                }

                @Override
                public final void setMonitorLayouts(final List<MonitorConnectionSettings> monitorLayout)
                {
                    try
                    {
                        if (monitorLayout == null || monitorLayout.size() == 0)
                        {
                            throw new IllegalArgumentException(Messages.get("No ports specified"));
                        }

                        /* Validate monitor layout before anything is taken over. */
                        final String error = KvmUtils.validateMonitorLayout(monitorLayout);
                        if (error != null)
                        {
                            throw new IllegalArgumentException(Messages.get("Cannot switch to multi-monitor port") + ": " + error);
                        }

                        /* Prepare monitors. */
                        final int monitorCount = monitorLayout.size();
                        final List<ClientSettings> newSettings = new ArrayList<ClientSettings>(monitorCount);
                        // settingsFor creates missing entries; entries beyond the new layout's
                        // size stay in the list unchanged.
                        for (int i = 0; i < monitorCount; ++i)
                        {
                            newSettings.add(settingsFor(i));
                        }
                        
                        /* Copy settings for all monitors. */
                        for (int i = 0; i < monitorCount; ++i)
                        {
                            newSettings.get(i).copyMonitorSettingsFrom(monitorLayout.get(i));
                        }

                        /* Aspire for one window for each monitor. */
                        for (int i = 0; i < monitorCount; ++i)
                        {
                            KvmTargetWindow target;
                            if (i == 0)
                            {
                                /* Use existing window for primary monitor. */
                                target = window;
                                
                                /* Update target to new settings. */
                                target.updateSettings(newSettings.get(i));
                            }
                            else
                            {
                                /* Create a new port window. */
                                target = new KvmTargetWindow(display, DaemonKvmClient.this, newSettings.get(i), logger);
                                windows.add(target);
                                target.addDisposeListener(event -> onDispose(event));
                            }
                            target.start();
                        }
                        display.asyncExec(() -> getMainWindow().focus());
                    }
                    catch (final Throwable t)
                    {
                        logger.log(Level.SEVERE, "Could not switch to multi-monitor target", t);
                        // Logged and rethrown so the remote caller sees the failure too.
                        throw t;
                    }
                }
                
                @Override
                public final int getMonitorCount()
                {
                    // Taken from the primary monitor's settings, not the number of stored entries.
                    return settingsFor(0).getNumberOfMonitorsForTarget();
                }

                @Override
                public final ConnectionSettings getConnectionSettings()
                {
                    /* Connection settings of the primary monitor, none while idle. */
                    return settingsFor(0).getHost() != null ? settingsFor(0) : null;
                }

                @Override
                public final ConnectionState getConnectionState()
                {
                    return new ConnectionState(false, false, false);
                }
            });
        }
        catch (final ServiceException e)
        {
            logger.log(Level.SEVERE, "Could not export KVM Client service", e);
            // Without the exported service the daemon cannot be controlled, so the process halts
            // with status 1.
            exitProcess();
        }
        
        /* Register client. */
        window.registerIdle();

        /* Spin the SWT Display until application window closed. */
        while (!display.isDisposed())
        {
            KvmUtils.pumpEventLoop(display);
        }
    }
}
