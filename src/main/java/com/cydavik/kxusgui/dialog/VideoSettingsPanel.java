/*
 * Builds a dialog page for adjusting the remote target's video capture settings through sliders,
 * radio buttons and a check box, grouped into sensing, color, miscellaneous and cache-reset
 * sections. createContent reads a VideoSettings object from the RcCore service and builds only the
 * controls for settings the device reports as supported. It then registers a profile listener that
 * refreshes every existing control whenever the service reports new settings. User edits are
 * written into the shared currentSettings object, and a 250 ms timer batches them into a single
 * push through pendingUpdate and applySettings. Confirming saves the changes and cancelling
 * discards them; disposing the shell removes the listener and cancels any scheduled push.
 */
package com.cydavik.kxusgui.dialog;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.item.ExpandableComposite;
import com.cydavik.kxusgui.toolbar.item.IconButton;
import com.cydavik.kxusgui.toolbar.item.ScaleSpinner;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import java.io.IOException;
import java.util.logging.Level;

import nn.pp.common.Messages;
import nn.pp.rccore.ProfileListener;
import nn.pp.rccore.ProfileNotifier;
import nn.pp.rccore.RcCore;
import nn.pp.rccore.VideoSettings;
import nn.pp.rccore.VideoSettingsCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

/**
 * Video settings dialog
 *
 */
public final class VideoSettingsPanel extends BasePage {

    /**
     * Owning toolbar window. It supplies the parent shell, the RcCore service and the logger used
     * for every IOException in this page.
     */
    private KvmTargetWindow settings;
    /**
     * Despite its name, this holds the RcCore connection. It is read for settings, written by
     * applySettings, and told to save, discard or refresh.
     */
    private RcCore videoSettings;
    /**
     * Optional cache service. It may be null, in which case the reset group is not built.
     */
    private VideoSettingsCache cache;

    /**
     * Working copy of the settings. Control handlers set values on it and pendingUpdate sends it;
     * each videoSettingsChanged call replaces it with the object the service reports.
     */
    private VideoSettings currentSettings;

    /**
     * Set to true when a 250 ms push is scheduled, and cleared when pendingUpdate runs or the
     * shell is disposed. It stops a burst of slider moves from scheduling more than one timer.
     */
    private boolean updatePending = false;

    // Expandable advanced sections
    private ExpandableComposite senseSection;
    /**
     * Static, so the expanded state outlives this page and is restored the next time the dialog is
     * built. Each expand or collapse event flips it rather than reading it from the widget.
     */
    private static boolean senseExpanded = false;

    /**
     * Null unless colour calibration is possible, because only that branch builds a nested
     * section.
     */
    private ExpandableComposite colorSection;
    /**
     * Remembered expanded state of the color section, handled the same way as senseExpanded.
     */
    private static boolean colorExpanded = false;

    // Automatic Adjusting
    private Button bestModeButton;
    /**
     * Each of these buttons stays null when the device does not support the matching boolean
     * setting. The update listener skips null ones.
     */
    private Button quickModeButton;
    private Button autoCalibrateButton;

    // Auto Sense Sliders
    private VideoSettingSlider clockSlider;
    /**
     * A slider field is null when its RangeSetting is missing or unsupported, because createSlider
     * returns null in that case. Code that touches the sliders either checks for null or only
     * compares references.
     */
    private VideoSettingSlider phaseSlider;
    private VideoSettingSlider horizontalOffsetSlider;
    private VideoSettingSlider verticalOffsetSlider;


    // Auto Color Calibration Sliders
    private VideoSettingSlider brightnessSlider;
    private VideoSettingSlider brightnessRedSlider;
    private VideoSettingSlider brightnessGreenSlider;
    private VideoSettingSlider brightnessBlueSlider;

    private VideoSettingSlider contrastRedSlider;
    private VideoSettingSlider contrastGreenSlider;
    private VideoSettingSlider contrastBlueSlider;

    // Misc Group
    private VideoSettingSlider noiseFilterSlider;


    /**
     * Constructor for the video settings page
     *
     * @param settings - parent window for dialog
     */
    public VideoSettingsPanel( KvmTargetWindow settings )
    {
        // The dialog is parented to the target window's shell and titled with the localized
        // caption and video icon.
        super( settings.getShell(), Messages.get( "Video Settings" ), "icon_video.png", VideoSettingsPanel.STYLE_DEFAULT, false, true );
        this.settings = settings;
        videoSettings = settings.getRcCore();
        // Looks up the cache service once. The result can be null and is checked before the reset
        // group is built.
        cache = videoSettings.getService( VideoSettingsCache.class );
    }


