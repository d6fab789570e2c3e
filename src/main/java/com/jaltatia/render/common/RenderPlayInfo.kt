package com.jaltatia.render.common

/**
 * render传过来的播放信息
 */
public class RenderPlayInfo(
    public val videoPlayPTS: Long,
    public val audioPlayPTS: Long,
    public val videoTimeScale: Int,
    public val audioTimeScale: Int,
    public val audioBufferDuration: Long
)
