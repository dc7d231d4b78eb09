package com.cydavik.smartcard;

/**
 * Smart cards can't be used on this machine: the platform is not supported or the readers can't
 * be reached.
 */
public final class SmartCardInitException extends Exception {
	public enum ErrorInfo {
		UNSUPPORTED_PLATFORM,
		NO_READER_ACCESS
	}

	private final ErrorInfo errorInfo;

	/**
	 * The message is the info's name, such as NO_READER_ACCESS.
	 */
	public SmartCardInitException(ErrorInfo errorInfo, Throwable cause) {
		super(errorInfo.name(), cause);
		this.errorInfo = errorInfo;
	}

	public final ErrorInfo getErrorInfo() {
		return errorInfo;
	}
}
