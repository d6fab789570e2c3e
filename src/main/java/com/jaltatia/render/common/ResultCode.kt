/*
 * Enumerates operation outcomes: success is zero and the other codes are negative.
 */
package com.jaltatia.render.common

/**
 * 结果码
 */
public enum class ResultCode(public val value: Int) {
    OK(0),
    Fail(-1),
    Wait(-2)
}
