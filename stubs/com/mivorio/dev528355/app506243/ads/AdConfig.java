package com.mivorio.dev528355.app506243.ads;

/**
 * Stand-in for the ad network's banner settings, which are not rebuilt. Only the default exists.
 */
public final class AdConfig {
    public static final AdConfig DEFAULT = new AdConfig();

    private AdConfig() {
    }
}
