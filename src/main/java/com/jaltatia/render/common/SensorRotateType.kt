/*
 * Enumerates sensor rotations whose codes count quarter turns, for example Type270 is 3.
 */
package com.jaltatia.render.common

/**
 * 传感器旋转方向
 */
public enum class SensorRotateType(public val value: Int) {
    Type0(0),
    Type90(1),
    Type180(2),
    Type270(3)
}
