/*
 * Holds the per-port video and audio options for a target port: video optimization, compression,
 * color mode and level, their legacy counterparts, noise filter, preferred reader, and playback
 * and capture audio settings. The public string constructor turns the names it receives into enum
 * constants through parseEnum and builds both audio formats from sample size, rate and channel
 * counts, while the no-argument constructor leaves every option at an empty default. The name
 * getters and the audio getters map an unset value to an empty string or 0, so callers can read
 * them without null checks.
 */
package com.cydavik.kxusgui.model;

import nn.pp.audiocore.AudioFormat;
import nn.pp.rccore.RcCore;

public final class TargetPortSettings {
	/**
	 * Field defaults mark each option as unset: null for enums, reader and formats, -1 for the
	 * video level, false for the flags and 0 for buffers.
	 */
	private boolean audioAutoConnect = false;
	private RcCore.VideoOptimization videoOptimization = null;
	private RcCore.Compression compression = null;
	private RcCore.ColorMode colorMode = null;
	private int videoLevel = -1;
	private RcCore.Compression legacyCompression = null;
	private RcCore.ColorMode legacyColorMode = null;
	private RcCore.NoiseFilter noiseFilter = null;
	private String preferredReader = null;
	private boolean playbackEnabled = false;
	private AudioFormat playbackFormat = null;
	private int playbackBuffer = 0;
	private boolean captureEnabled = false;
	private AudioFormat captureFormat = null;

	private int captureBuffer;

	/**
	 * Finds the constant whose toString equals value by scanning all constants in declaration
	 * order, the first match winning. A null value, or a name with no match such as one differing
	 * only in letter case, yields null rather than an exception, so an unknown name leaves that
	 * option unset.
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
	 * captureBuffer is left at 0.
	 */
	private TargetPortSettings(final boolean audioAutoConnect, final RcCore.VideoOptimization videoOptimization, final RcCore.Compression compression,
			final RcCore.ColorMode colorMode, final int videoLevel,
			final RcCore.Compression legacyCompression, final RcCore.ColorMode legacyColorMode,
			final RcCore.NoiseFilter noiseFilter, final String preferredReader, final boolean playbackEnabled,
			final AudioFormat playbackFormat,
			final int playbackBuffer,
			boolean captureEnabled,
			final AudioFormat captureFormat) {
		this.audioAutoConnect = false;
		this.videoOptimization = null;
		this.compression = null;
		this.colorMode = null;
		this.videoLevel = -1;
		this.legacyCompression = null;
		this.legacyColorMode = null;
		this.noiseFilter = null;
		this.preferredReader = null;
		this.playbackEnabled = false;
		this.playbackFormat = null;
		this.playbackBuffer = 0;
		this.captureEnabled = false;
		this.captureFormat = null;

		this.captureFormat = null;
	}

	/**
	 * Each enum argument is resolved by parseEnum, so an unknown name sets that option to null.
	 * Both audio formats are always created, even when playback or capture is disabled.
	 */
	public TargetPortSettings(final boolean audioAutoConnect, final String videoOptimization, final String compression,
			final String colorMode, final int videoLevel,
			final String legacyCompression, final String legacyColorMode,
			final String noiseFilter, final String preferredReader,
			final boolean playbackEnabled,
			final int playbackSampleSizeInBits,
			final int playbackSampleRate,
			final int playbackChannels,
			final int playbackBuffer,

			final boolean captureEnabled,
			final int captureSampleSizeInBits,
			final int captureSampleRate,
			final int captureChannels,
			final int captureBuffer) {
		this.audioAutoConnect = audioAutoConnect;
		this.videoOptimization = parseEnum(RcCore.VideoOptimization.class, videoOptimization);
		this.compression = parseEnum(RcCore.Compression.class, compression);
		this.colorMode = parseEnum(RcCore.ColorMode.class, colorMode);
		this.videoLevel = videoLevel;
		this.legacyCompression = parseEnum(RcCore.Compression.class, legacyCompression);
		this.legacyColorMode = parseEnum(RcCore.ColorMode.class, legacyColorMode);
		this.noiseFilter = parseEnum(RcCore.NoiseFilter.class, noiseFilter);
		this.preferredReader = preferredReader;
		this.playbackEnabled = playbackEnabled;
		// AudioFormat receives the rate first, then the sample size, then the channels, an order
		// different from these parameters; keep the two in step when changing either side.
		this.playbackFormat = new AudioFormat(playbackSampleRate, playbackSampleSizeInBits, playbackChannels);
		this.playbackBuffer = playbackBuffer;

		// Capture settings are filled the same way as playback, including the AudioFormat argument
		// order.
		this.captureEnabled = captureEnabled;
		this.captureFormat = new AudioFormat(captureSampleRate, captureSampleSizeInBits, captureChannels);
		this.captureBuffer = captureBuffer;
	}

