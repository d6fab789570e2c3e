/*
 * Enumerates playback states with integer codes and decodes codes back into constants.
 */
package com.jaltatia.render.common

/**
 * 播放状态
 */
public enum class PlaybackState(public val value: Int) {
    Idle(0),
    Play(1),    // 实时
    Pause(2),
    Skip(3),    // 回放
    Stop(4),
    StopUntilFinish(5); // 回放停止（此时需等待解码buffer空）

    public companion object {
        /**
         * Codes 1 to 5 map to their constants; 0 and any unknown code yield Idle.
         */
        public fun fromValue(value: Int): PlaybackState {
            return when (value) {
                1 -> PlaybackState.Play
                2 -> PlaybackState.Pause
                3 -> PlaybackState.Skip
                4 -> PlaybackState.Stop
                5 -> PlaybackState.StopUntilFinish
                else -> PlaybackState.Idle
            }
        }
    }
}
