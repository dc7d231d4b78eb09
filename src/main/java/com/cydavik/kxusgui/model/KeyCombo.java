/*
 * Describes a key press by display name, held modifier keys and numeric key code; toString yields
 * just the name.
 */
package com.cydavik.kxusgui.model;

import java.util.EnumSet;

public final class KeyCombo {
	private final String keyName;
	private final EnumSet<Modifier> modifiers;
	private final int keyCode;

	public static enum Modifier {
		Shift, Ctrl, Alt, Meta, AltGr
	};

	public KeyCombo(final String keyName, final EnumSet<Modifier> modifiers, final int keyCode) {
		this.keyName = keyName;
		// Copies the set, so later changes to the caller's set do not affect this combo.
		this.modifiers = EnumSet.copyOf(modifiers);
		this.keyCode = keyCode;
	}

	public final EnumSet<Modifier> getModifiers() {
		return modifiers;
	}

	public final int getKeyCode() {
		return keyCode;
	}

	@Override
	public final String toString() {
		return keyName;
	}
}
