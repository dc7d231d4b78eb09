/*
 * Builds a dialog page for connecting USB devices and choosing USB profiles. When the target port
 * is USB capable and this window owns the media, createContent adds connect buttons wired to the
 * window's actions and lists the connected devices read from the media state. Otherwise it
 * switches to simple mode. If a media service exists, simple mode shows a profile combo that is
 * filled from the profile service and kept in sync through a listener. The other mode shows a
 * collapsed expander that switches to simple mode and rebuilds the page. refreshDevices rebuilds
 * the device rows from the tracked widget list, so it only acts after createContent has built the
 * device section.
 */
package com.cydavik.kxusgui.dialog;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.res.ResourceLoader;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.item.ExpandableComposite;
import com.cydavik.kxusgui.toolbar.item.IconButton;
import com.cydavik.kxusgui.toolbar.item.TooltipButton;
import com.cydavik.kxusgui.toolbar.item.TooltipTracker;
import com.cydavik.kxusgui.toolbar.action.ButtonListener;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.vmconfig.VmConfig;
import com.cydavik.kxusgui.vmconfig.VmConfig.Channel;
import static com.cydavik.kxusgui.vmconfig.VmConfig.MediaType.*;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.common.Messages;
import nn.pp.rccore.ProfileListener;
import nn.pp.rccore.Identity;
import nn.pp.rccore.Name;
import nn.pp.rccore.ProfileNotifier;
import nn.pp.rccore.RcCore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

public final class UsbSettingsPage extends BasePage {

	private final RcCore profileService;
	private boolean refreshNeeded = false;
	/**
	 * Starts false and becomes true when the device section is skipped or the profile expander is
	 * toggled; it decides which profile UI createContent builds, so a page with devices first
	 * shows the expander.
	 */
	boolean simpleMode;
	/**
	 * Keys are display names; a duplicate name keeps only the last profile put, although the combo
	 * lists it twice. Only profiles returned by getProfiles are entered, so the active profile can
	 * be looked up only if it is also in that list.
	 */
	private HashMap<String, Name> profilesByName = new LinkedHashMap<String, Name>();
	private final VmConfig deviceManager;
	private final Logger logger;
	private final KvmTargetWindow app;

	// UI components
	private Combo profileCombo;
	private IconButton applyButton;
	private Composite devicesComposite;
	/**
	 * Stays null unless the device section was built, which is the case refreshDevices checks for.
	 */
	private List<Widget> deviceWidgets;

	public UsbSettingsPage(final KvmTargetWindow app) {
		super(app.getShell(), Messages.get("USB Settings"), "icon_usb.png", STYLE_BROWSER, false);

		this.app = app;
		this.deviceManager = app.getMediaState();
		this.logger = app.getLogger();
		this.profileService = app.getRcCore();

	}

