/*
 * Turns key combinations and encoded key-sequence strings into Swing key strokes and target key
 * sequences, and guesses a Java Locale from the X keyboard layout. The static block initializes
 * the mapper factory once at class load, so every method shares the default mapper. Key codes are
 * mapped with a Korean or Japanese default locale as is, and with US for any other default locale.
 */
package com.cydavik.kxusgui.toolbar.util;

import java.awt.event.KeyEvent;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

import com.cydavik.kxusgui.codec.StreamReader;
import com.cydavik.kxusgui.model.KeyCombo;
import nn.pp.keyboard.mapping.KeyMapper;
import nn.pp.keyboard.mapping.KeyMapperFactory;
import nn.pp.rccore.KeySequence;
import nn.pp.rccore.RcCore;

public final class KeyboardLayouts
{
	private static KeyMapper keyMapper;
	private static boolean layoutWarningShown = true;

	static
	{
		KeyMapperFactory.initialize();
		keyMapper = KeyMapperFactory.getDefault();
	}

	public static KeyStroke toKeyStroke(KeyCombo combo)
	{
		// Example: a German default locale is replaced by Locale.US before mapping.
		Locale mapOf = Locale.getDefault();
		if (!Locale.KOREA.equals(mapOf) && !Locale.JAPAN.equals(mapOf))
			mapOf = Locale.US;
		final int keyCode = keyMapper.toKeyCode((short) combo.getKeyCode(), mapOf);
		final EnumSet mods = combo.getModifiers();
		int keyStrokeMods = 0;
		// Plain assignment works because no bit is set yet; the later modifiers OR into it.
		if (mods.contains(KeyCombo.Modifier.Shift))
			keyStrokeMods = KeyEvent.SHIFT_DOWN_MASK;
		if (mods.contains(KeyCombo.Modifier.Ctrl))
			keyStrokeMods |= KeyEvent.CTRL_DOWN_MASK;
		if (mods.contains(KeyCombo.Modifier.Alt))
			keyStrokeMods |= KeyEvent.ALT_DOWN_MASK;
		if (mods.contains(KeyCombo.Modifier.Meta))
			keyStrokeMods |= KeyEvent.META_DOWN_MASK;
		if (mods.contains(KeyCombo.Modifier.AltGr))
			keyStrokeMods |= KeyEvent.ALT_GRAPH_DOWN_MASK;
		return KeyStroke.getKeyStroke(keyCode, keyStrokeMods);
	}

	public static KeySequence parseKeyMapping(String keySeq, RcCore profile, boolean ctrlC)
	{
		// Strings shorter than 3 characters give null, since an entry needs a kind letter, one
		// skipped character and at least one digit.
		if (keySeq.length() < 3)
			return null;

		// Entries are joined by "&&"; in each, character 0 is the kind and the decimal code starts
		// at index 2. For example, "p:30&&r:30" gives two entries for code 30. A non-numeric tail
		// throws NumberFormatException, and unknown kind letters add nothing.
		final String[] keys = keySeq.split("&&");
		final Vector<KeySequence.Entry> combo = new Vector<>();
		for (int i = 0; i < keys.length; i++)
		{
			final char kind = keys[i].charAt(0);
			final int code = Integer.parseInt(keys[i].substring(2)); // starting from char (3)

			switch (kind)
			{
				// 'p' and 'r' differ only in the boolean given to the entry, which is true for
				// 'p'.
				case 'p':
				case 'r':
					final int usbCode = keyMapper.getKeyTable().getKey(code).getUsbCode();
					Locale mapOf = Locale.getDefault();
					if (!Locale.KOREA.equals(mapOf) && !Locale.JAPAN.equals(mapOf))
						mapOf = Locale.US;
					int cCode = keyMapper.toKeyCode((short) code, mapOf);
					if (ctrlC && cCode == KeyEvent.VK_CANCEL)
						cCode = 456;
					// The profile decides the final code, given the key code, its key symbol and
					// the USB code.
					cCode = profile.mapKeyCode(cCode, keyMapper.toKeySym((short) cCode), usbCode);
					combo.add(new KeySequence.Entry(cCode, kind == 'p'));
					break;
				// 's' entries carry only the key's USB modifier, added with the flag true.
				case 's':
					final int usbModifier = keyMapper.getKeyTable().getKey(code).getUsbModifier();
					combo.add(new KeySequence.Entry(true, usbModifier));
					break;
			}
		}
		return new KeySequence(combo);
	}

	public static Locale detectKeyboardLocale(Logger logger)
	{
		try
		{
			// Takes the second '+'-separated field of the xkb_symbols line from setxkbmap; a
			// non-zero exit or empty output returns null.
			final StreamReader p = KvmUtils.runShellCommand("setxkbmap -print | awk -F+ '/xkb_symbols/ {print $2}'");
			if (p.exitCode != 0 || StreamReader.isEmpty(p.output))
				return null;
			layoutWarningShown = true;
			final String layout = p.output.trim();
			// Matching is by prefix, so suffixed variants map alike. "at" also yields
			// German-Germany, and "ch" yields French-Swiss only when "fr" appears anywhere in the
			// name.
			if (layout.startsWith("be"))
				return new Locale("fr", "BE");
			else if (layout.startsWith("dk"))
				return new Locale("da", "DK");
			else if (layout.startsWith("de") || layout.startsWith("at"))
				return new Locale("de", "DE");
			else if (layout.startsWith("ch"))
				if (layout.indexOf("fr") == -1)
					return new Locale("de", "CH");
				else
					return new Locale("fr", "CH");
			else if (layout.startsWith("es"))
				return new Locale("es", "ES");
			else if (layout.startsWith("fr"))
				return new Locale("fr", "FR");
			else if (layout.startsWith("gb"))
				return new Locale("en", "GB");
			else if (layout.startsWith("hu"))
				return new Locale("hu", "HU");
			else if (layout.startsWith("it"))
				return new Locale("it", "IT");
			else if (layout.startsWith("jp"))
				return new Locale("ja", "JP");
			else if (layout.startsWith("kr"))
				return new Locale("ko", "KR");
			else if (layout.startsWith("no"))
				return new Locale("no", "NO");
			else if (layout.startsWith("pt"))
				return new Locale("pt", "PT");
			else if (layout.startsWith("si"))
				return new Locale("sl", "SI");
			else if (layout.startsWith("se"))
				return new Locale("sv", "SE");
			else if (layout.startsWith("us"))
				return new Locale("en", "US");
			logger.log(Level.WARNING, "Keyboard layout '" + layout + "' not found");
			return null;
		}
		catch (final Exception e)
		{
			// The warning is logged once; only a later successful run sets the flag back to true.
			if (layoutWarningShown)
				logger.log(Level.WARNING, "Could not determine keyboard layout", e);
			layoutWarningShown = false;
			return null;
		}
	}
}
