/*
 * Static helpers for a desktop client built on SWT, with a few AWT types. They adapt lambdas into
 * SWT and AWT listeners, build grid and row layouts, pick monitors and default audio devices, and
 * keep the SWT event loop running. They also check multi-monitor settings, turn exceptions and
 * device event codes into localized user messages, and parse command-line options and IPv4, IPv6
 * and locale strings. runShellCommand and findIsoFiles both start processes through runCommand,
 * parseIpv6Address hands an embedded dotted tail to parseIpv4Address, and showNotification builds
 * its dialog from getNotificationMessage and getSeverityLabel. The only per-instance state is the
 * customSsl flag.
 */
package com.cydavik.kxusgui.toolbar.util;

import com.cydavik.kxusgui.KxUserStationKvmClient;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.dialog.MessageDialog;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import nn.pp.common.Event2;
import nn.pp.common.MonitorEntry;
import nn.pp.common.Messages;
import nn.pp.audiocore.AudioDevice;
import nn.pp.audiocore.AudioException;
import nn.pp.audiocore.impl.devices.AudioDevices;
import app.common.logging.Logging;
import nn.pp.rccore.ConnectionException;
import nn.pp.rccore.Identity;
import nn.pp.rccore.Name;
import nn.pp.rccore.RcCore;
import nn.pp.rccore.TargetPort.AccessLevel;
import nn.pp.rccore.TargetPort.WriteLevel;
import nn.pp.vmcore.VmException;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.dbus.InstanceRegistry;
import com.cydavik.kxusgui.model.MonitorConnectionSettings;
import com.cydavik.kxusgui.service.KvmService;
import com.cydavik.kxusgui.service.ServiceException;
import com.cydavik.smartcard.SmartCardException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Every helper is static except useCustomSsl, which reads the customSsl flag set by the
 * constructor.
 */
public class KvmUtils {

