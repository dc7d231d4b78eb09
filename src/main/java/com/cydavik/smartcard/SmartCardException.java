package com.cydavik.smartcard;

/**
 * A smart-card operation failed; platform failures carry an error code.
 */
public class SmartCardException extends Exception {
	public enum ErrorCode {
		UNSUPPORTED_JRE,
		UNSUPPORTED_OS,
		NO_ACCESS,
		LOAD_FAILED
	}

	private final ErrorCode errorCode;

	/**
	 * The message is the code's name, such as NO_ACCESS.
	 */
	public SmartCardException(ErrorCode errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	/**
	 * For failures that aren't platform ones; getErrorCode then returns null.
	 */
	public SmartCardException(String message) {
		super(message);
		this.errorCode = null;
	}

	public SmartCardException(ErrorCode errorCode, Throwable cause) {
		super(errorCode.name(), cause);
		this.errorCode = errorCode;
	}

	/** The platform failure, or null for other failures. */
	public final ErrorCode getErrorCode() {
		return errorCode;
	}
}
