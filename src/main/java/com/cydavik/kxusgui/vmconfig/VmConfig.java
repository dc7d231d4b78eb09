package com.cydavik.kxusgui.vmconfig;

import com.cydavik.kxusgui.toolbar.KvmTargetWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import nn.pp.rccore.VmConfigInfo;

public final class VmConfig {
	private int slotCount = 2;
	private int hubIndex = 1;
	private int primaryIndex = 0;
	private int alternateA = -1;
	private int alternateB = -1;
	private SlotChooser candidatesA = new SlotChooser(null);
	private SlotChooser candidatesB = new SlotChooser(null);
	/**
	 * Starts with two empty entries to match the default slotCount of 2.
	 */
	private List<Channel> channels = new ArrayList<Channel>() {
		{
			add(null);
			add(null);
		}
	};
	private final KvmTargetWindow host;

	public VmConfig(final KvmTargetWindow host) {
		this.host = host;
	}

	public final void update(final VmConfigInfo info) {
		final int[] flags = info.getSlotFlags();
		// The channel list only grows, so entries past slotCount keep their old channels and are
		// ignored by the scans.
		this.slotCount = flags.length;
		// give every slot an entry in the channel list
		while (this.channels.size() < this.slotCount) {
			this.channels.add((Channel) null);
		}

		// Reset to -1 so a report without bit 0 or bit 2 leaves no stale primary or hub slot; if
		// several slots carry a bit, the last one wins.
		this.hubIndex = -1;
		this.primaryIndex = -1;
		List<Slot> slotsA = null;
		List<Slot> slotsB = null;

		for (int slot = 0; slot < flags.length; ++slot) {
			if ((flags[slot] & 1) == 1) {
				this.primaryIndex = slot;
			}

			if ((flags[slot] & 4) == 4) {
				this.hubIndex = slot;
			}

     // Bit 8 marks a candidate for A and bit 16 a candidate for B; a slot may be both.
     if ((flags[slot] & 8) != 0) {
         if (slotsA == null) {
             slotsA = new ArrayList<Slot>(10);
         }
         Slot slotA = new Slot(slot, flags[slot]);
         slotsA.add(slotA);
     }

     if ((flags[slot] & 16) != 0) {
         if (slotsB == null) {
             slotsB = new ArrayList<Slot>(10);
         }
         Slot slotB = new Slot(slot, flags[slot]);
         slotsB.add(slotB);
     }
		}

		// A null list (no candidates) gives an empty chooser.
		this.candidatesA = new SlotChooser(slotsA);
		this.candidatesB = new SlotChooser(slotsB);
		this.host.getLogger().log(Level.INFO,
				"VM Config Info Received \n" + info.toString());
	}

	public final int getSlotCount() {
		return this.slotCount;
	}

	public final Channel getChannel(final int index) {
		// Returns null for an empty slot; an index at or past the list size throws.
		return (Channel) this.channels.get(index);
	}

	/**
	 * Only the first slotCount entries are checked; a slotCount of 0 counts as full.
	 */
	public final boolean isFull() {
		for (int index = 0; index < this.slotCount; ++index) {
			if (this.channels.get(index) == null) {
				return false;
			}
		}

		return true;
	}

	public final boolean hasChannels() {
		for (int index = 0; index < this.slotCount; ++index) {
			if (this.channels.get(index) != null) {
				return true;
			}
		}

		return false;
	}

	public final boolean needsPrimary() {
		// True when the type 3 channel and a type 1 or 2 channel are both present, or when either
		// is present and the hub and primary are the same slot.
		if ((!this.hasStageC() || !this.hasStageAB())
				&& (!this.hasStageC() && !this.hasStageAB() || this.hubIndex != this.primaryIndex)) {
			return false;
		} else {
			return true;
		}
	}

	private int indexOfType(final int typeCode) {
		for (int index = 0; index < this.slotCount; ++index) {
			if (this.channels.get(index) != null
					&& ((Channel) this.channels.get(index)).getTypeCode() == typeCode) {
				return index;
			}
		}

		return -1;
	}

    /**
     * Returns the first channel in slot order whose type code matches, or null.
     */
    public final VmConfig.Channel findChannel(final int typeCode) {
        for (int index = 0; index < this.slotCount; ++index) {
            final Object channel;
            if ((channel = this.channels.get(index)) != null && ((Channel) channel).getTypeCode() == typeCode) {
                return ((VmConfig.Channel) channel);
            }
        }
        return null;
    }

	private boolean hasSlotType(final int typeCode) {
		return this.indexOfType(typeCode) != -1;
	}

	public final boolean hasStageC() {
		return this.hasSlotType(3);
	}

