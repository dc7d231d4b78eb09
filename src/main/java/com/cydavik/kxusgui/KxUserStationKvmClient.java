package com.cydavik.kxusgui;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.logging.LogConfigurator;
import com.cydavik.kxusgui.dbus.InstanceRegistry;
import com.cydavik.kxusgui.settings.ClientSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.dialog.BasePage;
import com.cydavik.kxusgui.dialog.LoginDialog;
import com.cydavik.kxusgui.dialog.MessageDialog;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.toolbar.util.SwtDispatcher;
import com.cydavik.kxusgui.toolbar.util.Watchdog;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

import nn.pp.common.Messages;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Application class for KX III User Station KVM Client.
 */
public class KxUserStationKvmClient
{
    /** Command line arguments. */
    private final String[] arguments;

    /** Application logger. */
    protected final Logger logger;

    /** SWT display. */
    protected static Display display;
    
    /** List of port windows (each window is one monitor of multi-monitor port). */
    protected List<KvmTargetWindow> windows = new ArrayList<KvmTargetWindow>(1);
    
    /** Client ID. */
    private static String clientId;
    
    /** Cached or generated unique ID. */
    private static String uniqueId;
    
    /**
     * Setup the client.
     *
     * @param arguments
     *            command-line arguments.
     * @param mode
     *            Label for the operation mode.
     */
    protected KxUserStationKvmClient(final String[] arguments, final String mode)
    {
        this.arguments = arguments;
        logger = LogConfigurator.getLogger();
        // The static display is read here, so main must assign it before any client is
        // constructed; a null display would reach the dispatcher otherwise.
        SwtDispatcher.install(display);
        logger.log(Level.INFO,
                "KX III User Station KVM Client (" + mode + ") version 1.2.0.366"
                        + " up and running.");
    }
    
    /**
     * Setup the regular client.
     *
     * @param arguments
     *            command-line arguments.
     */
    private KxUserStationKvmClient(final String[] arguments)
    {
        // Regular (non-daemon) client; the mode label only appears in the startup log line.
        this(arguments, "normal");
    }
    
    /**
     * Set the client ID.
     * 
     * @param clientId
     *            client ID.
     */
    private static synchronized void setClientId(final String clientId)
    {
        KxUserStationKvmClient.clientId = clientId;
    }
    
    /**
     * Get the client ID.
     * 
     * @return client ID, or an empty string if none has been set.
     */
    public static synchronized String getClientId()
    {
        // Callers get an empty string rather than null when no KVM_CLIENT_ID argument was given.
        if (clientId == null)
        {
            return "";
        }
        return clientId;
    }
    
    /**
     * Get an ID that is unique for this client invocation.
     * <p>
     * This method generates a new ID if no client ID has been provided in {@link #setClientId(String)}.
     * 
     * @return ID for this client.
     */
    public static synchronized String getUniqueId()
    {
        // Computed once and cached, so every later call in this process returns the same ID even
        // if the client ID changes afterwards.
        if (uniqueId == null)
        {
            /* Generate an ID if missing. */
            uniqueId = !StreamReader.isEmpty(clientId) ? clientId : new Date().getTime() + "_" + Math.abs(new Random().nextInt());
        }
        return uniqueId;
    }

    /**
     * Get SWT display.
     *
     * @return {@link Display} instance.
     */
    public static Display getDisplay()
    {
        return display;
    }
    
    /**
     * Cause the process to exit.
     */
    public static void exitProcess()
    {
        /* Halt the JVM. */
        Runtime.getRuntime().halt(1);
    }
    
    /**
     * Read string from command line.
     * 
     * @param key
     *            command-line parameter key.
     * @param defaultValue
     *            default value.
     * @return value read from command line, or default value.
     */
    private String readString(final String key, final String defaultValue)
    {
        return KvmUtils.getArgumentValue(arguments, key, defaultValue);
    }
    
    /**
     * Read string from command line, or <code>null</code> if key missing.
     * 
     * @param key
     *            command-line parameter key.
     * @return value read from command line, or <code>null</code>.
     */
    private String readString(String key)
    {
        return readString(key, null);
    }
    
