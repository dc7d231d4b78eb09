package com.cydavik.kxusgui.toolbar.dialog;

import nn.pp.rccore.RcCore;

/**
 * Video settings a session starts with when the port has none stored. Without a legacy
 * compression the device's own default is used.
 */
public final class VideoDefaults
{
	/**
	 * Used only when the port has no stored settings.
	 */
	public static final RcCore.VideoOptimization DEFAULT_VIDEO_OPTIMIZATION = RcCore.VideoOptimization.TEXT;
	public static final RcCore.Compression DEFAULT_COMPRESSION = RcCore.Compression.JPEG_HIGH;
	public static final RcCore.ColorMode DEFAULT_COLOR_MODE = RcCore.ColorMode.COLOR_24BIT;
	/**
	 * Null forces no legacy compression, so the device's own default applies.
	 */
	public static final RcCore.Compression DEFAULT_LEGACY_COMPRESSION = null;
	public static final RcCore.ColorMode DEFAULT_LEGACY_COLOR_MODE = RcCore.ColorMode.COLOR_15BIT;
	public static final RcCore.NoiseFilter DEFAULT_NOISE_FILTER = RcCore.NoiseFilter.LOW;

	private VideoDefaults()
	{
	}
}
