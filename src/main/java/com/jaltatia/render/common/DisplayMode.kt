/*
 * Enumerates display modes with integer codes, and its companion maps a code back to the matching
 * constant.
 */
package com.jaltatia.render.common

/**
 * 显示模式
 */
public enum class DisplayMode(public val value: Int) {
    /// 无效值
    Invalid(-1),
    /// 原始显示
    Origin(0),
    /// 可选通道，全景模式
    Fisheye360D(1),
    /// 可选通道
    Fisheye180D(2),
    /// 桶形
    FisheyeCylinder(3),
    /// 圆柱面
    FisheyeLongitude(4),
    /// 畸变矫正
    FisheyeCalib(5),
    /// 2+1顶部窗口
    FisheyeWinPlaneTopQuad(6),
    /// 2+1顶视
    FisheyeWinPlaneTop(7),
    /// 2+1天际线
    FisheyeWinPlaneWall(8),
    /// 水平全景
    FisheyeWinLatitude(9),
    /// 原始平铺
    OriginSplit(10);

    public companion object {
        /**
         * Converts an integer code to a mode; any code outside 0..10, including -1, falls to the
         * else branch and yields Invalid. It overloads the enum's built-in valueOf(String) by
         * parameter type, so both lookups coexist.
         */
        public fun valueOf(value: Int): DisplayMode {
            return when (value) {
                0 -> Origin
                1 -> Fisheye360D
                2 -> Fisheye180D
                3 -> FisheyeCylinder
                4 -> FisheyeLongitude
                5 -> FisheyeCalib
                6 -> FisheyeWinPlaneTopQuad
                7 -> FisheyeWinPlaneTop
                8 -> FisheyeWinPlaneWall
                9 -> FisheyeWinLatitude
                10 -> OriginSplit
                else -> Invalid
            }
        }
    }
}