    /**
     * Read integer from command line.
     * 
     * @param key
     *            command-line parameter key.
     * @param defaultValue
     *            default value.
     * @return value read from command line, or default value.
     */
    private int readInt(final String key, final int defaultValue)
    {
        return KvmUtils.getIntArgument(arguments, key, defaultValue);
    }
    
    /**
     * Read Boolean from command line.
     *
     * @param key
     *            command-line parameter key.
     * @param defaultValue
     *            default value.
     * @return value read from command line, or default value.
     */
    protected final boolean readBoolean(final String key, final boolean defaultValue)
    {
        return KvmUtils.getBooleanArgument(arguments, key, defaultValue);
    }
    
    /**
     * Read point from command line.
     * 
     * @param key
     *            command-line parameter key.
     * @param defaultValue
     *            default value.
     * @return value read from command line, or default value.
     */
    private Point readPoint(final String key, final Point defaultValue)
    {
        return KvmUtils.getPointArgument(arguments, key, defaultValue);
    }
    
    /**
     * Load settings for specified monitor.
     * 
     * @param settings
     *            target monitor settings to update.
     * @param suffix
     *            monitor suffix (or {@code null}) if single monitor.
     * @return true if settings could be loaded.
     */
    private boolean loadSettings(final ClientSettings settings, String suffix)
    {
        if (suffix == null)
        {
            // An empty suffix makes the keys plain, e.g. "HOST"; "_0" gives "HOST_0".
            suffix = "";
        }
        // Each read falls back to the current value, so keys absent for one monitor keep what was
        // copied from the first monitor's settings.
        settings.setHost(readString("HOST" + suffix, settings.getHost()));
        settings.setPort(readInt("PORT" + suffix, settings.getPort()));
        
        String sslValue = readString("SSL" + suffix);
        // SSL is only ever switched on here; any other or missing value leaves the existing flag
        // unchanged.
        if (sslValue != null && (sslValue.toUpperCase().equals("YES") || sslValue.toUpperCase().equals("TRUE") || sslValue.toUpperCase().equals("FORCE")
                || sslValue.toUpperCase().equals("TRY")))
        {
            settings.setSsl(true);
        }
        settings.setUsername(readString("USERNAME" + suffix, settings.getUsername()));
        settings.setPassword(readString("PASSWORD" + suffix, settings.getPassword()));
        settings.setEricKey(readString("SESSION_ID" + suffix, settings.getEricKey()));
        settings.setRdmSessionId(readString("RDM_SESSION_ID" + suffix, settings.getRdmSessionId()));
        settings.setTargetPortId(readString("PORT_INSTANCE_ID" + suffix, settings.getTargetPortId()));
        settings.setTargetPortDatabaseId(readString("PORT_DATABASE_ID" + suffix, settings.getTargetPortDatabaseId()));
        settings.setPortName(readString("PORT_NAME" + suffix, settings.getPortName()));
        settings.setVmPortType(readBoolean("VM_PORT_TYPE" + suffix, settings.isVmPortType()));
        // Monitor count, decorations, full screen, relative location and mouse mode are read only
        // for the unsuffixed (single monitor) call, never per monitor.
        if (StreamReader.isEmpty(suffix))
        {
            settings.setNumberOfMonitorsForTarget(readInt("NUMBER_MONITORS" + suffix, settings.getNumberOfMonitorsForTarget()));
            settings.setShowWindowDecorations(readBoolean("DECORATIONS", settings.isShowWindowDecorations()));
            settings.setFullScreen(readBoolean("FULLSCREEN", settings.isFullScreen()));
            settings.setRelativeLocation(readPoint("RELATIVE_LOCATION", settings.getRelativeLocation()));
            settings.setSingleMouseMode(readBoolean("SINGLE_MOUSE_MODE", settings.isSingleMouseMode()));
        }
        settings.setScaleVideo(readBoolean("SCALE" + suffix, settings.isScaleVideo()));
        // For suffixed monitors a missing LOCATION/SIZE key yields null instead of the inherited
        // value, so extra monitors never reuse the first monitor's geometry.
        settings.setLocation(readPoint("LOCATION" + suffix, StreamReader.isEmpty(suffix) ? settings.getLocation() : null));
        settings.setSize(KvmUtils.getDimensionArgument(arguments, "SIZE" + suffix, StreamReader.isEmpty(suffix) ? settings.getSize() : null));
        settings.setMonitorSelection(readInt("MONITOR_INDEX" + suffix, settings.getMonitorSelection()));
        settings.setMonitorX(readInt("MONITOR_POSITION_X" + suffix, settings.getMonitorX()));
        settings.setMonitorY(readInt("MONITOR_POSITION_Y" + suffix, settings.getMonitorY()));
        
        // Settings count as loaded only with a non-empty host, a positive port and a non-empty
        // port instance ID.
        return !StreamReader.isEmpty(settings.getHost()) && settings.getPort() > 0 && !StreamReader.isEmpty(settings.getTargetPortId());
    }
    