	/**
	 * Delegates to the private constructor, so every field ends up at its default and the playback
	 * and capture formats are null.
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

	public final boolean isAudioAutoConnect() {
		return audioAutoConnect;
	}
	public final void setAudioAutoConnect(final boolean audioAutoConnect) {
		this.audioAutoConnect = audioAutoConnect;
	}
	public final RcCore.VideoOptimization getVideoOptimization() {
		return videoOptimization;
	}
	/**
	 * Returns the constant's toString, the same text parseEnum matches on, so a name read here and
	 * passed back to the string constructor finds a constant with the same text; null maps to an
	 * empty string.
	 */
	public final String getVideoOptimizationName() {
		String videoOptimizationName = "";

		if (videoOptimization != null) {
			videoOptimizationName = videoOptimization.toString();
		}

		return videoOptimizationName;
	}
	public final void setVideoOptimization(final RcCore.VideoOptimization videoOptimization) {
		this.videoOptimization = videoOptimization;
	}
	public final RcCore.Compression getCompression() {
		return compression;
	}
	public final String getCompressionName() {
		String compressionName = "";
		if (compression != null) {
			compressionName = compression.toString();
		}
		return compressionName;
	}
	public final void setCompression(final RcCore.Compression compression) {
		this.compression = compression;
	}
	public final RcCore.ColorMode getColorMode() {
		return colorMode;
	}
	public final String getColorModeName() {
		String colorModeName = "";

		if (colorMode != null) {
			colorModeName = colorMode.toString();
		}

		return colorModeName;
	}
	public final void setColorMode(final RcCore.ColorMode colorMode) {
		this.colorMode = colorMode;
	}
	/**
	 * Stored unchecked; it is -1 after the no-argument constructor.
	 */
	public final int getVideoLevel() {
		return videoLevel;
	}
	public final void setVideoLevel(final int videoLevel) {
		this.videoLevel = videoLevel;
	}
	public final RcCore.Compression getLegacyCompression() {
		return legacyCompression;
	}
	/**
	 * The local variable shadows the field, hence the explicit this in the null check and the
	 * assignment.
	 */
	public final String getLegacyCompressionName() {
		String legacyCompression = "";
		if (this.legacyCompression != null) {
			legacyCompression = this.legacyCompression.toString();
		}
		return legacyCompression;
	}
	public final void setLegacyCompression(final RcCore.Compression legacyCompression) {
		this.legacyCompression = legacyCompression;
	}
	public final RcCore.ColorMode getLegacyColorMode() {
		return legacyColorMode;
	}
	public final String getLegacyColorModeName() {
		String legacyColorModeName = "";
		if (legacyColorMode != null) {
			legacyColorModeName = legacyColorMode.toString();
		}
		return legacyColorModeName;
	}
	public final void setLegacyColorMode(final RcCore.ColorMode legacyColorMode) {
		this.legacyColorMode = legacyColorMode;
	}

