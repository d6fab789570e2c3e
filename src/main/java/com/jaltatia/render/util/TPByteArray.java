/*
 * Minimal contract for a byte array that reports only its size.
 */
package com.jaltatia.render.util;

public interface TPByteArray {
    int size();
}
