package com.cydavik.kxusgui.settings;

import com.cydavik.kxusgui.model.MonitorConnectionSettings;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Settings of one target window: its connection and monitor, plus how the window starts. The
 * command line and the daemon set them, the window reads them.
 */
public class ClientSettings extends MonitorConnectionSettings {
	// window decorations shown, with the toolbar docked ("DECORATIONS")
	private boolean showWindowDecorations;
	private boolean fullScreen;
	// single cursor mode at session start ("SINGLE_MOUSE_MODE")
	private boolean singleMouseMode;
	// video scaled to the window ("SCALE")
	private boolean scaleVideo;
	private boolean minimized;
	private boolean maximized;
	private Point relativeLocation;
	private Point location;
	private Dimension size;
	private String keymap;

	/**
	 * The flags start false and the location, size and keymap null until set.
	 */
	public ClientSettings() {
	}

	/**
	 * Copies every field of other.
	 */
	public ClientSettings(final ClientSettings other) {
		// Copies the fields of the MonitorConnectionSettings part.
		copyMonitorSettingsFrom(other);
		this.showWindowDecorations = other.showWindowDecorations;
		this.fullScreen = other.fullScreen;
		this.singleMouseMode = other.singleMouseMode;
		this.scaleVideo = other.scaleVideo;
		this.minimized = other.minimized;
		this.maximized = other.maximized;
		// The Point and Dimension objects are shared with other, not cloned, so changing one
		// through its getter changes both copies.
		this.relativeLocation = other.relativeLocation;
		this.location = other.location;
		this.size = other.size;
		this.keymap = other.keymap;
	}

	public final boolean isShowWindowDecorations() {
		return showWindowDecorations;
	}
	public final void setShowWindowDecorations(final boolean showWindowDecorations) {
		this.showWindowDecorations = showWindowDecorations;
	}
	public final boolean isFullScreen() {
		return fullScreen;
	}
	public final void setFullScreen(final boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	public final boolean isSingleMouseMode() {
		return singleMouseMode;
	}
	public final void setSingleMouseMode(final boolean singleMouseMode) {
		this.singleMouseMode = singleMouseMode;
	}
	public final boolean isScaleVideo() {
		return scaleVideo;
	}
	public final void setScaleVideo(final boolean scaleVideo) {
		this.scaleVideo = scaleVideo;
	}
	/**
	 * Minimized and maximized are separate flags; both can be set together.
	 */
	public final boolean isMinimized() {
		return minimized;
	}
	public final void setMinimized(final boolean minimized) {
		this.minimized = minimized;
	}
	public final boolean isMaximized() {
		return maximized;
	}
	public final void setMaximized(final boolean maximized) {
		this.maximized = maximized;
	}
	public final Point getRelativeLocation() {
		return relativeLocation;
	}
	public final void setRelativeLocation(final Point relativeLocation) {
		this.relativeLocation = relativeLocation;
	}
	public final Point getLocation() {
		return location;
	}
	public final void setLocation(final Point location) {
		this.location = location;
	}
	public final Dimension getSize() {
		return size;
	}
	public final void setSize(final Dimension size) {
		this.size = size;
	}
	public final void setKeymap(final String keymap) {
		this.keymap = keymap;
	}
}
