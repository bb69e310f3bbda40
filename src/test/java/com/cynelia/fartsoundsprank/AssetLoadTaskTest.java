package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetLoadTaskTest {

	@Test
	public void readsArtistAlbumAndYearOfTheAssetAndBlanksAMissingTag() throws Exception {
		AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio545598/fart1.ogg");
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		final List<TrackInfo> results = new ArrayList<>();

		AssetLoadTask task = new AssetLoadTask(new TrackDetailsListener() {
			@Override
			public void onTrackDetails(TrackInfo info) {
				results.add(info);
			}
		});
		task.execute(descriptor);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, results.size());
		assertEquals(Arrays.asList("The Band", "", "2019"), Arrays.asList(results.get(0).artist, results.get(0).album, results.get(0).year));
	}
}
