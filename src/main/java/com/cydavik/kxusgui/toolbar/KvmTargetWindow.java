/*
 * Presents the remote console of one KVM target port in an SWT shell with a toolbar, and drives
 * the connection, media and window state for that port. The constructor tries an OpenGL RcCore and
 * falls back to Java 2D. It also creates two VMCores, an AudioCore and, when possible, a
 * SmartCardManager, then registers the toolbar actions. start() attaches the listeners, loads
 * settings from the config service, exports the IPC bridge and opens the shell. The first Show or
 * activation calls startConnection, which runs connect() on its own thread; session events then
 * return through sessionListener. Toggling decorations or full screen disposes the shell with
 * recreatingShell set, so its dispose listener builds a replacement, while a real disposal tears
 * down listeners, media and the RcCore.
 */
package com.cydavik.kxusgui.toolbar;

import com.cydavik.kxusgui.KxUserStationKvmClient;
import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.settings.ClientSettings;
import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.model.ConnectionState;
import com.cydavik.kxusgui.model.MonitorConnectionSettings;
import com.cydavik.kxusgui.model.StringPair;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.res.ResourceLoader;
import com.cydavik.kxusgui.service.KvmService;
import com.cydavik.kxusgui.service.KvmView;
import com.cydavik.kxusgui.service.ServiceException;
import com.cydavik.kxusgui.service.UserStationService;
import com.cydavik.kxusgui.dbus.InstanceRegistry;
import com.cydavik.kxusgui.dbus.KvmClientBridge;
import com.cydavik.kxusgui.smartcard.SmartCardListener;
import com.cydavik.kxusgui.smartcard.SmartCardManager;
import com.cydavik.kxusgui.toolbar.action.AbsoluteModeAction;
import com.cydavik.kxusgui.toolbar.action.AltTabEntry;
import com.cydavik.kxusgui.toolbar.action.AudioAction;
import com.cydavik.kxusgui.toolbar.action.ButtonListener;
import com.cydavik.kxusgui.toolbar.action.CloseAction;
import com.cydavik.kxusgui.toolbar.action.ConnectAction;
import com.cydavik.kxusgui.toolbar.action.CtrlAltDelEntry;
import com.cydavik.kxusgui.toolbar.action.DisplayAction;
import com.cydavik.kxusgui.toolbar.action.ExitAction;
import com.cydavik.kxusgui.toolbar.action.FileAction;
import com.cydavik.kxusgui.toolbar.action.FullScreenAction;
import com.cydavik.kxusgui.toolbar.action.FullScreenToggleAction;
import com.cydavik.kxusgui.toolbar.action.KeyboardAction;
import com.cydavik.kxusgui.toolbar.action.MacroAction;
import com.cydavik.kxusgui.toolbar.action.MacroListAction;
import com.cydavik.kxusgui.toolbar.action.MediaAction;
import com.cydavik.kxusgui.toolbar.action.MediaSlotAction;
import com.cydavik.kxusgui.toolbar.action.ModeItem;
import com.cydavik.kxusgui.toolbar.action.ModeSwitchAction;
import com.cydavik.kxusgui.toolbar.action.MouseAction;
import com.cydavik.kxusgui.toolbar.action.PlaybackAction;
import com.cydavik.kxusgui.toolbar.action.PowerAction;
import com.cydavik.kxusgui.toolbar.action.RecordAction;
import com.cydavik.kxusgui.toolbar.action.SingleCursorAction;
import com.cydavik.kxusgui.toolbar.action.SmartCardAction;
import com.cydavik.kxusgui.toolbar.action.SmartCardSlotAction;
import com.cydavik.kxusgui.toolbar.action.SwitchAction;
import com.cydavik.kxusgui.toolbar.action.SyncAction;
import com.cydavik.kxusgui.toolbar.action.TargetEntry;
import com.cydavik.kxusgui.toolbar.action.TerminateAction;
import com.cydavik.kxusgui.toolbar.action.ToggleAction;
import com.cydavik.kxusgui.toolbar.action.TypeAction;
import com.cydavik.kxusgui.toolbar.action.UsbAction;
import com.cydavik.kxusgui.toolbar.action.VideoAction;
import com.cydavik.kxusgui.toolbar.action.ViewModeAction;
import com.cydavik.kxusgui.dialog.BasePage;
import com.cydavik.kxusgui.dialog.MessageDialog;
import com.cydavik.kxusgui.dialog.UsbSettingsPage;
import com.cydavik.kxusgui.toolbar.dialog.VideoDefaults;
import com.cydavik.kxusgui.toolbar.util.ShellSession;
import com.cydavik.kxusgui.toolbar.util.KeyboardLayouts;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.toolbar.util.SmartCardSession;
import com.cydavik.kxusgui.toolbar.util.Watchdog;
import com.cydavik.kxusgui.vmconfig.VmConfig;
import com.cydavik.smartcard.SmartCardInitException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import nn.pp.audiocore.AudioAdapter;
import nn.pp.audiocore.AudioCore;
import nn.pp.audiocore.AudioFormat;
import nn.pp.audiocore.impl.AudioCoreImpl;
import nn.pp.common.Messages;
import nn.pp.common.Event2;
import nn.pp.rccore.DisplayService;
import nn.pp.rccore.KeyboardService;
import nn.pp.rccore.MouseService;
import nn.pp.rccore.RcCore;
import nn.pp.rccore.ProfileNotifier;
import nn.pp.rccore.RemoteIso;
import nn.pp.rccore.RemoteIsoException;
import nn.pp.rccore.RemoteIsoResponse;
import nn.pp.rccore.ScalingMode;
import nn.pp.rccore.SimpleTargetPort;
import nn.pp.rccore.SingleCursorService;
import nn.pp.rccore.SslService;
import nn.pp.rccore.TargetPort;
import nn.pp.rccore.UserList;
import nn.pp.rccore.VideoService;
import nn.pp.rccore.VmConfigInfo;
import nn.pp.rccore.impl.Java2DRcCore;
import nn.pp.rccore.impl.rfb.MediaStatus;
import nn.pp.rccore.opengl.OpenGlRcCore;
import nn.pp.rccore.opengl.OpenGlRcCoreFactory;
import nn.pp.rccore.opengl.OpenGlUnavailableException;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VirtualMediaAdapter;
import nn.pp.vmcore.impl.VMCoreImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Window showing the remote console of one KVM target port together with its toolbar.
 */
public final class KvmTargetWindow implements KvmView
{
	/**
	 * Runs once when the class is loaded, so the system property is already set before any
	 * constructor asks the OpenGL factory for an RcCore.
	 */
	static
	{
		System.setProperty("SKIP_OPENGL_CHECK", "1");
	}

	/**
	 * Title bar icons in rising pixel size. loadShellImages loads each name in this order and
	 * skips any that fail to load, so the shell may get fewer images than names.
	 */
	private static final String[] titleIconNames =
	{
		"kxus_title_16.png",
		"kxus_title_22.png",
		"kxus_title_24.png",
		"kxus_title_32.png",
		"kxus_title_48.png",
		"kxus_title_256.png",
	};

	/**
	 * The SWT display on which all shells, timers and asyncExec callbacks of this window run. The
	 * connect thread reaches the UI only through asyncExec on it.
	 */
	final Display display;
	private final KxUserStationKvmClient kvmClient;
	private final ClientSettings settings;
	private final Logger logger;
	private final RcCore rcCore;
	private final SmartCardManager smartCardManager;
	final AudioCore audioCore;
	/**
	 * Exactly two virtual media cores, indexed 0 and 1. The same index selects the matching entry
	 * in vmInUse and in vmListeners.
	 */
	private final VMCore[] vmCores;

	/**
	 * While true, the audio listener shows no loss dialog and ignores notifications.
	 * disconnectMedia sets it before disconnecting audio, so the callbacks that disconnect raises
	 * stay silent.
	 */
	private boolean disconnecting;
	/**
	 * Per drive: when true, that drive's VirtualMediaListener neither shows dialogs nor handles
	 * notifications. Both entries are set by disconnectMedia and individually through setVmInUse.
	 */
	private final boolean[] vmInUse;
	/**
	 * While true, the smart card listener suppresses its dialogs and notifications.
	 * disconnectMedia sets it before disconnecting the manager.
	 */
	private boolean smartCardClosing;

	/**
	 * Holds the error info only when SmartCardManager.create threw; in that case smartCardManager
	 * is null, and every smart card call in this class is guarded by a null check.
	 */
	private final SmartCardInitException.ErrorInfo smartCardAccess;
	private final KeyboardService keyboardService;
	private final MouseService mouseService;
	private final VideoService videoService;
	private final SingleCursorService singleCursorService;
	private final DisplayService displayService;
	private final SslService sslService;

	private final UserStationService configService;
	private final KvmService registryClient;
	private final KvmClientBridge ipcExporter;
	private final Hotkeys hotkeys;
	private final VmConfig mediaState;
	private final List<DisposeListener> disposeListeners;
	/**
	 * Every toolbar and menu action built in the constructor, in creation order.
	 * refreshActionStates calls update() on each one in that order.
	 */
	private final List<ButtonListener> actions;
	private final ButtonListener connectionPropertiesAction;
	private final ButtonListener keyboardMenuAction;
	private final TargetEntry[] defaultEntries;
	private final TargetEntry ctrlAltDelEntry;
	private final ButtonListener mouseMenuAction;
	private final ButtonListener syncMouseAction;
	private final ToggleAction singleCursorAction;
	/**
	 * One menu item per mouse mode. mouseModeChanged marks only the entry whose key equals the new
	 * current mode as selected.
	 */
	private final Map<RcCore.MouseMode, ModeItem> modeItems;
	private final ButtonListener videoSettingsAction;
	private final ButtonListener usbDevicesAction;
	private final UsbAction powerMenuAction;
	private final ButtonListener powerOnAction;
	private final ButtonListener powerOffAction;
	private final ButtonListener powerCycleAction;
	private final ButtonListener viewMenuAction;
	private final ButtonListener fitWindowAction;
	private final ToggleAction scaleVideoAction;
	private final ToggleAction decorationsAction;
	private final ButtonListener minimizeAction;
	private final ButtonListener closeAction;
	private final ToggleAction fullScreenAction;
	private final ButtonListener switchTargetAction;
	private final ButtonListener audioDeviceAction;
	private final ButtonListener smartCardReaderAction;
	private final ButtonListener cdromAction;
	private final ButtonListener massStorageAction;
	private final ButtonListener audioDisconnectAction;
	private final ButtonListener smartCardUnmountAction;
	private final ButtonListener cdromDisconnectAction;
	private final ButtonListener massStorageDisconnectAction;
	private final ButtonListener reinsertCardAction;
	private final ButtonListener autoSenseAction;

	/**
	 * Replaced each time createShell runs. A disposed shell is never reused, so any code that
	 * keeps a reference must read this field again after recreation.
	 */
	private Shell shell;

	/**
	 * Non-null only when the video is not scaled to the window; the canvas then sits inside this
	 * scrolling container rather than directly in the shell.
	 */
	private ScrolledComposite scrolledArea;

	private KvmCanvas canvas;

	private ConnectionToolbar toolbar;

	/**
	 * Loaded lazily once and shared by every shell this window creates; disposed only in the final
	 * teardown, not when a shell is merely recreated.
	 */
	private ArrayList<Image> shellImages;

	/**
	 * Set just before shell.dispose() when only the shell style must change. The dispose listener
	 * sees it, clears it and builds a new shell instead of tearing the session down.
	 */
	private boolean recreatingShell;

	/**
	 * True from start() until a fatal event or disposal. connect() and switchTarget show error
	 * dialogs only while it is true, and sessionClosed uses it to choose between an error dialog
	 * and a quiet disconnectState.
	 */
	private boolean connected;
	private boolean remoteClosed;
	/**
	 * While true, focusCanvas does nothing. It is set when the shell is about to be recreated or
	 * the session is lost, and it is cleared when the replacement shell is built.
	 */
	private boolean reconnectPending;

	/**
	 * Last location of a shell that was neither maximized nor full screen. createShell applies it
	 * to each new shell before any initial placement.
	 */
	private Point savedLocation = null;
	/**
	 * True while the window is still being placed by initialLocation. desktopSizeChanged then
	 * re-places the window after resizing; the flag is cleared 2000 ms after the first video mode.
	 */
	private boolean restoreLocation = false;

	private boolean showingToolbar;
	private boolean fitToWindow;
	private boolean showWindowDecorations;
	private boolean fullScreen;
	/**
	 * The scaling choice from before entering full screen, which full screen forces on; it is
	 * restored when full screen is left.
	 */
	private boolean fitToWindowBeforeFullScreen;

	/**
	 * Encoded monitor and corner, decoded by placeWindow. It is set from the monitor layout or the
	 * relative location in start() and cleared 2000 ms after the first video mode.
	 */
	private Point initialLocation = null;
	/**
	 * One-shot size from the settings. createShell applies it together with savedLocation and then
	 * clears it, so later recreated shells size themselves from the desktop instead.
	 */
	private Point savedSize = null;

	/**
	 * Replaced as a whole by settingsListener and start(), never mutated in place.
	 * getSendKeyEntries turns each pair into one extra send-key entry after the defaults.
	 */
	private List<StringPair> keyMacros = new ArrayList<StringPair>();

	/**
	 * Defaults in use until start() or switchTarget fetches real values; a failed fetch keeps
	 * whatever was last cached.
	 */
	private TargetPortSettings portSettings = new TargetPortSettings();
	private KvmUtils certificateSettings = new KvmUtils();

	/**
	 * Non-null from construction in openSettingsDialog until open() returns. While it is set,
	 * getActiveShell parents message boxes to the dialog's shell.
	 */
	private UsbSettingsPage dialog;
	private Locale keyboardLocale;
	/**
	 * The most recent connection thread. Disposal waits up to 3000 ms for it and switchTarget up
	 * to 500 ms before going on.
	 */
	private Thread connectThread;

	/**
	 * Set after the connection procedure was attempted, until the client gets closed.
	 */
	private boolean connectAttempted;

