package com.cynelia.fartsoundsprank;

/**
 * The player as the soundboard screens bind it, with the action
 * "com.cynelia.fartsoundsprank.soundboard.action.START": they cast what its binder holds to
 * AudioService and send their start intents to its class.
 */
public class SoundboardService extends AudioService {
}