    @Override
    protected void confirmSelection()
    {
        // Saves the edited values, then asks the service for a refresh. An IOException is only
        // logged, and the dialog still closes through super.confirmSelection.
        try {
            videoSettings.saveChanges();
            videoSettings.requestUpdate();
        } catch ( IOException e ) {
            settings.getLogger().log( Level.SEVERE, "Could not apply values on close", e );
        }
        super.confirmSelection();
    }
    @Override
    protected void cancelPressed()
    {
        try {
            // Reverts unsaved edits and asks for a refresh. Failures are logged, and the dialog
            // still closes through super.cancelPressed.
            videoSettings.discardChanges();
            videoSettings.requestUpdate();
        } catch ( IOException e ) {
            settings.getLogger().log( Level.SEVERE, "Could not apply values on close", e );
        }
        super.cancelPressed();
    }

    /**
     * Creates a titled group with a one-column grid. Callers that place sliders directly in it
     * switch it to five columns with useFiveColumns.
     */
    private static Group createGroup( Composite parent, String text )
    {
        final Group group = KvmUtils.createGroup( parent, text );
        group.setLayout( KvmUtils.createGridLayoutWithMargins( 1, 10, 5, 0 ) );
        return group;
    }

    /**
     * Builds the collapsible Advanced Settings section across the group's width. Its grid has five
     * columns, the same count useFiveColumns gives plain groups, so sliders get the same layout
     * wherever they are placed.
     */
    private static ExpandableComposite createAdvancedSection( Composite parent )
    {
        final ExpandableComposite section = new ExpandableComposite( parent, Messages.get( "Advanced Settings" ), "advanced.png" );
        section.setLayoutData( KvmUtils.createHorizontalGridData( 1 ) );
        GridLayout layout = KvmUtils.createGridLayoutWithMargins( 1, 0, 5, 0 );
        layout.numColumns = 5;
        section.setLayout( layout );
        return section;
    }

    /**
     * Switches an existing grid layout to five columns for groups that hold sliders directly. Any
     * other layout type raises IllegalStateException, since the column count can only be set on a
     * GridLayout.
     */
    private static void useFiveColumns( Composite composite )
    {
        final Layout layout = composite.getLayout();
        if( !(layout instanceof GridLayout) )
            throw new IllegalStateException( "Composite must have grid layout" );
        ((GridLayout) layout).numColumns = 5;
    }

