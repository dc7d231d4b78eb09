package com.cydavik.kxusgui.service;

/**
 * A disposable object.
 *
 */
public interface Disposable {
	/**
	 * Releases the object's connection or resources.
	 */
	void disconnect();
}
