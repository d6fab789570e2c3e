/*
 * Holds two boolean flags that can be overwritten from another pair, reporting whether anything
 * changed.
 */
package com.jaltatia.render.common;

public class FlagPair {
    public boolean primary;
    public boolean secondary;

    public FlagPair() {
        this.primary = false;
        this.secondary = false;
    }

    public FlagPair(boolean primaryValue, boolean secondaryValue) {
        this.primary = primaryValue;
        this.secondary = secondaryValue;
    }

    public boolean updateFrom(FlagPair source) {
        // Checked before copying, so true means at least one flag actually differed.
        boolean changed = this.primary != source.primary || this.secondary != source.secondary;
        this.primary = source.primary;
        this.secondary = source.secondary;
        return changed;
    }
}