    @Override
    protected void createContent()
    {
        // A settings object kept from an earlier createContent call is reused, and the service is
        // asked only the first time.
        if( currentSettings == null )
            currentSettings = videoSettings.getVideoSettings();
        // The page cannot be built without settings to seed the controls, so it fails early if the
        // service has none yet.
        if( currentSettings == null )
            throw new IllegalStateException( "Video Settings not initialized" );

        final Composite composite = new Composite( shell, SWT.NONE );
        // All groups stack in a single column of this composite.
        composite.setLayout( KvmUtils.createGridLayoutWithMargins( 1, 5, 10, 0 ) );
        Group group;

        // 1. Auto Video Sense Group
        {
            final VideoSettings settingsValues = currentSettings;

            group = createGroup( composite, Messages.get( "Video Sensing" ) );

            // When auto sensing is available, the sensing sliders go into a collapsible advanced
            // section under the button and radios. Otherwise they sit directly in the group.
            if( videoSettings.canAutoSense() ) { // has some way to activate video sensing

                // Auto Video Sensing Button
                final IconButton autoVideoSensingButton = new IconButton( group );
                autoVideoSensingButton.setText( Messages.get( "Auto Sense Video Settings" ) );
                autoVideoSensingButton.setIconName( "gtk-execute" );
                autoVideoSensingButton.setLayoutData( KvmUtils.createGridData( 1, 1 ) );
                // Starts auto sensing on click. Nothing is refreshed here; the sliders change only
                // when updateListener receives new settings.
                autoVideoSensingButton.addSelectionListener( KvmUtils.createSelectionListener( event -> {
                    try {
                        videoSettings.autoSense();
                    } catch ( IOException e ) {
                        settings.getLogger().log( Level.SEVERE, "Could not auto sense", e );
                    }
                } ) );
                // Advanced Settings and sliders
                final VideoSettings.BooleanSetting checkState;
                // The radios are built only when best video mode is supported. Quick mode is the
                // inverse of the same boolean, so quickModeButton starts with the opposite
                // selection.
                if( (checkState = settingsValues.getBestVideoMode()).isSupported() ) {
                    final Label label;
                    GridData data;
                    (label = new Label( group, SWT.NONE )).setText( Messages.get( "Automatic Video Sensing:" ) );
                    (data = KvmUtils.createGridData( 1, 1 )).verticalIndent = 10;
                    label.setLayoutData( data );
                    bestModeButton = new Button( group, SWT.RADIO );
                    bestModeButton.setText( Messages.get( "Best Possible Video Mode" ) );
                    (data = KvmUtils.createGridData( 1, 1 )).horizontalIndent = 10;
                    bestModeButton.setLayoutData( data );
                    bestModeButton.setSelection( checkState.getValue() );
                    bestModeButton.addSelectionListener( sliderListener );
                    quickModeButton = new Button( group, SWT.RADIO );
                    quickModeButton.setText( Messages.get( "Quick Sense Video Mode" ) );
                    (data = KvmUtils.createGridData( 1, 1 )).horizontalIndent = 10;
                    quickModeButton.setLayoutData( data );
                    quickModeButton.setSelection( !checkState.getValue() );
                    quickModeButton.addSelectionListener( sliderListener );
                }
                final ExpandableComposite llGroup = createAdvancedSection( group );
                // Stored so the expand listener below can be attached. senseSection stays null in
                // the else branch.
                senseSection = llGroup;

                // Create Sliders if Target device supports custom setting
                createSensingSliders( llGroup, settingsValues );

            } else {

                // The group was created with one column, so it is widened to five before sliders
                // are added directly.
                useFiveColumns( group );
                // Create Sliders in the group if video sense button does
                // not have nested group
                createSensingSliders( group, settingsValues );
            }
        }

        // 2. Auto Color Calibrate Group
        {
            final VideoSettings settingsValues = currentSettings;

            group = createGroup( composite, Messages.get( "Color" ) );

            // Uses the same layout choice as the sensing group: a nested advanced section when
            // calibration is possible, a plain five-column group otherwise.
            if( videoSettings.canCalibrateColor() ) {

                // Auto Color Calibrate Button
                final IconButton autoCalibrateColorsButton = new IconButton( group );
                autoCalibrateColorsButton.setText( Messages.get( "Calibrate Color" ) );
                autoCalibrateColorsButton.setIconName( "gtk-select-color" );
                autoCalibrateColorsButton.setLayoutData( KvmUtils.createGridData( 1, 1 ) );
                // Starts colour calibration on click. As with auto sensing, the sliders update
                // only through updateListener.
                autoCalibrateColorsButton.addSelectionListener( KvmUtils.createSelectionListener( event -> {
                    try {
                        videoSettings.calibrateColor();
                    } catch ( IOException e ) {
                        settings.getLogger().log( Level.SEVERE, "Could not calibrate color", e );
                    }
                } ) );

                // Advanced Settings button and sliders
                final VideoSettings.BooleanSetting autoCalibrate = settingsValues.getAutoCalibrateColor();
                // The check box exists only if the device supports automatic calibration on
                // connection. Its clicks go through sliderListener, like the radios.
                if( autoCalibrate.isSupported() ) {
                    final GridData data;
                    (autoCalibrateButton = new Button( group, SWT.CHECK )).setText(
                            Messages.get( "Automatically Calibrate Color on Connection" ) );
                    (data = KvmUtils.createGridData( 1, 1 )).verticalIndent = 10;
                    autoCalibrateButton.setLayoutData( data );
                    autoCalibrateButton.setSelection( autoCalibrate.getValue() );
                    autoCalibrateButton.addSelectionListener( sliderListener );
                }
                final ExpandableComposite llGroup = createAdvancedSection( group );
                colorSection = llGroup;

                // Create Sliders in the nested advanced section
                createColorSliders( llGroup, settingsValues );
            } else {

                useFiveColumns( group );
                // Create Sliders in the group if auto color calibrate does
                // not have nested group
                createColorSliders( group, settingsValues );
            }
        }

        // 3. Misc Group
        if( currentSettings.getNoiseFilter().isSupported() && !videoSettings.isNoiseFilterFixed() ) { // noise filter needed?
            // This group is built only when the device supports a noise filter and the service
            // does not fix it, so noiseFilterSlider stays null otherwise.
            final VideoSettings settingsValues = currentSettings;
            final Group group2 = createGroup( composite, Messages.get( "Miscellaneous" ) );
            useFiveColumns( group2 );

            // createSlider returns null here only for an unsupported setting, which the condition
            // above already rules out.
            noiseFilterSlider = createSlider( group2, Messages.get( "Noise Filter:" ), settingsValues.getNoiseFilter() );
        }

        // 4. Reset Group
        {
            // The reset group needs both a cache service and its availability. Clearing the cache
            // logs any failure and does not refresh the sliders.
            if( cache != null && cache.isAvailable() ) {
                // Reset Settings Group
                group = createGroup( composite, Messages.get( "Reset Settings" ) );

                // Clear Video Settings Button
                final IconButton clearSettingsButton = new IconButton( group );
                clearSettingsButton.setText( Messages.get( "Clear Video Settings Cache" ) );
                clearSettingsButton.setIconName( "gtk-clear" );
                clearSettingsButton.setLayoutData( KvmUtils.createGridData( 1, 1 ) );
                clearSettingsButton.addSelectionListener( KvmUtils.createSelectionListener( event -> {
                    try {
                        cache.clear();
                    } catch ( IOException e ) {
                        settings.getLogger().log( Level.SEVERE, "Could not clear video settings cache", e );
                    }
                } ) );
            }
        }

        try {
            // Requests fresh values so updateListener can fill the controls. A failure is only
            // logged, and the controls keep the values they were built with.
            videoSettings.requestUpdate();
        } catch ( IOException e ) {
            settings.getLogger().log( Level.SEVERE, "Could not request video settings update" );
        }
        // From here on, every settings change reaches updateListener, which also replaces
        // currentSettings. The dispose listener below removes it again.
        videoSettings.addListener( updateListener, 8 );
        if( senseSection != null ) {
            // The remembered state is applied before the listener is added. This keeps the static
            // flag in step with the widget, since toggle flips the flag instead of reading it.
            senseSection.setExpanded( senseExpanded );
            senseSection.addExpandListener( new ExpandListener() {

                private void toggle()
                {
                    // A pending push is sent at once on expand or collapse. updatePending is left
                    // set, so the scheduled timer still fires and sends currentSettings once more.
                    if( updatePending )
                        applySettings();
                    senseExpanded = !senseExpanded;
                    // Called after each expand or collapse so the page size follows the section.
                    updateSize();
                }

                @Override
                public void itemExpanded( ExpandEvent e )
                {
                    toggle();
                }

                @Override
                public void itemCollapsed( ExpandEvent e )
                {
                    toggle();
                }
            } );
        }
        if( colorSection != null ) {
            colorSection.setExpanded( colorExpanded );
            colorSection.addExpandListener( new ExpandListener() {

                private void toggle()
                {
                    // Same handling as the sensing section, applied to the color section's flag.
                    if( updatePending )
                        applySettings();
                    colorExpanded = !colorExpanded;
                    updateSize();
                }

                @Override
                public void itemExpanded( ExpandEvent e )
                {
                    toggle();
                }

                @Override
                public void itemCollapsed( ExpandEvent e )
                {
                    toggle();
                }
            } );
        }
        // Runs when the shell closes. Detaching the listener stops updates to disposed widgets,
        // and timerExec with -1 cancels a scheduled pendingUpdate so no push happens after close.
        shell.addDisposeListener( e -> { // remove this on close
             videoSettings.removeListener( updateListener );
             if( updatePending )
                 shell.getDisplay().timerExec( -1, pendingUpdate );
             updatePending = false;
         } );
    }

