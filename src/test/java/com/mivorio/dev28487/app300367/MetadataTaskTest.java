/*
 * Runs MetadataTask on an empty temporary file whose descriptor the retriever shadow maps to
 * preset tags, then checks the TrackMetadata handed to the callback. The second half shows that
 * the callback is skipped when the task is cancelled before the main looper delivers its result.
 */
package com.mivorio.dev28487.app300367;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    @Test
    public void handsTagsToCallbackUnlessCancelled() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The shadow looks metadata up by data source, so the source is built from afd's own
        // descriptor, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        TrackMetadata[] received = new TrackMetadata[1];
        MetadataTask task = new MetadataTask(metadata -> received[0] = metadata);
        task.execute(new AssetFileDescriptor[] { afd });
        // get waits for the background part only; the callback runs once the main looper is idled
        // below.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // No artist tag: the album artist stands in.
        assertEquals("The Band", received[0].getArtist());
        assertEquals("Live", received[0].getAlbum());
        assertEquals("1999", received[0].getYear());

        received[0] = null;
        DownloadTask cancelled = new MetadataTask(metadata -> received[0] = metadata);
        ((MetadataTask) cancelled).execute(new AssetFileDescriptor[] { afd });
        ((MetadataTask) cancelled).get();
        // The background work has already finished but its result has not been delivered yet;
        // cancelling now must keep the callback from running when the looper is idled.
        cancelled.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received[0]);
    }
}