	/**
	 * Set after the connection procedure successfully completed for this window. This does not indicate actual connection to the target!
	 */
	private volatile boolean connectedToTarget;

	/**
	 * Is this window connecting to the target?
	 */
	private volatile boolean connecting;

	/**
	 * Time the RcCore reported the session as opened; null until then.
	 */
	private Date connectDate;
	private TargetPort targetPort;
	/**
	 * Becomes true when the first video mode arrives. Until then updateTitle shows "Connecting to
	 * ..." instead of the port name; it is reset on every switch or disconnect.
	 */
	private boolean targetNamed;

	/**
	 * Set after a session was started
	 */
	private boolean sessionStarted;

	/**
	 * Starts with STANDARD only. It is replaced whenever the RcCore reports its modes, and
	 * isMouseModeAvailable consults it only when the mode is selectable.
	 */
	private List<RcCore.MouseMode> supportedModes = Arrays.asList(RcCore.MouseMode.STANDARD);

	private RcCore.MouseMode currentMode = RcCore.MouseMode.STANDARD;

	private boolean mouseSynced;
	private RemoteIso remoteIso;

	/**
	 * True until the overlay toolbar is hidden for the first time, so only that first hide shows
	 * the hint explaining how to bring the toolbar back.
	 */
	private boolean toolbarAutoHide = true;

	/**
	 * Scheduled through display.timerExec. It does nothing when the toolbar is part of the layout.
	 * Otherwise it first schedules a hide after 3000 ms, which also cancels any pending show, and
	 * then raises the toolbar above its siblings and shows it.
	 */
	private Runnable showToolbarTask = () -> {
		if (! isToolbarOverlay())
			return;
		scheduleToolbarHide(3000);
		toolbar.getToolBar().moveAbove(null);
		toolbar.getToolBar().setVisible(true);
		showingToolbar = true;
	};

	/**
	 * Hides the overlay toolbar by lowering it below its siblings and making it invisible. When
	 * toolbarAutoHide is still set, it also shows a 15000 ms hint on the remote screen.
	 */
	private Runnable hideToolbarTask = new Runnable()
	{

		@Override
		public final void run()
		{
			if (! isToolbarOverlay())
				return;
			toolbar.getToolBar().moveBelow(null);
			toolbar.getToolBar().setVisible(false);
			showingToolbar = false;

			if (toolbarAutoHide)
			{
				// The placeholder is filled with the Single Cursor sentence only while single
				// cursor mode is active, and with an empty string otherwise.
				rcCore.showMessage(MessageFormat.format(Messages.get("The Toolbar will now be hidden.\nTo show the Toolbar again, {0}move your mouse pointer to the\ntop of the target screen and hold it there for a moment."), isSingleCursorActive() ? "leave Single Cursor Mode,\nand then " : ""), 15000, false);
			}
			toolbarAutoHide = false;
		}
	};

	/**
	 * Last pointer position and source seen in overlay mode; -1 and null mean nothing is recorded,
	 * so the next move is always evaluated.
	 */
	private int lastMouseX = - 1;

	private int lastMouseY = - 1;

	private Object lastMouseSource = null;

	/**
	 * Runs on each SWT.Show of the shell. It starts the watchdog and, as a fallback when no
	 * activation has begun the connection within 3000 ms, starts it and rebuilds the canvas with
	 * window adjustment.
	 */
	private final Listener shellEventListener = new Listener()
	{

		@Override
		public final void handleEvent(Event event)
		{
			Watchdog.getInstance(logger, display).start();
			display.timerExec(3000, () -> {
				if (shell != null && ! shell.isDisposed() && ! connectAttempted)
				{
					logger.log(Level.INFO, "Not yet connected to target after 3000 milliseconds!");
					startConnection();
					createCanvas(true);
				}
			});
		}
	};

	/**
	 * The first activation starts the connection; later activations only report focus to the
	 * registry. Each activation focuses the canvas, and deactivation temporarily releases single
	 * cursor mode.
	 */
	private final ShellListener shellActivationListener = new ShellAdapter()
	{

		@Override
		public final void shellActivated(ShellEvent event)
		{
			if (! connectAttempted)
			{
				// Paints pending damage synchronously and queues a full redraw, so the window
				// shows content before startConnection does renderer and thread setup.
				shell.update();
				display.asyncExec(() -> shell.redraw());
				startConnection();
			}
			else
			{
				notifyRegistryFocus();
			}
			focusCanvas();
		}

		@Override
		public final void shellDeactivated(ShellEvent event)
		{
			releaseSingleCursor();
		}
	};

	/**
	 * On every resize the canvas is rescaled to the new client size when scaling is on, or reset
	 * to native size otherwise. The viewport is updated only once an OpenGL renderer is ready, or
	 * always for Java 2D. An overlay toolbar is stretched to the full client width at its natural
	 * height.
	 */
	private final Listener resizeListener = new Listener()
	{

		@Override
		public final void handleEvent(Event event)
		{
			final Dimension size = computeClientSize();
			if (fitToWindow)
				canvas.scaleTo(size);
			else
				canvas.resetScaling();

			if (! (rcCore instanceof OpenGlRcCore) || ((OpenGlRcCore) rcCore).isRendererReady())
				rcCore.setViewportSize(size);

			if (isToolbarOverlay())
				toolbar.getToolBar().setSize(size.width, toolbar.getToolBar().computeSize(- 1, - 1, true).y);
		}
	};

	/**
	 * Registered for both Resize and Move, because maximizing or restoring can change the location
	 * without a separate Move.
	 */
	private final Listener moveListener = new Listener()
	{

		@Override
		public final void handleEvent(Event event)
		{
			// remember the settings for future windows
			if (! shell.getMaximized() && ! fullScreen)
				savedLocation = shell.getLocation();
		}
	};

	/**
	 * Leaving the overlay toolbar schedules a hide in 3000 ms; entering it cancels a pending hide,
	 * so the toolbar stays up while the pointer is on it.
	 */
	private final ConnectionToolbar.ToolbarListener toolbarListener = new ConnectionToolbar.ToolbarListener()
	{
		@Override
		public final void hoverExit()
		{
			scheduleToolbarHide(3000);
		}

		@Override
		public final void hoverEnter()
		{
			cancelHideToolbar();
		}
	};

	/**
	 * Acts only in overlay mode while the toolbar is hidden, and only when position or source
	 * changed, so repeated identical events do not restart the timer. Example: a move to y = 2
	 * schedules the show in 500 ms; a move to y = 10 before then cancels it. In every other state
	 * the recorded position is reset to -1 and null.
	 */
	private final KvmCanvas.CanvasListener canvasListener = new KvmCanvas.CanvasListener()
	{
		@Override
		public final void mouseMoved(int mouseX, int mouseY)
		{
			final Object source = canvas;
			if (isToolbarOverlay() && ! showingToolbar)
			{
				if (mouseX != lastMouseX || mouseY != lastMouseY || lastMouseSource != source)
				{
					// the pointer rests at the top of the screen: show the toolbar after a moment
					if (mouseY < 3)
					{
						cancelHideToolbar();
						display.timerExec(500, showToolbarTask);
					}
					else
					{
						cancelShowToolbar();
					}
					lastMouseX = mouseX;
					lastMouseY = mouseY;
					lastMouseSource = source;
				}
			}
			else
			{
				lastMouseY = - 1;
				lastMouseX = - 1;
				lastMouseSource = null;
			}
		}
	};

	/**
	 * Receives pushed changes from the config service. Port settings are taken only when the key
	 * equals this window's port database id; a null key is ignored.
	 */
	private final UserStationService.ServiceListenerAdapter settingsListener = new UserStationService.ServiceListenerAdapter()
	{

		@Override
		public final void onKeyboardMacrosChanged(List<StringPair> macros)
		{
			// Stored as an unmodifiable view, so readers such as getSendKeyEntries cannot alter
			// the list through this field.
			keyMacros = Collections.unmodifiableList(macros);
		}

		@Override
		public final void onTargetPortSettingsChanged(String key, TargetPortSettings newSettings)
		{
			if (key != null && key.equals(settings.getTargetPortDatabaseId()))
			{
				portSettings = newSettings;
			}
		}
	};

	/**
	 * When the registry asks for re-registration, the window sends start again. If the shell is
	 * visible, it also sends focus now and once more after 1000 ms, provided this shell is then
	 * the active one. Multi-monitor windows also resend their media state.
	 */
	private final KvmService.KvmServiceListener registryListener = new KvmService.KvmServiceListener()
	{

		@Override
		public final void reregisterClient()
		{
			logger.log(Level.INFO, "Received signal to re-register at KVM client registry");
			notifyRegistryStart();
			if (shell != null && ! shell.isDisposed() && shell.isVisible())
			{
				notifyRegistryFocus();
				display.timerExec(1000, () -> {
					if (shell != null && display.getActiveShell() == shell)
					{
						notifyRegistryFocus();
					}
				});
			}

			if (isMultiMonitor())
			{
				notifyRegistryMedia();
			}
		}
	};

