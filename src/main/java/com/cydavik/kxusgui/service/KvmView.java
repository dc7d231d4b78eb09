package com.cydavik.kxusgui.service;

import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.model.ConnectionState;
import com.cydavik.kxusgui.model.MonitorConnectionSettings;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * Interface for a KVM view that manages a KVM screen.
 *
 */
public interface KvmView {

	// General STUFF

	/**
	 * Sets the connection settings for the target device.
	 *
	 * @param settings the connection settings
	 */
	void switchTarget(ConnectionSettings settings);

	// Window STUFF

	/**
	 * Sets the monitor layout.
	 *
	 * @param monitorConnectionSettings details about monitors in explicit order.
	 */
	void setMonitorLayouts(final List<MonitorConnectionSettings> monitorConnectionSettings);

	/**
	 * The window methods take a monitor index, meaning one window per monitor. close closes the
	 * KVM view, bringToFront brings its windows to the front.
	 */
	void close();
	void bringToFront();
	/**
	 * Each monitor window has its position, size and bounds set and queried separately through the
	 * methods below.
	 */
	void setWindowPosition(int monitor, Point position);
	Point getWindowPosition(int monitor);

	void setWindowSize(int monitor, Dimension dimension);
	Dimension getWindowSize(int monitor);

	void setWindowBounds(int monitor, Rectangle bounds);
	Rectangle getWindowBounds(int monitor);

	/**
	 * Moves the view as a whole, with no particular monitor given.
	 */
	void placeWindow(Point position);

	void setFullScreen(boolean enabled);
	boolean isFullScreen();
	void setMaximized(boolean enabled);
	boolean isMaximized();
	void setMinimized(boolean minimized);
	boolean isMinimized();
	void setScaleVideo(int monitor, boolean scaled);
	boolean isScaleVideo(int monitor);

	// VISIBILITY STUFF

	/** Sets window decorations visibility
	 *
	 * @param visible <code>true</code> to show the window decorations
	 */
	void setShowWindowDecorations(boolean visible);

	/** Gets window decorations visibility
	 *
	 * @return <code>true</code> if the window decorations are visible
	 */
	boolean isShowWindowDecorations();

	/** Sets single cursor mode
	 *
	 * @param enabled <code>true</code> to enter single cursor mode
	 */
	void setSingleCursor(boolean enabled);

	/** Gets single cursor mode
	 *
	 * @return <code>true</code> if single cursor mode is active
	 */
	boolean isSingleCursorActive();

	/**
	 * Sizes the window to the target's desktop.
	 */
	void fitWindowToDesktop();

	/**
	 * Returns a count of the monitors.
	 */
	int getMonitorCount();

	/**
	 * Returns the settings last given to setConnectionSettings, within the view's own contract.
	 */
	ConnectionSettings getConnectionSettings();

	public ConnectionState getConnectionState();
}
