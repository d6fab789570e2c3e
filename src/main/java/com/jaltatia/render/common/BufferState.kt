/*
 * Enumerates buffer fill levels, each paired with an integer code.
 */
package com.jaltatia.render.common

/**
 * 缓冲状态
 */
public enum class BufferState(public val value: Int) {
    None(-1),
    Shortage(0),
    Normal(1),
    Overflow(2)
}
