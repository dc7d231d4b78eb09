/*
 * Extends the connection settings with a monitor layout: how many monitors the target has, which
 * one is selected, and the monitor's position. copyMonitorSettingsFrom copies both layers, while
 * the inherited copyFrom copies only the base fields.
 */
package com.cydavik.kxusgui.model;

public class MonitorConnectionSettings extends ConnectionSettings {
	private int numberOfMonitorsForTarget;

	private int monitorSelection;

	private int monitorX;
	private int monitorY;

	public MonitorConnectionSettings() {
		numberOfMonitorsForTarget = 1;
		monitorSelection = 0;
		monitorX = 0;
		monitorY = 0;
	}

	/**
	 * The implicit base constructor sets the base defaults first, then copyFrom overwrites them;
	 * monitorSelection, monitorX and monitorY stay 0 and the count is 1.
	 */
	public MonitorConnectionSettings(ConnectionSettings other) {
		numberOfMonitorsForTarget = 1;
		copyFrom(other);
	}

	public final void copyMonitorSettingsFrom(final MonitorConnectionSettings other) {
		// copy base settings
		super.copyFrom(other);

		// copy new settings too
		this.numberOfMonitorsForTarget = other.numberOfMonitorsForTarget;
		this.monitorSelection = other.monitorSelection;
		this.monitorX = other.monitorX;
		this.monitorY = other.monitorY;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		// Monitor selection is not part of this text; the position prints as, for example, (1920,
		// 0).
		sb.append(super.toString()).append(",\n")
			.append("numberOfMonitorsForTarget: ").append(numberOfMonitorsForTarget)
			.append(", monitorPosition: ").append("(").append(monitorX).append(", ").append(monitorY).append(")");

		return sb.toString();
	}

	public final boolean isAtOrigin() {
		if ((monitorX == 0) && (monitorY == 0)) {
			return true;
		}

		return false;
	}

	public final boolean isMonitorSelectionDefault() {
		if (monitorSelection == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Exact inverse of isMonitorSelectionDefault: any non-zero value, including a negative one,
	 * counts as a selection.
	 */
	public final boolean hasMonitorSelection() {
		if (monitorSelection != 0) {
			return true;
		}

		return false;
	}

	/**
	 * A count of 1, 0 or below all report a single monitor.
	 */
	public final boolean hasMultipleMonitors() {
		if (numberOfMonitorsForTarget > 1) {
			return true;
		}

		return false;
	}

	public final int getNumberOfMonitorsForTarget() {
		return numberOfMonitorsForTarget;
	}
	public final void setNumberOfMonitorsForTarget(final int numberOfMonitorsForTarget) {
		this.numberOfMonitorsForTarget = numberOfMonitorsForTarget;
	}
	public final int getMonitorSelection() {
		return monitorSelection;
	}
	public final void setMonitorSelection(final int monitorSelection) {
		this.monitorSelection = monitorSelection;
	}

	public final int getMonitorX() {
		return monitorX;
	}
	public final void setMonitorX(final int monitorX) {
		this.monitorX = monitorX;
	}
	public final int getMonitorY() {
		return monitorY;
	}
	public final void setMonitorY(final int monitorY) {
		this.monitorY = monitorY;
	}
}