	@Override
	protected final void createContent() {
		Composite content = new Composite(shell, SWT.NONE);
		content.setLayout(KvmUtils.createGridLayoutWithMargins(1, 5, 10, 0));

		// Both conditions must hold for the device section; a port that is not USB capable, or a
		// window that does not own the media, gets simple mode and no device list.
		if (app.getTargetPort().isUsbCapable() && app.isMediaOwner() == true) {
			// devices
			shell.setText(Messages.get("Audio, Mass Storage and SmartCard Devices"));

			Group connectedDevicesGroup = KvmUtils.createGroup(content, Messages.get("Connect New Device"));
			{
				connectedDevicesGroup.setLayoutData(KvmUtils.createHorizontalGridData(1));
				connectedDevicesGroup.setLayout(KvmUtils.createGridLayoutWithMargins(2, 10, 10, 0));

				Label connect = new Label(connectedDevicesGroup, SWT.NONE);
				connect.setText(Messages.get("Connect:"));
				{
					GridData gridData = new GridData();
					gridData.verticalAlignment = SWT.BEGINNING;
					gridData.grabExcessVerticalSpace = false;
					gridData.horizontalAlignment = SWT.BEGINNING;
					gridData.grabExcessHorizontalSpace = false;
					connect.setLayoutData(gridData);
				}

				Composite device = new Composite(connectedDevicesGroup, SWT.NONE);
				{
					device.setLayoutData(KvmUtils.createGridData(1, 1));
					device.setLayout(KvmUtils.createSingleColumnGridLayout(0, 2, 5, 0));

					TooltipTracker tooltipTracker = new TooltipTracker(device);

					createLayoutButton(device, tooltipTracker, Messages.get("Audio Device ..."), "icon_audio.png", this.app.getAudioDeviceAction());
					createLayoutButton(device, tooltipTracker, Messages.get("Mass Storage Device ..."), "icon_removable.png", this.app.getMassStorageAction());
					createLayoutButton(device, tooltipTracker, Messages.get("CD-ROM Device / ISO File ..."), "gtk-cdrom", this.app.getCdromAction());
					createLayoutButton(device, tooltipTracker, Messages.get("SmartCard Reader ..."), "icon_smartcard.png", this.app.getSmartCardReaderAction());
				}
			}

			// Created before populateDevices runs, because populateDevices appends every row
			// widget here and uses the list's emptiness to decide whether a separator is needed.
			deviceWidgets = new ArrayList<Widget>();

			devicesComposite = KvmUtils.createGroup(content, Messages.get("Connected Devices"));
			{
				devicesComposite.setLayout(KvmUtils.createGridLayoutWithMargins(2, 10, 10, 0));
				devicesComposite.setLayoutData(KvmUtils.createHorizontalGridData(1));
				populateDevices();
			}
		} else {
			simpleMode = true;
		}

		// profiles
		if (this.app.hasMediaService()) {
			if (simpleMode) {
				Group profilesGroup = KvmUtils.createGroup(content, Messages.get("USB Profiles"));
				{
					profilesGroup.setLayoutData(KvmUtils.createHorizontalGridData(1));
					profilesGroup.setLayout(KvmUtils.createGridLayoutWithMargins(2, 10, 5, 0));

					Label activeProfileLabel = new Label(profilesGroup, SWT.NONE);
					activeProfileLabel.setText(Messages.get("Active USB Profile:"));
					activeProfileLabel.setLayoutData(KvmUtils.createGridData(2, 1));

					profileCombo = new Combo(profilesGroup, SWT.READ_ONLY);
					profileCombo.setLayoutData(KvmUtils.createGridData(2, 1));
					// Any new selection re-evaluates the apply button, so picking the separator
					// line disables it.
					profileCombo.addSelectionListener(KvmUtils.createSelectionListener(event -> updateApplyButton()));

					applyButton = new IconButton(profilesGroup);
					applyButton.setText(Messages.get("Apply"));
					applyButton.setIconName("gtk-apply");
					applyButton.setLayoutData(KvmUtils.createVerticalGridData(1));
					applyButton.addSelectionListener(KvmUtils.createSelectionListener(event -> {
						String profileName = profileCombo.getText();
						// The combo text is the lookup key; the separator text is never put in the
						// map, so it could only reach here if the button were enabled for it.
						Name profile = profilesByName.get(profileName);
						if (profile == null) {
							logger.log(Level.WARNING, "Could not find USB profile '" + profileName + '"');
							return;
						}

						try {
							// Only the profile id is sent; the combo is not updated here but
							// through the profile listener when the service reports the change.
							profileService.selectUsbProfile(profile.getId());
						} catch (IOException ex) {
							logger.log(Level.SEVERE, "Could not change USB profile", ex);
						}
					}));

					IconButton helpButton = new IconButton(profilesGroup);
					helpButton.setText(Messages.get("Help ..."));
					helpButton.setIconName("gtk-help");
					helpButton.setLayoutData(KvmUtils.createVerticalGridData(1));
					helpButton.addSelectionListener(KvmUtils.createSelectionListener(event -> {
						String html = null;
						Locale def = Locale.getDefault();
						if (def != null) {
							// Locale.toString yields names such as "de_DE", giving
							// "USBProfiles_de_DE.html"; if that resource is missing, the US file
							// "USBProfiles_en_US.html" is tried, and if both are missing no dialog
							// opens.
							html = ResourceLoader.getResourceText("USBProfiles_" + def.toString() + ".html");
						}
						if (html == null) {
							html = ResourceLoader.getResourceText("USBProfiles_" + Locale.US + ".html");
						}
						if (html != null) {
							String logo = ResourceLoader.getImageData("cydavik_logo.svg");
							if (logo != null) {
								html = html.replaceAll("CYDAVIK_LOGO_SVG", logo);
							}

							BrowserDialog dialog = new BrowserDialog(shell, Messages.get("USB Profile Help"), "gtk-help", html);
							dialog.open();
						}
					}));
				}

				// Fills the combo once before the listener is registered, so the group shows the
				// current profiles even if no change event arrives.
				this.fillProfiles(this.profileService.getUsbProfiles());

				// keep the combo in sync with profile changes until the group is disposed
				ProfileListener profileListener = ProfileNotifier.of(info -> fillProfiles(info));
				this.profileService.addListener(profileListener, 4);
				// Removing the listener on dispose stops later profile events from calling
				// fillProfiles on a disposed combo.
				profilesGroup.addDisposeListener(event -> profileService.removeListener(profileListener));
			} else {
				ExpandableComposite advancedProfiles = new ExpandableComposite(content, Messages.get("USB Profiles"));
				{
					advancedProfiles.setLayoutData(KvmUtils.createHorizontalGridData(1));
					advancedProfiles.setExpanded(false);
					advancedProfiles.addExpandListener(new ExpandListener() {

						// Both expanding and collapsing set simple mode and rebuild the page.
						// After either toggle the page shows the full profile group, and the
						// expander is not built again. The rebuild waits until the bar's own
						// event has returned, because it disposes the bar.
						private void refreshOnToggle() {
							simpleMode = true;
							display.asyncExec(() -> {
								if (!shell.isDisposed()) {
									recreateControls();
								}
							});
						}

						@Override
						public void itemExpanded(final ExpandEvent e) {
							refreshOnToggle();
						}

						@Override
						public void itemCollapsed(final ExpandEvent e) {
							refreshOnToggle();
						}
					});
				}
			}
		}
	}

