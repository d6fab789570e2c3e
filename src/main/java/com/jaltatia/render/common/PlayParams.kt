package com.jaltatia.render.common

/**
 * native层传过来的触摸参数
 * touchType: 0 single touch, 1 double touch, 2 double click.
 */
public class PlayParams(
    public val touchType: Int,
    public val action: Int,
    public val x: Int,
    public val y: Int,
    public val x2: Int,
    public val y2: Int,
    public val zoomFinalType: Int,
    public val time: Long
)
