/*
 * Enumerates zoom states with integer codes and decodes codes back into constants.
 */
package com.jaltatia.render.common

/**
 * 缩放状态
 */
public enum class ZoomState(public val value: Int) {
    Invalid(-1),
    Idle(0),
    ZoomedGeneral(1),
    ZoomedLeftMost(2),
    ZoomedRightMost(3);

    public companion object {
        /**
         * Codes 0 to 3 map directly; anything else, including -1, returns Invalid.
         */
        public fun fromValue(value: Int): ZoomState {
            return when (value) {
                0 -> ZoomState.Idle
                1 -> ZoomState.ZoomedGeneral
                2 -> ZoomState.ZoomedLeftMost
                3 -> ZoomState.ZoomedRightMost
                else -> ZoomState.Invalid
            }
        }
    }
}