	@Override
	public final Outcome open() {
		// Cleared on every open before the base class shows the page.
		this.refreshNeeded = false;
		return super.open();
	}

	@Override
	protected final void onActivate() {
		super.onActivate();
	}

	private void updateApplyButton() {
		final String text = this.profileCombo.getText();
		// Apply is enabled only when the text is not empty by StreamReader.isEmpty and is not the
		// separator line that fillProfiles inserts.
		this.applyButton.setEnabled(!StreamReader.isEmpty(text) && !"--------------------------------".equals(text));
	}

	/**
	 * Fill the USB profile selection combo with all profiles of the specified
	 * identity.
	 */
	private void fillProfiles(final Identity profiles) {
		// Map and combo are both cleared, so repeated calls from the profile listener replace the
		// entries rather than add to them.
		this.profilesByName.clear();
		this.profileCombo.removeAll();

		// add currently active profile
		Name activeProfile = profiles.getActiveProfile();
		// The active profile goes first and becomes the combo text; without one, the combo text
		// stays empty and apply is disabled.
		if (activeProfile != null) {
			this.profileCombo.add(activeProfile.getName());
			this.profileCombo.setText(activeProfile.getName());
		}

		// get all remaining profiles
		final List<Name> standard = new ArrayList<Name>();
		final List<Name> custom = new ArrayList<Name>();

		for (Name p : profiles.getProfiles()) {
			profilesByName.put(p.getName(), p);
			// Splits non-active profiles into standard and custom. For example, with active A,
			// standard S1 and custom C1, the combo reads A, S1, separator, C1.
			if (!p.equals(activeProfile)) {
				if (p.isStandard() == true) {
					standard.add(p);
				} else {
					custom.add(p);
				}
			}
		}

		// add standard profiles to combo
		for (Name p : standard) {
			this.profileCombo.add(p.getName());
		}

		// add separator
		if (activeProfile != null || standard.size() > 0) {
			if (custom.size() > 0) {
				this.profileCombo.add("--------------------------------");
			}
		}

		// add custom profiles to combo
		for (Name p : custom) {
			this.profileCombo.add(p.getName());
		}

		// The refill can change the combo text, so the apply state is recomputed here.
		this.updateApplyButton();
	}

	/**
	 * Passing no tracker makes createProfileButton build a plain IconButton instead of a
	 * TooltipButton.
	 */
	private IconButton createSimpleButton(final Composite parent, final String label, final String icon, final ButtonListener listener) {
		return createProfileButton(parent, null, label, icon, listener);
	}

	private IconButton createLayoutButton(final Composite parent, final TooltipTracker tooltipTracker, final String label, final String icon, final ButtonListener listener) {
		IconButton button = createProfileButton(parent, tooltipTracker, label, icon, listener);
		button.setLayoutData(KvmUtils.createHorizontalGridData(1));
		return button;
	}

