/*
 * Loads images and HTML pages that are bundled on the classpath beside this class's package, under
 * img/ and html/ subfolders. Each public method opens the resource and reads it through a
 * StreamReader helper inside try-with-resources, so the stream is closed on every path. A missing
 * or empty name, or a read failure, logs a warning and returns null. getResourceText may read a
 * page twice so that it can honour a charset declared inside it.
 */
package com.cydavik.kxusgui.res;

import com.cydavik.kxusgui.codec.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import app.common.logging.Logging;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ResourceLoader {
	private ResourceLoader() {
	}

	/**
	 * Builds an absolute path from "/", the package name with dots turned into slashes, "/img/"
	 * and the name. For example, "logo.png" becomes "/com/cydavik/kxusgui/res/img/logo.png". An
	 * empty name returns null without any lookup, and getResourceAsStream returns null when
	 * nothing matches.
	 */
	private static InputStream openResource(final String name) {
		return StreamReader.isEmpty(name) ? null : ResourceLoader.class
				.getResourceAsStream(new StringBuilder()
						.append("/")
						.append(ResourceLoader.class.getPackage().getName()
								.replace('.', '/')).append("/img/").append(name)
						.toString());
	}

	public static Image loadImage(final Display display, final String name) {
		InputStream res = openResource(name);
		// The Image constructor reads the whole stream, which is closed afterwards.
		if (res != null)
			try (InputStream image = res) {
				return new Image(display, image);
			} catch (IOException e) {
				// only the close can throw; the failure is logged below
			}
		// Reached when the resource was not found or closing it threw an IOException.
		Logging.getInstance();
		Logging.getLogger().log(Level.WARNING,"Failed to load image " + name);
		return null;
	}

	/**
	 * Returns the raw bytes of the image encoded as Base64 text by StreamReader.readBase64, or
	 * null.
	 */
	public static String getImageData(final String name) {
		InputStream res = openResource(name);
		if (res != null)
			try (InputStream image = res) {
				return StreamReader.readBase64(image);
			} catch (IOException e) {
				Logging.getInstance();
				Logging.getLogger().log(Level.WARNING, "Failed to image " + name, e);
				return null;
			}

		Logging.getInstance();
		Logging.getLogger().log(Level.WARNING,"Failed to load image " + name);
		return null;
	}

	/**
	 * Uses the same path scheme as openResource but under "/html/", and decodes the bytes with the
	 * given charset name.
	 */
	private static String loadHtml(final String name, final String charset) {
		InputStream res = StreamReader.isEmpty(name) ? null : ResourceLoader.class
				.getResourceAsStream(new StringBuilder()
						.append("/")
						.append(ResourceLoader.class.getPackage().getName()
								.replace('.', '/')).append("/html/").append(name)
						.toString());
		if (res != null)
			try (InputStream page = res) {
				return StreamReader.readCharset(page, charset);
			} catch (IOException e) {
				Logging.getInstance();
				Logging.getLogger().log(Level.WARNING, "Failed to load HTML file " + name, e);
				return null;
			}

		Logging.getInstance();
		Logging.getLogger().log(Level.WARNING,"Failed to load HTML file " + name);
		return null;

	}

	// Reads the page as ISO8859_1, then again in the charset the page declares, if any.
	public static String getResourceText(final String name) {
		String html;
		if ((html = loadHtml(name, "ISO8859_1")) != null) {
			String marker = "charset=";
			int markerIndex;
			if ((markerIndex = html.indexOf(marker)) != -1) {
				int start = markerIndex + marker.length();
				// The short form charset="UTF-8" quotes the value itself; the quote is skipped.
				if (html.startsWith("\"", start))
					start++;
				int end;
				String charsetHtml;
				// 34 is the char code of '"', so the charset value ends at the next double quote.
				// For content="text/html; charset=UTF-8", the value is "UTF-8". With no closing
				// quote, or a failed second load, the ISO8859_1 text is kept.
				if ((end = html.indexOf(34, start)) != -1
						&& (charsetHtml = loadHtml(name, html.substring(start, end))) != null) {
					return charsetHtml;
				}
			}
		}

		// Null when the first load failed.
		return html;
	}
}
