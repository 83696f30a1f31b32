/*
 * Enumerates three file kinds; ordinals follow declaration order from zero.
 */
package com.belravan.afp;

public enum FileType {
    USER_STROKES_DATA,
    USER_AUDIO_DATA,
    LAYOUT_RESOURCE
}
