package com.cydavik.kxusgui.toolbar;

import com.cydavik.kxusgui.model.KeyCombo;
import com.cydavik.kxusgui.toolbar.util.KeyboardLayouts;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.EnumSet;

import javax.swing.KeyStroke;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The keys that leave single cursor mode and full screen in a target window. The engine may pick
 * another single cursor exit key by its index.
 */
final class Hotkeys
{
	/**
	 * The engine picks among these by index through update(); until it does, index 0 is the exit
	 * key, so keep the order.
	 */
	private static final KeyCombo[] SINGLE_CURSOR_EXIT_KEYS =
	{
		new KeyCombo("Ctrl+Alt+O", EnumSet.of(KeyCombo.Modifier.Ctrl, KeyCombo.Modifier.Alt), 24),
		new KeyCombo("Ctrl+Alt+F11", EnumSet.of(KeyCombo.Modifier.Ctrl, KeyCombo.Modifier.Alt), 87),
		new KeyCombo("Ctrl+Alt+F12", EnumSet.of(KeyCombo.Modifier.Ctrl, KeyCombo.Modifier.Alt), 88),
	};

	private static final KeyCombo FULL_SCREEN_EXIT_KEY = new KeyCombo("Ctrl+Alt+M", EnumSet.of(KeyCombo.Modifier.Ctrl, KeyCombo.Modifier.Alt), 50);

	private final KvmTargetWindow window;
	private KeyCombo singleCursorExitKey = SINGLE_CURSOR_EXIT_KEYS[0];
	private boolean installed;

	/**
	 * A display filter sees every key press of the display before any widget does, so it must
	 * check which shell is active.
	 */
	private final Listener keyFilter = new Listener()
	{
		@Override
		public final void handleEvent(Event event)
		{
			// Presses in other shells pass through untouched, as do presses while the window has
			// no shell or a disposed one.
			if (window.getShell() == null || window.getShell().isDisposed() || event.display.getActiveShell() != window.getShell())
			{
				return;
			}
			// Setting doit to false consumes the combo, so it is not delivered further.
			if (matches(event, singleCursorExitKey) && window.isSingleCursorActive())
			{
				window.releaseSingleCursor();
				event.doit = false;
			}
			else if (matches(event, FULL_SCREEN_EXIT_KEY) && window.isFullScreen())
			{
				window.setFullScreen(false);
				event.doit = false;
			}
		}
	};

	Hotkeys(KvmTargetWindow window)
	{
		this.window = window;
	}

	/**
	 * Starts watching the keyboard of the window's display.
	 */
	void install()
	{
		// A second call adds no second filter; disposal of the display clears the flag.
		if (! installed)
		{
			installed = true;
			window.display.addFilter(SWT.KeyDown, keyFilter);
			window.display.disposeExec(() -> installed = false);
		}
	}

	/**
	 * Takes the single cursor exit key the engine names by index.
	 */
	void update(int index)
	{
		// An index out of range is ignored and the current key stays.
		if (index >= 0 && index < SINGLE_CURSOR_EXIT_KEYS.length)
		{
			singleCursorExitKey = SINGLE_CURSOR_EXIT_KEYS[index];
		}
	}

	KeyCombo getSingleCursorExitKey()
	{
		return singleCursorExitKey;
	}

	KeyCombo getFullScreenExitKey()
	{
		return FULL_SCREEN_EXIT_KEY;
	}

	/**
	 * Shift, Ctrl and Alt must match exactly; other modifier bits of the event are not compared.
	 */
	private static boolean matches(Event event, KeyCombo combo)
	{
		KeyStroke stroke = KeyboardLayouts.toKeyStroke(combo);
		int modifiers = 0;
		if ((event.stateMask & SWT.SHIFT) != 0)
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		if ((event.stateMask & SWT.CTRL) != 0)
			modifiers |= InputEvent.CTRL_DOWN_MASK;
		if ((event.stateMask & SWT.ALT) != 0)
			modifiers |= InputEvent.ALT_DOWN_MASK;
		int keyCode;
		// F1 to F12 are consecutive in both SWT and AWT, so the offset carries over: SWT.F3 gives
		// VK_F1 + 2, which is VK_F3.
		if (event.keyCode >= SWT.F1 && event.keyCode <= SWT.F12)
			keyCode = KeyEvent.VK_F1 + event.keyCode - SWT.F1;
		else
			keyCode = Character.toUpperCase((char) event.keyCode);
		// getModifiers() also carries the old modifier masks, so only the down masks are compared.
		int downMasks = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
		return stroke.getKeyCode() == keyCode && (stroke.getModifiers() & downMasks) == modifiers;
	}
}
