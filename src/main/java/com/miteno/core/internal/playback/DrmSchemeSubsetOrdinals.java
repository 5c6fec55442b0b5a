package com.miteno.core.internal.playback;

import com.miteno.api.DrmScheme;

/**
 * Case index per {@link DrmScheme} ordinal for switches over PLAYREADY and CLEARKEY;
 * 0 for schemes without a case.
 */
public abstract class DrmSchemeSubsetOrdinals {
    public static final int[] $SwitchMap$com$miteno$api$DrmScheme;

    static {
        int[] map = new int[DrmScheme.values().length];
        // These indices differ from DrmSchemeOrdinals: PLAYREADY is 1 and CLEARKEY is 2 here, so
        // the two tables are not interchangeable.
        try {
            map[DrmScheme.PLAYREADY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[DrmScheme.CLEARKEY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$miteno$api$DrmScheme = map;
    }
}
