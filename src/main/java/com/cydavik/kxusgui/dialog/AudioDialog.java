/*
 * Lets the user choose a playback and a capture audio device with their formats, then opens an
 * audio redirection to the target through the audio core. createContent builds the controls
 * disabled and queues a background device search. The search result fills the format combos and
 * preselects the checks from the stored port settings. On OK, confirmSelection calls connectAudio,
 * which resolves formats and calls connect inside TaskDialog.runTask, with an AudioListener
 * registered until runTask returns. The listener's connected callback records the channel in the
 * media state, saves the choices through startRedirection and sets the flag that confirmSelection
 * checks afterwards.
 */
package com.cydavik.kxusgui.dialog;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.model.ConnectionSettings;
import com.cydavik.kxusgui.model.TargetPortSettings;
import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;
import com.cydavik.kxusgui.vmconfig.VmConfig;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import nn.pp.audiocore.AudioAdapter;
import nn.pp.audiocore.AudioCore;
import nn.pp.audiocore.AudioDevice;
import nn.pp.audiocore.AudioException;
import nn.pp.audiocore.AudioFormat;
import nn.pp.common.Event2;
import nn.pp.common.Messages;
import nn.pp.rccore.AudioService;
import nn.pp.rccore.TargetPort;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AudioDialog extends TaskDialog {
    /**
     * Audio service of the remote console core. Its playback and capture status tells whether the
     * target already carries a stream, which then fixes the format or blocks a second microphone.
     */
    private final AudioService                              rcCore;
    /**
     * Stored port settings, read once in the constructor; they supply the saved formats, enabled
     * directions, auto-connect choice and buffer sizes.
     */
    protected final TargetPortSettings                      profile;
    /**
     * Devices found by the search, null for a direction without a device. connectAudio looks the
     * default up again when a field is still null.
     */
    private AudioDevice                                     playbackDevice;
    private AudioDevice                                     captureDevice;
    /**
     * Start as the profile's formats and are replaced by whatever chooseFormat picks during the
     * connect; startRedirection saves these values.
     */
    private AudioFormat                                     playbackFormat;
    private AudioFormat                                     captureFormat;
    private Button                                          playbackCheck;
    private Combo                                           playbackFormatCombo;
    private Button                                          autoConnectCheck;
    private Button                                          captureCheck;
    private Combo                                           captureFormatCombo;

    public AudioDialog(KvmTargetWindow app, Shell shell) {
        super(app, shell, Messages.get("Connect Audio Device"), "icon_audio.png");
        this.rcCore = app.getRcCore().getService(AudioService.class);
        this.profile = app.fetchPortSettings();
    }

    @Override
    protected final void createContent() {
        final Composite content = new Composite(this.shell, SWT.NONE);
        content.setLayout(KvmUtils.createGridLayoutWithMargins(1, 5, 10, 0));
        Group audioGroup = KvmUtils.createGroup(content, Messages.get("Audio Device"));
        audioGroup.setLayout(KvmUtils.createSingleColumnGridLayout(10, 10, 15, 0));
        final Label description = new Label(audioGroup, SWT.NONE);
        final String labelText = Messages.get("Select the audio devices to mount onto the target server.");
        description.setText(labelText);
        description.setLayoutData(KvmUtils.createHorizontalGridData(1));
        Composite playbackComposite = new Composite(audioGroup, SWT.NONE);
        playbackComposite.setLayoutData(KvmUtils.createHorizontalGridData(1));
        // Four columns: each check spans all four, and the two empty labels under it take the
        // first two cells so the format label and combo sit indented in the last two; on the next
        // row the auto-connect box spans the remaining two.
        playbackComposite.setLayout(KvmUtils.createUniformGridLayout(4, 0, 10, 5, 0));
        this.playbackCheck = new Button(playbackComposite, SWT.CHECK);
        this.playbackCheck.setText(Messages.get("Connect Playback Device (Speaker / Headphones)"));
        this.playbackCheck.setLayoutData(KvmUtils.createGridData(4, 1));
        // Every interactive control starts disabled and is enabled only after the device search
        // has reported which directions exist.
        this.playbackCheck.setEnabled(false);
        // Toggling either check re-runs updateControls so the combos, auto-connect box and OK
        // button follow the checks.
        final SelectionListener checkListener = KvmUtils
                .createSelectionListener(e -> updateControls());
        this.playbackCheck.addSelectionListener(checkListener);
        new Label(playbackComposite, SWT.NONE).setLayoutData(KvmUtils.createGridData(1, 1));
        new Label(playbackComposite, SWT.NONE).setLayoutData(KvmUtils.createGridData(1, 1));
        Label formatLabel = new Label(playbackComposite, SWT.NONE);
        formatLabel.setText(Messages.get("Audio Format"));
        formatLabel.setLayoutData(KvmUtils.createGridData(1, 1));
        this.playbackFormatCombo = new Combo(playbackComposite, SWT.READ_ONLY);
        this.playbackFormatCombo.setLayoutData(KvmUtils.createHorizontalGridData(1));
        this.playbackFormatCombo.setEnabled(false);
        new Label(playbackComposite, SWT.NONE).setLayoutData(KvmUtils.createGridData(1, 1));
        new Label(playbackComposite, SWT.NONE).setLayoutData(KvmUtils.createGridData(1, 1));
        this.autoConnectCheck = new Button(playbackComposite, SWT.CHECK);
        this.autoConnectCheck.setText(Messages.get("Automatically Connect at Startup"));
        this.autoConnectCheck.setEnabled(false);
        this.autoConnectCheck.setLayoutData(KvmUtils.createGridData(2, 1));
        Composite captureComposite = new Composite(audioGroup, SWT.NONE);
        captureComposite.setLayoutData(KvmUtils.createHorizontalGridData(1));
        captureComposite.setLayout(KvmUtils.createUniformGridLayout(4, 0, 10, 5, 0));
        this.captureCheck = new Button(captureComposite, SWT.CHECK);
        this.captureCheck.setText(Messages.get("Connect Capture Device (Microphone)"));
        this.captureCheck.setLayoutData(KvmUtils.createGridData(4, 1));
        this.captureCheck.setEnabled(false);
        final SelectionListener captureListener = KvmUtils
                .createSelectionListener(e -> updateControls());
        this.captureCheck.addSelectionListener(captureListener);
        new Label(captureComposite, SWT.NONE).setLayoutData(KvmUtils.createGridData(1, 1));
        new Label(captureComposite, SWT.NONE).setLayoutData(KvmUtils.createGridData(1, 1));
        Label captureFormatLabel = new Label(captureComposite, SWT.NONE);
        captureFormatLabel.setText(Messages.get("Audio Format"));
        captureFormatLabel.setLayoutData(KvmUtils.createGridData(1, 1));
        this.captureFormatCombo = new Combo(captureComposite, SWT.READ_ONLY);
        this.captureFormatCombo.setLayoutData(KvmUtils.createHorizontalGridData(1));
        this.captureFormatCombo.setEnabled(false);
        // Queued with asyncExec, so it runs on the UI thread after createContent has returned; the
        // device lookup itself moves to a worker thread so the event loop keeps running.
        final Runnable searchTask = () -> {
            description.setText(Messages.get("Searching for audio devices ..."));
            BusyIndicator.showWhile(display, new Runnable() {
                // Written by the worker and polled by the UI loop below; volatile so the loop sees
                // the change.
                private volatile boolean searchDone = false;
                private AudioDevice    foundPlayback;
                private AudioDevice    foundCapture;

                @Override
                public final void run() {
                    // device search runs in the background while the UI keeps dispatching events
                    final Thread thread = new Thread(() -> {
                        foundPlayback = KvmUtils.getDefaultAudioOutput();
                        foundCapture = KvmUtils.getDefaultAudioInput();
                        searchDone = true;
                        // Wakes a sleeping display so the polling loop re-checks searchDone at
                        // once.
                        display.wake();
                    });
                    thread.start();
                    while (!searchDone && !shell.isDisposed()) {
                        KvmUtils.pumpEventLoop(display);
                    }
                    // If the dialog was closed during the search, nothing else runs, since its
                    // widgets went with the shell.
                    if (shell.isDisposed()) {
                        return;
                    }
                    AudioService.Status rccState = rcCore.getCaptureStatus();
                    // An active capture stream on the target keeps the capture check disabled; a
                    // null status counts as inactive.
                    boolean micInUse = (rccState != null) ? rccState.isActive() : false;
                    // The dialog closes with a notice only when neither device was found; a
                    // missing direction stays disabled.
                    if ((foundPlayback == null) && (foundCapture == null)) {
                        shell.close();
                        MessageDialog.showInfo(getParent(), getText(), Messages
                                .get("There are no audio devices currently available.\nCancelling operation."));
                        return;
                    }
                    playbackDevice = foundPlayback;
                    captureDevice = foundCapture;
                    // The profile's formats become the saved selection that populateCombo looks
                    // for in each device's list.
                    playbackFormat = profile.getPlaybackFormat();
                    captureFormat = profile.getCaptureFormat();
                    if (foundPlayback != null) {
                        AudioDialog.populateCombo(playbackFormatCombo, playbackFormat, foundPlayback.getFormats());
                    }
                    if (foundCapture != null) {
                        AudioDialog.populateCombo(captureFormatCombo, captureFormat, foundCapture.getFormats());
                    }
                    description.setText(labelText);
                    playbackCheck.setEnabled(foundPlayback != null);
                    captureCheck.setEnabled((foundCapture != null) && !micInUse);
                    // Playback is preselected, if it was found, when the profile enables it or
                    // enables neither direction.
                    boolean shouldConnectPlayback = profile.isPlaybackEnabled()
                            || (!profile.isPlaybackEnabled() && !profile.isCaptureEnabled());
                    // The selection is only kept for an enabled check, so a direction without a
                    // device is never preselected; auto-connect is checked only together with
                    // playback.
                    playbackCheck.setSelection(shouldConnectPlayback && playbackCheck.isEnabled());
                    autoConnectCheck.setSelection(profile.isAudioAutoConnect() && playbackCheck.getSelection());
                    captureCheck.setSelection(profile.isCaptureEnabled() && captureCheck.isEnabled());
                    // Applies the enable rules to combos, auto-connect and OK for the new
                    // selection.
                    updateControls();
                }
            });
        };
        this.display.asyncExec(searchTask);
    }

    /**
     * Fills the combo with each format's toString text in list order and selects the last entry
     * equal to savedFormat, or the first when none match; an empty list leaves the combo empty
     * with no selection. Example: formats [A, B, C] with savedFormat equal to B selects index 1; a
     * null saved format selects index 0.
     */
    protected static void populateCombo(Combo combo, AudioFormat savedFormat, List<AudioFormat> formats) {
        combo.removeAll();
        if (formats.size() <= 0) {
            return;
        }
        int selectedIndex = 0;
        for (int index = 0; index < formats.size(); index++) {
            final AudioFormat format = formats.get(index);
            final String formatName = format.toString();
            combo.add(formatName);
            if (format.equals(savedFormat)) {
                selectedIndex = index;
            }
        }
        combo.select(selectedIndex);
    }

    @Override
    protected final void resetButtons() {
        super.resetButtons();
        if ((this.playbackDevice == null) && (this.captureDevice == null)) {
            this.okButton.setEnabled(false);
        }
    }

    @Override
    protected final void confirmSelection() {
        if (!this.playbackCheck.getSelection() && !this.captureCheck.getSelection()) {
            MessageDialog.showWarning(this.shell, getText(),
                    Messages.get("Please select at least one audio device!"));
            return;
        }
        this.connectAudio();
        if (this.failed) {
            super.confirmSelection();
        }
    }

    @Override
    protected final String getProgressMessage() {
        return Messages.get("Audio connection in progress. Please wait.");
    }

    /**
     * Uses the slot from findFreeAudioSlot, which must be non-negative and still have no channel,
     * and needs an audio core; otherwise it warns and returns false. Returns true only when one of
     * the connect calls returned without throwing.
     */
    protected final boolean connectAudio() {
        final int sessionId = this.settings.findFreeAudioSlot();
        AudioCore audioCore = this.app.getAudioCore();
        if ((sessionId >= 0) && (this.settings.getChannel(sessionId) == null) && (audioCore != null)) {
            // Checkbox and combo values are read here on the UI thread, because the task body
            // below runs on a worker thread.
            final boolean captureRequested = this.isCaptureRequested();
            final boolean playbackRequested = this.isPlaybackRequested();
            final AudioFormat playbackRequestFormat = this.getSelectedPlaybackFormat();
            final AudioFormat captureRequestFormat = this.getSelectedCaptureFormat();
            final AudioDialog.AudioListener listener = new AudioDialog.AudioListener(audioCore, sessionId, playbackRequested,
                    captureRequested);
            // Written by the worker and read after runTask returns; the holder lets the lambda
            // pass its result out.
            final AtomicReference<Boolean> success = new AtomicReference<>(false);
            this.runTask(() -> {
                AudioDevice playbackDev = null;
                AudioDevice captureDev = null;
                AudioFormat playbackFmt = null;
                AudioFormat captureFmt = null;
                String errorMessage = null;
                // Each direction records its failure in errorMessage; when both fail, the capture
                // message replaces the playback one.
                if (playbackRequested) {
                    try {
                        if (this.playbackDevice == null) {
                            this.playbackDevice = KvmUtils.getDefaultAudioOutput();
                        }
                        playbackDev = this.playbackDevice;
                        if (this.playbackDevice != null) {
                            // With an active playback stream on the target the format must match
                            // that stream, else an AudioException ends up in errorMessage.
                            this.playbackFormat = chooseFormat(playbackRequestFormat,
                                    this.playbackDevice.getFormats(),
                                    this.rcCore.getPlaybackStatus());
                            this.log.log(Level.INFO, "Using playback format: " + this.playbackFormat);
                            playbackFmt = this.playbackFormat;
                        }
                    } catch (AudioException exception) {
                        errorMessage = exception.getMessage();
                        playbackDev = null;
                    }
                }
                if (captureRequested) {
                    try {
                        // A second microphone connection is refused before any format is chosen.
                        AudioService.Status rccState = this.rcCore.getCaptureStatus();
                        if ((rccState != null) && rccState.isActive()) {
                            throw new AudioException(Messages
                                    .get("There is already another microphone connection to the target"));
                        }
                        if (this.captureDevice == null) {
                            this.captureDevice = KvmUtils.getDefaultAudioInput();
                        }
                        captureDev = this.captureDevice;
                        // chooseCaptureFormat returns null when no capture device was found,
                        // leaving captureDev null too.
                        captureFmt = this.chooseCaptureFormat(captureRequestFormat);
                    } catch (AudioException exception) {
                        errorMessage = exception.getMessage();
                        captureDev = null;
                    }
                }
                // Any recorded error cancels both directions, even when the other one resolved.
                // Example: playback resolved but capture refused because the target's microphone
                // is in use gives the warning with that message and no connect call; with no error
                // and no device the text is the no-devices message.
                if ((errorMessage != null) || ((playbackDev == null) && (captureDev == null))) {
                    final String message = MessageFormat.format(
                            Messages.get("Cannot start Audio redirection:\n{0}."),
                            (errorMessage != null) ? errorMessage
                            : Messages.get("No Audio devices found"));
                    // showWarning reposts itself to the UI thread, so it can be called from this
                    // worker.
                    this.showWarning(message);
                    return;
                }
                // The flag and both listeners are set before the connect call so that callbacks
                // raised during it reach the listener.
                this.app.setDisconnecting(true);
                audioCore.addAudioListener(listener);
                audioCore.addNotificationListener(listener);
                try {
                    ConnectionSettings info = this.app.getConnectionSettings();
                    TargetPort targetPort = this.app.getTargetPort();
                    final int mtu = this.app.getRcCore().getSessionId();
                    final String host = info.getHost();
                    final int port = info.getPort();
                    final boolean ssl = info.isSsl();
                    final int serverPort = targetPort.getNumber();
                    // Authentication is tried in a fixed order: key, then session id, then user
                    // name with password; with none present the missing-parameters exception is
                    // reported through the catch below.
                    if (!StreamReader.isEmpty(info.getEricKey())) {
                        audioCore.connectWithKey(host, port, ssl, serverPort, mtu, sessionId, playbackDev, playbackFmt,
                                captureDev, captureFmt, info.getEricKey());
                    } else if (!StreamReader.isEmpty(info.getRdmSessionId())) {
                        audioCore.connectWithSession(host, port, ssl, serverPort, mtu, sessionId, playbackDev, playbackFmt,
                                captureDev, captureFmt, info.getRdmSessionId(), null, null);
                    } else {
                        if (!StreamReader.isEmpty(info.getUsername())
                                && !StreamReader.isEmpty(info.getPassword())) {
                            audioCore.connectWithCredentials(host, port, ssl, serverPort, mtu, sessionId, playbackDev,
                                    playbackFmt, captureDev, captureFmt, info.getUsername(), info.getPassword());
                        } else {
                            throw new AudioException(Messages.get("Authentication parameters missing!"));
                        }
                    }
                    // Reached only when the chosen connect call returned without throwing.
                    success.set(true);
                } catch (IOException | AudioException exception) {
                    this.showErrorDetail(Messages.get("Cannot start Audio redirection."), exception);
                }
            });
            // runTask returns once the progress dialog is closed and the task has ended, so the
            // listeners are removed and the disconnecting flag cleared after the connect.
            audioCore.removeNotificationListener(listener);
            audioCore.removeAudioListener(listener);
            this.app.setDisconnecting(false);
            return success.get();
        }
        // Reached when no slot is free, the slot already holds a channel, or no audio core exists.
        MessageDialog.showWarning(this.getDialogShell(), this.getText(),
                Messages.get("Cannot start Audio redirection:\nInternal Error."));
        return false;
    }

    /**
     * Format combos and auto-connect follow their direction's check; OK is enabled while at least
     * one check is selected.
     */
    private void updateControls() {
        this.playbackFormatCombo.setEnabled(this.playbackCheck.getSelection());
        this.autoConnectCheck.setEnabled(this.playbackCheck.getSelection());
        this.captureFormatCombo.setEnabled(this.captureCheck.getSelection());
        this.okButton.setEnabled(this.playbackCheck.getSelection() || this.captureCheck.getSelection());
    }

    /**
     * Return the checkbox states; connectAudio reads them on the UI thread before the task starts.
     */
    protected boolean isPlaybackRequested() {
        return this.playbackCheck.getSelection();
    }

    protected boolean isCaptureRequested() {
        return this.captureCheck.getSelection();
    }

    /**
     * Picks a direction's format in three steps. With an active stream on the target, the device
     * format whose id equals the stream's format id wins, and no match throws. Otherwise a list
     * entry equal to the preferred format is used. Otherwise the greatest format by natural order.
     * Example: no active stream and preferred X not in [A, B] gives the greater of A and B.
     */
    private static AudioFormat chooseFormat(AudioFormat preferred, List<AudioFormat> formats,
            AudioService.Status status) throws AudioException {
        if ((status != null) && status.isActive()) {
            final String currentFormat = status.getFormatId();
            for (AudioFormat format : formats) {
                if (format.getId().equals(currentFormat)) {
                    return format;
                }
            }
            throw new AudioException(Messages.get("The currently connected audio format is not supported"));
        }
        if (preferred != null) {
            for (AudioFormat format : formats) {
                if (format.equals(preferred)) {
                    return format;
                }
            }
        }
        // fallback to best available format, none for an empty list
        return formats.isEmpty() ? null : Collections.max(formats);
    }

    /**
     * The greatest format is returned when no name matches; an empty list gives null.
     */
    private static AudioFormat findFormatByName(String name, List<AudioFormat> formats) {
        // Names are compared through toString, the same text populateCombo put into the combo, so
        // a selected entry maps back to its format.
        for (AudioFormat format : formats) {
            if (format.toString().equals(name)) {
                return format;
            }
        }
        // fallback to best available format
        return formats.isEmpty() ? null : Collections.max(formats);
    }

    /**
     * With playback checked and a device known, maps the combo text back to a device format;
     * otherwise returns the profile's stored format unchanged.
     */
    protected AudioFormat getSelectedPlaybackFormat() {
        if (this.playbackCheck.getSelection() && (this.playbackDevice != null)) {
            final String name = this.playbackFormatCombo.getText();
            final List<AudioFormat> formats = this.playbackDevice.getFormats();
            return findFormatByName(name, formats);
        }
        return this.profile.getPlaybackFormat();
    }

    protected AudioFormat getSelectedCaptureFormat() {
        if (this.captureCheck.getSelection() && (this.captureDevice != null)) {
            final String name = this.captureFormatCombo.getText();
            final List<AudioFormat> formats = this.captureDevice.getFormats();
            return findFormatByName(name, formats);
        }
        return this.profile.getCaptureFormat();
    }

    /**
     * Returns null without querying the target when no capture device exists; otherwise applies
     * chooseFormat against the target's capture status and keeps the result in captureFormat for
     * startRedirection.
     */
    private AudioFormat chooseCaptureFormat(AudioFormat requestFormat) throws AudioException {
        if (this.captureDevice == null) {
            return null;
        }
        AudioService.Status rccState = this.rcCore.getCaptureStatus();
        final List<AudioFormat> formats = this.captureDevice.getFormats();
        this.captureFormat = chooseFormat(requestFormat, formats, rccState);
        this.log.log(Level.INFO, "Using capture format: " + this.captureFormat);
        return this.captureFormat;
    }

    /**
     * Saves the check states, the formats chosen for the connect, the profile's unchanged buffer
     * sizes and the auto-connect choice; called from AudioListener.connected after the slot and
     * channel are recorded.
     */
    protected void startRedirection() {
        final boolean playback = this.playbackCheck.getSelection();
        final boolean capture = this.captureCheck.getSelection();
        this.app.saveAudioSettings(playback, this.playbackFormat, this.profile.getPlaybackBuffer(), capture,
                this.captureFormat, this.profile.getCaptureBuffer(), this.autoConnectCheck.getSelection());
    }

    /**
     * Receives the connect result and notifications for one slot; the requested directions are
     * fixed when it is built, before the connect starts.
     */
    final class AudioListener extends AudioAdapter {
        private final AudioCore                 connection;
        private final int                       sessionId;
        private final boolean                   playback;
        private final boolean                   capture;

        public AudioListener(AudioCore bundleCore,
                int sessionId, boolean playback, boolean capture) {
            this.connection = bundleCore;
            this.sessionId = sessionId;
            this.playback = playback;
            this.capture = capture;
        }

        @Override
        public final void connected(boolean audioReceived) {
            String connectionName = "";
            int audioDirection = 0;
            // The channel's name and stage come from the requested directions: both give
            // PLAYBACK_AND_CAPTURE, playback alone PLAYBACK, capture alone CAPTURE.
            if (this.playback && this.capture) {
                connectionName = Messages.get("Audio (Speaker and Microphone)");
                audioDirection = VmConfig.Stage.PLAYBACK_AND_CAPTURE;
            } else if (this.playback) {
                connectionName = Messages.get("Audio (Speaker)");
                audioDirection = VmConfig.Stage.PLAYBACK;
            } else if (this.capture) {
                connectionName = Messages.get("Audio (Microphone)");
                audioDirection = VmConfig.Stage.CAPTURE;
            }
            // Records the slot and a channel named by direction in the media state, then saves the
            // settings and calls finish, which sets failed and closes the progress dialog.
            AudioDialog.this.settings.setAudioSlot(this.sessionId);
            AudioDialog.this.settings.setChannel(this.sessionId, connectionName, VmConfig.MediaType.AUDIO, audioDirection);
            AudioDialog.this.startRedirection();
            AudioDialog.this.finish();
            try {
                if (AudioDialog.this.playbackDevice != null) {
                    final int bufferSize = AudioDialog.this.profile.getPlaybackBuffer();
                    // A zero buffer size in the profile leaves the connection's size untouched;
                    // only non-zero values are sent.
                    if (bufferSize != 0) {
                        this.connection.setPlaybackBufferSize(bufferSize);
                    }
                }
                if (AudioDialog.this.captureDevice != null) {
                    final int bufferSize = AudioDialog.this.profile.getCaptureBuffer();
                    if (bufferSize != 0) {
                        this.connection.setCaptureBufferSize(bufferSize);
                    }
                }
            } catch (IOException exception) {
                // A buffer-size failure is only logged; the connection stays up.
                AudioDialog.this.app.getLogger().log(Level.WARNING, "Could not set buffer sizes", exception);
            }
        }

        @Override
        public final void connectionLost(Exception exception) {
            // Removes the slot's channel from the media state before the user is told.
            AudioDialog.this.settings.clearChannel(this.sessionId);
            AudioDialog.this.showErrorDetail(
                    Messages.get("The Audio Device has been disconnected from the target."),
                    exception);
        }

        @Override
        public final void onNotification(Event2 notification) {
            // Error or fatal notifications clear the channel and disconnect; every notification,
            // these included, is then shown with a message type derived from its severity.
            if (notification.isError() || notification.isFatal()) {
                AudioDialog.this.settings.clearChannel(this.sessionId);
                this.connection.disconnect(true);
            }
            AudioDialog.this.showStatusError(notification);
        }
    }
}
