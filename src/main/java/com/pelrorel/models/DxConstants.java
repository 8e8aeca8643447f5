package com.pelrorel.models;

/**
 * Shared timing and logging switches; the two periods use different units.
 */
public class DxConstants {
	/** Debug logging of the SDK. */
	public static final boolean DBG = true;
	/** How often the heartbeat alarm checks, in milliseconds. */
	public static final int CURRENT_PEROID = 60 * 60 * 1000;
	/** How long to wait before fetching the push message again without a network, in hours. */
	public static final float DELAY_CURRENT = 1f;
}
