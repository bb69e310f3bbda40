package com.cynelia.fartsoundsprank;

/** Holds the tick that blinks a screen's elapsed time; no screen starts it. */
final class BlinkTimer {

	final Runnable tick;

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}
}
