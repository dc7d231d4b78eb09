/*
 * Immutable pair of two strings, either of which may be null; values are fixed at construction.
 */
package com.cydavik.kxusgui.model;

public final class StringPair {
	private final String first;
	private final String second;

	public StringPair(final String first, final String second) {
		this.first = first;
		this.second = second;
	}

	public final String getFirst() {
		return first;
	}

	public final String getSecond() {
		return second;
	}
}
