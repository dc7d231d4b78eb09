package com.cydavik.kxusgui.toolbar.util;

/**
 * Maps an event severity, counted from 1, to the severity labels of KvmUtils: 1 Debug,
 * 2 Information, 3 Warning, 4 Error, 5 Fatal.
 */
final class SeverityMap
{
	/**
	 * Read at severity minus one: severity 3 reads index 2, which holds 3 (Warning).
	 */
	static final int[] severityIndex = { 1, 2, 3, 4, 5 };
}
