package com.cydavik.kxusgui.toolbar.action;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;
import com.cydavik.kxusgui.toolbar.util.KeyboardLayouts;

import java.util.logging.Level;

import nn.pp.rccore.KeySequence;

/**
 * Keyboard menu entry: sends a key sequence, given as key codes such as
 * "p&29&&p&56&&p&211&&r&211&&r&56&&r&29", to the target.
 */
public class TargetEntry extends ButtonListener
{
	private final String keys;
	private final String label;

	/**
	 * The key codes are not checked here; an invalid macro is logged on each click.
	 */
	public TargetEntry(KvmTargetWindow window, String keys, String label)
	{
		super(window);
		this.keys = keys;
		this.label = label;
	}

	@Override
	protected boolean isAvailable()
	{
		return hasSession();
	}

	@Override
	protected void run()
	{
		// A parse that throws or returns null counts as invalid: it is logged with the label and
		// nothing is sent.
		KeySequence sequence;
		try
		{
			sequence = KeyboardLayouts.parseKeyMapping(keys, window.getRcCore(), false);
		}
		catch (RuntimeException e)
		{
			sequence = null;
		}
		if (sequence == null)
		{
			window.getLogger().log(Level.WARNING, "Keyboard macro '" + label + "' has invalid key codes: " + keys);
			return;
		}
		window.getKeyboardService().sendKeys(sequence);
	}

	public final String getLabel()
	{
		return label;
	}

	/**
	 * The built-in entries are told apart from the user's macros, so the menu separates them.
	 */
	public boolean isSeparator()
	{
		// False for user macros; the built-in entries override it to return true.
		return false;
	}
}