    /*
     * helper method to create slider
     */
    private VideoSettingSlider createSlider(Composite parent, String label, VideoSettings.RangeSetting range)
    {
         // A missing or unsupported setting gets no widget. The null result is stored in the field
         // and skipped everywhere else.
         if( range == null || !range.isSupported() )
             return null;

         final VideoSettingSlider slider = new VideoSettingSlider(parent, label, range);
         // All sliders share sliderListener, which tells them apart by reference.
         slider.addSelectionListener( sliderListener );

         return slider;
    }

    /*
     * helper method to create the sliders needed for Video Sensing
     */
    private void createSensingSliders(Composite llGroup,
            final VideoSettings settingsValues) {

        // The four sensing sliders are created in this order in llGroup, which is either the
        // advanced section or the plain group.
        clockSlider = createSlider(llGroup, Messages.get("Clock:"), settingsValues.getClock());

        phaseSlider = createSlider(llGroup, Messages.get("Phase:"), settingsValues.getPhase());

        horizontalOffsetSlider = createSlider(llGroup, Messages.get("Horizontal Offset:"), settingsValues.getHorizontalOffset());

        verticalOffsetSlider = createSlider(llGroup, Messages.get("Vertical Offset:"), settingsValues.getVerticalOffset());

    }

    /*
     * helper method to create the sliders for color calibration
     */
    private void createColorSliders( Composite parent, final VideoSettings values )
    {
        // Builds up to seven color sliders in parent. Unsupported ones are left null.
        brightnessSlider = createSlider(parent, Messages.get("Brightness:"), values.getBrightness());
        brightnessRedSlider = createSlider(parent, Messages.get("Brightness Red:"), values.getBrightnessRed());
        brightnessGreenSlider = createSlider(parent, Messages.get("Brightness Green:"), values.getBrightnessGreen());
        brightnessBlueSlider = createSlider(parent, Messages.get("Brightness Blue:"), values.getBrightnessBlue());
        contrastRedSlider = createSlider(parent, Messages.get("Contrast Red:"), values.getContrastRed());
        contrastGreenSlider = createSlider(parent, Messages.get("Contrast Green:"), values.getContrastGreen());
        contrastBlueSlider = createSlider(parent, Messages.get("Contrast Blue:"), values.getContrastBlue());
    }

