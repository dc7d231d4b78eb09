package com.cydavik.kxusgui.service;

/**
 * Marker interface for listeners used in <code>ListenableService</code>.
 *
 */
public interface ServiceListener {}
