/*
 * Base for display info with a native pointer and length, typed as normal (0) or fish-eye (1).
 */
package com.jaltatia.render.video;

public abstract class AbstractDisplayInfo {
    public static final int TPPLAYER_DISPLAY_INFO_TYPE_FISH_EYE = 1;
    public static final int TPPLAYER_DISPLAY_INFO_TYPE_NORMAL = 0;
    protected int displayType;

    public abstract long getNativePointer();

    public abstract int getNativeLength();
}