	/**
	 * One object serving all RcCore and service listener roles. start() registers it with each
	 * source and the final dispose removes it from each.
	 */
	private final ProfileNotifier sessionListener = new ProfileNotifier()
	{
		// A loss while connected marks the window as pending reconnect and shows an error;
		// showError itself calls disconnectState, so the return avoids doing that twice. Without a
		// connection only the disconnected state is applied.
		@Override
		public final void sessionClosed(Exception causingError)
		{
			logger.log(Level.WARNING, new StringBuilder("Server disconnected session for port: ") //
					.append(targetPort.getPortId()) //
					.append(" (") //
					.append(targetPort.getName()) //
					.append(")").toString(), causingError);
			if (connected)
			{
				reconnectPending = true;
				showError( //
						Messages.get("Disconnected"), //
						MessageFormat.format(Messages.get("Client has been disconnected from target {0}."), targetPort.getName()), //
						causingError);
				return;
			}
			disconnectState();
		}

		@Override
		public final void sessionOpened()
		{
			// Records the open time and marks the session as connected.
			connectDate = new Date();
			connected = true;
		}

		@Override
		public final void onNotification(Event2 event)
		{
			// The checks below are independent ifs, so one event can run several branches; fatal
			// events return before the generic notification is shown.
			final int code = event.getCode();

			// The first video mode is taken as the point the session is usable: the title shows
			// the port name, video settings are requested and applied, and automatic single cursor
			// and media connections happen.
			if (code == RcCore.VIDEO_MODE_INITIATED)
			{
				targetNamed = true;
				refreshActionStates();
				updateTitle();
				if (rcCore.isVideoSettingsSupported())
				{
					try
					{
						rcCore.requestUpdate();
					}
					catch (IOException e)
					{
						logger.log(Level.WARNING, "Could not request video settings", e);
					}
				}

				applyVideoProperties();

				// Single cursor mode is switched on automatically only before the first session
				// start and only for single-monitor setups. If focus is already on another shell,
				// it is released at once.
				if (! sessionStarted && settings.isSingleMouseMode() && ! isMonitorGroup())
				{
					setSingleCursor(true);
					final Control focused;
					if ((focused = display.getFocusControl()) != null && focused.getShell() != shell)
						releaseSingleCursor();
				}

				// Audio is connected only when its action is enabled and the port settings ask for
				// auto connect; the reader name is used only when the reader action is enabled,
				// otherwise null.
				final boolean connectAudio = audioDeviceAction.isEnabled() && portSettings.isAudioAutoConnect();
				final String reader = smartCardReaderAction.isEnabled() ? portSettings.getPreferredReader() : null;
				// When both are wanted, audio is connected first and the reader is connected after
				// audio is up. Otherwise each is done independently.
				if (connectAudio && ! StreamReader.isEmpty(reader))
				{
					connectAudioThenReader(reader);
				}
				else
				{
					if (connectAudio)
						connectAudioIfEnabled();
					if (! StreamReader.isEmpty(reader))
						connectPreferredReader(reader);
				}

				// After 2000 ms the initial placement stops applying, so later desktop size
				// changes keep the window where the user put it.
				display.timerExec(2000, () -> {
					restoreLocation = false;
					initialLocation = null;
				});
				sessionStarted = true;
			}

			// the remote side closed the session
			if (code == 302383106)
			{
				// Marking this window first stops the forwarding from bouncing back. Each other
				// window marks itself when handling the event and skips windows already marked, so
				// every window handles the event once.
				remoteClosed = true;
				// tell all other clients that the remote server has already closed its client port
				for (KvmTargetWindow window : kvmClient.windowsExcept(KvmTargetWindow.this))
				{
					display.asyncExec(() -> {
						try
						{
							if (! window.remoteClosed)
							{
								window.sessionListener.onNotification(event);
							}
						}
						catch (Exception e)
						{
							// even an exception here is no reason to not dispatch to all other windows
						}
					});
				}
			}

			// For these event codes the power menu is set inactive.
			if (code == 268959746 || code == 268959747 || code == 268959748 || code == 302514177)
			{
				powerMenuAction.setActive(false);
			}

			// virtual media closed by the device
			if (code == 302055433 || code == 302055434 || code == 302055435 || code == 302055436)
			{
				// Only the primary drive index from mediaState is affected. The dialog appears
				// only when that drive is not being closed locally; its channel and the remote ISO
				// reference are cleared either way.
				final int drive = mediaState.getPrimaryIndex();
				if (! vmInUse[drive])
				{
					MessageDialog.showQuestion(getActiveShell(), Messages.get("Virtual Media"), Messages.get("Virtual Media disconnected by device."));
				}
				mediaState.clearChannel(drive);
				setRemoteIso(null);
			}

			if (event.isFatal())
			{
				// Clearing connected makes a following sessionClosed take the quiet
				// disconnectState path, so a fatal event yields one error dialog, not two.
				connected = false;
				reconnectPending = true;
			}

			final String notificationMessage;
			// The text is computed only for error or fatal events and sent to the registry only
			// when it is non-null.
			if ((event.isError() || event.isFatal()) && (notificationMessage = KvmUtils.getNotificationMessage(KvmTargetWindow.this, event)) != null)
			{
				notifyRegistryError(notificationMessage);
			}

			if (event.isFatal())
			{
				// A fatal event ends in an error dialog titled with its severity, and the return
				// skips the ordinary notification popup.
				showError(KvmUtils.getSeverityLabel(event), KvmUtils.getNotificationMessage(KvmTargetWindow.this, event));
				return;
			}

			// sessionStarted was already set above for a video mode event, so that event never
			// triggers the focus below; only events before the first video mode bring the main
			// window forward in a monitor selection.
			boolean initalization = sessionStarted;
			KvmUtils.showNotification(getShell(), KvmTargetWindow.this, event);

			if (settings.hasMonitorSelection() && ! initalization)
			{
				kvmClient.getMainWindow().focus();
			}
		}

		@Override
		public final void desktopSizeChanged(Dimension size)
		{
			// In windowed, unscaled mode the window is resized to the new desktop size. While the
			// initial placement still applies, it is re-placed, because a right or bottom aligned
			// window must move when its size changes.
			canvas.pack();
			if (! fitToWindow && ! fullScreen)
			{
				setWindowSize(size, restoreLocation);
				if (restoreLocation && initialLocation != null)
					placeWindow(initialLocation);
			}
			else
			{
				shell.layout();
			}
		}

		// Collects access and write levels of every port held by this window or any other window,
		// merges them, and rebuilds this window's port with the merged levels. The existing name
		// is kept unless it is empty. Access to the port is shared if either the device or the
		// settings say so. The UI is refreshed and null is always returned.
		@Override
		public final String portsChanged(List<? extends TargetPort> targetPorts)
		{
			final List<TargetPort.AccessLevel> accessLevels = new ArrayList<TargetPort.AccessLevel>();
			final List<TargetPort.WriteLevel> writeLevels = new ArrayList<TargetPort.WriteLevel>();

			// get the ports that we still have an open KVM session to (and their new access
			// level)...
			List<String> ourPorts = new ArrayList<String>();
			// This window's own port is listed first, followed by the port of each other window.
			ourPorts.add(targetPort.getPortId());
			for (KvmTargetWindow window : kvmClient.windowsExcept(KvmTargetWindow.this))
			{
				ourPorts.add(window.getTargetPort().getPortId());
			}

			for (TargetPort current : targetPorts)
			{
				if (ourPorts.contains(current.getPortId()))
				{
					accessLevels.add(current.getAccessLevel());
					writeLevels.add(current.getWriteLevel());
				}
			}

			// find the port that is used for this window, and apply the changes on it
			for (TargetPort current : targetPorts)
			{
				if (targetPort.getPortId().equals(current.getPortId()))
				{

					targetPort = new SimpleTargetPort(//
							current.getId(), current.getPortId(), //
							StreamReader.isEmpty(targetPort.getName()) ? current.getName() : targetPort.getName(), //
							KvmUtils.mergeAccessLevels(accessLevels), //
							KvmUtils.mergeWriteLevels(writeLevels), //
							current.isShared() || settings.isSharedAccess());
					break;
				}
			}

			// update UI
			keyboardMenuAction.update();
			mouseMenuAction.update();
			usbDevicesAction.update();
			refreshMenuItems();
			return null;
		}

		@Override
		public final void scalingAvailable(boolean enabled)
		{
			videoSettingsAction.update();
		}

		@Override
		public final void scalingChanged(ScalingMode zoomMode)
		{
			videoSettingsAction.update();
		}

		@Override
		public final void usbAvailabilityChanged(boolean available)
		{
			powerMenuAction.update();
		}

		@Override
		public final void usersChanged(UserList active)
		{
			usbDevicesAction.update();
		}

		@Override
		public final void vmAvailabilityChanged(boolean available)
		{
			connectionPropertiesAction.update();
		}

		@Override
		public final void mouseModeSupportChanged(boolean multiMonitor)
		{
			refreshActions();
		}

		@Override
		public final void mouseModesChanged(List<RcCore.MouseMode> modes)
		{
			// The new list replaces the old one and the mode items are refreshed against it.
			supportedModes = modes;
			refreshActions();
		}

		@Override
		public final void mouseModeChanged(RcCore.MouseMode mode)
		{
			currentMode = mode;
			refreshActions();
			// Exactly the item for the current mode ends up selected; all others are deselected.
			for (Map.Entry<RcCore.MouseMode, ModeItem> current : modeItems.entrySet())
			{
				current.getValue().setSelected(current.getKey() == currentMode);
			}
		}

		@Override
		public final void singleCursorAvailable(boolean synced)
		{
			singleCursorAction.update();
		}

		@Override
		public final void mouseSyncAvailable(boolean synced)
		{
			syncMouseAction.update();
		}

		@Override
		public final void mouseSyncedChanged(boolean synced)
		{
			mouseSynced = synced;
		}

		@Override
		public final void hotkeyChanged(int index)
		{
			hotkeys.update(index);
		}

		@Override
		public final void exitHintRequested(boolean active)
		{
			// Builds up to two lines, one for an active single cursor and one for full screen,
			// separated by a newline only when both apply. Nothing is shown when neither applies.
			if (active)
			{
				String msg = "";
				if (singleCursorService.isActive())
					msg += MessageFormat.format(
						Messages.get("Please Press {0} to exit Single Cursor Mode."),
						hotkeys.getSingleCursorExitKey());
				if (fullScreen)
				{
					if (! StreamReader.isEmpty(msg))
						msg += "\n";
					msg += MessageFormat.format(
						Messages.get("Please Press {0} to exit Full Screen Mode."),
						hotkeys.getFullScreenExitKey());
				}
				if (! StreamReader.isEmpty(msg))
					rcCore.showMessage(msg, 4000, false);
			}
		}

		@Override
		public final void vmStatusChanged(VmConfigInfo msg)
		{
			mediaState.update(msg);
			refreshMenuItems();
		}

		@Override
		public final void imageListChanged(int message)
		{
			smartCardReaderAction.update();
		}

		@Override
		public final void mediaAccessChanged(String text1, boolean text2)
		{
			audioDeviceAction.update();
			smartCardReaderAction.update();
		}

		@Override
		public final void remoteIsoResponse(RemoteIsoResponse response)
		{
			// The response flags are read through MediaStatus. Any error removes the remote ISO
			// channel. A mount response with action 0 also forgets the remote ISO, action 1 is
			// accepted silently, and any other action is logged.
			MediaStatus remoteMsg = new MediaStatus(0, response.getFlags());
			if (remoteMsg.isError())
			{
				mediaState.disconnect(VmConfig.MediaType.REMOTE_ISO);
				return;
			}
			if (remoteMsg.isMountResponse() && response.getAction() != 1)
			{
				if (response.getAction() == 0)
				{
					mediaState.disconnect(VmConfig.MediaType.REMOTE_ISO);
					setRemoteIso(null);
					return;
				}
				logger.log(Level.SEVERE, "Unknown Option from server for Remote ISO Mount/UnMount.");
			}
		}

		@Override
		public final void keymapChanged(String keymap)
		{
			// The keymap reported by the target is written back into the client settings.
			settings.setKeymap(keymap);
		}
	};

	/**
	 * One listener per drive index; start() registers entry i with vmCores[i], and the dispose
	 * listener removes it again.
	 */
	private final VirtualMediaListener[] vmListeners =
	{
		new VirtualMediaListener(0),
		new VirtualMediaListener(1)
	};

	private AudioAdapter audioListener = new AudioAdapter()
	{
		// Set when audio is dropped because of an error notification, so the connection loss that
		// follows shows no second dialog; cleared on the next successful connect.
		private boolean suppressed;

		@Override
		public final void connected(boolean active)
		{
			suppressed = false;
		}

		@Override
		public final void disconnected()
		{
			// Any audio disconnect, local or remote, removes the audio channel from the media
			// state.
			mediaState.disconnect(VmConfig.MediaType.AUDIO);
		}

		@Override
		public final void connectionLost(Exception error)
		{
			if (! disconnecting && ! suppressed)
			{
				MessageDialog.showQuestion(getActiveShell(), Messages.get("Audio"), //
						error != null && error.getMessage() != null //
								? MessageFormat.format(Messages.get("Audio disconnected by device:\n{0}."), error.getMessage()) //
								: Messages.get("Audio disconnected by device."));
			}
			mediaState.disconnect(VmConfig.MediaType.AUDIO);
		}

		@Override
		public final void onNotification(Event2 event)
		{
			if (! disconnecting)
			{
				// Error and fatal events and this one event code are handled alike: audio is
				// disconnected, its channel removed, and later loss dialogs are suppressed.
				if (event.isFatal() || event.isError() || event.getCode() == -1845362684)
				{
					suppressed = true;
					audioCore.disconnect(true);
					mediaState.disconnect(VmConfig.MediaType.AUDIO);
				}
				KvmUtils.showNotification(getActiveShell(), KvmTargetWindow.this, event);
			}
		}
	};

	private SmartCardListener smartCardListener = new SmartCardListener()
	{
		// Set after the first loss dialog, a reader removal or an error notification, so one
		// disconnect produces at most one dialog; cleared when a card connects.
		private boolean suppressed;

		@Override
		public final void cardConnected(String cardName)
		{
			suppressed = false;
		}

		@Override
		public final void connectionLost(Exception error)
		{
			if (! smartCardClosing && ! suppressed)
			{
				suppressed = true;
				MessageDialog.showQuestion(getActiveShell(), Messages.get("SmartCard"), //
						error != null && error.getMessage() != null //
								? MessageFormat.format(Messages.get("SmartCard disconnected by device:\n{0}."), error.getMessage()) //
								: Messages.get("SmartCard disconnected by device."));
			}
			mediaState.disconnect(VmConfig.MediaType.SMART_CARD);
		}

		@Override
		public final void onNotification(Event2 event)
		{
			if (! smartCardClosing)
			{
				if (event.isFatal() || event.isError())
				{
					suppressed = true;
					// The manager is disconnected and the smart card channel removed before the
					// notification is shown.
					smartCardManager.disconnect();
					mediaState.disconnect(VmConfig.MediaType.SMART_CARD);
				}
				KvmUtils.showNotification(getActiveShell(), KvmTargetWindow.this, event);
			}
		}

		@Override
		public final void readerAdded(String readerReference)
		{
			reinsertCardAction.update();
		}

		@Override
		public final void readerChanged(String readerReference)
		{
			reinsertCardAction.update();
		}

		@Override
		public final void readerRemoved(String readerReference)
		{
			// Outside a deliberate close, the removal is announced once, and the suppression keeps
			// the following connection loss from adding another dialog.
			if (! smartCardClosing)
			{
				suppressed = true;
				MessageDialog.showQuestion(getActiveShell(), Messages.get("SmartCard"), Messages.get("The SmartCard reader has been removed."));
			}
			mediaState.disconnect(VmConfig.MediaType.SMART_CARD);
		}

		@Override
		public final void cardAccessError()
		{
			if (! smartCardClosing)
			{
				MessageDialog.showWarning(getActiveShell(), Messages.get("SmartCard"), Messages.get("Error accessing the Smart Card. Please make sure the card is inserted correctly and makes proper contact.\n" //
						+ "If the problem persists, contact your System Administrator."));
			}
		}

		@Override
		public final void cardError(String readerReference)
		{
			// Errors on a specific reader are reported with the same generic card access warning.
			cardAccessError();
		}
	};

