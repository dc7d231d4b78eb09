package com.cydavik.kxusgui.vmconfig;

import java.util.Collections;
import java.util.List;

class SlotChooser {
	private final List<Slot> slots;

	/**
	 * A null list becomes an empty immutable list, so hasSlots() returns false.
	 */
	public SlotChooser(final List<Slot> slots) {
		this.slots = slots != null ? slots : Collections.emptyList();
	}

	public final boolean hasSlots() {
		return this.slots.size() > 0;
	}

	// Picks the slot with the fewest flag bits, taking the next one when that slot is already in use.
	public final int chooseSlot(final boolean avoidHub, final boolean avoidPrimary,
			final boolean avoidAlternate, final int hubIndex, final int primaryIndex, final int alternateIndex) {
		// Only one avoid flag is honoured, tested in the order hub, primary, alternate.
		final List<Slot> sorted = this.slots;
		// Callers must check hasSlots() first, since get(0) throws on an empty list when
		// assertions are off.
		assert sorted.size() > 0;
		// Sorting happens in place, so the list handed to the constructor is reordered too; ties
		// keep their order because the sort is stable.
		Collections.sort(sorted);
		final int first = sorted.get(0).getIndex();
		if (avoidHub) {
			if (hubIndex == first) {
				// When the first slot is the one to avoid, the second candidate is taken; with no
				// second candidate there is no free slot.
				return sorted.size() > 1 ? sorted.get(1).getIndex() : -1;
			} else {
				return first;
			}
		} else if (avoidPrimary) {
			if (primaryIndex == first) {
				return sorted.size() > 1 ? sorted.get(1).getIndex() : -1;
			} else {
				return first;
			}
		} else if (avoidAlternate) {
			if (alternateIndex == first) {
				return sorted.size() > 1 ? sorted.get(1).getIndex() : -1;
			} else {
				return first;
			}
		} else {
			return first;
		}
	}
}
