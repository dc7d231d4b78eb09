package com.cydavik.kxusgui.vmconfig;

final class Slot implements Comparable {
	private final int index;
	private final int bitCount;

	/**
	 * Only bits 0 to 7 of flags are counted; for example flags 0x10B gives 3 (bits 0, 1 and 3).
	 */
	public Slot(final int index, final int flags) {
		this.index = index;
		// number of set bits in the low byte of the flags
		int bits = 0;

		for (int bit = 0; bit < 8; ++bit) {
			bits += flags >> bit & 1;
		}

		this.bitCount = bits;
	}

	public final int getIndex() {
		return this.index;
	}

	@Override
	public final int compareTo(final Object other) {
		final Slot otherSlot = (Slot) other;
		// Fewer set bits sorts first; the difference of two counts from 0 to 8 cannot overflow.
		return this.bitCount - otherSlot.bitCount;
	}
}
