/*
 * Enumerates final zoom targets with integer codes 0 to 3 and offers no code-to-constant lookup.
 */
package com.jaltatia.render.common

public enum class ZoomFinalType(public val value: Int) {
    /**
     * 保持和上一次一样（如果是首次那么是0）
     * 0
     */
    Default(0),

    /**
     * 最大放大
     * 1
     */
    MaxMagnification(1),

    /**
     * 上下占满
     * 2
     */
    VerticalFull(2),

    /**
     * 左右占满
     * 3
     */
    HorizontalFull(3)
}
