package com.cydavik.kxusgui.model;

import nn.pp.audiocore.AudioFormat;
import nn.pp.rccore.RcCore;

/**
 * Per port profile and audio settings. The enum fields stay null whenever their value is not set
 * or not recognised.
 */
public final class TargetPortSettings {
	private boolean enabled = false;
	private RcCore.VideoOptimization mode = null;
	private RcCore.Compression depth = null;
	private RcCore.ColorMode compression = null;
	private int priority = -1;
	private RcCore.Compression secondaryDepth = null;
	private RcCore.ColorMode secondaryCompression = null;
	private RcCore.NoiseFilter protocol = null;
	private String label = null;
	private boolean active = false;
	private AudioFormat primaryFormat = null;
	private int primaryFormatIndex = 0;
	private boolean secondaryEnabled = false;
	private AudioFormat secondaryFormat = null;

	private int secondaryFormatIndex;

	/**
	 * Returns the constant whose toString equals value. Returns null for a null value or for text
	 * that matches no constant, and never throws.
	 */
	private static <T extends Enum<?>> T parseEnum(final Class<T> clazz, final String value) {
		for (final T e : clazz.getEnumConstants()) {
			if (e.toString().equals(value)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * This constructor ignores every argument and resets all fields to their empty defaults.
	 * secondaryFormatIndex is left at 0.
	 */
	private TargetPortSettings(final boolean enabled, final RcCore.VideoOptimization mode, final RcCore.Compression depth,
			final RcCore.ColorMode compression, final int priority,
			final RcCore.Compression secondaryDepth, final RcCore.ColorMode secondaryCompression,
			final RcCore.NoiseFilter protocol, final String label, final boolean active,
			final AudioFormat primaryFormat,
			final int primaryFormatIndex,
			boolean secondaryEnabled,
			final AudioFormat secondaryFormat) {
		this.enabled = false;
		this.mode = null;
		this.depth = null;
		this.compression = null;
		this.priority = -1;
		this.secondaryDepth = null;
		this.secondaryCompression = null;
		this.protocol = null;
		this.label = null;
		this.active = false;
		this.primaryFormat = null;
		this.primaryFormatIndex = 0;
		this.secondaryEnabled = false;
		this.secondaryFormat = null;

		this.secondaryFormat = null;
	}

	public TargetPortSettings(final boolean enabled, final String mode, final String depth,
			final String compression, final int priority,
			final String secondaryDepth, final String secondaryCompression,
			final String protocol, final String label,
			final boolean active,
			final int primarySampleSizeInBits,
			final int primarySampleRate,
			final int primaryChannels,
			final int primaryFormatIndex,

			final boolean secondaryEnabled,
			final int secondarySampleSizeInBits,
			final int secondarySampleRate,
			final int secondaryChannels,
			final int secondaryFormatIndex) {
		this.enabled = enabled;
		// A profile string that is unknown here leaves the field null instead of failing.
		this.mode = parseEnum(RcCore.VideoOptimization.class, mode);
		this.depth = parseEnum(RcCore.Compression.class, depth);
		this.compression = parseEnum(RcCore.ColorMode.class, compression);
		this.priority = priority;
		this.secondaryDepth = parseEnum(RcCore.Compression.class, secondaryDepth);
		this.secondaryCompression = parseEnum(RcCore.ColorMode.class, secondaryCompression);
		this.protocol = parseEnum(RcCore.NoiseFilter.class, protocol);
		this.label = label;
		this.active = active;
		// The argument order here is rate, size, channels, which differs from the order of this
		// constructor's parameters.
		this.primaryFormat = new AudioFormat(primarySampleRate, primarySampleSizeInBits, primaryChannels);
		this.primaryFormatIndex = primaryFormatIndex;

		this.secondaryEnabled = secondaryEnabled;
		this.secondaryFormat = new AudioFormat(secondarySampleRate, secondarySampleSizeInBits, secondaryChannels);
		this.secondaryFormatIndex = secondaryFormatIndex;
	}

	/**
	 * Delegates to the private constructor, so every field ends up at its default and the primary
	 * and secondary formats are null.
	 */
	public TargetPortSettings() {
		this(
			false, null, null,
			null, -1,
			null, null,
			null, null,
			false,
			null,
			0,
			false,
			null);
	}

	public final boolean isEnabled() {
		return enabled;
	}
	public final void setAudioAutoConnect(final boolean enabled) {
		this.enabled = enabled;
	}
	public final RcCore.VideoOptimization getVideoOptimization() {
		return mode;
	}
	/**
	 * The Name getters return an empty string, never null, when the value is unset. They do the
	 * same when the value was unrecognised at parse time.
	 */
	public final String getModeName() {
		String modeName = "";

		if (mode != null) {
			modeName = mode.toString();
		}

		return modeName;
	}
	public final void setVideoOptimization(final RcCore.VideoOptimization mode) {
		this.mode = mode;
	}
	public final RcCore.Compression getCompression() {
		return depth;
	}
	public final String getDepthName() {
		String depthName = "";
		if (depth != null) {
			depthName = depth.toString();
		}
		return depthName;
	}
	public final void setCompression(final RcCore.Compression depth) {
		this.depth = depth;
	}
	public final RcCore.ColorMode getColorMode() {
		return compression;
	}
	public final String getCompressionName() {
		String compressionName = "";

		if (compression != null) {
			compressionName = compression.toString();
		}

		return compressionName;
	}
	public final void setColorMode(final RcCore.ColorMode compression) {
		this.compression = compression;
	}
	public final int getPriority() {
		return priority;
	}
	public final void setVideoLevel(final int priority) {
		this.priority = priority;
	}
	public final RcCore.Compression getLegacyCompression() {
		return secondaryDepth;
	}
	public final String getSecondaryDepthName() {
		String secondaryDepth = "";
		if (this.secondaryDepth != null) {
			secondaryDepth = this.secondaryDepth.toString();
		}
		return secondaryDepth;
	}
	public final void setLegacyCompression(final RcCore.Compression secondaryDepth) {
		this.secondaryDepth = secondaryDepth;
	}
	public final RcCore.ColorMode getLegacyColorMode() {
		return secondaryCompression;
	}
	public final String getSecondaryCompressionName() {
		String secondaryCompressionName = "";
		if (secondaryCompression != null) {
			secondaryCompressionName = secondaryCompression.toString();
		}
		return secondaryCompressionName;
	}
	public final void setLegacyColorMode(final RcCore.ColorMode secondaryCompression) {
		this.secondaryCompression = secondaryCompression;
	}

	public final RcCore.NoiseFilter getNoiseFilter() {
		return protocol;
	}
	public final String getProtocolName() {
		String protocolName = "";
		if (protocol != null) {
			protocolName = protocol.toString();
		}
		return protocolName;
	}
	public final void setNoiseFilter(final RcCore.NoiseFilter protocol) {
		this.protocol = protocol;
	}
	/**
	 * The label getter also maps null to an empty string.
	 */
	public final String getLabel() {
		String label = "";
		if (this.label != null) {
			label = this.label;
		}
		return label;
	}
	public final void setAutoMountImage(final String label) {
		this.label = label;
	}
	public final boolean isPlaybackEnabled() {
		return active;
	}
	public final void setPlaybackEnabled(final boolean active) {
		this.active = active;
	}
	public final AudioFormat getPlaybackFormat() {
		return primaryFormat;
	}

	/**
	 * Returns 0 when no format is set. The float sample rate is truncated to an int.
	 */
	public final int getPrimarySampleRate() {
		int sampleRate = 0;
		if (primaryFormat != null) {
			sampleRate = (int)primaryFormat.getSampleRate();
		}
		return sampleRate;
	}

	public final int getPrimarySampleSizeInBits() {
		int sampleSizeInBits = 0;
		if (primaryFormat != null) {
			sampleSizeInBits = primaryFormat.getSampleSizeInBits();
		}
		return sampleSizeInBits;
	}

	public final int getPrimaryChannels() {
		int channels = 0;
		if (primaryFormat != null) {
			channels = primaryFormat.getChannels();
		}
		return channels;
	}

	public final void setPlaybackFormat(final AudioFormat primaryFormat) {
		this.primaryFormat = primaryFormat;
	}
	public final int getPrimaryFormatIndex() {
		return primaryFormatIndex;
	}
	public final void setPlaybackBuffer(final int primaryFormatIndex) {
		this.primaryFormatIndex = primaryFormatIndex;
	}
	public final boolean isCaptureEnabled() {
		return secondaryEnabled;
	}
	public final void setCaptureEnabled(final boolean secondaryEnabled) {
		this.secondaryEnabled = secondaryEnabled;
	}
	public final AudioFormat getCaptureFormat() {
		return secondaryFormat;
	}

	public final int getSecondarySampleRate() {
		int sampleRate = 0;
		if (secondaryFormat != null) {
			sampleRate = (int)secondaryFormat.getSampleRate();
		}
		return sampleRate;
	}

	public final int getSecondarySampleSizeInBits() {
		int sampleSizeInBits = 0;
		if (secondaryFormat != null) {
			sampleSizeInBits = secondaryFormat.getSampleSizeInBits();
		}
		return sampleSizeInBits;
	}

	public final int getSecondaryChannels() {
		int channels = 0;
		if (secondaryFormat != null) {
			channels = secondaryFormat.getChannels();
		}
		return channels;
	}

	public final void setCaptureFormat(final AudioFormat secondaryFormat) {
		this.secondaryFormat = secondaryFormat;
	}
	public final int getSecondaryFormatIndex() {
		return secondaryFormatIndex;
	}
	public final void setCaptureBuffer(final int secondaryFormatIndex) {
		this.secondaryFormatIndex = secondaryFormatIndex;
	}

}