  /**
   * Each factory below wraps a Consumer in a listener that forwards exactly one callback. The
   * other callbacks keep the adapter's empty bodies, so the consumer sees only the one event kind
   * the factory is named for.
   */
  public static SelectionListener createSelectionListener(final Consumer<SelectionEvent>action) {
    return new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        action.accept(e);
      }
    };
  }

  public static ShellListener createShellDeactivatedListener(final Consumer<ShellEvent>action) {
    return new ShellAdapter() {
      @Override
      public void shellDeactivated(ShellEvent e) {
        action.accept(e);
      }
    };
  }

  /**
   * This listener is the AWT kind and receives java.awt.event.MouseEvent, unlike the SWT listeners
   * around it. It fires only on motion with no button held, because mouseDragged is left to the
   * adapter.
   */
  public static MouseMotionListener createMouseMotionListener(final Consumer<MouseEvent> action) {
    return new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        action.accept(e);
      }
    };
  }

  public static MouseListener createMouseDoubleClickListener(final Consumer<org.eclipse.swt.events.MouseEvent> action) {
    return new MouseAdapter() {
      @Override
      public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {
        action.accept(e);
      }
    };
  }

  /**
   * MouseMoveListener has a single method, so it is implemented directly with no adapter class.
   */
  public static MouseMoveListener createMouseMoveListener(final Consumer<org.eclipse.swt.events.MouseEvent> action) {
    return new MouseMoveListener() {
      @Override
      public void mouseMove(org.eclipse.swt.events.MouseEvent e) {
        action.accept(e);
      }
    };
  }

  public static MouseTrackListener createMouseExitListener(final Consumer<org.eclipse.swt.events.MouseEvent> action) {
    return new MouseTrackAdapter() {
      @Override
      public void mouseExit(org.eclipse.swt.events.MouseEvent e) {
        action.accept(e);
      }
    };
  }

  public static KeyListener createKeyPressedListener(final Consumer<KeyEvent> action) {
    return new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        action.accept(e);
      }
    };
  }

  /**
   * Returns the device whose name is exactly "default [default]", compared case-sensitively, with
   * the first match winning. Failing that, it returns the first device when
   * MonitorEntry.isEnabled() is true. Otherwise, and always for an empty list, it returns null, so
   * callers must handle the case where no device is found.
   */
  private static AudioDevice selectDefaultAudioDevice(List<AudioDevice> devices) {
    for (AudioDevice device : devices) {
      if ("default [default]".equals(device.getName()))
        return device;
    }
    // The isEmpty check keeps devices.get(0) from throwing when the platform reports no devices.
    if (MonitorEntry.isEnabled() && !devices.isEmpty())
      return devices.get(0);

    return null;
  }

  /**
   * Output and input devices are chosen by the same rule; only the list that AudioDevices supplies
   * differs.
   */
  public static AudioDevice getDefaultAudioOutput() {
    return selectDefaultAudioDevice(AudioDevices.getOutputDevices());
  }

  public static AudioDevice getDefaultAudioInput() {
    return selectDefaultAudioDevice(AudioDevices.getInputDevices());
  }

  /**
   * Set once by the constructor and only ever read back through useCustomSsl.
   */
  private boolean customSsl;

  public KvmUtils() {
    this(false, false);
  }

  /**
   * Only the first flag is stored; the second parameter is accepted but no field receives it.
   */
  public KvmUtils(boolean customSsl, boolean checkCertificate) {
    this.customSsl = customSsl;
  }

  public boolean useCustomSsl() {
    return customSsl;
  }

  /**
   * Prefers the display's primary monitor and falls back to the first entry of getMonitors. It
   * returns null when there is no primary monitor and the monitor list is null or empty.
   */
  public static Monitor getPrimaryMonitorOrFirst(Display display) {
    Monitor mon = display.getPrimaryMonitor();
    if (mon == null) {
      Monitor[] monitors = display.getMonitors();
      if ((monitors != null) && (monitors.length > 0))
        mon = monitors[0];
    }
    return mon;
  }

  /**
   * Finds the monitor a shell sits on and returns that monitor's client area, which is its bounds
   * minus any areas the platform reserves.
   */
  public static Rectangle getClientAreaOfShellMonitor(Shell parentShell) {
    Monitor[] monitors;
    Monitor mon = null;
    Rectangle shellBounds = parentShell.getBounds();
    monitors = parentShell.getDisplay().getMonitors();
    for (Monitor m : monitors) {
      // The first monitor in getMonitors order whose bounds overlap the shell wins. A shell
      // spanning two monitors is therefore placed on whichever comes first, not on the one that
      // holds most of it.
      if (m.getBounds().intersects(shellBounds)) {
        mon = m;
        break;
      }
    }

    // A shell that lies wholly off-screen overlaps no monitor and falls back to the primary or
    // first monitor.
    if (mon == null) {
      mon = getPrimaryMonitorOrFirst(parentShell.getDisplay());
    }

    return mon.getClientArea();
  }

  /**
   * x and y are not pixel positions. Each is an offset, in monitor steps, from the primary monitor
   * along that axis (see findMonitorByOffset). For example, with three monitors side by side and
   * the primary in the middle, x = 1 and y = 0 pick the right-hand monitor. The vertical lookup
   * yields null because every y origin is equal, so the horizontal result is used.
   */
  public static Monitor findMonitorAt(Display display, int x, int y) {
    Monitor monitorHorizPlacement = findMonitorByOffset(display, x, (m) -> m.getBounds().x);
    Monitor monitorVertPlacement = findMonitorByOffset(display, y, (m) -> m.getBounds().y);

    // Neither axis gives an answer, for example when every offset falls outside the monitor list,
    // so the primary monitor is used.
    if ((monitorHorizPlacement == null) && (monitorVertPlacement == null))
      return display.getPrimaryMonitor();

    if ((monitorHorizPlacement != null) && (monitorVertPlacement == null))
      return monitorHorizPlacement;

    if ((monitorHorizPlacement == null) && (monitorVertPlacement != null))
      return monitorVertPlacement;

    // The two axes name different monitors, which happens in grid arrangements, so neither is
    // trusted and the primary is returned. With a single monitor both lookups return the same
    // monitors[0] object, and that object is returned below.
    if (monitorHorizPlacement != monitorVertPlacement)
      return display.getPrimaryMonitor();

    return monitorHorizPlacement;
  }

  /**
   * Runs one pass of the SWT event loop and is meant to be called repeatedly on the display's
   * thread. Any Throwable escaping a listener is treated as fatal: it is logged, reported to the
   * registry service and followed by process exit. The method therefore either returns normally or
   * does not return at all.
   */
  public static void pumpEventLoop(Display display) {
    try {
      // readAndDispatch returns false when no event was waiting, and sleep then blocks until the
      // next one arrives, so the loop does not spin the CPU.
      if (!display.readAndDispatch())
        display.sleep();
    } catch (Throwable ex) {
      Logging.getInstance();
      Logger l = Logging.getLogger();
      l.log(Level.SEVERE, "Exception during SWT message processing", ex);

      // The error goes out before the close so the registry receives the reason before the close
      // notice. If either send fails, that failure is only logged and the process still exits
      // below.
      KvmService svc = InstanceRegistry.getRegistryService();
      try {
        svc.sendError(ex.getMessage());
        svc.sendClose();
      } catch (ServiceException e1) {
        l.log(Level.SEVERE, "Could not send onerror/onclose to KVM Client Registry", e1);
      }
      KxUserStationKvmClient.exitProcess();
    }
  }

  /**
   * Sorts the monitors by the coordinate the accessor returns and finds the primary monitor's
   * position in that order. It returns the monitor v positions away from it. With origins x =
   * -1920, 0, 1920 and the primary at 0, the sorted index of the primary is 1, so v = -1 gives the
   * -1920 monitor and v = 2 gives index 3, which is out of range and yields null.
   */
  private static Monitor findMonitorByOffset(Display display, int v, Function<Monitor, Integer> accessor) {
    Monitor[] monitors = display.getMonitors();
    Monitor mainMonitor = display.getPrimaryMonitor();

    // A single monitor is returned whatever v is, which is why findMonitorAt returns it for any
    // offsets.
    if (monitors.length == 1)
      return monitors[0];

    // Despite its name, this flag records whether monitors differ along whichever axis the
    // accessor reads. When all origins are equal there is no ordering along that axis and null is
    // returned.
    boolean multipleVertPlacements = false;
    int firstMon = accessor.apply(monitors[0]);
    for (int i = 1; i < monitors.length; i++) {
      if (accessor.apply(monitors[i]).intValue() != firstMon) {
        multipleVertPlacements = true;
        break;
      }
    }

    if (!multipleVertPlacements)
      return null;

    // The comparator subtracts origins, giving ascending order. This sort reorders the array that
    // getMonitors returned.
    Arrays.sort(monitors, (o1, o2) -> accessor.apply(o1) - accessor.apply(o2));
    // If the primary monitor is not found in the list, the index stays 10000, and the range check
    // below then rejects any v that does not bring it back inside the list.
    int mainMonIndex = 10000;
    for (int i = 0; i < monitors.length; i++) {
      if (monitors[i].equals(mainMonitor)) {
        mainMonIndex = i;
        break;
      }
    }
    int wantedMonIndex = mainMonIndex + v;
    if ((wantedMonIndex < 0) || (wantedMonIndex > monitors.length - 1))
      return null;

    return monitors[wantedMonIndex];
  }

  /**
   * The arguments are given as top, left, bottom, right. Columns are not forced to equal width. In
   * SWT, marginWidth and marginHeight are added on top of the per-side margins, so the left inset
   * here is marginWidth + marginLeft. For example, marginLeft 5 with marginWidth 3 gives 8 pixels.
   */
  public static GridLayout createGridLayout(int numColumns,
    int marginTop, int marginLeft, int marginBottom, int marginRight,
    int horizontalSpacing, int verticalSpacing,
    int marginHeight, int marginWidth) {
    GridLayout layout = new GridLayout(numColumns, false);
    layout.marginLeft = marginLeft;
    layout.marginTop = marginTop;
    layout.marginRight = marginRight;
    layout.marginBottom = marginBottom;
    layout.horizontalSpacing = horizontalSpacing;
    layout.verticalSpacing = verticalSpacing;
    layout.marginHeight = marginHeight;
    layout.marginWidth = marginWidth;
    return layout;
  }

  /**
   * Applies one margin to all four sides and uses outerMargin as both marginHeight and
   * marginWidth. Each edge therefore gets margin + outerMargin.
   */
  public static GridLayout createUniformGridLayout(int numColumns, int margin,
    int horizontalSpacing, int verticalSpacing, int outerMargin) {
    return createGridLayout(numColumns, margin, margin, margin, margin,
      horizontalSpacing, verticalSpacing, outerMargin, outerMargin);
  }

  /**
   * Like createUniformGridLayout, but a single spacing value is used for both horizontal and
   * vertical gaps.
   */
  public static GridLayout createGridLayoutWithMargins(int numColumns,
    int margins, int spacing, int parentMargins) {
    return createGridLayout(numColumns, margins, margins, margins, margins,
      spacing, spacing, parentMargins, parentMargins);
  }

  // The outer margin argument is ignored; zero is used instead.
  public static GridLayout createSingleColumnGridLayout(int margin,
    int horizontalSpacing, int verticalSpacing, int outerMargin) {
    return createUniformGridLayout(1, margin, horizontalSpacing, verticalSpacing, 0);
  }

  /**
   * Stretches the control across its cell width and takes any extra horizontal space, while
   * keeping its preferred height centred in the row.
   */
  public static GridData createHorizontalGridData(int horizontalSpan) {
    GridData gridData = new GridData();
    gridData.verticalAlignment = GridData.CENTER;
    gridData.grabExcessVerticalSpace = false;
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalSpan = horizontalSpan;
    return gridData;
  }

  /**
   * The mirror of createHorizontalGridData: it fills and grabs vertically, and keeps its preferred
   * width at the leading edge.
   */
  public static GridData createVerticalGridData(int verticalSpan) {
    GridData gridData = new GridData();
    gridData.verticalAlignment = GridData.FILL;
    gridData.grabExcessVerticalSpace = true;
    gridData.horizontalAlignment = SWT.BEGINNING;
    gridData.grabExcessHorizontalSpace = false;
    gridData.verticalSpan = verticalSpan;
    return gridData;
  }

  /**
   * Fills the cell in both directions and claims extra space both ways, so the control grows with
   * its parent.
   */
  public static GridData createFillGridData() {
    GridData gridData = new GridData();
    gridData.verticalAlignment = GridData.FILL;
    gridData.grabExcessVerticalSpace = true;
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalSpan = 1;
    gridData.verticalSpan = 1;
    return gridData;
  }

  /**
   * Keeps the control at its preferred size, aligned to the leading edge and centred vertically,
   * while spanning the given numbers of columns and rows.
   */
  public static GridData createGridData(int horizontalSpan, int verticalSpan) {
    GridData gridData = new GridData();
    gridData.verticalAlignment = GridData.CENTER;
    gridData.grabExcessVerticalSpace = false;
    gridData.horizontalAlignment = SWT.BEGINNING;
    gridData.grabExcessHorizontalSpace = false;
    gridData.horizontalSpan = horizontalSpan;
    gridData.verticalSpan = verticalSpan;
    return gridData;
  }

  /**
   * The group receives GridData, so the parent is expected to use a GridLayout. The group spans
   * one column and stretches horizontally.
   */
  public static Group createGroup(Composite parent, String text) {
    Group groupBox = new Group(parent, SWT.NONE);
    groupBox.setText(text);
    groupBox.setLayoutData(createHorizontalGridData(1));
    return groupBox;
  }

  /**
   * SWT expects the control to be a child of the same TabFolder; the item shows that control while
   * its tab is selected.
   */
  public static TabItem createTabItem(TabFolder parent, String text, Control control) {
    TabItem tabItem = new TabItem(parent, SWT.NONE);
    tabItem.setText(text);
    tabItem.setControl(control);
    return tabItem;
  }

  /**
   * Lays controls out in one horizontal row with no wrapping, each centred vertically in the row.
   * When pack is true, each control keeps its preferred size.
   */
  public static RowLayout createRowLayout(int marginTop, int marginLeft,
    int marginBottom, int marginRight, int spacing, boolean pack) {
    RowLayout rowLayout = new RowLayout();
    rowLayout.wrap = false;
    rowLayout.pack = pack;
    rowLayout.justify = false;
    rowLayout.center = true;
    rowLayout.type = SWT.HORIZONTAL;
    rowLayout.marginLeft = marginLeft;
    rowLayout.marginTop = marginTop;
    rowLayout.marginRight = marginRight;
    rowLayout.marginBottom = marginBottom;
    rowLayout.spacing = spacing;
    return rowLayout;
  }

  // The arguments are ignored; fixed default values are used.
  public static RowLayout createDefaultRowLayout(int marginTop, int marginLeft, int marginBottom, int marginRight, int spacing) {
    // The fixed values are 5 pixels top and bottom, 0 pixels left and right, 10 pixels between
    // controls, and packed sizing.
    return createRowLayout(5, 0, 5, 0, 10, true);
  }

  /**
   * Returns null when the settings form a valid layout, and otherwise the localized message for
   * the first rule broken, checked in order. Every entry must report the list size as its monitor
   * count. Exactly one entry may be at the origin and exactly one may be the default selection.
   * The selection indexes must be distinct and must cover 0..n-1 with no gaps.
   */
  public static String validateMonitorLayout(
    List<? extends MonitorConnectionSettings> settings) {
    boolean topLeftFound = false;
    boolean primaryFound = false;
    Set<Integer> knownMonIndexes = new HashSet<>();

    if (settings.size() == 0)
      return Messages.get("No ports given.");

    for (MonitorConnectionSettings setting : settings) {
      // For example, if two settings exist and one reports three monitors, the layout is rejected
      // before any other rule is checked.
      if (setting.getNumberOfMonitorsForTarget() != settings.size())
        return Messages.get("Invalid number of monitors specified.");

      // The origin and default flags are both counted across the list. A second true flag fails at
      // once, and a missing one is caught only after the loop.
      if (setting.isAtOrigin()) {
        if (topLeftFound)
          return Messages.get("More than one top-left monitor specified.");
        topLeftFound = true;
      }

      if (setting.isMonitorSelectionDefault()) {
        if (primaryFound)
          return Messages.get("More than one primary monitor specified.");
        primaryFound = true;
      }

      // Duplicates are caught here, so the gap check below works on n distinct values. Indexes
      // {0,2,3} for three entries pass this check, but 1 is missing, so they fail below.
      if (knownMonIndexes.contains(setting.getMonitorSelection()))
        return Messages.get("Duplicate monitor index found.");
      knownMonIndexes.add(setting.getMonitorSelection());
    }

    if (!topLeftFound)
      return Messages.get("No primary top-left specified.");

    if (!primaryFound)
      return Messages.get("No primary monitor specified.");

    // With n distinct indexes, finding each of 0..n-1 means the selection is exactly a permutation
    // of those numbers.
    for (int i = 0; i < settings.size(); i++) {
      if (!knownMonIndexes.contains(i))
        return Messages.get("Missing monitor index found.");
    }

    return null;
  }

  /**
   * Builds "ClassName: message", or only the class name when there is no message.
   */
  private static String describeThrowable(Throwable e,
    boolean allowSuppressingExceptionWhenEqualsCause) {
    String className = e.getClass().getName();
    String message = e.getMessage();
    if (allowSuppressingExceptionWhenEqualsCause) {
      // A Throwable made from a cause alone copies cause.toString() as its message. Dropping that
      // copy stops the chain listing in getErrorMessage from printing the same text twice on
      // adjacent lines.
      if ((e.getCause() != null) && (message != null)
        && message.equals(e.getCause().toString())) {
        message = null;
      }
    }
    if (message == null) {
      return className;
    }
    return className + ": " + message;
  }

  /**
   * Turns an exception into a message for the user. It tries the known connection, SSL and network
   * cases first, then falls back to listing the whole cause chain.
   */
  public static String getErrorMessage(Throwable exception) {
    Throwable unwrapped = exception;
    // The library wrapper exceptions are peeled by exactly one level. A wrapper without a cause
    // has nothing more to explain, so its own message is returned as it is, and that message may
    // be null.
    if ((unwrapped instanceof ConnectionException)
      || (unwrapped instanceof VmException)
      || (unwrapped instanceof AudioException)
      || (unwrapped instanceof SmartCardException)) {
      if (unwrapped.getCause() != null) {
        unwrapped = unwrapped.getCause();
      } else {
        return unwrapped.getMessage();
      }
    }
    // An IOException whose direct cause is a certificate or handshake failure is replaced by that
    // cause, so it gets the certificate message rather than the generic I/O one.
    if ((unwrapped instanceof IOException)
      && (unwrapped.getCause() != null)
      && ((unwrapped.getCause() instanceof CertificateException)
        || (unwrapped.getCause() instanceof javax.security.cert.CertificateException)
        || (unwrapped.getCause() instanceof SSLHandshakeException))) {
      unwrapped = unwrapped.getCause();
    }
    // Certificate problems are tested before SSLException. SSLHandshakeException is an
    // SSLException and would otherwise get the generic SSL text.
    if ((unwrapped instanceof CertificateException)
      || (unwrapped instanceof javax.security.cert.CertificateException)
      || (unwrapped instanceof SSLHandshakeException)) {
      return Messages.get("The SSL certificate of the KX could not be verified.\nEither the SSL certificate is invalid or expired, or it cannot be trusted by the KX III Userstation.\nPlease make sure that the certificate or the CA certificate that was used to sign the certificate is correctly imported into the KX III Userstation.");
    }
    // SSLException is itself an IOException, so this test must stay ahead of the IOException
    // block.
    if ((unwrapped instanceof SSLException)) {
      return MessageFormat.format(
        Messages.get("There was a problem with the SSL/TLS communication:\n{0}"),
        new Object[] { describeThrowable(unwrapped, false) });
    }
    if ((unwrapped instanceof IOException)) {
      // Each network case matches the exception or its direct cause only. ConnectException and
      // NoRouteToHostException are SocketExceptions, so they must be tested before the
      // SocketException branch.
      if ((unwrapped instanceof ConnectException)
        || ((unwrapped.getCause() instanceof ConnectException))) {
        return Messages.get("The connection request to this device is refused.");
      }
      if ((unwrapped instanceof NoRouteToHostException)
        || ((unwrapped.getCause() instanceof NoRouteToHostException))) {
        return Messages.get("There is no route to this device.");
      }
      // SocketTimeoutException extends InterruptedIOException, so the InterruptedIOException
      // checks already cover it.
      if ((unwrapped instanceof InterruptedIOException)
        || ((unwrapped.getCause() instanceof InterruptedIOException))
        || (unwrapped instanceof SocketTimeoutException)
        || ((unwrapped.getCause() instanceof SocketTimeoutException))) {
        return Messages.get("The communication with this device timed out.");
      }
      if ((unwrapped instanceof EOFException)
        || ((unwrapped.getCause() instanceof EOFException))) {
        return Messages.get("This device unexpectedly reset the network connection.");
      }
      if ((unwrapped instanceof SocketException)
        || ((unwrapped.getCause() instanceof SocketException))) {
        // The "Connection reset" test reads the message of the unwrapped exception itself, not the
        // message of its cause.
        if ("Connection reset".equals(unwrapped.getMessage())) {
          return Messages.get("This device unexpectedly reset the network connection.");
        }
        return MessageFormat.format(
          Messages.get("There was a problem with the network communication:\n{0}"),
          new Object[] { describeThrowable(unwrapped, false) });
      }
      return MessageFormat.format(
        Messages.get("There was an unexpected I/O error:\n{0}"),
        new Object[] { describeThrowable(unwrapped, false) });
    }

    // This starts from the original exception, not the unwrapped one, so the chain includes any
    // library wrapper. A RuntimeException("x") caused by IllegalStateException("y") becomes
    // "java.lang.RuntimeException: x", a new line, the localized "caused by: " text, and then
    // "java.lang.IllegalStateException: y".
    List<String> chain = new ArrayList<>();
    for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
      chain.add(describeThrowable(cause, true));
    }
    String causesTogether = StreamReader.joinIterable(
      chain,
      '\n' + Messages.get("caused by: "));
    return MessageFormat.format(
      Messages.get("An unexpected error has occurred:\n{0}"),
      new Object[] { causesTogether });
  }

  /**
   * Looks up an option written as /NAME or -NAME, ignoring case, and returns the token that
   * follows it. For args {"-Width", "800"} and arg "width", the result is "800". Only the first
   * matching flag counts.
   */
  public static String getArgumentValue(String[] args, String arg,
    String defaultValue) {
    arg = arg.toUpperCase();
    for (int i = 0; i < args.length; i++) {
      if ((args[i].toUpperCase().equals("/" + arg))
        || (args[i].toUpperCase().equals("-" + arg))) {
        if (i + 1 < args.length) {
          return args[i + 1];
        }
        // A matching flag that is the last token has no value, and the search stops here and
        // returns the default rather than looking further.
        break;
      }
    }
    return defaultValue;
  }

  /**
   * Returns the default both when the option is absent and when its value is not a decimal int.
   * For example, "-w abc" gives the default.
   */
  public static int getIntArgument(String[] args, String arg, int defaultValue) {
    String str = getArgumentValue(args, arg, null);
    if (str != null) {
      try {
        return Integer.parseInt(str);
      } catch (Exception e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * Once the option is present, only YES or TRUE, in any case, give true, and every other value
   * gives false rather than the default. So "-fullscreen 1" gives false.
   */
  public static boolean getBooleanArgument(String[] args, String arg,
    boolean defaultValue) {
    String str = getArgumentValue(args, arg, null);
    if (str != null) {
      return str.toUpperCase().equals("YES")
        || str.toUpperCase().equals("TRUE");
    }
    return defaultValue;
  }

  /**
   * Reads "x:y" into a java.awt.Point. "100:200" gives (100,200), while an absent, malformed or
   * non-numeric value gives the default.
   */
  public static Point getPointArgument(String[] args, String arg,
    Point defaultValue) {
    String str = getArgumentValue(args, arg, null);

    // The words null, nil and none, in any case, give null, which is distinct from the default.
    // Callers can use this to clear a position explicitly.
    if ((str != null)
      && ((str.equalsIgnoreCase("null")) || (str.equalsIgnoreCase("nil")) || (str
        .equalsIgnoreCase("none")))) {
      return null;
    }

    // split drops trailing empty parts, so "100:" has one part and falls through to the default.
    if ((str != null)
      && (str.split(":").length == 2)) {
      try {
        return new Point(Integer.parseInt(str.split(":")[0]),
          Integer.parseInt(str.split(":")[1]));
      } catch (Exception e) {
        return defaultValue;
      }
    }

    return defaultValue;
  }

  /**
   * Reads "WIDTHxHEIGHT" into a java.awt.Dimension, with the same null words as getPointArgument.
   * "1024x768" gives 1024 by 768. The separator is a lowercase x only, so "1024X768" gives the
   * default.
   */
  public static Dimension getDimensionArgument(
    String[] args, String arg, Dimension defaultValue) {
    String str = getArgumentValue(args, arg, null);

    if ((str != null)
      && ((str.equalsIgnoreCase("null")) || (str.equalsIgnoreCase("nil")) || (str
        .equalsIgnoreCase("none")))) {
      return null;
    }

    if ((str != null) && (str.split("x").length == 2)) {
      try {
        return new Dimension(Integer.parseInt(str.split("x")[0]),
          Integer.parseInt(str.split("x")[1]));
      } catch (Exception e) {
        return defaultValue;
      }
    }

    return defaultValue;
  }

  /**
   * Combines several access levels into the most restrictive one. An empty collection gives DENY,
   * any DENY wins at once, and otherwise one VIEW lowers CONTROL to VIEW. For example, {CONTROL,
   * VIEW, CONTROL} gives VIEW, and values other than DENY and VIEW leave the result unchanged.
   */
  public static AccessLevel mergeAccessLevels(
    Collection<AccessLevel> accessLevels) {
    if (accessLevels.size() == 0)
      return AccessLevel.DENY;

    AccessLevel lowestLevel = AccessLevel.CONTROL;

    for (AccessLevel acc : accessLevels) {
      if (acc == AccessLevel.DENY)
        return AccessLevel.DENY;

      if ((acc == AccessLevel.VIEW)
        && (lowestLevel == AccessLevel.CONTROL))
        lowestLevel = AccessLevel.VIEW;
    }
    return lowestLevel;
  }

  /**
   * Uses the same rule as mergeAccessLevels, with READONLY in place of VIEW and READWRITE as the
   * starting point. {READWRITE, READONLY} gives READONLY, and an empty collection gives DENY.
   */
  public static WriteLevel mergeWriteLevels(
    Collection<WriteLevel> writeLevels) {
    if (writeLevels.size() == 0)
      return WriteLevel.DENY;

    WriteLevel lowestLevel = WriteLevel.READWRITE;

    for (WriteLevel wl : writeLevels) {
      if (wl == WriteLevel.DENY)
        return WriteLevel.DENY;

      if ((wl == WriteLevel.READONLY)
        && (lowestLevel == WriteLevel.READWRITE))
        lowestLevel = WriteLevel.READONLY;
    }
    return lowestLevel;
  }

  /**
   * Runs the command without a shell, so each array element is one argument and nothing is
   * expanded. It blocks until the process ends and returns the whole stdout, read as UTF-8,
   * together with the exit code.
   */
  public static StreamReader runCommand(String[] command) {
    try {
      Process proc = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      StreamReader data = new StreamReader();
      // the error output is discarded and the output read before the wait, so a child writing
      // more than a pipe holds can finish
      data.output = StreamReader.readUtf8(proc.getInputStream());
      proc.waitFor();
      data.exitCode = proc.exitValue();
      return data;
    } catch (Throwable t) {
      // Any failure, including checked IOException and InterruptedException, is rethrown as it is
      // without being declared. Callers that catch Exception still receive it.
      throw sneakyThrow(t);
    }
  }

  /**
   * The command string is interpreted by /bin/sh, so pipes, globbing and quoting in it take
   * effect.
   */
  public static StreamReader runShellCommand(String command) {
    return runCommand(new String[] {
      "/bin/sh",
      "-c",
      command });
  }

  /**
   * Lists ISO image paths found under /run/media/ by running find. It returns an empty list, never
   * null, when the directory is absent, when find fails or when anything throws.
   */
  public static List<String> findIsoFiles(Logger l) {
    MonitorEntry.isEnabled();

    try {
      List<String> files = new ArrayList<>();
      File mediaRoot = new File("/run/media/");
      // Checking the directory first keeps find from being started when there is nothing to
      // search.
      if (!mediaRoot.isDirectory()) {
        return files;
      }

      String findCmd = "find /run/media/ -iname *.iso";
      // Splitting on spaces gives find, /run/media/, -iname and *.iso as four arguments. With no
      // shell involved, *.iso reaches find unexpanded and acts as a case-insensitive name pattern.
      StreamReader result = runCommand(findCmd.split(" "));
      if (result.exitCode == 0) {
        for (String file : result.output.trim().split("\n")) {
          if (!StreamReader.isEmpty(file)
            && (file.split(File.separator).length >= 5)) {
            files.add(file);
          }
        }
      } else {
        l.log(Level.SEVERE, "Could not determine ISO files");
      }
      return files;
    } catch (Exception e) {
      l.log(Level.WARNING, "Could not enumerate ISO files");
      return new ArrayList<>();
    }

  }

  /**
   * Makes a host usable inside a URL: IPv6 literals are wrapped in square brackets. A hostname is
   * resolved, and if it resolves to an IPv6 address, that bracketed address replaces the name.
   */
  public static String formatHostForUrl(String host) {
    String newHost = host;
    InetAddress address = null;
    try {
      address = InetAddress.getByName(newHost);
    } catch (UnknownHostException e1) {
      e1.printStackTrace();
    }

    // getHostAddress writes the full, uncompressed form, so "::1" comes back as
    // "[0:0:0:0:0:0:0:1]". IPv4 results keep the original string.
    if ((address != null) && (address instanceof Inet6Address)) {
      newHost = "[" + address.getHostAddress() + "]";
    }
    return newHost;
  }

  /**
   * Writes each byte as two uppercase hex digits. {0x0A, (byte) 0xFF} gives "0AFF", and an empty
   * array gives "".
   */
  public static String bytesToHex(byte[] bytes) {
    String result = "";
    for (int i = 0; i < bytes.length; ++i) {
      int octet = bytes[i] & 0xFF;
      // toHexString gives a single digit for values below 16, so a leading zero is added to keep
      // the fixed width.
      if (octet <= 0x0F) {
        result += "0";
      }
      result += Integer.toHexString(octet).toUpperCase();
    }
    return result;
  }

  /**
   * Hashes the password bytes and then the first salt. Passing no salt arrays makes salts[0]
   * throw.
   */
  public static byte[] computeDigest(byte[] password, byte[]... salts)
    throws NoSuchAlgorithmException {
    String passwordStr = null;
    try {
      // ISO-8859-1 maps every byte to one char, so the prefix test below sees the raw bytes
      // unchanged.
      passwordStr = new String(password, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      /* should never happen */
    }
    // The algorithm comes from the password itself. A "{SHA256}" prefix selects SHA-256, and
    // anything else selects MD5. The prefix stays part of the hashed input.
    String digest = passwordStr.startsWith("{SHA256}") ? "SHA-256" : "MD5";
    MessageDigest md = MessageDigest.getInstance(digest);
    md.update(password);
    // Only the first salt is applied.
    byte[] salt = salts[0];
    md.update(salt, 0, salt.length);
    return md.digest();
  }

  /**
   * True only when the DEBUGRGB environment variable is exactly "1"; an unset variable gives
   * false.
   */
  public static boolean isDebugRgbEnabled() {
    return "1".equals(System.getenv("DEBUGRGB"));
  }

  public static byte[] parseIpv4Address(String address) {
    if (address.length() == 0)
      return null;

    byte[] ret = new byte[4];

    // The limit -1 keeps trailing empty parts, so "1.2.3." has four parts. Its last part, "",
    // fails to parse and the result is null rather than a shorter address.
    String[] split = address.split("\\.", -1);
    try {
      switch (split.length) {
        case 4:
          for (int i = 0; i < 4; i++) {
            long part = Integer.parseInt(split[i]);
            if ((part < 0) || (part > 255))
              return null;
            ret[i] = (byte) (part & 0xFFL);
          }
          break;
        // Three parts: the last one is a 16-bit value split across the final two bytes.
        case 3:
          for (int i = 0; i < 2; i++) {
            long part = Integer.parseInt(split[i]);
            if ((part < 0) || (part > 255))
              return null;
            ret[i] = (byte) (part & 0xFFL);
          }
          long part = Integer.parseInt(split[2]);
          if ((part < 0) || (part > 65535))
            return null;
          ret[2] = (byte) ((part >> 8) & 0xFFL);
          ret[3] = (byte) (part & 0xFFL);
          break;
        // Two parts: the second one is a 24-bit value spread over bytes 1 to 3.
        case 2:
          part = Integer.parseInt(split[0]);
          if ((part < 0) || (part > 255))
            return null;
          ret[0] = (byte) (part & 0xFFL);

          part = Integer.parseInt(split[1]);
          if ((part < 0) || (part > 16777215))
            return null;
          ret[1] = (byte) ((part >> 16) & 0xFFL);
          ret[2] = (byte) ((part & 0xFFFFL) >> 8 & 0xFFL);
          ret[3] = (byte) (part & 0xFFL);
          break;
        // A single part is the whole 32-bit address, parsed as a long because it can exceed the
        // int range. "3232235777" is 0xC0A80101 and gives 192.168.1.1.
        case 1:
          part = Long.parseLong(split[0]);
          if ((part < 0L) || (part > 4294967295L))
            return null;
          ret[0] = (byte) ((part >> 24) & 0xFFL);
          ret[1] = (byte) ((part & 0xFFFFFFL) >> 16 & 0xFFL);
          ret[2] = (byte) ((part & 0xFFFFL) >> 8 & 0xFFL);
          ret[3] = (byte) (part & 0xFFL);
          break;
        default:
          return null;
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return ret;
  }

  /**
   * Parses IPv6 text, with optional "::" compression, a %zone suffix and a dotted IPv4 tail.
   * Returns 16 bytes, or null when the text is invalid. An IPv4-mapped address (::ffff:a.b.c.d) is
   * returned as its 4 IPv4 bytes instead.
   */
  public static byte[] parseIpv6Address(String address) {
    if (address.length() < 2)
      return null;

    char[] chars = address.toCharArray();
    byte[] ret = new byte[16];

    int end = chars.length;
    // Everything from the first '%' onward is ignored as a zone, but a '%' as the last character
    // is rejected.
    int idx = address.indexOf("%");
    if (idx == end - 1)
      return null;
    if (idx != -1) {
      end = idx;
    }
    int compressPos = -1;
    int i = 0;
    idx = 0;
    boolean inGroup = false;
    int value = 0;

    // A leading colon is valid only as "::". Skipping the first colon lets the second one pass
    // through the loop as an empty group, which records the compression point at byte 0.
    if (chars[0] == ':') {
      if (chars[1] != ':')
        return null;
      idx++;
    }
    int groupStartIdx = idx;

    while (idx < end) {
      char c = chars[(idx++)];
      int hex = Character.digit(c, 16);
      // Hex digits build the current 16-bit group. A fifth significant digit pushes the value past
      // 0xFFFF and is rejected.
      if (hex != -1) {
        value <<= 4;
        value |= hex;
        if (value > 65535)
          return null;
        inGroup = true;
      } else if (c == ':') {
        groupStartIdx = idx;
        // A colon that ends no group is the second half of "::". Only one such compression is
        // allowed per address.
        if (!inGroup) {
          if (compressPos != -1) {
            return null;
          }
          compressPos = i;
        } else {
          // A colon that ends a group must be followed by more text. The address may not end in a
          // single colon, and there must be room for two more bytes.
          if (idx == end)
            return null;
          if (i + 2 > 16) {
            return null;
          }
          ret[(i++)] = (byte) (value >> 8);
          ret[(i++)] = (byte) value;
          value = 0;
          inGroup = false;
        }
      } else if (c == '.') {
        if (i + 4 > 16) {
          return null;
        }
        String addrTail = address.substring(groupStartIdx, end);
        int numDots = 0;
        int p = 0;
        while ((p = addrTail.indexOf('.', p)) != -1) {
          numDots++;p++;
        }
        if (numDots != 3) {
          return null;
        }
        byte[] v4 = parseIpv4Address(addrTail);
        if (v4 == null) {
          return null;
        }
        for (p = 0; p < 4; p++) {
          ret[(i++)] = v4[p];
        }

        inGroup = false;
        break;
      } else {
        return null;
      }
    }

    // A group still open at the end is stored, since no colon followed it.
    if (inGroup) {
      if (i + 2 > 16) {
        return null;
      }
      ret[(i++)] = (byte) (value >> 8);
      ret[(i++)] = (byte) value;
    }
    // Moves the bytes written after the compression point to the end of the array and zero-fills
    // the gap. For "1::2": bytes 00 01 go at 0-1, the compression point is 2, and 00 02 go at 2-3.
    // With diff 2, those last two bytes move to 14-15, and bytes 2-3 become zero.
    if (compressPos != -1) {
      int diff = i - compressPos;
      // Sixteen bytes were already filled, so the "::" would stand for no groups and is rejected.
      if (i == 16)
        return null;
      for (idx = 1; idx <= diff; idx++) {
        ret[(16 - idx)] = ret[(compressPos + diff - idx)];
        ret[(compressPos + diff - idx)] = 0;
      }
      i = 16;
    }
    // Without compression, exactly eight groups, or six groups plus an IPv4 tail, must have filled
    // all 16 bytes.
    if (i != 16)
      return null;

    // Ten zero bytes followed by two 0xFF bytes, which read as -1 in a signed byte, is the
    // IPv4-mapped form. Only its last four bytes are returned.
    byte[] v4Addr = (ret.length < 16) || (ret[0] != 0) || (ret[1] != 0)
      || (ret[2] != 0) || (ret[3] != 0) || (ret[4] != 0)
      || (ret[5] != 0) || (ret[6] != 0) || (ret[7] != 0)
      || (ret[8] != 0) || (ret[9] != 0) || (ret[10] != -1)
      || (ret[11] != -1) ? null : new byte[4];
    if (v4Addr != null) {
      System.arraycopy(ret, 12, v4Addr, 0, 4);
      return v4Addr;
    }

    return ret;
  }

  /**
   * Splits "language_country_variant" on underscores. "en_US" gives ("en", "US", ""), and parts
   * after the third are ignored.
   */
  private static Locale parseLocale(String str) {
    String language = "";
    String country = "";
    String variant = "";

    // Delimiters are returned as tokens so that empty fields still move the position forward.
    // "en__POSIX" gives language "en", country "" and variant "POSIX".
    StringTokenizer st = new StringTokenizer(str, "_", true);
    int context = 0;
    while (st.hasMoreTokens()) {
      String part = st.nextToken();
      if (part.equals("_")) {
        context++;
        continue;
      }

      switch (context) {
        case 0:
          language = part;
          break;
        case 1:
          country = part;
          break;
        case 2:
          variant = part;
      }

    }

    // Missing parts stay "", so "_US" gives an empty language and country "US".
    return new Locale(language, country, variant);
  }

  public static Locale parseLocaleString(String localeName) {
    return parseLocale(localeName);
  }

  /**
   * Rebuilds the locale from the underscore-separated fields of its toString form, split the same
   * way parseLocale splits them.
   */
  public static Locale normalizeLocale(Locale locale) {
    return parseLocale(locale.toString());
  }

  /**
   * Returns bits 12 to 15. 0xA123 gives 10, and bits above 15 are ignored, so 0x1F000 gives 15.
   */
  public static int getTopNibble(int i) {
    return (i & 0xF000) >> 12;
  }

  /**
   * Picks a localized title from the event's severity after mapping it through
   * SeverityMap.severityIndex.
   */
  public static String getSeverityLabel(Event2 event) {
    String title;
    // Severities are 1-based, hence the -1. A severity of zero or one beyond the table throws
    // ArrayIndexOutOfBoundsException, and every mapped value other than DEBUG, INFO or WARNING is
    // titled Error.
    switch (SeverityMap.severityIndex[(event.getSeverity() - 1)]) {
      case Event2.DEBUG:
        title = Messages.get("Debug");
        break;
      case Event2.INFO:
        title = Messages.get("Information");
        break;
      case Event2.WARNING:
        title = Messages.get("Warning");
        break;
      default:
        title = Messages.get("Error");
    }
    return title;
  }

  /**
   * Maps an event code to a localized text, with the target port's name filled in as {0} where the
   * text has a placeholder. Some codes return null, which means no message at all, and an unknown
   * code gives the generic unknown-error text.
   */
  public static String getNotificationMessage(KvmTargetWindow target, Event2 event) {
    String myTarget = null;
    String activeProfile = null;
    String preferredProfile = null;

    // The active and preferred USB profile names are read in advance but are used by only one
    // code. Either may be null, and MessageFormat then prints it as "null".
    Identity id = target.getRcCore().getUsbProfiles();
    if (id != null) {
      Name name = id.getActiveProfile();
      if (name != null) {
        activeProfile = name.getName();
      }

      name = id.getPreferred();
      if (name != null) {
        preferredProfile = name.getName();
      }
    }

    myTarget = target.getTargetPort().getName();
    switch (event.getCode()) {
      case -1879048191:
      case -1879048190:
        return MessageFormat.format(Messages.get("Connecting Audio on Port {0} denied.\nContact your System Administrator."), myTarget);
      case -1878982655:
        return MessageFormat.format(Messages.get("Connecting Audio on Port {0} failed. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), myTarget);
      case -1878982654:
        return MessageFormat.format(Messages.get("Connecting an audio device on port {0} requires a D2CIM-DVUSB CIM with the appropriate firmware revision, or may be otherwise un-supported on your target configuration.\nContact your system administrator."), myTarget);
      case -1878982653:
        return MessageFormat.format(Messages.get("There is already an audio device capture stream interface connected on Port {0}.\nPlease disconnect the current audio device capture stream interface before mounting."), myTarget);
      case -1878982652:
        return MessageFormat.format(Messages.get("Communication Error: Failed to connect audio device on Port {0}, no response from CIM."), myTarget);
      case -1878982651:
        return MessageFormat.format(Messages.get("Audio connection on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator."), myTarget);
      case -1878982650:
        return MessageFormat.format(Messages.get("Invalid settings specified for audio device connected to Port {0}. Please try the connection again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), myTarget);
      case -1878982649:
        return Messages.get("A VM connection is currently in use. An Audio connection cannot be made at this time. Please try again later.");
      case -1878917119:
        return MessageFormat.format(Messages.get("There was a problem with audio device communication on Port {0}. Please try the connection again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), myTarget);
      case -1878917118:
        return MessageFormat.format(Messages.get("Connecting Audio on Port {0} failed. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), myTarget);
      case -1845362684:
        return MessageFormat.format(Messages.get("Device cancelled audio device connection on Port {0}."), myTarget);
      case -1610612735:
      case -1610612734:
        return MessageFormat.format(Messages.get("Scan on Ports {0} denied. Contact your System Administrator"), joinPortNumbers(null));
      case -1610481663:
        return Messages.get("There was a problem with scan session communication. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance");
      case -1610481662:
        return MessageFormat.format(Messages.get("Scan on Ports {0} failed. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance"), joinPortNumbers(null));
      case -1576927228:
        return MessageFormat.format(Messages.get("Device cancelled port scan connection on Ports {0}"), joinPortNumbers(null));
      case 10001:
        return "Invalid message from server. Please see logs (if enabled) for details";
      case 268435457:
        return Messages.get("Permission denied to perform this operation.\nContact your system administrator.");
      case 268435458:
        return Messages.get("Access denied. Your account is currently disabled.\nContact your system administrator.");
      case 268435459:
        return Messages.get("Authentication failed.\nPlease check your user name and password; then try again.");
      case 268500993:
        return MessageFormat.format(Messages.get("Maximum number of virtual media connections reached on Port {0}.\nPlease try again later."), myTarget);
      case 268500994:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} failed.\nUnable to connect to the File Server or incorrect File Server user name and password.\nContact your system administrator."), myTarget);
      case 268500995:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} failed.\nConnection denied by File Server.\nContact your system administrator."), myTarget);
      case 268500996:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator."), myTarget);
      case 268500997:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} failed.\nThere is an unexpected communication error.\nPlease try again later."), myTarget);
      case 268500998:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} failed.\nThe selected mass storage device is already in use."), myTarget);
      case 268500999:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} denied.\nContact your system administrator."), myTarget);
      case 268501000:
        return Messages.get("A VM connection is currently in use. Please try again later.");
      case 268566529:
        return MessageFormat.format(Messages.get("Port sharing on Port {0} is unavailable. Please try again later. If the problem persists contact your System Administrator."), myTarget);
      case 268566530:
        return MessageFormat.format(Messages.get("Connection to Port {0} denied.\nContact your system administrator."), myTarget);
      case 268566531:
        return MessageFormat.format(Messages.get("Maximum number of users are already connected to this port.\nPlease try again later."), myTarget);
      case 268566532:
        return MessageFormat.format(Messages.get("Connecting to Port {0} failed. This may be due to switching failure or could not detect video.\nPlease try again later."), myTarget);
      case 268566533:
        return Messages.get("Maximum number of KVM connections has been exceeded.\nPlease try again later.");
      case 268566534:
        return MessageFormat.format(Messages.get("Connection to port {0} denied.\nVirtual Media connection is active and VM Share Mode is set to OFF.\nPlease try again later."), myTarget);
      case 268566538:
        return MessageFormat.format(Messages.get("Communication Error: Failed to connect to target {0}.\nAdditional information may be available in the device audit log."), myTarget);
      case 268566540:
        return MessageFormat.format(Messages.get("Connection to port {0} denied.\nAn Audio connection is active and VM Share Mode is set to OFF.\nPlease try again later."), myTarget);
      // These codes deliberately produce no text. showNotification skips every one of them before
      // calling this method.
      case 268632065:
      case 268632066:
      case 302055433:
      case 302055434:
      case 302055435:
      case 302055436:
      case 302514177:
      case 822214661:
        return null;
      case 268697601:
        return Messages.get("There was a problem in the communication. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance.");
      case 268697602:
      case 268697603:
      case 268697604:
        return Messages.get("There was a problem communicating with this device. Please update your client application.\nIf you receive this error repeatedly, contact Cydavik techincal support for assistance.");
      case 268828673:
        return Messages.get("SSL connection enforced by the device, but unencrypted connection detected.\nPlease reconnect using SSL.");
      case 268894209:
        return Messages.get("Cannot switch to a different USB profile.\nVirtual Media connections are currently active.\nPlease close all the Virtual Media connections and try again.");
      case 268894211:
        return Messages.get("Cannot switch to the specified USB Profile. This profile is not applicable for the connected CIM.");
      case 268959746:
        return MessageFormat.format(Messages.get("Power Control operation failed for Port {0}.\nPlease try again later.\nIf the problem persists contact your System Administrator."), myTarget);
      case 268959747:
        return MessageFormat.format(Messages.get("Power Control on Port {0} denied.\nContact your system administrator."), myTarget);
      case 268959748:
        return MessageFormat.format(Messages.get("There is already a Power Control operation in progress on Port {0}.\nPlease try again later."), myTarget);
      case 285343753:
        return Messages.get("WARNING: Your CIM has older firmware. Some of the newer features may not work.\n\nPlease upgrade your CIM to a newer firmware to take advantage of new features. Please refer to user manual for more details on how to upgrade your CIM or contact your system administrator.");
      case 285671426:
        return MessageFormat.format(Messages.get("The currently active profile, ({0}) is different than the designated preferred profile ({1}) for this target."), activeProfile, preferredProfile);
      case 302383106:
        return MessageFormat.format(Messages.get("Client has been disconnected from target {0}."), myTarget);
      case 805306369:
      case 805306370:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} denied.\nContact your system administrator."), myTarget);
      case 805306371:
        return Messages.get("Permission to transfer files from target to the virtual drive denied.\nContact your system administrator.");
      case 805371905:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} failed. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), myTarget);
      case 805371906:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} unavailable.\nContact your system administrator"), myTarget);
      case 805371907:
      case 805371908:
        return Messages.get("There is already a Virtual Media connection established to the selected drive.\nPlease disconnect the current virtual media connection before re-establishing a new Virtual media connection.");
      case 805371909:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator."), myTarget);
      case 805371910:
        return Messages.get("A VM connection is currently in use. Please try again later.");
      case 805371911:
        return MessageFormat.format(Messages.get("Communication Error: Failed to connect Virtual Media to target {0}.\nAdditional information may be available in the device audit log."), myTarget);
      case 805371912:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} unavailable.\nVirtual Media is not supported for this blade chassis type or configuration.\nContact your system administrator."), myTarget);
      case 805371913:
        return Messages.get("An Audio connection is currently in place. A VM connection cannot be made at this time. Please try again later.");
      case 805437441:
        return Messages.get("There was a problem with Virtual Media communication. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance.");
      case 805437442:
        return MessageFormat.format(Messages.get("Virtual Media mounting on Port {0} failed. Please try again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance"), myTarget);
      case 1879048193:
      case 1879048194:
        return MessageFormat.format(Messages.get("Card Reader mounting on Port {0} denied.  Contact your System Administrator."), myTarget);
      case 1879113729:
      case 1879179266:
        return MessageFormat.format(Messages.get("Card reader mounting on Port {0} failed. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), myTarget);
      case 1879113730:
        return MessageFormat.format(Messages.get("Card reader mounting on Port {0} requires a D2CIM-DVUSB CIM with the appropriate firmware revision.\nContact your System Administrator."), myTarget);
      case 1879113731:
        return MessageFormat.format(Messages.get("There is already a card reader mounted on Port {0}.\nPlease disconnect the current card reader before mounting a new card reader."), myTarget);
      case 1879113732:
        return MessageFormat.format(Messages.get("Communication Error: Failed to connect Card Reader on Port {0}, no response from CIM."), myTarget);
      case 1879113733:
        return MessageFormat.format(Messages.get("The Select Card Reader function requires exclusive access to the target server on Port {0}.\nPlease try again when the target is Idle, or see System Administrator about \"Private\" setting for PC-Share mode."), myTarget);
      case 1879113734:
        return Messages.get("Communication Error: Failed to connect SmartCard Reader to target.\nAdditional information may be available in the device audit log.");
      case 1879113735:
        return MessageFormat.format(Messages.get("SmartCard Reader mounting on Port {0} unavailable.\nSmartCard is not supported for this blade chassis type or configuration.\nContact your system administrator."), myTarget);
      case 1879179265:
        return MessageFormat.format(Messages.get("There was a problem with Card Reader communication on Port {0}. Please try the again.\nIf you receive this error repeatedly, contact Cydavik technical support for assistance."), myTarget);
      case 1912733700:
        return MessageFormat.format(Messages.get("Device cancelled Card Reader connection on Port {0}."), myTarget);
      default:
        return Messages.get("Unknown error. Contact your system administrator.");
    }
  }

  /**
   * Joins the entries with commas: {"1","3"} first becomes ",1,3", and the leading comma is then
   * cut to give "1,3". A null or empty array gives "". Each result is also printed to stdout.
   */
  private static String joinPortNumbers(String[] portNos) {
    String portNumberStr = "";
    for (int i = 0; portNos != null && i < portNos.length; i++) {
      portNumberStr = portNumberStr + "," + portNos[i];
    }
    // The isEmpty guard stops substring(1) from throwing when there was nothing to join.
    portNumberStr = portNumberStr.isEmpty() ? "" : portNumberStr.substring(1);
    System.out.println("Returning portNos from NotificationHandler:"
      + portNumberStr);
    return portNumberStr;
  }

  /**
   * Chooses the dialog style for a severity. DEBUG and INFO map to question, WARNING to info, and
   * everything else to warning, the same mapping showNotification applies.
   */
  public static MessageDialog.MessageType mapSeverityToLevel(Event2 event) {
    MessageDialog.MessageType level;
    switch (SeverityMap.severityIndex[(event.getSeverity() - 1)]) {
      case Event2.DEBUG:
      case Event2.INFO:
        level = MessageDialog.MessageType.question;
        break;
      case Event2.WARNING:
        level = MessageDialog.MessageType.info;
        break;
      default:
        level = MessageDialog.MessageType.warning;
    }
    return level;
  }

  public static void showNotification(Shell shell, KvmTargetWindow target, Event2 event) {
    // Events with these codes show nothing. Every code for which getNotificationMessage returns
    // null is in this list, so those null texts never reach the dialog.
    switch (event.getCode()) {
      case RcCore.VIDEO_MODE_INITIATED:
      case 302055433:
      case 302055434:
      case 302055435:
      case 302055436:
      case 822214661:
      case 302514177:
      case 268632065:
      case 268632066:
      case -1845362681:
      case -1845362682:
      case -1845362679:
      case -1845362680:
      case -1845362688:
        return;
    }

    // The text, the title and the style all come from the same event, so the dialog's title agrees
    // with its icon.
    String message = getNotificationMessage(target, event);

    String title = getSeverityLabel(event);
    MessageDialog.MessageType level;
    Level logLevel;
    // The severity is looked up again here to choose a log level alongside the dialog style. DEBUG
    // and INFO are logged at INFO, WARNING at WARNING, and the rest at SEVERE.
    switch (SeverityMap.severityIndex[(event.getSeverity() - 1)]) {
      case Event2.DEBUG:
      case Event2.INFO:
        level = MessageDialog.MessageType.question;
        logLevel = Level.INFO;
        break;
      case Event2.WARNING:
        level = MessageDialog.MessageType.info;
        logLevel = Level.WARNING;
        break;
      default:
        level = MessageDialog.MessageType.warning;
        logLevel = Level.SEVERE;
    }

    // The notification is logged before the dialog opens, so it is recorded even if the dialog
    // call blocks or fails.
    target.getLogger().log(logLevel, "Notification: " + message);

    MessageDialog.showTyped(shell, title, message, level);
  }

  // Rethrows any throwable without wrapping or declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException where this is called, so the compiler asks for no throws
    // clause. The cast is erased and never checked, so the original Throwable leaves unchanged.
    // The declared return type lets callers write "throw sneakyThrow(t)" to satisfy the compiler's
    // return check.
    throw (T) thrown;
  }
}
