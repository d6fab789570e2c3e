package com.jaltatia.render.video;

import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.SensorRotateType;

public class JNIShaderBuildOption {
    private final long nativePointer;

    private native long nativeConstruct();

    private native void nativeFinalize(long pointer);

    private native void nativeSetOption(long pointer, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, long value, int displayMode, int sensorRotateType, boolean lastFlag);

    public long getNativePointer() {
        return this.nativePointer;
    }

    /**
     * The native object keeps its own defaults; nothing is set from Java.
     */
    public JNIShaderBuildOption() {
        this.nativePointer = nativeConstruct();
    }

    /**
     * Enums cross JNI as their getValue() integers; a null enum throws NullPointerException after
     * the native object already exists.
     */
    public JNIShaderBuildOption(boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, long value, DisplayMode displayMode, SensorRotateType sensorRotateType, boolean lastFlag) {
        this.nativePointer = nativeConstruct();
        nativeSetOption(this.nativePointer, firstFlag, secondFlag, thirdFlag, fourthFlag, value, displayMode.getValue(), sensorRotateType.getValue(), lastFlag);
    }

    /**
     * Always frees; this class never wraps a borrowed pointer.
     */
    protected void finalize() throws Throwable {
        nativeFinalize(this.nativePointer);
        super.finalize();
    }
}
