/*
 * Owns a native shader build option object; the full constructor creates it and pushes the flip
 * flags, hazerm, dewarping, a dewarp parameter address, display mode, sensor rotation and a
 * privacy flag into it in one native call.
 */
package com.jaltatia.render.video;

import com.jaltatia.render.common.DisplayMode;
import com.jaltatia.render.common.SensorRotateType;

public class JNIShaderBuildOption {
    private final long nativePointer;

    private native long nativeConstruct();

    private native void nativeFinalize(long pointer);

    private native void nativeSetOption(long pointer, boolean horizontalFlip, boolean verticalFlip, boolean hazerm, boolean dewarping, long dewarpParamsAddress, int displayMode, int sensorRotateType, boolean privacy);

    public long getNativePointer() {
        return this.nativePointer;
    }

    public JNIShaderBuildOption() {
        this.nativePointer = nativeConstruct();
    }

    public JNIShaderBuildOption(boolean horizontalFlip, boolean verticalFlip, boolean hazerm, boolean dewarping, long dewarpParamsAddress, DisplayMode displayMode, SensorRotateType sensorRotateType, boolean privacy) {
        this.nativePointer = nativeConstruct();
        // Enums cross as their getValue() integers, and a null displayMode or sensorRotateType
        // throws NullPointerException after the native object has already been constructed.
        nativeSetOption(this.nativePointer, horizontalFlip, verticalFlip, hazerm, dewarping, dewarpParamsAddress, displayMode.getValue(), sensorRotateType.getValue(), privacy);
    }

    protected void finalize() throws Throwable {
        nativeFinalize(this.nativePointer);
        super.finalize();
    }
}
