package com.cydavik.smartcard.impl.crp.V01_00;

/*
 * 	A enum that provides the card status.
 */
public enum CardStatus {

	UNKNOWN,
	AUTHENTICATED,
	CARD_READER_MOUNTED,
	CARD_INSERTED,
	CARD_REMOVED,
	TERMINATED;
}