    /**
     * Timer callback scheduled by sliderListener 250 ms after the first edit of a burst. It clears
     * the flag first so the next edit schedules a new timer, and skips the push if the shell is
     * gone or no settings are loaded.
     */
    private Runnable pendingUpdate = () -> {
                updatePending = false;
                if( shell.isDisposed() || currentSettings == null )
                    return;
                applySettings();
            };

    /**
     * Receives settings reported by the service and mirrors them into every control that was
     * built.
     */
    private ProfileListener updateListener = new ProfileNotifier() {

                // Refreshes a slider's enabled state, range and value from the setting. A null
                // slider means the control was never built.
                private void updateSlider( VideoSettingSlider slider, VideoSettings.RangeSetting values )
                {
                    if( slider == null )
                        return;
                    slider.setScaleEnabled( values.isSupported() );
                    slider.setRange( values.getMinimum(), values.getMaximum() );
                    slider.setValue( values.getValue() );
                }

                private void updateCheck( Button button, VideoSettings.BooleanSetting value )
                {
                    if( button == null )
                        return;
                    button.setSelection( value.getValue() );
                }

                @Override
                public void videoSettingsChanged( VideoSettings video )
                {

                    // Adopting the reported object means later edits are made on the service's
                    // latest values, not on the object the page started with.
                    currentSettings = video;

                    updateSlider( clockSlider, video.getClock() );
                    updateSlider( phaseSlider, video.getPhase() );
                    updateSlider( horizontalOffsetSlider, video.getHorizontalOffset() );
                    updateSlider( verticalOffsetSlider, video.getVerticalOffset() );
                    updateSlider( brightnessSlider, video.getBrightness() );
                    updateSlider( brightnessRedSlider, video.getBrightnessRed() );
                    updateSlider( brightnessGreenSlider, video.getBrightnessGreen() );
                    updateSlider( brightnessBlueSlider, video.getBrightnessBlue() );
                    updateSlider( contrastRedSlider, video.getContrastRed() );
                    updateSlider( contrastGreenSlider, video.getContrastGreen() );
                    updateSlider( contrastBlueSlider, video.getContrastBlue() );
                    updateSlider( noiseFilterSlider, video.getNoiseFilter() );

                    // Runs after the plain horizontal offset update, so the clock-based limit
                    // overrides the range just set from the setting.
                    updateHorizontalOffsetSlider( video.getClock().getValue() );

                    updateCheck( bestModeButton, video.getBestVideoMode() );
                    // the quick mode radio shows the inverse of the best mode setting
                    if( quickModeButton != null )
                        quickModeButton.setSelection( !video.getBestVideoMode().getValue() );
                    // Quick mode needs its own inverted handling above, but the check box maps
                    // directly onto its boolean.
                    updateCheck( autoCalibrateButton, video.getAutoCalibrateColor() );

                }

            };

