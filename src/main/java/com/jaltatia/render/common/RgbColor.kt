/*
 * Declares a class constructed from three Float values.
 */
package com.jaltatia.render.common

public class RgbColor(r: Float, g: Float, b: Float)
