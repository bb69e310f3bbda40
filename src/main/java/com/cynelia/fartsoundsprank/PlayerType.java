package com.cynelia.fartsoundsprank;

/**
 * The kind of player a soundboard screen works with.
 */
public enum PlayerType {
    STREAM
}