    /**
     * Load settings for all monitors.
     * 
     * @param monitorSettings
     *            where to store the settings for all monitors.
     * @return true if settings could be loaded for all monitors, false otherwise.
     */
    private boolean loadMonitorSettings(final List<ClientSettings> monitorSettings)
    {
        /* Try single monitor mode first, then the settings of the first monitor. */
        final ClientSettings settings = monitorSettings.get(0);
        // The second attempt reads the "_0" keys into the same object, on top of whatever the
        // first attempt already set.
        if (!loadSettings(settings, null) && !loadSettings(settings, "_0"))
        {
            /* We definitely need parameters. If incorrect present, allow corrections. */
            final LoginDialog dialog = new LoginDialog(null, settings, (parent, item) ->
            {
                // Without a parent a temporary shell is created for the warning and disposed right
                // after; a caller's shell is left open.
                final Shell shell = parent == null ? new Shell(display) : parent;
                String formattedMessage = MessageFormat.format(Messages.get("The required parameter \"{0}\" is missing or wrong."), item);
                logger.log(Level.SEVERE, formattedMessage);
                MessageDialog.showWarning(shell, Messages.get("Parameter error"), formattedMessage);
                if (parent == null)
                {
                    shell.dispose();
                }
            });
            // Cancelling the dialog aborts startup; accepting it continues with the corrected
            // settings.
            if (dialog.open() != BasePage.Outcome.OK)
            {
                return false;
            }
        }

        /* Try reading keys for all further monitors. */
        int monitor = 1;
        while (true)
        {
            // Monitors are numbered consecutively from _1; the first missing PORT_INSTANCE_ID ends
            // the scan, so a gap hides all later monitors.
            final String suffix = "_" + monitor++;
            if (readString("PORT_INSTANCE_ID" + suffix) == null)
            {
                return true;
            }

            /* Key found, create new monitor settings object. */
            final ClientSettings monitorSetting = new ClientSettings(settings);
            // One incomplete further monitor fails the whole load.
            if (!loadSettings(monitorSetting, suffix))
            {
                return false;
            }
            monitorSettings.add(monitorSetting);
        }
    }

    /**
     * Obtain all windows except specified one.
     * <p>
     * Convenience method for mass operations among a multi-monitor set of windows.
     * 
     * @param except
     *            window to exclude (or {@code null}).
     * @return all windows except the one specified.
     */
    public final List<KvmTargetWindow> windowsExcept(final KvmTargetWindow except)
    {
        final List<KvmTargetWindow> result = new ArrayList<KvmTargetWindow>();
        for (final KvmTargetWindow window : windows)
        {
            // Compared by identity; a null argument excludes nothing.
            if (window != except)
            {
                result.add(window);
            }
        }
        return result;
    }

    /**
     * Get the window on the default monitor selection, which owns the media.
     * 
     * @return main window, or {@code null}.
     */
    public final KvmTargetWindow getMainWindow()
    {
        for (final KvmTargetWindow window : windows)
        {
            if (window.isMediaOwner())
            {
                return window;
            }
        }
        return null;
    }

