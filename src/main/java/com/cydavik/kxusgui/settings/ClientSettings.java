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
	private boolean menuVisible;
	private boolean fullScreen;
	// single cursor mode at session start ("SINGLE_MOUSE_MODE")
	private boolean toolbarVisible;
	// video scaled to the window ("SCALE")
	private boolean monitorEnabled;
	private boolean mouseCaptured;
	private boolean scalingEnabled;
	private Point relativeLocation;
	private Point location;
	private Dimension size;
	private String keymap;

	public ClientSettings() {
	}

	/**
	 * Copies every field of other.
	 */
	public ClientSettings(final ClientSettings other) {
		copyMonitorSettingsFrom(other);
		this.menuVisible = other.menuVisible;
		this.fullScreen = other.fullScreen;
		this.toolbarVisible = other.toolbarVisible;
		this.monitorEnabled = other.monitorEnabled;
		this.mouseCaptured = other.mouseCaptured;
		this.scalingEnabled = other.scalingEnabled;
		this.relativeLocation = other.relativeLocation;
		this.location = other.location;
		this.size = other.size;
		this.keymap = other.keymap;
	}

	public final boolean isMenuVisible() {
		return menuVisible;
	}
	public final void setMenuVisible(final boolean menuVisible) {
		this.menuVisible = menuVisible;
	}
	public final boolean isFullScreen() {
		return fullScreen;
	}
	public final void setFullScreen(final boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	public final boolean isToolbarVisible() {
		return toolbarVisible;
	}
	public final void setToolbarVisible(final boolean toolbarVisible) {
		this.toolbarVisible = toolbarVisible;
	}
	public final boolean isMonitorEnabled() {
		return monitorEnabled;
	}
	public final void setMonitorEnabled(final boolean monitorEnabled) {
		this.monitorEnabled = monitorEnabled;
	}
	public final boolean isMouseCaptured() {
		return mouseCaptured;
	}
	public final void setMouseCaptured(final boolean mouseCaptured) {
		this.mouseCaptured = mouseCaptured;
	}
	public final boolean isScalingEnabled() {
		return scalingEnabled;
	}
	public final void setScalingEnabled(final boolean scalingEnabled) {
		this.scalingEnabled = scalingEnabled;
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