	/**
	 * Registers the button with the action listener and unregisters it when the button is
	 * disposed. As a result, rebuilding the device rows leaves the listener with no disposed
	 * buttons.
	 */
	private static IconButton createProfileButton(final Composite parent, final TooltipTracker tooltipTracker, final String label, final String icon, final ButtonListener listener) {
		IconButton button;
		if (tooltipTracker != null) {
			button = new TooltipButton(parent, tooltipTracker);
		} else {
			button = new IconButton(parent);
		}

		button.setText(label);
		button.setIconName(icon);

		listener.register(button);
		button.addDisposeListener(event -> listener.unregister(button));

		return button;
	}

	private void populateDevices() {
		if (this.deviceManager.hasChannels()) {
			// Counts only non-null channels so device numbers stay consecutive. For example, slots
			// 0 empty, 1 and 2 filled give "Device 1" and "Device 2".
			int count = 0;
			final int channelCount = this.deviceManager.getSlotCount();
			for (int i = 0; i < channelCount; ++i) {
				final Channel channel = this.deviceManager.getChannel(i);
				if (channel != null) {
					// Every row after the first starts with a full-width separator, and the
					// separator is tracked so a refresh disposes it too.
					if (!deviceWidgets.isEmpty()) {
						Label separator = new Label(devicesComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
						separator.setLayoutData(KvmUtils.createHorizontalGridData(2));
						deviceWidgets.add(separator);
					}

					Label description = new Label(this.devicesComposite, SWT.NONE);
					description.setText(MessageFormat.format(Messages.get("Device {0}:"), count + 1));
					description.setLayoutData(KvmUtils.createGridData(1, 1));
					deviceWidgets.add(description);

					Label name = new Label(devicesComposite, SWT.NONE);
					name.setLayoutData(KvmUtils.createHorizontalGridData(1));
					deviceWidgets.add(name);

					String channelName = channel.getName();
					// Names over 50 characters are cut to the first 50 plus "...", and the full
					// name goes into the tooltip. For example, a 60-character name shows 53
					// characters.
					if (channelName != null && channelName.length() > 50) {
						name.setToolTipText(channelName);
						channelName = channelName.substring(0, 50) + "...";
					}
					name.setText(channelName);

					// An empty label fills the first grid column, so the buttons composite lines
					// up under the device name in the second column.
					deviceWidgets.add(new Label(devicesComposite, SWT.NONE));

					Composite buttons = new Composite(this.devicesComposite, SWT.NONE);
					buttons.setLayoutData(KvmUtils.createHorizontalGridData(1));
					buttons.setLayout(KvmUtils.createRowLayout(0, 0, 0, 0, 5, true));
					deviceWidgets.add(buttons);

					// Smart card rows get two buttons and the other listed types get one. Any
					// other type code gets an empty buttons composite.
					switch (channel.getTypeCode()) {
					case MASS_STORAGE:
						createSimpleButton(buttons, Messages.get("Disconnect"), "gtk-close", this.app.getMassStorageDisconnectAction());
						break;

					case CDROM:
					case REMOTE_ISO:
						createSimpleButton(buttons, Messages.get("Disconnect"), "gtk-close", this.app.getCdromDisconnectAction());
						break;

					case SMART_CARD:
						createSimpleButton(buttons, Messages.get("Unmount"), "gtk-close", this.app.getSmartCardUnmountAction());
						createSimpleButton(buttons, Messages.get("Remove / Reinsert Card"), "gtk-refresh", this.app.getReinsertCardAction());
						break;

					case AUDIO:
						createSimpleButton(buttons, Messages.get("Disconnect"), "gtk-close", this.app.getAudioDisconnectAction());
						break;

					default:
						break;
					}

					++count;
				}
			}

		} else {
			// Spans both columns and is tracked, so the next refresh removes it once devices
			// appear.
			Label label = new Label(devicesComposite, SWT.NONE);
			label.setText(Messages.get("There are currently no devices connected."));
			label.setLayoutData(KvmUtils.createGridData(2, 1));
			deviceWidgets.add(label);
		}
	}

	/**
	 * Every tracked widget is disposed and the list is rebuilt. A page built without the device
	 * section has no list and is left alone.
	 */
	public final void refreshDevices() {
		if (this.deviceWidgets == null) {
			return;
		}
		for (Widget w : this.deviceWidgets) {
			w.dispose();
		}

		// The list is cleared after disposing so populateDevices starts with no separator. The
		// layout and pack calls then resize the shell to the new number of rows.
		this.deviceWidgets.clear();
		populateDevices();
		devicesComposite.layout();
		shell.pack();
	}

}