	public final RcCore.NoiseFilter getNoiseFilter() {
		return noiseFilter;
	}
	public final String getNoiseFilterName() {
		String noiseFilterName = "";
		if (noiseFilter != null) {
			noiseFilterName = noiseFilter.toString();
		}
		return noiseFilterName;
	}
	public final void setNoiseFilter(final RcCore.NoiseFilter noiseFilter) {
		this.noiseFilter = noiseFilter;
	}
	/**
	 * The preferred reader getter also maps null to an empty string.
	 */
	public final String getPreferredReader() {
		String preferredReader = "";
		if (this.preferredReader != null) {
			preferredReader = this.preferredReader;
		}
		return preferredReader;
	}
	public final void setPreferredReader(final String preferredReader) {
		this.preferredReader = preferredReader;
	}
	public final boolean isPlaybackEnabled() {
		return playbackEnabled;
	}
	public final void setPlaybackEnabled(final boolean playbackEnabled) {
		this.playbackEnabled = playbackEnabled;
	}
	/**
	 * May be null after the no-argument constructor; the string constructor always sets it.
	 */
	public final AudioFormat getPlaybackFormat() {
		return playbackFormat;
	}

	/**
	 * Reads the rate from playbackFormat and narrows it to int with the cast; with no format, as
	 * after the no-argument constructor, the result is 0.
	 */
	public final int getPlaybackSampleRate() {
		int sampleRate = 0;
		if (playbackFormat != null) {
			sampleRate = (int)playbackFormat.getSampleRate();
		}
		return sampleRate;
	}

	public final int getPlaybackSampleSizeInBits() {
		int sampleSizeInBits = 0;
		if (playbackFormat != null) {
			sampleSizeInBits = playbackFormat.getSampleSizeInBits();
		}
		return sampleSizeInBits;
	}

	public final int getPlaybackChannels() {
		int channels = 0;
		if (playbackFormat != null) {
			channels = playbackFormat.getChannels();
		}
		return channels;
	}

	/**
	 * Replaces the whole format; the sample rate, size and channel getters read from it, so
	 * passing null makes them all return 0.
	 */
	public final void setPlaybackFormat(final AudioFormat playbackFormat) {
		this.playbackFormat = playbackFormat;
	}
	/**
	 * Buffer values are stored as given; no range is checked here.
	 */
	public final int getPlaybackBuffer() {
		return playbackBuffer;
	}
	public final void setPlaybackBuffer(final int playbackBuffer) {
		this.playbackBuffer = playbackBuffer;
	}
	public final boolean isCaptureEnabled() {
		return captureEnabled;
	}
	public final void setCaptureEnabled(final boolean captureEnabled) {
		this.captureEnabled = captureEnabled;
	}
	public final AudioFormat getCaptureFormat() {
		return captureFormat;
	}

	/**
	 * Same pattern as the playback getters: 0 when captureFormat is null, and the rate is narrowed
	 * to int by the cast.
	 */
	public final int getCaptureSampleRate() {
		int sampleRate = 0;
		if (captureFormat != null) {
			sampleRate = (int)captureFormat.getSampleRate();
		}
		return sampleRate;
	}

	public final int getCaptureSampleSizeInBits() {
		int sampleSizeInBits = 0;
		if (captureFormat != null) {
			sampleSizeInBits = captureFormat.getSampleSizeInBits();
		}
		return sampleSizeInBits;
	}

	public final int getCaptureChannels() {
		int channels = 0;
		if (captureFormat != null) {
			channels = captureFormat.getChannels();
		}
		return channels;
	}

	public final void setCaptureFormat(final AudioFormat captureFormat) {
		this.captureFormat = captureFormat;
	}
	public final int getCaptureBuffer() {
		return captureBuffer;
	}
	public final void setCaptureBuffer(final int captureBuffer) {
		this.captureBuffer = captureBuffer;
	}

}
