package com.cydavik.smartcard.impl.crp.V01_00;

/**
 * Handles status messages.
 */
public interface StatusVisitor {
	/**
	 * The one kind handled here is StatusMessage.
	 */
	void visit(StatusMessage message);
}
