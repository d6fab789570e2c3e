/*
 * Exposes setters for an enabled flag and an integer level, plus a label getter, and holds no
 * state.
 */
package com.jaltatia.render.common;

public class Settings {
    public void setEnabled(boolean enabled) {
        throw new NullPointerException();
    }

    public void setLevel(int level) {
        throw new NullPointerException();
    }

    public String getLabel() {
        throw new NullPointerException();
    }
}
