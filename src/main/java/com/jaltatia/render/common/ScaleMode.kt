/*
 * Enumerates three scale modes identified by integer codes 0 through 2.
 */
package com.jaltatia.render.common

/**
 * 视图在无变形显示时的缩放方式
 * 0：非等比例缩放；1：长边缩放，另一边黑边；2：短边缩放另一边裁剪
 * **/
public enum class ScaleMode(public val value: Int) {
    Fill(0),
    AspectFit(1),
    FillCrop(2)
}