    /**
     * Listener which is notified when slider value changes.
     **/
    private SelectionListener sliderListener = new SelectionAdapter() {

                @Override
                public void widgetSelected( SelectionEvent e )
                {
                    // Check box and radio clicks are handled first. The instanceof test below then
                    // ends the method for them, since their event data is not a slider.
                    if( e.widget == autoCalibrateButton ) {
                        currentSettings.getAutoCalibrateColor().setValue( autoCalibrateButton.getSelection() );
                        if( !updatePending ) {
                            // Edits are batched here. Only the first edit schedules the timer;
                            // later edits within 250 ms just change currentSettings, which
                            // pendingUpdate then sends as a whole.
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( e.widget == bestModeButton || e.widget == quickModeButton ) {
                        // Both radios write the best-mode value read from bestModeButton, because
                        // quick mode is its inverse.
                        currentSettings.getBestVideoMode().setValue( bestModeButton.getSelection() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    }

                    if( !(e.data instanceof VideoSettingSlider) )
                        return;

                    // Sliders are identified by the event's data field, which carries the slider
                    // itself. It is then matched by reference against the slider fields.
                    final VideoSettingSlider slider = (VideoSettingSlider) e.data;

                    if( slider == clockSlider ) {
                        currentSettings.getClock().setValue( slider.getValue() );
                        // Moving the clock changes how far the horizontal offset may go, so the
                        // offset's range is recomputed at once, before the push.
                        updateHorizontalOffsetSlider( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == phaseSlider ) {
                        currentSettings.getPhase().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == horizontalOffsetSlider ) {
                        currentSettings.getHorizontalOffset().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == verticalOffsetSlider ) {
                        currentSettings.getVerticalOffset().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == brightnessSlider ) {
                        currentSettings.getBrightness().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == brightnessRedSlider ) {
                        currentSettings.getBrightnessRed().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == brightnessGreenSlider ) {
                        currentSettings.getBrightnessGreen().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == brightnessBlueSlider ) {
                        currentSettings.getBrightnessBlue().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == contrastRedSlider ) {
                        currentSettings.getContrastRed().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == contrastGreenSlider ) {
                        currentSettings.getContrastGreen().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == contrastBlueSlider ) {
                        currentSettings.getContrastBlue().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    } else if( slider == noiseFilterSlider ) {
                        currentSettings.getNoiseFilter().setValue( slider.getValue() );
                        if( !updatePending ) {
                            shell.getDisplay().timerExec( 250, pendingUpdate );
                            updatePending = true;
                        }
                    }
                }
            };

    /**
     * Sends the whole currentSettings object to the service. An IOException is logged, and the
     * values stay in currentSettings.
     */
    private void applySettings()
    {
        try {
            videoSettings.setVideoSettings( currentSettings );
        } catch( IOException e ) {
            settings.getLogger().log( Level.SEVERE, "IOException trying to set Video Settings.", e );
        }
    }

  // Limit the Horizontal Offset range to what the given clock value allows; there is nothing to
  // limit when the device offers no horizontal offset.
    private void updateHorizontalOffsetSlider( int clock )
    {
        if( horizontalOffsetSlider == null )
            return;
        final ScaleSpinner slider;
        final int sliderMinimum;
        final int sliderMaximum;
        final int sliderValue;
        final int min;
        final int max;
        int value;
        min = currentSettings.getHorizontalOffset().getMinimum();
        // The offset may reach at most clock minus horizontal resolution minus 2. For example,
        // with clock 1344 and resolution 1024, max is 318, so a stored offset of 400 is shown as
        // 318 and the range becomes min..318.
        max = clock - currentSettings.getHorizontalResolution().getValue() - 2;
        value = currentSettings.getHorizontalOffset().getValue();
        slider = horizontalOffsetSlider;
        // The clamp changes only what the slider shows. currentSettings keeps its value until the
        // user moves the slider.
        if( value > max )
            value = max;
        sliderValue = value;
        // When max is not above min, the slider gets the range min..min+1 and is disabled. For
        // example, with clock 1026 and resolution 1024, max is 0; with min 0 the range becomes
        // 0..1 and the value 0.
        sliderMaximum = max > min ? max : min + 1;
        sliderMinimum = min;
        slider.setRange( sliderMinimum, sliderMaximum );
        slider.setValue( sliderValue );
        horizontalOffsetSlider.setScaleEnabled( max > min );
    }

    /**
     * A ScaleSpinner seeded with a setting's minimum, maximum and current value at creation. Later
     * changes arrive through setRange and setValue.
     */
    static final class VideoSettingSlider extends ScaleSpinner {

        public VideoSettingSlider(Composite parent, String label,
                VideoSettings.RangeSetting range) {
            super(parent, label, range.getMinimum(), range.getMaximum(), range.getValue());
        }

    }

}