	public final boolean canStart() {
		// Needs a hub slot, no type 3 channel, and no type 1 or 2 channel sitting on the hub when
		// the hub is also the primary.
		return this.hubIndex >= 0 && !this.hasSlotType(3)
				&& (this.hubIndex != this.primaryIndex || !this.hasStageAB());
	}

	public final int getHubIndex() {
		return this.hubIndex;
	}

	public final boolean hasStageAB() {
		return this.hasSlotType(1) || this.hasSlotType(2);
	}

	public final boolean isPending() {
		// Needs a primary slot, no type 1 or 2 channel, and no type 3 channel sitting on the
		// primary when it is also the hub.
		return this.primaryIndex >= 0 && !this.hasStageAB()
				&& (this.hubIndex != this.primaryIndex || !this.hasSlotType(3));
	}

	public final int getPrimaryIndex() {
		return this.primaryIndex;
	}

	public final boolean getSmartCardConnection() {
		return this.hasSlotType(5);
	}

	public final boolean canSelectA() {
		return this.candidatesA.hasSlots() && !this.hasSlotType(5);
	}

	public final int selectA() {
		// The alternate index counts only while a type 4 channel exists; otherwise -1 matches no
		// slot.
		return this.candidatesA.chooseSlot(this.hasSlotType(3),
				this.hasStageAB(), this.hasSlotType(4), this.hubIndex, this.primaryIndex,
				this.hasSlotType(4) ? this.alternateA : -1);
	}

	public final boolean hasStageD() {
		return this.hasSlotType(4);
	}

	public final boolean canSelectB() {
		return this.candidatesB.hasSlots() && !this.hasSlotType(4);
	}

	public final int selectB() {
		// The alternate index counts only while a type 5 channel exists.
		return this.candidatesB.chooseSlot(this.hasSlotType(3),
				this.hasStageAB(), this.hasSlotType(5), this.hubIndex, this.primaryIndex,
				this.hasSlotType(5) ? this.alternateB : -1);
	}

	public final void setChannel(final int index, final String name,
			final int typeCode, final int flags) {
		// Each change to the channel list triggers a connection refresh on the host.
		this.channels.set(index, new Channel(name, typeCode, flags, (byte) 0));
		this.host.refreshConnection();
	}

	public final void setChannel(final int index, final String name,
			final int typeCode) {
		this.setChannel(index, name, typeCode, 0);
	}

	public final void disconnect(final int typeCode) {
		int index;
		// Only the first slot holding this type is cleared, and there is no refresh when none
		// matches.
		if ((index = this.indexOfType(typeCode)) != -1) {
			this.channels.set(index, (Channel) null);
			this.host.refreshConnection();
		}

	}

	public final void clearChannel(final int index) {
		this.channels.set(index, (Channel) null);
		this.host.refreshConnection();
	}

	/**
	 * A free slot for audio, or -1.
	 */
	public final int findFreeChannel() {
		return this.canSelectB() ? this.selectB() : -1;
	}

	/**
	 * A free slot for a smart-card reader, or -1.
	 */
	public final int findFreeSlot() {
		return this.canSelectA() ? this.selectA() : -1;
	}

	/**
	 * Whether a local CD-ROM drive, ISO image or mass storage device is connected.
	 */
	public final boolean getDriveConnections() {
		return this.hasSlotType(1) || this.hasSlotType(3);
	}

	public final boolean getRemoteIsoConnection() {
		return this.hasSlotType(2);
	}

	public final void setAltValueA(final int value) {
		this.alternateA = value;
	}

	public final void setAltValueB(final int value) {
		this.alternateB = value;
	}

	public static final class Stage {
		public static final int STAGE_1 = 1;
		public static final int STAGE_2 = 2;
		public static final int STAGE_3 = 3;
		private static final int[] STAGES = new int[] { 1, 2, 3 };
	}

	public static final class MediaType {
		public static final int CDROM = 1;
		public static final int REMOTE_ISO = 2;
		public static final int MASS_STORAGE = 3;
		public static final int AUDIO = 4;
		public static final int SMART_CARD = 5;
		private static final int[] MODES = new int[] { 1, 2, 3, 4, 5 };

		public static int[] values() {
			// Returns a copy so callers cannot change the shared array.
			return MODES.clone();
		}
	}

	public final class Channel {
		private final String name;
		private final int typeCode;
		private final int flags;

		public final String getName() {
			return this.name;
		}

		public final int getTypeCode() {
			return this.typeCode;
		}

		public final int getFlags() {
			return this.flags;
		}

		private Channel(final String name, final int typeCode, final int flags) {
			this.name = name;
			this.typeCode = typeCode;
			this.flags = flags;
		}

		Channel(final String name, final int typeCode, final int flags,
				final byte unused) {
			this(name, typeCode, flags);
		}
	}
}
