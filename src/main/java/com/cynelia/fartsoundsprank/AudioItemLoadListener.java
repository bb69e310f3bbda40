package com.cynelia.fartsoundsprank;

/*******************************************************************
Passes the result of loading an audio item on to Audio545612.
******************************************************************/

final class AudioItemLoadListener implements ResultCallbacks.LoadListener
{
	final Audio545612 owner;
	final AudioItem item;

	AudioItemLoadListener(Audio545612 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata result)
	{
		this.owner.onLoadFinished(this.item, result);
	}

	@Override
    public final void onError(final String badHtml, final int code)
    {
		// Any other code is dropped, and lastBadHtml keeps its previous value.
		if ( code != -3 && code != -1 )	//only these codes keep the returned text
			return;
        // Keeps the returned text on the owner for later use.
        owner.lastBadHtml = badHtml;
    }
}
