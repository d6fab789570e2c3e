/*
 * Fish-eye display info whose geometry lives in a native object, built by the constructor from
 * circle and calibration flags, an invalid pixel ratio, a circle center and a radius; finalization
 * frees it.
 */
package com.jaltatia.render.video;

public class TPDisplayInfoFishEye extends AbstractDisplayInfo {
    long nativePointer;

    private native long nativeConstruct(int type, boolean isCircle, boolean isCenterCalibration, float invalidPixelRatio, float circleCenterX, float circleCenterY, float radius);

    private native void nativeFinalize(long pointer);

    private static native int nativeLength();

    public long getNativePointer() {
        return this.nativePointer;
    }

    public int getNativeLength() {
        // The length comes from a static native call, so it is the same for every instance
        // whatever its geometry.
        return nativeLength();
    }

    public TPDisplayInfoFishEye(boolean isCircle, boolean isCenterCalibration, float invalidPixelRatio, float circleCenterX, float circleCenterY, float radius) {
        this.displayType = AbstractDisplayInfo.TPPLAYER_DISPLAY_INFO_TYPE_FISH_EYE;
        this.nativePointer = nativeConstruct(this.displayType, isCircle, isCenterCalibration, invalidPixelRatio, circleCenterX, circleCenterY, radius);
    }

    protected void finalize() throws Throwable {
        nativeFinalize(this.nativePointer);
        super.finalize();
    }
}