    /**
     * Remove a window reference.
     * <p>
     * This is called by a target window that is disposed.
     * 
     * @param window
     *            disposed window.
     */
    public final void removeWindow(final KvmTargetWindow window)
    {
        /* The client exists as long as it has at least one port window. */
        if (windows.size() == 1)
        {
            throw new IllegalStateException("Cannot remove last window reference!");
        }
        windows.remove(window);
        /* Perform special handling if there is only one window left. */
        if (windows.size() == 1)
        {
            final KvmTargetWindow singleWindow = windows.get(0);
            // Back to one window, the survivor drops its multi-monitor settings.
            singleWindow.resetMonitorLayout();
        }
    }

    /**
     * Handle dispose event of any of the target windows.
     */
    protected final void onDispose(final DisposeEvent event)
    {
        /* Ignore notifications for target windows that are not in the window list. */
        if (!(event.data instanceof KvmTargetWindow) || windows.contains(event.data))
        {
            for (final KvmTargetWindow window : windows)
            {
                // Every remaining window is closed before the display is disposed.
                window.close();
            }

            /* Dispose of SWT display. */
            display.dispose();
        }
    }

    /**
     * Application entry point.
     * <p>
     * The application main method starts the application window(s) and finishes when the application closes.
     *
     * @param arguments
     *            command-line arguments.
     */
    public static void main(final String[] arguments)
    {
        if (KvmUtils.getBooleanArgument(arguments, "SWTDEBUG", false))
        {
            Device.DEBUG = true;
        }

        /* Get display. */
        display = Display.getDefault();
        Display.setAppName(Messages.get("KVM Client"));
        
        /* Apply default LAF. */
        try
        {
             UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
        catch (final Exception e)
        {
            /* Intentionally ignore. */
        }
        
        /* Store the client ID. */
        setClientId(KvmUtils.getArgumentValue(arguments, "KVM_CLIENT_ID", null));
        
        /* Check whether request a daemon client. */
        if (KvmUtils.getBooleanArgument(arguments, "LISTEN", false))
        {
            /* Launch daemon client and wait for disconnect request. */
            new DaemonKvmClient(arguments).run();
        }
        else
        {
            /* Launch a single-window client. */
            final KxUserStationKvmClient kvm = new KxUserStationKvmClient(arguments);

            /* Load settings for all monitors. */
            final List<ClientSettings> monitorSettings = new ArrayList<ClientSettings>(1);
            monitorSettings.add(new ClientSettings());
            if (!kvm.loadMonitorSettings(monitorSettings))
            {
                kvm.logger.log(Level.SEVERE, "Startup parameters not complete");
                // halt never returns, so the following steps do not run on failure.
                exitProcess();
            }

            /* Validate monitor layout. */
            final String error = KvmUtils.validateMonitorLayout(monitorSettings);
            if (error != null)
            {
                kvm.logger.log(Level.SEVERE, "Cannot switch to multi-monitor port: " + error);
                exitProcess();
            }

            /* Aspire for one window for each monitor. */
            for (final ClientSettings monitorSetting : monitorSettings)
            {
                final KvmTargetWindow window = new KvmTargetWindow(display, kvm, monitorSetting, kvm.logger);
                kvm.windows.add(window);
                window.addDisposeListener(event -> kvm.onDispose(event));
                // Windows are registered in the list and given a dispose listener before start,
                // so a failing start still reaches onDispose.
                window.start();
            }
            // Queued so it runs inside the event loop after the windows start; the validated
            // layout holds exactly one primary monitor window, which getMainWindow returns.
            display.asyncExec(() -> kvm.getMainWindow().focus());

            /* Main event loop, returns only when application is closing. */
            while (!display.isDisposed())
            {
                KvmUtils.pumpEventLoop(display);
            }
        }

        /* Release D-Bus and watchdog. */
        InstanceRegistry.releaseAll();
        Watchdog.shutdown();

        /* Halt the JVM. */
        Runtime.getRuntime().halt(0);
    }
}
