package com.cynelia.fartsoundsprank;

/** The timer that would blink a screen's elapsed time; no screen starts it, so it keeps no tick. */
final class BlinkTimer {

	BlinkTimer(Runnable tick) {
	}
}
