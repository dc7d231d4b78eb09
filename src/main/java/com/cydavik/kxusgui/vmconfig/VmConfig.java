/*
 * Tracks which device channels occupy the slots of a virtual media configuration and answers what
 * can still be connected and where. update() rebuilds the slot count, the hub and primary slot
 * indices, and the smart-card and audio candidate choosers from per-slot flag bits. setChannel,
 * clearChannel and disconnect edit the shared channel list and then call host.refreshConnection.
 * The can/has/select queries read that state. When the hub and primary slots coincide, mass
 * storage and CD-ROM/ISO exclude each other.
 */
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
	private int audioSlot = -1;
	private int smartCardSlot = -1;
	private SlotChooser smartCardCandidates = new SlotChooser(null);
	private SlotChooser audioCandidates = new SlotChooser(null);
	/**
	 * Starts with two empty entries to match the default slotCount. update only appends entries,
	 * so entries past slotCount may remain from an earlier, larger configuration, and every loop
	 * is bounded by slotCount.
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

	/**
	 * Flag bits per slot are 1 for primary, 4 for hub, 8 for smart-card candidate and 16 for audio
	 * candidate. If several slots carry the same primary or hub bit, the last one wins. For
	 * example, flags {5, 24} give slotCount 2, primary and hub both 0, and slot 1 as a candidate
	 * for both smart card and audio.
	 */
	public final void update(final VmConfigInfo info) {
		final int[] flags = info.getSlotFlags();
		this.slotCount = flags.length;
		// give every slot an entry in the channel list
		while (this.channels.size() < this.slotCount) {
			this.channels.add(null);
		}

		// Reset to -1 so that a configuration with no flagged slot makes canConnectCdrom and
		// canConnectMassStorage false.
		this.hubIndex = -1;
		this.primaryIndex = -1;
		List<Slot> smartCardSlots = null;
		List<Slot> audioSlots = null;

		for (int slot = 0; slot < flags.length; ++slot) {
			if ((flags[slot] & 1) == 1) {
				this.primaryIndex = slot;
			}

			if ((flags[slot] & 4) == 4) {
				this.hubIndex = slot;
			}

     // Bit 8 marks a smart-card reader candidate and bit 16 an audio candidate; a slot may be
     // both.
     if ((flags[slot] & 8) != 0) {
         if (smartCardSlots == null) {
             smartCardSlots = new ArrayList<Slot>(10);
         }
         smartCardSlots.add(new Slot(slot, flags[slot]));
     }

     if ((flags[slot] & 16) != 0) {
         if (audioSlots == null) {
             audioSlots = new ArrayList<Slot>(10);
         }
         audioSlots.add(new Slot(slot, flags[slot]));
     }
		}

		// A null list becomes an empty chooser, so hasSlots reports false.
		this.smartCardCandidates = new SlotChooser(smartCardSlots);
		this.audioCandidates = new SlotChooser(audioSlots);
		this.host.getLogger().log(Level.INFO,
				"VM Config Info Received \n" + info.toString());
	}

	public final int getSlotCount() {
		return this.slotCount;
	}

	/**
	 * Returns null for an empty slot and throws IndexOutOfBoundsException past the list's size.
	 */
	public final Channel getChannel(final int index) {
		return this.channels.get(index);
	}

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

	/**
	 * Returns true when both mass storage and CD-ROM/ISO are connected, or when either one is
	 * connected and the hub and primary share a slot.
	 */
	public final boolean needsPrimary() {
		if ((!this.hasMassStorage() || !this.hasCdromOrIso())
				&& (!this.hasMassStorage() && !this.hasCdromOrIso() || this.hubIndex != this.primaryIndex)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the first slot within slotCount that holds this type, or -1.
	 */
	private int indexOfType(final int typeCode) {
		for (int index = 0; index < this.slotCount; ++index) {
			if (this.channels.get(index) != null
					&& this.channels.get(index).getTypeCode() == typeCode) {
				return index;
			}
		}

		return -1;
	}

    public final VmConfig.Channel findChannel(final int typeCode) {
        for (int index = 0; index < this.slotCount; ++index) {
            final Channel channel;
            if ((channel = this.channels.get(index)) != null && channel.getTypeCode() == typeCode) {
                return channel;
            }
        }
        return null;
    }

	private boolean hasSlotType(final int typeCode) {
		return this.indexOfType(typeCode) != -1;
	}

	public final boolean hasMassStorage() {
		return this.hasSlotType(MediaType.MASS_STORAGE);
	}

	/**
	 * Needs a hub slot and no mass storage yet. For example, with hub = primary = 0 and a CD-ROM
	 * already connected, this returns false.
	 */
	public final boolean canConnectMassStorage() {
		return this.hubIndex >= 0 && !this.hasSlotType(MediaType.MASS_STORAGE)
				&& (this.hubIndex != this.primaryIndex || !this.hasCdromOrIso());
	}

	public final int getHubIndex() {
		return this.hubIndex;
	}

	public final boolean hasCdromOrIso() {
		return this.hasSlotType(MediaType.CDROM) || this.hasSlotType(MediaType.REMOTE_ISO);
	}

	public final boolean canConnectCdrom() {
		return this.primaryIndex >= 0 && !this.hasCdromOrIso()
				&& (this.hubIndex != this.primaryIndex || !this.hasSlotType(MediaType.MASS_STORAGE));
	}

	public final int getPrimaryIndex() {
		return this.primaryIndex;
	}

	public final boolean getSmartCardConnection() {
		return this.hasSlotType(MediaType.SMART_CARD);
	}

	public final boolean canConnectSmartCard() {
		return this.smartCardCandidates.hasSlots() && !this.hasSlotType(MediaType.SMART_CARD);
	}

	/**
	 * chooseSlot honours only the first true avoid flag, in the order mass storage, CD-ROM/ISO,
	 * then audio. For example, with mass storage on hub 2 and candidates sorted [2, 3], it returns
	 * 3.
	 */
	public final int selectSmartCardSlot() {
		// The audio slot counts only while an audio channel exists; otherwise -1 matches no slot.
		return this.smartCardCandidates.chooseSlot(this.hasSlotType(MediaType.MASS_STORAGE),
				this.hasCdromOrIso(), this.hasSlotType(MediaType.AUDIO), this.hubIndex, this.primaryIndex,
				this.hasSlotType(MediaType.AUDIO) ? this.audioSlot : -1);
	}

	public final boolean hasAudio() {
		return this.hasSlotType(MediaType.AUDIO);
	}

	public final boolean canConnectAudio() {
		return this.audioCandidates.hasSlots() && !this.hasSlotType(MediaType.AUDIO);
	}

	public final int selectAudioSlot() {
		// The smart-card slot counts only while a smart-card channel exists.
		return this.audioCandidates.chooseSlot(this.hasSlotType(MediaType.MASS_STORAGE),
				this.hasCdromOrIso(), this.hasSlotType(MediaType.SMART_CARD), this.hubIndex, this.primaryIndex,
				this.hasSlotType(MediaType.SMART_CARD) ? this.smartCardSlot : -1);
	}

	/**
	 * Replaces whatever occupied the slot; index must be below the channel list's size.
	 */
	public final void setChannel(final int index, final String name,
			final int typeCode, final int flags) {
		this.channels.set(index, new Channel(name, typeCode, flags, (byte) 0));
		this.host.refreshConnection();
	}

	public final void setChannel(final int index, final String name,
			final int typeCode) {
		this.setChannel(index, name, typeCode, 0);
	}

	/**
	 * Clears only the first channel of that type. When there is none, the host is not refreshed.
	 */
	public final void disconnect(final int typeCode) {
		int index;
		if ((index = this.indexOfType(typeCode)) != -1) {
			this.channels.set(index, null);
			this.host.refreshConnection();
		}

	}

	public final void clearChannel(final int index) {
		this.channels.set(index, null);
		this.host.refreshConnection();
	}

	/**
	 * A free slot for audio, or -1.
	 */
	public final int findFreeAudioSlot() {
		// Also returns -1 when the only candidate is the slot to avoid.
		return this.canConnectAudio() ? this.selectAudioSlot() : -1;
	}

	/**
	 * A free slot for a smart-card reader, or -1.
	 */
	public final int findFreeSmartCardSlot() {
		return this.canConnectSmartCard() ? this.selectSmartCardSlot() : -1;
	}

	/**
	 * Whether a local CD-ROM drive, ISO image or mass storage device is connected.
	 */
	public final boolean getDriveConnections() {
		// Checks only the CDROM and MASS_STORAGE types; a REMOTE_ISO channel is reported by
		// getRemoteIsoConnection.
		return this.hasSlotType(MediaType.CDROM) || this.hasSlotType(MediaType.MASS_STORAGE);
	}

	public final boolean getRemoteIsoConnection() {
		return this.hasSlotType(MediaType.REMOTE_ISO);
	}

	/**
	 * Set by callers; selectSmartCardSlot reads this value only while an audio channel exists.
	 */
	public final void setAudioSlot(final int value) {
		this.audioSlot = value;
	}

	public final void setSmartCardSlot(final int value) {
		this.smartCardSlot = value;
	}

	public static final class Stage {
		public static final int CAPTURE = 1;
		public static final int PLAYBACK = 2;
		/**
		 * Equals CAPTURE | PLAYBACK (1 | 2 = 3).
		 */
		public static final int PLAYBACK_AND_CAPTURE = 3;
		private static final int[] STAGES = new int[] { 1, 2, 3 };
	}

	public static final class MediaType {
		public static final int CDROM = 1;
		public static final int REMOTE_ISO = 2;
		public static final int MASS_STORAGE = 3;
		public static final int AUDIO = 4;
		public static final int SMART_CARD = 5;
		private static final int[] MODES = new int[] { 1, 2, 3, 4, 5 };

		/**
		 * Returns a copy, so callers cannot change MODES.
		 */
		public static int[] values() {
			return MODES.clone();
		}
	}

	/**
	 * An immutable inner class, so each instance holds a reference to its enclosing VmConfig.
	 */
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