	/**
	 * Create the first state of the window. Note: SWT objects are never reused
	 */
	public KvmTargetWindow(Display display, KxUserStationKvmClient kvmClient, ClientSettings settings, Logger logger)
	{
		// Order matters: services come from the RcCore, so it is created first, and the actions
		// are created last so they can be registered in the order refreshActionStates updates
		// them. No SWT widgets are created here; the shell is made in start().
		super();

		this.actions = new ArrayList<ButtonListener>();
		this.display = display;
		this.kvmClient = kvmClient;
		this.settings = settings;
		this.logger = logger;
		// Placeholder port with view-only access and denied writes until portsChanged supplies the
		// real levels.
		this.targetPort = new SimpleTargetPort("", settings.getTargetPortId(), settings.getPortName(), TargetPort.AccessLevel.VIEW,
				TargetPort.WriteLevel.DENY, false);

		RcCore maybeRcCore;
		try
		{
			// OpenGL is tried first. If it is unavailable, a Java 2D core is built and initialized
			// explicitly before use.
			maybeRcCore = OpenGlRcCoreFactory.create(logger, false);
		}
		catch (OpenGlUnavailableException e)
		{
			// fall back to Java 2D
			logger.log(Level.WARNING, "Could not load OpenGL RCCore, using Java2D one.", e);
			Java2DRcCore java2DRcCore = new Java2DRcCore(logger, true);
			java2DRcCore.initialize();
			maybeRcCore = java2DRcCore;
		}
		this.rcCore = maybeRcCore;
		keyboardService = rcCore.getService(KeyboardService.class);
		mouseService = rcCore.getService(MouseService.class);
		videoService = rcCore.getService(VideoService.class);
		singleCursorService = rcCore.getService(SingleCursorService.class);
		displayService = rcCore.getService(DisplayService.class);
		sslService = rcCore.getService(SslService.class);

		SmartCardManager maybeSmartCardManager = null;
		SmartCardInitException.ErrorInfo maybeSmartCardAccess = null;
		try
		{
			// A failed smart card setup is not fatal: the manager stays null and the error info is
			// kept for the UI.
			maybeSmartCardManager = SmartCardManager.create(logger);
		}
		catch (SmartCardInitException e)
		{
			logger.log(Level.INFO, "Exception occured on smart card initialization ", e);
			maybeSmartCardAccess = e.getErrorInfo();
		}

		smartCardManager = maybeSmartCardManager;
		smartCardAccess = maybeSmartCardAccess;

		this.audioCore = new AudioCoreImpl(logger);

		this.vmCores = new VMCore[2];
		for (int i = 0; i < vmCores.length; i++)
		{
			// Each core receives its own drive index.
			vmCores[i] = new VMCoreImpl(logger, i);
		}
		vmInUse = new boolean[vmCores.length];

		configService = InstanceRegistry.getConfigService();
		registryClient = InstanceRegistry.getRegistryService();
		// The IPC bridge is looked up by this window's monitor selection.
		this.ipcExporter = InstanceRegistry.getKvmClientAt(settings.getMonitorSelection());
		hotkeys = new Hotkeys(this);
		mediaState = new VmConfig(this);
		this.disposeListeners = new ArrayList<DisposeListener>();
		addAction(connectionPropertiesAction = new ConnectAction(this));
		addAction(keyboardMenuAction = new FullScreenAction(this));
		defaultEntries = new TargetEntry[]
		{
			ctrlAltDelEntry = new CtrlAltDelEntry(this, "Send Ctrl+Alt+Del"),
			new AltTabEntry(this, "Send LeftAlt+Tab")
		};
		addActions(Arrays.asList(defaultEntries));
		addAction(mouseMenuAction = new SingleCursorAction(this));
		addAction(syncMouseAction = new FullScreenToggleAction(this));
		addAction(singleCursorAction = new CloseAction(this));
		// Anonymous HashMap subclass that fills one item per mouse mode in its initializer.
		modeItems = new HashMap<RcCore.MouseMode, ModeItem>()
		{
			{
				put(RcCore.MouseMode.ABSOLUTE, new ModeSwitchAction(KvmTargetWindow.this, RcCore.MouseMode.ABSOLUTE));
				put(RcCore.MouseMode.AUTOMATIC, new ModeSwitchAction(KvmTargetWindow.this, RcCore.MouseMode.AUTOMATIC));
				put(RcCore.MouseMode.STANDARD, new ModeSwitchAction(KvmTargetWindow.this, RcCore.MouseMode.STANDARD));
			}
		};
		addActions(modeItems.values());
		addAction(videoSettingsAction = new TypeAction(this));
		addAction(usbDevicesAction = new MacroListAction(this));
		addAction(powerMenuAction = new UsbAction(this));
		addAction(powerOnAction = new ViewModeAction(this, KeyboardService.LockKey.NUM_LOCK));
		addAction(powerOffAction = new ViewModeAction(this, KeyboardService.LockKey.CAPS_LOCK));
		addAction(powerCycleAction = new ViewModeAction(this, KeyboardService.LockKey.SCROLL_LOCK));
		addAction(viewMenuAction = new SmartCardAction(this));
		addAction(fitWindowAction = new RecordAction(this));
		addAction(scaleVideoAction = new PlaybackAction(this));
		addAction(decorationsAction = new SyncAction(this));
		addAction(minimizeAction = new SwitchAction(this));
		addAction(new ExitAction(this));
		addAction(closeAction = new TerminateAction(this));
		addAction(fullScreenAction = new FileAction(this));
		addAction(switchTargetAction = new VideoAction(this));
		addAction(audioDeviceAction = new DisplayAction(this));
		addAction(smartCardReaderAction = new MacroAction(this));
		addAction(cdromAction = new PowerAction(this));
		addAction(massStorageAction = new MouseAction(this));
		addAction(audioDisconnectAction = new MediaSlotAction(this));
		addAction(smartCardUnmountAction = new MediaAction(this));
		addAction(cdromDisconnectAction = new KeyboardAction(this));
		addAction(massStorageDisconnectAction = new SmartCardSlotAction(this));
		addAction(reinsertCardAction = new AudioAction(this));
		addAction(autoSenseAction = new AbsoluteModeAction(this));
	}

	public final void addDisposeListener(DisposeListener listener)
	{
		disposeListeners.add(listener);
	}

	/**
	 * Order: display properties, window flags from settings, initial placement, listener
	 * registration, config and registry setup, IPC export, and finally shell creation with its
	 * dispose listener. Any exception on the way is logged, reported to the registry, and ends the
	 * process.
	 */
	public final void start()
	{
		try
		{
			loadShellImages();
			HashMap<DisplayService.Property, String> properties = new HashMap<DisplayService.Property, String>()
			{
				{
					// Tags the display with this process's unique id as its multi-monitor
					// association.
					put(DisplayService.Property.MULTI_MONITOR_ASSOCIATION_ID, KxUserStationKvmClient.getUniqueId());
				}
			};
			displayService.setProperties(properties);
			fitToWindow = settings.isScaleVideo();
			showWindowDecorations = settings.isShowWindowDecorations();
			fullScreen = settings.isFullScreen();
			if (settings.getLocation() != null)
			{
				savedLocation = new Point(settings.getLocation().x, settings.getLocation().y);
			}
			if (settings.getSize() != null)
			{
				savedSize = new Point(settings.getSize().width, settings.getSize().height);
			}
			// Builds initialLocation in placeWindow's encoding. With two monitors at different
			// origins and a primary known: a primary first monitor at or left of the second gives
			// column -1 for monitor X 0 and 2 otherwise; any other arrangement gives -3 or -1.
			// Rows follow the same rule on y. Traced: -1/2 = 0 is monitor 0, 2/2 = 1 is monitor 1,
			// -3/2 = -1 is monitor -1, all left or top aligned.
			if (settings.hasMultipleMonitors())
			{
				Monitor[] monitors = display.getMonitors();
				Monitor primaryMonitor = display.getPrimaryMonitor();
				Point placement;
				// Needs at least two monitors whose first two origins differ. Otherwise the
				// fallback below uses -1 or 1, which both select monitor 0: -1 aligns to the left
				// or top edge, 1 to the right or bottom edge.
				if (monitors != null && monitors.length >= 2 && (monitors[0].getBounds().x != monitors[1].getBounds().x
						|| monitors[0].getBounds().y != monitors[1].getBounds().y))
				{
					if (primaryMonitor != null)
					{
						// monitors side by side: a row offset becomes a column offset, and vice versa
						if (monitors[0].getBounds().y == monitors[1].getBounds().y && settings.getMonitorY() != 0)
						{
							settings.setMonitorX(settings.getMonitorY());
							settings.setMonitorY(0);
						}
						if (monitors[0].getBounds().x == monitors[1].getBounds().x && settings.getMonitorX() != 0)
						{
							settings.setMonitorY(settings.getMonitorX());
							settings.setMonitorX(0);
						}
						int column;
						if (monitors[0].equals(primaryMonitor) && monitors[0].getBounds().x <= monitors[1].getBounds().x)
						{
							column = settings.getMonitorX() == 0 ? - 1 : 2;
						}
						else
						{
							column = settings.getMonitorX() == 0 ? - 3 : - 1;
						}
						int row;
						if (monitors[0].equals(primaryMonitor) && monitors[0].getBounds().y <= monitors[1].getBounds().y)
						{
							row = settings.getMonitorY() == 0 ? - 1 : 2;
						}
						else
						{
							row = settings.getMonitorY() == 0 ? - 3 : - 1;
						}
						placement = new Point(column, row);
					}
					else
					{
						// Without a primary monitor there is no initial placement.
						placement = null;
					}
				}
				else
				{
					placement = new Point(settings.getMonitorX() == 0 ? - 1 : 1, settings.getMonitorY() == 0 ? - 1 : 1);
				}
				initialLocation = placement;
			}
			else if (settings.getRelativeLocation() != null)
			{
				initialLocation = new Point(settings.getRelativeLocation().x, settings.getRelativeLocation().y);
			}
			if (fullScreen)
			{
				// Full screen always scales; the previous choice is kept for when full screen is
				// left.
				fitToWindowBeforeFullScreen = fitToWindow;
				fitToWindow = true;
			}
			// Set before the shell exists, so connection errors raised during startup are shown as
			// dialogs.
			connected = true;
			connecting = true;
			remoteClosed = false;
			refreshActionStates();
			scaleVideoAction.setSelected(fitToWindow);
			decorationsAction.setSelected(showWindowDecorations);
			fullScreenAction.setSelected(fullScreen);
			rcCore.addServerMessageListener(sessionListener, 25);
			rcCore.addConnectionListener(sessionListener);
			rcCore.addDisplayListener(sessionListener, 16);
			rcCore.addTargetPortListener(sessionListener, 5);
			rcCore.addNotificationListener(sessionListener);
			rcCore.addMouseModeListener(sessionListener, 7);
			rcCore.addMediaListener(sessionListener, 6);
			keyboardService.addListener(sessionListener);
			mouseService.addListener(sessionListener);
			videoService.addListener(sessionListener);
			for (int i = 0; i < 2; i++)
			{
				vmCores[i].addNotificationListener(vmListeners[i]);
				vmCores[i].addVirtualMediaEventListener(vmListeners[i], 7);
			}
			audioCore.addAudioListener(audioListener);
			audioCore.addNotificationListener(audioListener);
			if (smartCardManager != null)
			{
				smartCardManager.addNotificationListener(smartCardListener);
				smartCardManager.addConnectionListener(smartCardListener);
				smartCardManager.addReaderListener(smartCardListener);
				smartCardManager.addCardListener(smartCardListener);
			}
			// A config daemon failure leaves the defaults and whatever part was fetched before the
			// exception.
			try
			{
				keyMacros = configService.getKeyboardMacros();
				portSettings = configService.getPortSettings(settings.getTargetPortDatabaseId());
				certificateSettings = configService.getCertificateSettings();
			}
			catch (ServiceException e)
			{
				logger.log(Level.WARNING, "Could not fetch settings from Config daemon", e);
			}
			configService.addListener(settingsListener);
			try
			{
				registryClient.checkAvailable();
			}
			catch (ServiceException e)
			{
				// without the registry the window still runs; its reports are only logged
				logger.log(Level.WARNING, "Could not connect to KVM Client Registry", e);
			}
			registryClient.setListener(registryListener);
			try
			{
				// An already exported bridge is re-exported for this window instead of being
				// exported twice.
				if (ipcExporter.isExported())
				{
					ipcExporter.reexport(this);
				}
				else
				{
					ipcExporter.export(this);
				}
			}
			catch (ServiceException e)
			{
				logger.log(Level.WARNING, "Could not export KVM Client IPC service", e);
			}
			createShell(display);
			// The window opens maximized or minimized as the settings (the daemon's setMaximized
			// and setMinimized) ask.
			if (settings.isMaximized())
				setMaximized(true);
			if (settings.isMinimized())
				setMinimized(true);
			// Serves two cases. During recreation it builds the new shell and re-attaches itself,
			// since it belonged to the disposed shell. Otherwise it performs the full teardown and
			// finally forwards the event to external dispose listeners.
			shell.addDisposeListener(new DisposeListener()
			{
				@Override
				public final void widgetDisposed(DisposeEvent event)
				{
					// the shell was only disposed to be created again with other styles
					if (recreatingShell)
					{
						recreatingShell = false;
						// The new shell may take focus again once it exists.
						reconnectPending = false;
						createShell(display);
						shell.addDisposeListener(this);
						return;
					}
					cancelShowToolbar();
					cancelHideToolbar();
					rcCore.removeServerMessageListener(sessionListener);
					rcCore.removeConnectionListener(sessionListener);
					rcCore.removeDisplayListener(sessionListener);
					rcCore.removeTargetPortListener(sessionListener);
					rcCore.removeNotificationListener(sessionListener);
					rcCore.removeMouseModeListener(sessionListener);
					rcCore.removeMediaListener(sessionListener);
					keyboardService.removeListener(sessionListener);
					mouseService.removeListener(sessionListener);
					videoService.removeListener(sessionListener);
					for (int i = 0; i < vmCores.length; i++)
					{
						vmCores[i].removeNotificationListener(vmListeners[i]);
						vmCores[i].removeVirtualMediaEventListener(vmListeners[i]);
					}
					audioCore.removeAudioListener(audioListener);
					audioCore.removeNotificationListener(audioListener);
					if (smartCardManager != null)
					{
						smartCardManager.removeNotificationListener(smartCardListener);
						smartCardManager.removeConnectionListener(smartCardListener);
						smartCardManager.removeReaderListener(smartCardListener);
						smartCardManager.removeCardListener(smartCardListener);
					}
					// Cleared before disconnecting, so a connect thread that now fails does not
					// schedule an error dialog.
					connected = false;
					disconnectMedia();
					rcCore.disconnect();
					// After the disconnect, a running connect thread gets up to 3000 ms to finish;
					// if it is still alive then, it is stopped.
					if (connectThread != null && connectThread.isAlive())
					{
						try
						{
							connectThread.join(3000L);
						}
						catch (InterruptedException e)
						{
							// continue shutting down
						}
						if (connectThread.isAlive())
						{
							logger.log(Level.WARNING, "Connection thread still alive, killing forcefully");
							connectThread.stop();
						}
					}
					rcCore.dispose();
					for (Image image : shellImages)
					{
						image.dispose();
					}
					notifyRegistryClose();
					// Dispose listeners receive this window as the event data, so a shared
					// listener can tell which window closed.
					event.data = KvmTargetWindow.this;
					for (DisposeListener listener : disposeListeners)
					{
						listener.widgetDisposed(event);
					}
				}
			});
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in SWT main loop", e);
			notifyRegistryError(e.getMessage());
			notifyRegistryClose();
			KxUserStationKvmClient.exitProcess();
		}
	}

	/**
	 * Prepares a window that has no target yet: it requests the default socket factory, loads the
	 * icons, initializes an OpenGL renderer if needed, and exports the IPC bridge when not yet
	 * exported. It then registers at the registry with an empty port id and re-sends that same
	 * start whenever asked to re-register.
	 */
	public final void registerIdle()
	{
		sslService.getDefaultSocketFactory();
		loadShellImages();
		if (rcCore instanceof OpenGlRcCore && ! ((OpenGlRcCore) rcCore).isRendererReady())
		{
			((OpenGlRcCore) rcCore).initRenderer();
		}
		if (! ipcExporter.isExported())
		{
			try
			{
				ipcExporter.export(this);
			}
			catch (ServiceException e)
			{
				logger.log(Level.WARNING, "Could not export KVM Client IPC service", e);
			}
		}
		try
		{
			registryClient.sendStart("", KxUserStationKvmClient.getClientId());
			registryClient.setListener(() -> {
				logger.log(Level.INFO, "Received signal to re-register at KVM client registry");
				try
				{
					registryClient.sendStart("", KxUserStationKvmClient.getClientId());
				}
				catch (ServiceException e)
				{
					logger.log(Level.SEVERE, "Could not send onstart to KVM Client Registry", e);
				}
			});
		}
		catch (ServiceException e)
		{
			logger.log(Level.SEVERE, "Could not send onstart to KVM Client Registry", e);
		}
	}

