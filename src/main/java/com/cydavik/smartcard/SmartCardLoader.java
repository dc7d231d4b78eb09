package com.cydavik.smartcard;

/**
 * Makes the smart-card implementation by class name, so callers need no compile-time reference to
 * it.
 */
public final class SmartCardLoader {
	private SmartCardLoader() {
	}

	public static SmartCardApi load(String className) throws SmartCardException {
		try {
			// The class needs a public no-argument constructor and must be a SmartCardApi, or this
			// is LOAD_FAILED.
			return (SmartCardApi) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (java.lang.reflect.InvocationTargetException e) {
			// A SmartCardException from the constructor, such as UNSUPPORTED_OS, reaches the
			// caller unchanged; anything else is wrapped as LOAD_FAILED.
			if (e.getCause() instanceof SmartCardException) {
				throw (SmartCardException) e.getCause();
			}
			throw new SmartCardException(SmartCardException.ErrorCode.LOAD_FAILED, e.getCause());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new SmartCardException(SmartCardException.ErrorCode.LOAD_FAILED, e);
		}
	}
}
