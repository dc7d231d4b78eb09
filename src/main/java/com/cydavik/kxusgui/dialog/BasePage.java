package com.cydavik.kxusgui.dialog;

import com.cydavik.kxusgui.res.ResourceLoader;
import com.cydavik.kxusgui.toolbar.util.ImageRegistry;
import com.cydavik.kxusgui.toolbar.util.KvmUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import nn.pp.common.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of every dialog: a shell with a title, an icon, the content a subclass builds in
 * createContent and a row of buttons. open() blocks until the dialog is closed and returns the
 * button that closed it, or null. A page that is neither closable nor modal returns null at once;
 * its result reaches the caller through a dispose listener.
 */
public abstract class BasePage {

	/**
	 * The buttons a dialog can show, in the order they appear.
	 */
	public enum Outcome {
		OK, YES, NO, CLOSE, CANCEL
	}

	/**
	 * An EnumSet iterates in Outcome's declaration order, so buttons always appear as OK, YES, NO,
	 * CLOSE, CANCEL, whatever order is given to EnumSet.of.
	 */
	public static final EnumSet<Outcome> defaultButtons = EnumSet.of(Outcome.OK);
	public static final EnumSet<Outcome> okButtons = EnumSet.of(Outcome.OK, Outcome.CANCEL);
	public static final EnumSet<Outcome> yesNoButtons = EnumSet.of(Outcome.YES, Outcome.NO);
	public static final EnumSet<Outcome> closeButtons = EnumSet.of(Outcome.OK, Outcome.CLOSE);
	public static final EnumSet<Outcome> STYLE_DEFAULT = EnumSet.of(Outcome.OK, Outcome.CANCEL);
	public static final EnumSet<Outcome> STYLE_BROWSER = EnumSet.of(Outcome.CLOSE);
	/**
	 * No buttons: createButtons adds no bar, and okButton stays null.
	 */
	public static final EnumSet<Outcome> STYLE_PROGRESS = EnumSet.noneOf(Outcome.class);

	/**
	 * The dialogs currently shown. open adds each one and its dispose listener removes it again.
	 */
	private static final List<BasePage> openPages = new ArrayList<BasePage>();

	private final Shell parent;
	private final String title;
	private final String icon;
	private final EnumSet<Outcome> buttons;
	private final boolean closable;
	private final boolean modal;
	/**
	 * Listeners added before open, each stored as {event type, listener}, until the shell exists.
	 */
	private final List<Object[]> listeners = new ArrayList<Object[]>();
	private Outcome result;

	protected Shell shell;
	protected Display display;
	protected Button okButton;

	protected BasePage(Shell parent, String title, EnumSet<Outcome> buttons) {
		this(parent, title, null, buttons);
	}

	protected BasePage(Shell parent, String title, String icon, EnumSet<Outcome> buttons) {
		this(parent, title, icon, buttons, true);
	}

	protected BasePage(Shell parent, String title, String icon, EnumSet<Outcome> buttons, boolean modal) {
		// This constructor always makes a closable window.
		this(parent, title, icon, buttons, true, modal);
	}

	/**
	 * @param closable  whether the window has a close button
	 * @param modal     whether the dialog blocks input to the other windows
	 */
	protected BasePage(Shell parent, String title, String icon, EnumSet<Outcome> buttons, boolean closable, boolean modal) {
		this.parent = parent;
		this.title = title;
		this.icon = icon;
		this.buttons = buttons;
		this.closable = closable;
		this.modal = modal;
		// The display is known before open, so close can check the calling thread even on a dialog
		// not yet opened.
		this.display = parent != null ? parent.getDisplay() : Display.getDefault();
	}

	/**
	 * Builds the content of the dialog in shell.
	 */
	protected abstract void createContent();

	public final Shell getParent() {
		return parent;
	}

	public final String getText() {
		return title;
	}

	public final Shell getShell() {
		return shell;
	}

	public final Outcome getResult() {
		return result;
	}

	/**
	 * Adds a listener to the dialog's shell, also before the dialog is open.
	 */
	public final void addListener(int eventType, Listener listener) {
		if (shell != null) {
			shell.addListener(eventType, listener);
		} else {
			listeners.add(new Object[] { eventType, listener });
		}
	}