	public final Shell getShell()
	{
		return shell;
	}

	public final RcCore getRcCore()
	{
		return rcCore;
	}

	/**
	 * Returns null for any index outside 0 and 1 instead of throwing.
	 */
	public final VMCore getVmCore(int index)
	{
		if (index >= 0 && index < 2)
		{
			return vmCores[index];
		}
		return null;
	}

	public final AudioCore getAudioCore()
	{
		return audioCore;
	}

	public final SmartCardManager getSmartCardManager()
	{
		return smartCardManager;
	}

	public final SmartCardInitException.ErrorInfo getSmartCardAccess()
	{
		return smartCardAccess;
	}

	public final KeyboardService getKeyboardService()
	{
		return keyboardService;
	}

	public final MouseService getMouseService()
	{
		return mouseService;
	}

	public final Logger getLogger()
	{
		return logger;
	}

	public final VmConfig getMediaState()
	{
		return mediaState;
	}

	public final RemoteIso getRemoteIso()
	{
		return remoteIso;
	}

	public final void setRemoteIso(RemoteIso remoteIso)
	{
		this.remoteIso = remoteIso;
	}

	/**
	 * Like every KvmView method here that takes a monitor index, only index 0 is accepted and any
	 * other value throws.
	 */
	@Override
	public final void setScaleVideo(int monitorIndex, boolean scaled)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		setFitToWindow(scaled);
	}

	/**
	 * Does nothing when unchanged. The value also becomes the before-full-screen choice, and the
	 * canvas is rebuilt with window adjustment.
	 */
	public final void setFitToWindow(boolean fitToWindow)
	{
		if (this.fitToWindow == fitToWindow)
		{
			return;
		}
		this.fitToWindow = fitToWindow;
		fitToWindowBeforeFullScreen = fitToWindow;
		createCanvas(true);
	}

	@Override
	public final boolean isScaleVideo(int monitorIndex)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		return fitToWindow;
	}

	/**
	 * SWT shell styles are fixed at creation, so the shell is disposed with recreatingShell set
	 * and the dispose listener builds one with the new style. A windowed, non-maximized location
	 * is saved first so the new shell opens at the same place.
	 */
	@Override
	public final void setShowWindowDecorations(boolean visible)
	{
		if (this.showWindowDecorations == visible)
		{
			return;
		}
		this.showWindowDecorations = visible;
		recreatingShell = true;
		reconnectPending = true;
		if (! fullScreen && ! shell.getMaximized())
		{
			savedLocation = shell.getLocation();
		}
		shell.dispose();
		minimizeAction.update();
	}

	@Override
	public final boolean isShowWindowDecorations()
	{
		return showWindowDecorations;
	}

	@Override
	public final boolean isFullScreen()
	{
		return fullScreen;
	}

	/**
	 * Entering full screen saves the location unless maximized, remembers the scaling, forces
	 * scaling on and shows the exit hotkey hint for 5000 ms. Leaving restores the earlier scaling.
	 * The fields are updated before the shell is disposed so createShell reads the new state.
	 */
	@Override
	public final void setFullScreen(boolean fullScreen)
	{
		if (this.fullScreen == fullScreen)
		{
			return;
		}
		if (! this.fullScreen)
		{
			if (! shell.getMaximized())
			{
				savedLocation = shell.getLocation();
			}
			fitToWindowBeforeFullScreen = fitToWindow;
		}
		this.fullScreen = fullScreen;
		if (this.fullScreen)
		{
			fitToWindow = true;
			scaleVideoAction.setSelected(true);
			String message = MessageFormat.format(Messages.get("You have entered Full Screen Mode. Please press\n{0} to switch back to normal mode."),
					hotkeys.getFullScreenExitKey());
			rcCore.showMessage(message, 5000, false);
		}
		else
		{
			fitToWindow = fitToWindowBeforeFullScreen;
			scaleVideoAction.setSelected(fitToWindow);
		}
		recreatingShell = true;
		reconnectPending = true;
		shell.dispose();
		fullScreenAction.setSelected(fullScreen);
		refreshActionStates();
	}

	@Override
	public final boolean isMinimized()
	{
		// A missing or disposed shell counts as not minimized; the setter below does nothing in
		// that case.
		if (shell != null && ! shell.isDisposed())
		{
			return shell.getMinimized();
		}
		return false;
	}

	@Override
	public final void setMinimized(boolean minimized)
	{
		if (shell != null && ! shell.isDisposed())
		{
			shell.setMinimized(minimized);
		}
	}

	@Override
	public final boolean isMaximized()
	{
		if (shell != null && ! shell.isDisposed())
		{
			return shell.getMaximized();
		}
		return false;
	}

	@Override
	public final void setMaximized(boolean maximized)
	{
		if (shell != null && ! shell.isDisposed())
		{
			shell.setMaximized(maximized);
		}
	}

	private void setLocation(int x, int y)
	{
		if (shell != null && ! shell.isDisposed())
		{
			shell.setLocation(x, y);
		}
	}

	@Override
	public final void setWindowPosition(int monitorIndex, java.awt.Point point)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		setLocation(point.x, point.y);
	}

	@Override
	public final java.awt.Point getWindowPosition(int monitorIndex)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		if (shell != null && ! shell.isDisposed())
		{
			Point location = shell.getLocation();
			return new java.awt.Point(location.x, location.y);
		}
		return null;
	}

	/**
	 * A width change collapses the toolbar before the shell is resized; a missing or disposed
	 * shell is ignored.
	 */
	private void setSize(int width, int height)
	{
		if (shell != null && ! shell.isDisposed())
		{
			if (shell.getSize().x != width)
			{
				toolbar.collapse();
			}
			shell.setSize(width, height);
		}
	}

	@Override
	public final void setWindowSize(int monitorIndex, Dimension dimension)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		setSize(dimension.width, dimension.height);
	}

	@Override
	public final Dimension getWindowSize(int monitorIndex)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		if (shell != null && ! shell.isDisposed())
		{
			Point size = shell.getSize();
			return new Dimension(size.x, size.y);
		}
		return null;
	}

	/**
	 * Same toolbar collapse on a width change as setSize, but position and size are applied in one
	 * call.
	 */
	private void setBounds(int x, int y, int width, int height)
	{
		if (shell != null && ! shell.isDisposed())
		{
			if (shell.getSize().x != width)
			{
				toolbar.collapse();
			}
			shell.setBounds(x, y, width, height);
		}
	}

	@Override
	public final void setWindowBounds(int monitorIndex, Rectangle rectangle)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	@Override
	public final Rectangle getWindowBounds(int monitorIndex)
	{
		if (monitorIndex != 0)
		{
			throw new IllegalArgumentException("monitorIndex must be 0");
		}
		if (shell != null && ! shell.isDisposed())
		{
			org.eclipse.swt.graphics.Rectangle bounds = shell.getBounds();
			return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		}
		return null;
	}

	@Override
	public final void placeWindow(java.awt.Point point)
	{
		placeWindow(new Point(point.x, point.y));
	}

	/**
	 * Moves the window to a corner of a monitor. Half of each coordinate selects the monitor, odd negative or even
	 * positive values align to the left or top edge, the others to the right or bottom edge.
	 */
	private void placeWindow(Point point)
	{
		// A zero on either axis means no placement.
		if (point != null && point.x != 0 && point.y != 0)
		{
			int column = point.x;
			int row = point.y;
			// Integer division picks the monitor: -1 and 1 give 0, -3 and -2 give -1, 2 and 3 give
			// 1.
			Monitor monitor = KvmUtils.findMonitorAt(display, column / 2, row / 2);
			org.eclipse.swt.graphics.Rectangle clientArea = monitor.getClientArea();
			org.eclipse.swt.graphics.Rectangle bounds = shell.getBounds();
			int x;
			if (column < 0 && column % 2 != 0 || column > 0 && column % 2 == 0)
			{
				x = clientArea.x;
			}
			else
			{
				// Right alignment is clamped so the left edge stays on the monitor. Example:
				// client area x 0 width 1920 and window 1000 wide gives x 920; a 2000-wide window
				// gives x 0.
				x = Math.max(clientArea.x, clientArea.x + clientArea.width - bounds.width);
			}
			int y;
			if (row < 0 && row % 2 != 0 || row > 0 && row % 2 == 0)
			{
				y = clientArea.y;
			}
			else
			{
				y = Math.max(clientArea.y, clientArea.y + clientArea.height - bounds.height);
			}
			setLocation(x, y);
		}
	}

	/**
	 * Asks for confirmation only when enabling with confirm set, and returns false if the user
	 * declines. Disabling in a multi-monitor setup also disables every other window that is
	 * active. Each of those repeats the loop, but finds this window already inactive, so it stops.
	 */
	public final boolean setSingleCursor(boolean enable, boolean confirm)
	{
		if (enable && confirm)
		{
			String message = MessageFormat.format(Messages.get("You are about to enter Single Cursor mode. While you are in this mode, this software will have exclusive control over the mouse and keyboard.\n\nTo temporarily leave single cursor mode, press {0}.\nTo completely deactivate single cursor mode, use the menu item afterwards."),
					hotkeys.getSingleCursorExitKey());
			if (! MessageDialog.confirmYesNo(shell, Messages.get("Single Cursor Mode"), message))
			{
				return false;
			}
		}
		rcCore.setSingleCursor(enable);
		rcCore.setMouseGrab(enable);
		singleCursorAction.setSelected(enable);
		if (! enable)
		{
			if (settings.hasMultipleMonitors())
			{
				for (KvmTargetWindow window : kvmClient.windowsExcept(this))
				{
					if (window.isSingleCursorActive())
					{
						window.setSingleCursor(false, false);
					}
				}
			}
		}
		return true;
	}

	@Override
	public final void setSingleCursor(boolean enable)
	{
		setSingleCursor(enable, false);
	}

	@Override
	public final boolean isSingleCursorActive()
	{
		return rcCore.isSingleCursorEnabled();
	}

	/**
	 * Acts only while the service is active: it drops the mouse grab, releases the cursor and
	 * shows a 4000 ms hint.
	 */
	public final void releaseSingleCursor()
	{
		if (singleCursorService.isActive())
		{
			rcCore.setMouseGrab(false);
			singleCursorService.release();
			rcCore.showMessage(Messages.get("Single Cursor Mode temporarily left.\nClick to control mouse again."), 4000, false);
		}
	}

	public final void focusCanvas()
	{
		if (! reconnectPending)
		{
			canvas.activate();
		}
	}

	/**
	 * Reads the current port settings from the config daemon, changes only the video fields, saves
	 * them back and caches the result. On failure the cached settings stay unchanged. The other
	 * save methods below follow the same read, modify and save pattern.
	 */
	public final void saveVideoSettings(RcCore.VideoOptimization optimization, RcCore.Compression compression, RcCore.ColorMode colorMode, int videoLevel)
	{
		try
		{
			TargetPortSettings updated = configService.getPortSettings(settings.getTargetPortDatabaseId());
			updated.setVideoOptimization(optimization);
			updated.setCompression(compression);
			updated.setColorMode(colorMode);
			updated.setVideoLevel(videoLevel);
			configService.savePortSettings(settings.getTargetPortDatabaseId(), updated);
			portSettings = updated;
		}
		catch (ServiceException e)
		{
			logger.log(Level.WARNING, "Could not update port settings to Config daemon", e);
		}
	}

	public final void saveLegacyVideoSettings(RcCore.Compression compression, RcCore.ColorMode colorMode, RcCore.NoiseFilter noiseFilter)
	{
		try
		{
			TargetPortSettings updated = configService.getPortSettings(settings.getTargetPortDatabaseId());
			updated.setLegacyCompression(compression);
			updated.setLegacyColorMode(colorMode);
			updated.setNoiseFilter(noiseFilter);
			configService.savePortSettings(settings.getTargetPortDatabaseId(), updated);
			portSettings = updated;
		}
		catch (ServiceException e)
		{
			logger.log(Level.WARNING, "Could not update port settings to Config daemon", e);
		}
	}

	/**
	 * This window is excluded; each other window saves the values under its own port id and
	 * applies them at once.
	 */
	public final void applyVideoSettingsToOthers(RcCore.VideoOptimization optimization, RcCore.Compression compression, RcCore.ColorMode colorMode, int videoLevel)
	{
		for (KvmTargetWindow window : kvmClient.windowsExcept(this))
		{
			window.saveVideoSettings(optimization, compression, colorMode, videoLevel);
			window.applyVideoProperties();
		}
	}

	public final void applyLegacyVideoSettingsToOthers(RcCore.Compression compression, RcCore.ColorMode colorMode, RcCore.NoiseFilter noiseFilter)
	{
		for (KvmTargetWindow window : kvmClient.windowsExcept(this))
		{
			window.saveLegacyVideoSettings(compression, colorMode, noiseFilter);
			window.applyVideoProperties();
		}
	}

	/**
	 * Returns the freshly fetched settings, or the previously cached ones when the fetch fails.
	 */
	public final TargetPortSettings fetchPortSettings()
	{
		try
		{
			portSettings = configService.getPortSettings(settings.getTargetPortDatabaseId());
		}
		catch (ServiceException e)
		{
			logger.log(Level.WARNING, "Could not fetch port settings from Config daemon", e);
		}
		return portSettings;
	}

	public final void saveAudioSettings(boolean playbackEnabled, AudioFormat playbackFormat, int playbackBuffer, boolean captureEnabled, AudioFormat captureFormat, int captureBuffer, boolean autoConnect)
	{
		try
		{
			TargetPortSettings updated = configService.getPortSettings(settings.getTargetPortDatabaseId());
			updated.setAudioAutoConnect(autoConnect);
			updated.setPlaybackEnabled(playbackEnabled);
			updated.setPlaybackFormat(playbackFormat);
			updated.setPlaybackBuffer(playbackBuffer);
			updated.setCaptureEnabled(captureEnabled);
			updated.setCaptureFormat(captureFormat);
			updated.setCaptureBuffer(captureBuffer);
			configService.savePortSettings(settings.getTargetPortDatabaseId(), updated);
			portSettings = updated;
		}
		catch (ServiceException e)
		{
			logger.log(Level.WARNING, "Could not update port settings to Config daemon", e);
		}
	}

	/**
	 * Always writes auto connect as false.
	 */
	public final void disableAudioAutoConnect(boolean value)
	{
		try
		{
			TargetPortSettings updated = configService.getPortSettings(settings.getTargetPortDatabaseId());
			updated.setAudioAutoConnect(false);
			configService.savePortSettings(settings.getTargetPortDatabaseId(), updated);
			portSettings = updated;
		}
		catch (ServiceException e)
		{
			logger.log(Level.WARNING, "Could not update port settings to Config daemon", e);
		}
	}

	public final void savePreferredReader(String reader)
	{
		try
		{
			TargetPortSettings updated = configService.getPortSettings(settings.getTargetPortDatabaseId());
			updated.setPreferredReader(reader);
			configService.savePortSettings(settings.getTargetPortDatabaseId(), updated);
			portSettings = updated;
		}
		catch (ServiceException e)
		{
			logger.log(Level.WARNING, "Could not update port settings to Config daemon", e);
		}
	}

	/**
	 * Copies only the monitor part of the new settings and resets the port to a view-only
	 * placeholder until portsChanged updates it.
	 */
	public final void updateSettings(ClientSettings newSettings)
	{
		settings.copyMonitorSettingsFrom(newSettings);
		targetPort = new SimpleTargetPort("", newSettings.getTargetPortId(), newSettings.getPortName(), TargetPort.AccessLevel.VIEW, TargetPort.WriteLevel.DENY, false);
	}

	/**
	 * Multi-monitor windows cannot switch. A running connection is aborted first. A switch to the
	 * same host and port is skipped, and a switch on the same device only changes the port of the
	 * running session. Otherwise the session is dropped and a new connect thread starts. Any
	 * RuntimeException closes the window asynchronously and is rethrown to the caller.
	 */
	@Override
	public final void switchTarget(ConnectionSettings target)
	{
		try
		{
			if (settings.hasMultipleMonitors())
			{
				throw new UnsupportedOperationException(Messages.get("Switching from multi-monitor targets not supported"));
			}
			if (connecting)
			{
				// Connecting without a live connect thread cannot be aborted, so the switch is
				// refused.
				if (connectThread == null || ! connectThread.isAlive())
				{
					throw new IllegalStateException(Messages.get("Cannot switch to target while connecting to another one"));
				}
				// Cleared before disconnecting so the aborted connection's failure shows no error
				// dialog.
				connected = false;
				rcCore.disconnect();
				try
				{
					connectThread.join(500L);
				}
				catch (InterruptedException e)
				{
					// checked below
				}
				if (connectThread.isAlive())
				{
					throw new IllegalStateException(Messages.get("Cannot switch to target while connecting to another one"));
				}
			}
			if (connectedToTarget && settings.getHost().equals(target.getHost()) && settings.getTargetPortId().equals(target.getTargetPortId()))
			{
				logger.log(Level.INFO, "Attempt to switch to the target we are already connected to. Skipping.");
				return;
			}
			// Media of the old target are closed and all settings dialogs on this shell are closed
			// before the new port's settings load.
			disconnectMedia();
			// the reader closed here frees its slot, which the device does not report
			mediaState.disconnect(VmConfig.MediaType.SMART_CARD);
			BasePage.closeAll(shell);
			try
			{
				// A failed fetch falls back to fresh defaults rather than keeping the previous
				// port's values.
				portSettings = configService.getPortSettings(target.getTargetPortDatabaseId());
			}
			catch (ServiceException e)
			{
				logger.log(Level.WARNING, "Could not fetch settings from Config daemon", e);
				portSettings = new TargetPortSettings();
			}
			try
			{
				certificateSettings = configService.getCertificateSettings();
			}
			catch (ServiceException e)
			{
				logger.log(Level.WARNING, "Could not fetch settings from Config daemon", e);
				certificateSettings = new KvmUtils();
			}
			applySslFactory(certificateSettings.useCustomSsl());
			remoteClosed = false;
			// same device: only switch the port of the running session
			if (connectedToTarget && settings.getHost().equals(target.getHost()))
			{
				settings.setTargetPortId(target.getTargetPortId());
				settings.setTargetPortDatabaseId(target.getTargetPortDatabaseId());
				settings.setPortName(target.getPortName());
				settings.setSharedAccess(target.isSharedAccess());
				targetPort = new SimpleTargetPort("", target.getTargetPortId(), target.getPortName(), TargetPort.AccessLevel.VIEW, TargetPort.WriteLevel.DENY, false);
				targetNamed = false;
				notifyRegistryPort();
				updateTitle();
				refreshActionStates();
				try
				{
					// The switch happens inside the existing session; a failure is logged,
					// reported and, while still connected, shown as an error, and the method still
					// returns.
					rcCore.switchPort(0, target.getTargetPortId());
					shell.forceActive();
				}
				catch (Exception e)
				{
					String message = new StringBuilder("Could not switch to target port: ").append(target.getTargetPortId()).toString();
					logger.log(Level.SEVERE, message, e);
					notifyRegistryError(message);
					if (connected && ! display.isDisposed())
					{
						display.asyncExec(() -> showError(Messages.get("Connection Error"),
								Messages.get("Could not switch to target server."), e));
					}
				}
				return;
			}
			// Different device or no live session: the old session is dropped and the settings are
			// replaced before the new connect thread starts.
			rcCore.disconnect();
			settings.copyFrom(target);
			targetPort = new SimpleTargetPort("", target.getTargetPortId(), target.getPortName(), TargetPort.AccessLevel.VIEW, TargetPort.WriteLevel.DENY, false);
			notifyRegistryPort();
			connectedToTarget = false;
			connecting = true;
			targetNamed = false;
			updateTitle();
			rcCore.showMessage(MessageFormat.format(Messages.get("Connecting to {0} ..."), target.getPortName()), 0, true);
			refreshActionStates();
			(connectThread = new Thread(() -> {
				try
				{
					// Credentials are tried in order: token key, then session id, then user name
					// and password. With neither of the first two and no complete user name and
					// password, the thread only brings the shell forward and returns.
					if (! StreamReader.isEmpty(target.getEricKey()))
					{
						rcCore.connectWithToken(target.getHost(), target.getPort(), target.isSsl(), target.getTargetPortId(), target.getEricKey());
					}
					else if (! StreamReader.isEmpty(target.getRdmSessionId()))
					{
						rcCore.connectWithSession(target.getHost(), target.getPort(), target.isSsl(), target.getTargetPortId(), target.getRdmSessionId(), null, null);
					}
					else
					{
						if (StreamReader.isEmpty(target.getUsername()) || StreamReader.isEmpty(target.getPassword()))
						{
							logger.log(Level.INFO, "No authentication info available, waiting for it ...");
							display.asyncExec(() -> shell.forceActive());
							return;
						}
						rcCore.connect(target.getHost(), target.getPort(), target.isSsl(), target.getTargetPortId(), target.getUsername(), target.getPassword());
					}
					display.asyncExec(() -> shell.forceActive());
					// These volatile flags are written here on the connect thread and read on the
					// UI thread.
					connecting = false;
					connectedToTarget = true;
				}
				catch (Exception e)
				{
					String message = new StringBuilder("Could not connect to ").append(target.getHost()).append(":").append(target.getPort())
							.append(" - port: ").append(target.getTargetPortId()).toString();
					logger.log(Level.SEVERE, message, e);
					notifyRegistryError(message);
					connecting = false;
					if (connected && ! display.isDisposed())
					{
						display.asyncExec(() -> showError(Messages.get("Connection Error"),
								Messages.get("Could not switch to target server."), e));
					}
				}
			})).start();
		}
		catch (RuntimeException e)
		{
			// close() is queued on the UI thread, because a failure may come in from another
			// thread.
			display.asyncExec(() -> close());
			throw e;
		}
	}

	@Override
	public final void setMonitorLayouts(List<MonitorConnectionSettings> targets)
	{
		// Exactly one target is switched to; several throw an unsupported error; null or empty
		// throws IllegalArgumentException.
		if (targets != null && targets.size() != 0)
		{
			if (targets.size() == 1)
			{
				switchTarget(targets.get(0));
				return;
			}
			throw new UnsupportedOperationException(Messages.get("Switching to multi-monitor targets not supported"));
		}
		throw new IllegalArgumentException("No ports specified");
	}

	@Override
	public final void close()
	{
		try
		{
			// Disposal runs the shell's dispose listener, which performs the full teardown unless
			// a recreation is pending.
			shell.dispose();
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Could not close window", e);
		}
	}

	public final void focus()
	{
		if (shell != null)
		{
			try
			{
				shell.forceActive();
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Could not focus window", e);
			}
		}
	}

	@Override
	public final void bringToFront()
	{
		// In a multi-monitor group every other window is focused first, so this window is focused
		// last.
		if (settings.hasMultipleMonitors())
		{
			for (KvmTargetWindow window : kvmClient.windowsExcept(this))
			{
				window.focus();
			}
		}
		focus();
	}

	public final void openSettingsDialog()
	{
		// A dialog that is already open is brought forward rather than opened a second time.
		if (dialog != null)
		{
			dialog.bringToFront();
			return;
		}
		dialog = new UsbSettingsPage(this);
		dialog.open();
		dialog = null;
	}

	public final BasePage getSettingsDialog()
	{
		return dialog;
	}

	public final void refreshConnection()
	{
		refreshMenuItems();
		if (dialog != null)
		{
			dialog.refreshDevices();
		}
		notifyRegistryMedia();
	}

	public final void setVmInUse(int index, boolean closing)
	{
		vmInUse[index] = closing;
	}

	public final void setDisconnecting(boolean disconnecting)
	{
		this.disconnecting = disconnecting;
	}

	public final void setSmartCardClosing(boolean smartCardClosing)
	{
		this.smartCardClosing = smartCardClosing;
	}

	@Override
	public final void fitWindowToDesktop()
	{
		// The window is sized to the desktop while being kept inside the monitor's client area.
		setWindowSize(rcCore.getDesktopSize(), true);
	}

	/**
	 * Collapses to a single monitor at offset 0,0 and refreshes all actions.
	 */
	public final void resetMonitorLayout()
	{
		settings.setNumberOfMonitorsForTarget(1);
		settings.setMonitorSelection(0);
		settings.setMonitorX(0);
		settings.setMonitorY(0);
		refreshActionStates();
	}

	@Override
	public final ConnectionSettings getConnectionSettings()
	{
		return settings;
	}

	public final Date getConnectDate()
	{
		return connectDate;
	}

	public final String getHost()
	{
		return settings.getHost();
	}

	public final int getPort()
	{
		return settings.getPort();
	}

	public final boolean isSsl()
	{
		return settings.isSsl();
	}

	public final TargetPort getTargetPort()
	{
		return targetPort;
	}

	public final boolean isTargetNamed()
	{
		return targetNamed;
	}

	public final boolean hasPowerControl()
	{
		if (rcCore.getPowerControl() != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Whether the target offers USB profiles.
	 */
	public final boolean hasMediaService()
	{
		// True when the USB profile list has at least one entry.
		return rcCore.getUsbProfiles().getProfiles().iterator().hasNext();
	}

	public final boolean hasUsers()
	{
		UserList users;
		// True only for a non-null list with at least one user.
		if ((users = rcCore.getUserList()) != null && users.getUsers().size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * With selectable modes, any mode the target reported is available; otherwise only the current
	 * mode counts.
	 */
	public final boolean isMouseModeAvailable(RcCore.MouseMode mode)
	{
		if (rcCore.isMouseModeSelectable())
		{
			return supportedModes.contains(mode);
		}
		if (mode == currentMode)
		{
			return true;
		}
		return false;
	}

	public final RcCore.MouseMode getMouseMode()
	{
		return currentMode;
	}

	public final boolean isMouseSynced()
	{
		return mouseSynced;
	}

	public final boolean isMultiMonitor()
	{
		return settings.hasMultipleMonitors();
	}

	public final boolean isMonitorGroup()
	{
		return settings.hasMultipleMonitors();
	}

	public final boolean isMediaOwner()
	{
		return settings.isMonitorSelectionDefault();
	}

	@Override
	public final int getMonitorCount()
	{
		return settings.getNumberOfMonitorsForTarget();
	}

	public final Shell getActiveShell()
	{
		// While the settings dialog is open, its shell is returned so message boxes appear over
		// it.
		if (dialog != null)
		{
			return dialog.getShell();
		}
		return shell;
	}

	private boolean isDisconnected()
	{
		if (! connectedToTarget && ! connecting)
		{
			return true;
		}
		return false;
	}

	@Override
	public final ConnectionState getConnectionState()
	{
		// The third flag is true only after an attempt was made and the window is neither
		// connected nor connecting.
		return new ConnectionState(connectedToTarget, connecting, connectAttempted && isDisconnected());
	}

	public final ButtonListener getConnectionPropertiesAction()
	{
		return connectionPropertiesAction;
	}

	public final ButtonListener getKeyboardMenuAction()
	{
		return keyboardMenuAction;
	}

	/**
	 * Builds a new list on each call: the two default entries first, then one entry per key macro
	 * pair.
	 */
	public final ArrayList<TargetEntry> getSendKeyEntries()
	{
		ArrayList<TargetEntry> entries = new ArrayList<TargetEntry>(Arrays.asList(defaultEntries));
		for (StringPair macro : keyMacros)
		{
			entries.add(new TargetEntry(this, macro.getFirst(), macro.getSecond()));
		}
		return entries;
	}

	public final TargetEntry getCtrlAltDelEntry()
	{
		return ctrlAltDelEntry;
	}

	public final ButtonListener getMouseMenuAction()
	{
		return mouseMenuAction;
	}

	public final ButtonListener getSyncMouseAction()
	{
		return syncMouseAction;
	}

	public final ButtonListener getSingleCursorAction()
	{
		return singleCursorAction;
	}

	public final ButtonListener getAbsoluteMouseModeItem()
	{
		return modeItems.get(RcCore.MouseMode.ABSOLUTE);
	}

	public final ButtonListener getAutomaticMouseModeItem()
	{
		return modeItems.get(RcCore.MouseMode.AUTOMATIC);
	}

	public final ButtonListener getStandardMouseModeItem()
	{
		return modeItems.get(RcCore.MouseMode.STANDARD);
	}

	public final ButtonListener getVideoSettingsAction()
	{
		return videoSettingsAction;
	}

	public final ButtonListener getUsbDevicesAction()
	{
		return usbDevicesAction;
	}

	public final ButtonListener getPowerMenuAction()
	{
		return powerMenuAction;
	}

	public final ButtonListener getPowerOnAction()
	{
		return powerOnAction;
	}

	public final ButtonListener getPowerOffAction()
	{
		return powerOffAction;
	}

	public final ButtonListener getPowerCycleAction()
	{
		return powerCycleAction;
	}

	public final ButtonListener getViewMenuAction()
	{
		return viewMenuAction;
	}

	public final ButtonListener getFitWindowAction()
	{
		return fitWindowAction;
	}

	public final ButtonListener getScaleVideoAction()
	{
		return scaleVideoAction;
	}

	public final ButtonListener getDecorationsAction()
	{
		return decorationsAction;
	}

	public final ButtonListener getMinimizeAction()
	{
		return minimizeAction;
	}

	public final ButtonListener getCloseAction()
	{
		return closeAction;
	}

	public final ButtonListener getFullScreenAction()
	{
		return fullScreenAction;
	}

	public final ButtonListener getSwitchTargetAction()
	{
		return switchTargetAction;
	}

	public final ButtonListener getAudioDeviceAction()
	{
		return audioDeviceAction;
	}

	public final ButtonListener getSmartCardReaderAction()
	{
		return smartCardReaderAction;
	}

	public final ButtonListener getCdromAction()
	{
		return cdromAction;
	}

	public final ButtonListener getMassStorageAction()
	{
		return massStorageAction;
	}

	public final ButtonListener getAudioDisconnectAction()
	{
		return audioDisconnectAction;
	}

	public final ButtonListener getSmartCardUnmountAction()
	{
		return smartCardUnmountAction;
	}

	public final ButtonListener getCdromDisconnectAction()
	{
		return cdromDisconnectAction;
	}

	public final ButtonListener getMassStorageDisconnectAction()
	{
		return massStorageDisconnectAction;
	}

	public final ButtonListener getReinsertCardAction()
	{
		return reinsertCardAction;
	}

	public final ButtonListener getAutoSenseAction()
	{
		return autoSenseAction;
	}

	/**
	 * The toolbar floats over the video unless window decorations are on and full screen is off;
	 * without decorations, or in full screen, it is an overlay.
	 */
	private boolean isToolbarOverlay()
	{
		if (showWindowDecorations && ! fullScreen)
		{
			return false;
		}
		return true;
	}

	/**
	 * Builds a new canvas each time. Scaled video puts it straight into the shell. Unscaled video
	 * puts it in a scrolling area whose minimum size is the desktop size, so scrollbars appear
	 * when the window is smaller. The client size is measured before the old widgets are disposed.
	 */
	private void createCanvas(boolean adjustWindow)
	{
		Dimension size = computeClientSize();
		if (scrolledArea != null)
		{
			scrolledArea.dispose();
			scrolledArea = null;
		}
		if (canvas != null)
		{
			canvas.dispose();
			canvas = null;
		}
		if (fitToWindow)
		{
			canvas = new KvmCanvas(shell, rcCore);
			canvas.setLayoutData(KvmUtils.createFillGridData());
		}
		else
		{
			scrolledArea = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
			canvas = new KvmCanvas(scrolledArea, rcCore);
			scrolledArea.setContent(canvas);
			scrolledArea.setLayoutData(KvmUtils.createFillGridData());
			scrolledArea.setExpandHorizontal(true);
			scrolledArea.setExpandVertical(true);
			Dimension desktopSize = rcCore.getDesktopSize();
			scrolledArea.setMinWidth(desktopSize.width);
			scrolledArea.setMinHeight(desktopSize.height);
			// the wheel belongs to the target
			scrolledArea.addListener(SWT.MouseWheel, event -> event.doit = false);
		}
		// Scaling is applied only once an OpenGL renderer is ready, or at once for Java 2D.
		if (! (rcCore instanceof OpenGlRcCore) || ((OpenGlRcCore) rcCore).isRendererReady())
		{
			canvas.setScaled(fitToWindow, size);
		}
		canvas.pack();
		canvas.resetScaling();
		shell.layout();
		// With adjustment, an unscaled window in windowed mode is resized to the desktop, and
		// focus moves to the new canvas later on the UI thread.
		if (adjustWindow)
		{
			if (! fitToWindow && ! fullScreen)
			{
				setWindowSize(rcCore.getDesktopSize(), true);
			}
			display.asyncExec(() -> focusCanvas());
		}
		// The listener is attached again because each call creates a new canvas.
		canvas.setCanvasListener(canvasListener);
	}

	/**
	 * Decoration is the shell size minus the client size, so it includes title bar, borders and an
	 * inline toolbar. Example: monitor area 0,0 1920x1080, desktop 1280x1024, decoration 10x80, x
	 * at 800: width 1290, height min(1104, 1080) = 1080, x min(800, 630) = 630, y 0. Without
	 * keepOnScreen the size is limited to the space right and below the current position.
	 */
	private void setWindowSize(Dimension size, boolean keepOnScreen)
	{
		org.eclipse.swt.graphics.Rectangle bounds = shell.getBounds();
		Dimension clientSize = computeClientSize();
		Dimension decoration = new Dimension(bounds.width - clientSize.width, bounds.height - clientSize.height);
		org.eclipse.swt.graphics.Rectangle currentBounds = shell.getBounds();
		org.eclipse.swt.graphics.Rectangle area = KvmUtils.getClientAreaOfShellMonitor(shell);
		if (scrolledArea != null)
		{
			scrolledArea.setMinWidth(size.width);
			scrolledArea.setMinHeight(size.height);
		}
		if (keepOnScreen)
		{
			int width = Math.min(size.width + decoration.width, area.width);
			int height = Math.min(size.height + decoration.height, area.height);
			setBounds(Math.min(Math.max(currentBounds.x, area.x), area.x + area.width - width),
					Math.min(Math.max(currentBounds.y, area.y), area.y + area.height - height), width, height);
			return;
		}
		setSize(Math.min(size.width + decoration.width, area.width - (currentBounds.x - area.x)),
				Math.min(size.height + decoration.height, area.height - (currentBounds.y - area.y)));
	}

	private void createShell(Display display)
	{
		// Style 0 gives an undecorated shell; decorations or full screen use the full trim.
		// Single-monitor windows are also application modal.
		int style = ! showWindowDecorations && ! fullScreen ? 0 : SWT.SHELL_TRIM;
		if (! settings.hasMultipleMonitors())
		{
			style |= SWT.APPLICATION_MODAL;
		}
		shell = new Shell(display, style);
		shell.setImages(shellImages.toArray(new Image[0]));
		GridLayout layout = KvmUtils.createGridLayoutWithMargins(1, 0, 0, 0);
		shell.setLayout(layout);
		cancelShowToolbar();
		cancelHideToolbar();
		// A toolbar that is an overlay is excluded from the grid layout, so the canvas fills the
		// whole client area beneath it; overlays are hidden after 5000 ms.
		toolbar = new ConnectionToolbar(this, ! isToolbarOverlay());
		GridData data = KvmUtils.createHorizontalGridData(1);
		data.exclude = isToolbarOverlay();
		toolbar.getToolBar().setLayoutData(data);
		if (isToolbarOverlay())
		{
			toolbar.addHoverListener(toolbarListener);
			scheduleToolbarHide(5000);
		}
		createCanvas(false);
		updateTitle();
		shell.addShellListener(shellActivationListener);
		shell.addListener(SWT.Show, shellEventListener);
		shell.addListener(SWT.Resize, resizeListener);
		shell.addListener(SWT.Resize, moveListener);
		shell.addListener(SWT.Move, moveListener);
		shell.addDisposeListener(event -> BasePage.closeAll(shell));
		// A saved location has priority, with an optional one-shot size. Otherwise the initial
		// placement sizes the window to the desktop and then moves it to its encoded corner.
		if (savedLocation != null)
		{
			setLocation(savedLocation.x, savedLocation.y);
			if (savedSize != null)
			{
				setSize(savedSize.x, savedSize.y);
			}
		}
		else if (initialLocation != null)
		{
			setWindowSize(rcCore.getDesktopSize(), true);
			restoreLocation = true;
			placeWindow(initialLocation);
		}
		if (fullScreen)
		{
			// Full screen is switched on when the shell is shown; a location is recorded first if
			// none is saved and the shell is not maximized.
			shell.addListener(SWT.Show, event -> {
				if (savedLocation == null && ! shell.getMaximized())
				{
					savedLocation = shell.getLocation();
				}
				shell.setFullScreen(true);
			});
		}
		else if (savedSize == null)
		{
			setWindowSize(rcCore.getDesktopSize(), restoreLocation);
		}
		savedSize = null;
		shell.open();
	}

	private void cancelShowToolbar()
	{
		// timerExec with a negative delay cancels a pending run of this runnable in SWT.
		display.timerExec(- 1, showToolbarTask);
	}

	private void cancelHideToolbar()
	{
		display.timerExec(- 1, hideToolbarTask);
	}

	/**
	 * A positive delay schedules the hide, and SWT replaces any pending run of the same runnable.
	 * Zero or less cancels the pending hide and hides at once.
	 */
	private void scheduleToolbarHide(int delay)
	{
		cancelShowToolbar();
		if (delay > 0)
		{
			display.timerExec(delay, hideToolbarTask);
			return;
		}
		cancelHideToolbar();
		hideToolbarTask.run();
	}

	private void notifyRegistryStart()
	{
		try
		{
			// Registers this window's port database id and client id; failures are only logged,
			// like every registry call below.
			registryClient.sendStart(settings.getTargetPortDatabaseId(), KxUserStationKvmClient.getClientId());
		}
		catch (ServiceException e)
		{
			logger.log(Level.SEVERE, "Could not send onstart to KVM Client Registry", e);
		}
	}

	private void notifyRegistryFocus()
	{
		try
		{
			registryClient.sendFocus();
		}
		catch (ServiceException e)
		{
			logger.log(Level.SEVERE, "Could not send onfocus to KVM Client Registry", e);
		}
	}

	private void notifyRegistryClose()
	{
		try
		{
			registryClient.sendClose();
		}
		catch (ServiceException e)
		{
			logger.log(Level.SEVERE, "Could not send onclose to KVM Client Registry", e);
		}
	}

	private void notifyRegistryPortChanged(String portKey)
	{
		try
		{
			registryClient.sendPortChanged(portKey);
		}
		catch (ServiceException e)
		{
			logger.log(Level.SEVERE, "Could not send onportchanged to KVM Client Registry", e);
		}
	}

	private void notifyRegistryPort()
	{
		notifyRegistryPortChanged(settings.getTargetPortDatabaseId());
	}

	private void notifyRegistryError(String message)
	{
		try
		{
			registryClient.sendError(message);
		}
		catch (ServiceException e)
		{
			logger.log(Level.SEVERE, "Could not send onerror to KVM Client Registry", e);
		}
	}

	/**
	 * Media state is reported by the owning window. The report's flags: playback when the audio
	 * channel stage is PLAYBACK or PLAYBACK_AND_CAPTURE, capture when it is CAPTURE or
	 * PLAYBACK_AND_CAPTURE, and false without a channel.
	 */
	private void notifyRegistryMedia()
	{
		// the media connections are reported by the window owning them
		KvmTargetWindow window = this;
		// Moves to the main window until a window with the default monitor selection is found.
		while (! window.settings.isMonitorSelectionDefault())
		{
			window = window.kvmClient.getMainWindow();
		}
		try
		{
			VmConfig.Channel playback;
			VmConfig.Channel capture;
			window.registryClient.setMediaConnections(window.mediaState.getDriveConnections(), window.mediaState.getSmartCardConnection(),
					(playback = window.mediaState.findChannel(VmConfig.MediaType.AUDIO)) != null
							? playback.getFlags() == VmConfig.Stage.PLAYBACK || playback.getFlags() == VmConfig.Stage.PLAYBACK_AND_CAPTURE : false,
					(capture = window.mediaState.findChannel(VmConfig.MediaType.AUDIO)) != null
							? capture.getFlags() == VmConfig.Stage.CAPTURE || capture.getFlags() == VmConfig.Stage.PLAYBACK_AND_CAPTURE : false,
					window.mediaState.getRemoteIsoConnection());
		}
		catch (ServiceException e)
		{
			window.logger.log(Level.SEVERE, "Could not send media connections to KVM Client Registry", e);
		}
	}

	private void loadShellImages()
	{
		if (shellImages == null)
		{
			shellImages = new ArrayList<Image>();
			for (String name : titleIconNames)
			{
				Image image;
				if ((image = ResourceLoader.loadImage(display, name)) != null)
				{
					shellImages.add(image);
				}
			}
		}
	}

	/**
	 * Example: a 1024x800 client area with a 32-pixel inline toolbar gives 1024x768; an overlay
	 * toolbar takes no space, giving 1024x800.
	 */
	private Dimension computeClientSize()
	{
		org.eclipse.swt.graphics.Rectangle clientArea = shell.getClientArea();
		org.eclipse.swt.graphics.Rectangle area;
		if (isToolbarOverlay())
		{
			area = clientArea;
		}
		else
		{
			org.eclipse.swt.graphics.Rectangle toolbarBounds = toolbar.getClientArea();
			area = new org.eclipse.swt.graphics.Rectangle(clientArea.x, clientArea.y + toolbarBounds.height,
					clientArea.width, clientArea.height - toolbarBounds.height);
		}
		return new Dimension(area.width, area.height);
	}

	private void addAction(ButtonListener action)
	{
		actions.add(action);
	}

	private void addActions(Collection<? extends ButtonListener> newActions)
	{
		actions.addAll(newActions);
	}

	/**
	 * Refreshes only the mouse related actions whose state depends on the mouse mode list.
	 */
	private void refreshActions()
	{
		for (ModeItem item : modeItems.values())
		{
			item.update();
		}
		syncMouseAction.update();
		singleCursorAction.update();
	}

	private void updateTitle()
	{
		String name;
		if (StreamReader.isEmpty(name = targetPort.getName()))
		{
			name = "Unknown Port";
		}
		// The title is "Disconnected" when neither connected nor connecting, the port name once
		// the video mode named the target, and "Connecting to ..." otherwise; an empty name shows
		// as "Unknown Port".
		String title = ! connectedToTarget && ! connecting ? Messages.get("Disconnected")
				: targetNamed ? name : MessageFormat.format(Messages.get("Connecting to {0} ..."), name);
		shell.setText(title);
		toolbar.setTitle(title);
	}

	/**
	 * Does nothing without a live shell. Otherwise it clears the connection flags, refreshes
	 * actions and title, clears the remote message and reports an empty port to the registry. In a
	 * monitor selection the main window's layout is also reset.
	 */
	private void disconnectState()
	{
		if (shell != null && ! shell.isDisposed())
		{
			connectedToTarget = false;
			connecting = false;
			targetNamed = false;
			refreshActionStates();
			updateTitle();
			rcCore.showMessage(null, 0, true);
			notifyRegistryPortChanged("");
			if (settings.hasMonitorSelection())
			{
				kvmClient.getMainWindow().resetMonitorLayout();
			}
		}
	}

	private void showError(String title, String message)
	{
		disconnectState();
		if (shell != null && ! shell.isDisposed())
		{
			// Close removes this window from the client when it is part of a monitor selection
			// whose main window is still connected, then disposes the shell. OK drops the session
			// and shows "Disconnected".
			MessageDialog.showWithResult(shell, title, message, result -> {
				if (result == BasePage.Outcome.CLOSE)
				{
					if (settings.hasMonitorSelection() && ! kvmClient.getMainWindow().isDisconnected())
					{
						kvmClient.removeWindow(this);
					}
					shell.close();
					shell.dispose();
					return;
				}
				if (result == BasePage.Outcome.OK && rcCore != null)
				{
					rcCore.disconnect();
					rcCore.showMessage(Messages.get("Disconnected"), 0, true);
				}
			});
		}
	}

	private void showError(String title, String message, Throwable error)
	{
		if (error == null)
		{
			showError(title, message);
			return;
		}
		// The error details are appended after a blank line; without an error, the plain message
		// is shown.
		showError(title, message + "\n\n" + KvmUtils.getErrorMessage(error));
	}

	/**
	 * Extended devices get optimization, compression, color mode, quality boost and video level,
	 * with VideoDefaults filling missing fields. The boost is 10 when optimization is not VIDEO
	 * and the compression name starts with "JPEG", else 0; a negative level becomes 2. Legacy
	 * devices get compression, color and noise filter instead.
	 */
	private void applyVideoProperties()
	{
		try
		{
			if (rcCore.usesExtendedVideoSettings())
			{
				RcCore.VideoOptimization optimization = portSettings.getVideoOptimization() != null ? portSettings.getVideoOptimization() : VideoDefaults.DEFAULT_VIDEO_OPTIMIZATION;
				RcCore.Compression compression = portSettings.getCompression() != null ? portSettings.getCompression() : VideoDefaults.DEFAULT_COMPRESSION;
				RcCore.ColorMode colorMode = portSettings.getColorMode() != null ? portSettings.getColorMode() : VideoDefaults.DEFAULT_COLOR_MODE;
				int qualityBoost = optimization != RcCore.VideoOptimization.VIDEO && compression.toString().startsWith("JPEG") ? 10 : 0;
				int videoLevel = portSettings.getVideoLevel() >= 0 ? portSettings.getVideoLevel() : 2;
				rcCore.setVideoOptimization(optimization);
				rcCore.setCompression(compression, false);
				rcCore.setColorMode(colorMode, true);
				rcCore.setQualityBoost(qualityBoost);
				rcCore.setVideoLevel(videoLevel);
				return;
			}
			RcCore.Compression compression = portSettings.getLegacyCompression() != null ? portSettings.getLegacyCompression() : VideoDefaults.DEFAULT_LEGACY_COMPRESSION;
			RcCore.ColorMode colorMode = portSettings.getLegacyColorMode() != null ? portSettings.getLegacyColorMode() : VideoDefaults.DEFAULT_LEGACY_COLOR_MODE;
			RcCore.NoiseFilter noiseFilter = portSettings.getNoiseFilter() != null ? portSettings.getNoiseFilter() : VideoDefaults.DEFAULT_NOISE_FILTER;
			// Without any legacy compression, even after the default, the device default
			// compression is used and the color mode is left unchanged.
			if (compression == null)
			{
				rcCore.useDefaultCompression();
			}
			else
			{
				rcCore.setCompression(compression, false);
				rcCore.setColorMode(colorMode, true);
			}
			rcCore.setNoiseFilter(noiseFilter);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Could not set initial connection properties", e);
		}
	}

	private boolean connectAudioIfEnabled()
	{
		if (! audioDeviceAction.isEnabled())
		{
			return false;
		}
		// Returns whether the audio session started, so connectAudioThenReader knows whether to
		// wait for it.
		return new ShellSession(this).start(true, false);
	}

	private void connectPreferredReader(String reader)
	{
		if (! smartCardReaderAction.isEnabled())
		{
			return;
		}
		new SmartCardSession(this).selectPreferredReader(reader);
	}

	/**
	 * keyboardLocale is updated before the push, so a failed push is not retried until the
	 * detected locale changes again.
	 */
	private void keyboardLocaleTick()
	{
		Locale locale;
		// The locale is only pushed to the target when it changes. Polling repeats every second
		// until the window is closed.
		if (shell.isDisposed())
		{
			return;
		}
		if ((locale = KeyboardLayouts.detectKeyboardLocale(logger)) != null && ! locale.equals(keyboardLocale))
		{
			keyboardLocale = locale;
			logger.log(Level.INFO, new StringBuilder("Setting keyboard locale to ").append(locale).toString());
			try
			{
				rcCore.setKeyboardLocale(locale);
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Could not set keyboard layout", e);
			}
		}
		display.timerExec(1000, () -> keyboardLocaleTick());
	}

	private void refreshActionStates()
	{
		for (ButtonListener action : actions)
		{
			action.update();
		}
	}

	private void refreshMenuItems()
	{
		audioDeviceAction.update();
		smartCardReaderAction.update();
		cdromAction.update();
		massStorageAction.update();
		audioDisconnectAction.update();
		smartCardUnmountAction.update();
		cdromDisconnectAction.update();
		massStorageDisconnectAction.update();
		reinsertCardAction.update();
	}

	/**
	 * Flags are set before each disconnect so the callbacks it causes stay silent: both drives are
	 * marked in use, then disconnecting and smartCardClosing. The remote ISO state is set to 0
	 * before unmounting. The flags are not cleared here.
	 */
	private void disconnectMedia()
	{
		for (int i = 0; i < 2; i++)
		{
			vmInUse[i] = true;
		}
		if (remoteIso != null)
		{
			remoteIso.setState(0);
			try
			{
				rcCore.unmountRemoteIso(remoteIso);
			}
			catch (RemoteIsoException | IOException e)
			{
				logger.log(Level.SEVERE, "Exception unmounting Remote ISO", e);
			}
		}
		for (int i = 0; i < 2; i++)
		{
			vmCores[i].disconnect(false);
		}
		disconnecting = true;
		audioCore.disconnect(false);
		if (smartCardManager != null)
		{
			smartCardClosing = true;
			smartCardManager.disconnect();
		}
	}

	private void applySslFactory(boolean useCustomSsl)
	{
		// One factory, custom or default, goes to the RcCore, audio, both drives and the smart
		// card manager, so every channel uses the same SSL setup.
		SSLSocketFactory factory = useCustomSsl ? sslService.getCustomSocketFactory() : sslService.getDefaultSocketFactory();
		sslService.setSocketFactory(factory);
		audioCore.setSslSocketFactory(factory);
		for (int i = 0; i < 2; i++)
		{
			vmCores[i].setSslSocketFactory(factory);
		}
		if (smartCardManager != null)
		{
			smartCardManager.setSslSocketFactory(factory);
		}
	}

	/**
	 * Runs on the connect thread, with the same credential order as switchTarget. Without
	 * credentials it only reports focus and leaves the flags unchanged. A failure is logged,
	 * reported and clears connecting; an error dialog is queued on the UI thread only while
	 * connected is set and the display is alive.
	 */
	private void connect()
	{
		try
		{
			if (! StreamReader.isEmpty(settings.getEricKey()))
			{
				rcCore.connectWithToken(settings.getHost(), settings.getPort(), settings.isSsl(), settings.getTargetPortId(), settings.getEricKey());
			}
			else if (! StreamReader.isEmpty(settings.getRdmSessionId()))
			{
				rcCore.connectWithSession(settings.getHost(), settings.getPort(), settings.isSsl(), settings.getTargetPortId(), settings.getRdmSessionId(), null, null);
			}
			else
			{
				if (StreamReader.isEmpty(settings.getUsername()) || StreamReader.isEmpty(settings.getPassword()))
				{
					logger.log(Level.INFO, "No authentication info available, waiting for it ...");
					notifyRegistryFocus();
					return;
				}
				rcCore.connect(settings.getHost(), settings.getPort(), settings.isSsl(), settings.getTargetPortId(), settings.getUsername(), settings.getPassword());
			}
			connecting = false;
			connectedToTarget = true;
			notifyRegistryFocus();
		}
		catch (Exception e)
		{
			String message = new StringBuilder("Could not connect to ").append(settings.getHost()).append(":").append(settings.getPort())
					.append(" - port: ").append(settings.getTargetPortId()).toString();
			logger.log(Level.SEVERE, message, e);
			notifyRegistryError(message);
			notifyRegistryFocus();
			connecting = false;
			if (connected && ! display.isDisposed())
			{
				display.asyncExec(() -> showError(Messages.get("Connection Error"),
						Messages.get("Could not connect to target server."), e));
			}
		}
	}

	private void startConnection()
	{
		// Set first, so the 3000 ms fallback and later activations do not start a second
		// connection.
		connectAttempted = true;
		notifyRegistryStart();
		// An OpenGL renderer that is not ready is initialized here, and the canvas is
		// reinitialized and sized to it.
		if (rcCore instanceof OpenGlRcCore && ! ((OpenGlRcCore) rcCore).isRendererReady())
		{
			final Dimension size = computeClientSize();
			((OpenGlRcCore) rcCore).initRenderer();
			canvas.reinitialize();
			canvas.setScaled(fitToWindow, size);
			rcCore.setViewportSize(size);
		}
		hotkeys.install();
		// Starts the once-per-second locale polling that lasts for the shell's lifetime.
		keyboardLocaleTick();
		connecting = true;
		updateTitle();
		applySslFactory(certificateSettings.useCustomSsl());
		(connectThread = new Thread(() -> connect())).start();
	}

	/**
	 * Connects the audio first and connects the reader once the audio is up, or right away if no audio is connected.
	 */
	private void connectAudioThenReader(String reader)
	{
		// The listener is added before audio starts, so a connect raised during start is not
		// missed.
		PlaybackListener listener = new PlaybackListener(reader);
		audioCore.addAudioListener(listener);
		// If audio did not start, the listener is dropped and the reader is connected at once.
		// Otherwise the listener connects it when audio connects.
		if (! connectAudioIfEnabled())
		{
			audioCore.removeAudioListener(listener);
			connectPreferredReader(reader);
		}
	}

	/**
	 * One-shot audio listener that connects the given reader after audio connects.
	 */
	private final class PlaybackListener extends AudioAdapter
	{
		private final String reader;

		PlaybackListener(String reader)
		{
			this.reader = reader;
		}

		@Override
		public final void connected(boolean active)
		{
			// The listener removes itself and connects on the UI thread, so the connect happens once.
			display.asyncExec(() -> {
				audioCore.removeAudioListener(this);
				connectPreferredReader(reader);
			});
		}
	}

	/**
	 * Watches one drive. Its suppressed flag works like audio's: an error notification disconnects
	 * the drive and hides the dialog for the loss that follows.
	 */
	final class VirtualMediaListener extends VirtualMediaAdapter
	{
		private final int drive;
		private boolean suppressed;

		private VirtualMediaListener(int drive)
		{
			super();
			this.drive = drive;
		}

		@Override
		public final void connected()
		{
			suppressed = false;
		}

		@Override
		public final void disconnected()
		{
			mediaState.clearChannel(drive);
		}

		@Override
		public final void connectionLost(Exception error)
		{
			// A dialog appears only when the drive is not being closed locally and no error has
			// just handled it; the channel is cleared in every case.
			if (! vmInUse[drive] && ! suppressed)
			{
				MessageDialog.showQuestion(getActiveShell(), Messages.get("Virtual Media"),
						error != null && error.getMessage() != null
								? MessageFormat.format(Messages.get("Virtual Media disconnected by device:\n{0}."), error.getMessage())
								: Messages.get("Virtual Media disconnected by device."));
			}
			mediaState.clearChannel(drive);
		}

		@Override
		public final void onNotification(Event2 event)
		{
			// While the drive is in use locally, its notifications are ignored; otherwise errors
			// disconnect only this drive before the notification is shown.
			if (! vmInUse[drive])
			{
				if (event.isFatal() || event.isError())
				{
					suppressed = true;
					vmCores[drive].disconnect(true);
					mediaState.clearChannel(drive);
				}
				KvmUtils.showNotification(getActiveShell(), KvmTargetWindow.this, event);
			}
		}
	}
}
