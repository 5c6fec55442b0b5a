package com.miteno.core.internal.playback;

import com.miteno.api.DrmScheme;

/**
 * Case index per {@link DrmScheme} ordinal for switches over WIDEVINE, PLAYREADY and CLEARKEY;
 * 0 for schemes without a case.
 */
public abstract class DrmSchemeOrdinals {
    public static final int[] $SwitchMap$com$miteno$api$DrmScheme;

    static {
        int[] map = new int[DrmScheme.values().length];
        // Catching NoSuchFieldError lets class initialization succeed when a constant is absent at
        // run time. That scheme then keeps index 0 and falls to the default case.
        try {
            map[DrmScheme.WIDEVINE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[DrmScheme.PLAYREADY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[DrmScheme.CLEARKEY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$miteno$api$DrmScheme = map;
    }
}