	public Outcome open() {
		int style = SWT.TITLE | SWT.BORDER | SWT.RESIZE;
		if (closable) {
			style |= SWT.CLOSE;
		}
		if (modal) {
			style |= SWT.APPLICATION_MODAL;
		}
		shell = parent != null ? new Shell(parent, style) : new Shell(display, style);
		shell.setText(title);
		shell.setLayout(KvmUtils.createGridLayoutWithMargins(1, 0, 0, 0));
		// Icon names starting with "gtk-" come from ImageRegistry, the others from resources.
		// Either image is disposed together with the shell.
		final Image image = icon == null ? null
				: icon.startsWith("gtk-") ? ImageRegistry.getInstance().get(display, icon, 4) : ResourceLoader.loadImage(display, icon);
		if (image != null) {
			shell.setImage(image);
			shell.addDisposeListener(event -> image.dispose());
		}
		// Queued listeners are attached before the content is built, and the queue is emptied so a
		// second open doesn't add them twice.
		for (Object[] listener : listeners) {
			shell.addListener((Integer) listener[0], (Listener) listener[1]);
		}
		listeners.clear();
		shell.addListener(SWT.Activate, event -> onActivate());
		shell.addDisposeListener(event -> openPages.remove(this));
		openPages.add(this);

		createContent();
		createButtons();
		// Must follow createButtons, because resetButtons works on the okButton it sets.
		resetButtons();
		updateSize();
		// Centres the dialog over its parent: a parent at x 100, 800 wide, and a dialog 300 wide
		// give x = 100 + (800 - 300) / 2 = 350.
		if (parent != null) {
			Rectangle bounds = parent.getBounds();
			Rectangle size = shell.getBounds();
			shell.setLocation(bounds.x + (bounds.width - size.width) / 2, bounds.y + (bounds.height - size.height) / 2);
		}
		shell.open();
		// Only closable or modal pages block here. A page that is neither returns null at once,
		// and its result comes later through a dispose listener.
		while (!shell.isDisposed() && (closable || modal)) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// close sets result before it disposes the shell, so this is the pressed button. A shell
		// closed through the window's close button leaves it null.
		return result;
	}

	private void createButtons() {
		if (buttons.isEmpty()) {
			return;
		}
		Composite bar = new Composite(shell, SWT.NONE);
		GridData data = new GridData(SWT.END, SWT.CENTER, true, false);
		bar.setLayoutData(data);
		bar.setLayout(KvmUtils.createRowLayout(5, 5, 10, 10, 5, false));
		for (Outcome outcome : buttons) {
			Button button = new Button(bar, SWT.PUSH);
			button.setText(Messages.get(label(outcome)));
			button.addListener(SWT.Selection, event -> buttonPressed(outcome));
			// OK or YES becomes the default button for Enter; with both in the set, YES, created
			// later, wins.
			if (outcome == Outcome.OK || outcome == Outcome.YES) {
				okButton = button;
				shell.setDefaultButton(button);
			}
		}
	}

	private static String label(Outcome outcome) {
		switch (outcome) {
			case OK: return "OK";
			case YES: return "Yes";
			case NO: return "No";
			case CLOSE: return "Close";
			// Also covers CANCEL.
			default: return "Cancel";
		}
	}

	private void buttonPressed(Outcome outcome) {
		// OK and CANCEL go through hooks that subclasses can override to check input or stop the
		// close; the other buttons close at once.
		if (outcome == Outcome.OK) {
			confirmSelection();
		} else if (outcome == Outcome.CANCEL) {
			cancelPressed();
		} else {
			close(outcome);
		}
	}

	/**
	 * OK handler: subclasses check their input first and call this to close with OK.
	 */
	protected void confirmSelection() {
		close(Outcome.OK);
	}

	protected void cancelPressed() {
		close(Outcome.CANCEL);
	}

	/**
	 * Sets the enabled state of the buttons; subclasses may turn OK off.
	 */
	protected void resetButtons() {
		if (okButton != null) {
			okButton.setEnabled(true);
		}
	}

	protected void onActivate() {
	}

	/**
	 * Builds the content again, for example after a mode change.
	 */
	protected final void recreateControls() {
		// Disposes the button bar too, so okButton is cleared before createButtons sets it again.
		for (org.eclipse.swt.widgets.Control child : shell.getChildren()) {
			child.dispose();
		}
		okButton = null;
		createContent();
		createButtons();
		resetButtons();
		updateSize();
	}

	protected final void updateSize() {
		// Lays out again before pack, so the shell's size fits the new content.
		shell.layout(true, true);
		shell.pack();
	}

	public final void bringToFront() {
		if (shell != null && !shell.isDisposed()) {
			shell.setMinimized(false);
			shell.forceActive();
		}
	}

	/**
	 * Closes the dialog; confirmed gives the outcome OK, otherwise CANCEL. Any thread may call it.
	 */
	public final void close(boolean confirmed) {
		close(confirmed ? Outcome.OK : Outcome.CANCEL);
	}

	private void close(Outcome outcome) {
		// From another thread, the close is posted to the UI thread and this returns before it
		// happens.
		if (display.getThread() != Thread.currentThread()) {
			display.asyncExec(() -> close(outcome));
			return;
		}
		// A dialog that isn't open or is already closed is left alone, so the first outcome stays.
		if (shell != null && !shell.isDisposed()) {
			result = outcome;
			shell.dispose();
		}
	}

	/**
	 * Closes every open dialog that belongs to the given shell.
	 */
	public static void closeAll(Shell owner) {
		// A copy, because each dispose removes the page from openPages during the loop.
		for (BasePage page : new ArrayList<BasePage>(openPages)) {
			// Only pages whose parent is this exact shell. They close with a null result.
			if (page.parent == owner && page.shell != null && !page.shell.isDisposed()) {
				page.shell.dispose();
			}
		}
	}
}
