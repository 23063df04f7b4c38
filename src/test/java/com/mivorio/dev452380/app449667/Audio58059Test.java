/*
 * Runs the shared playlist-screen checks against Audio58059, which screen() returns. Each test
 * states this playlist's rows, titles and tag values. The live stream is the first row here, so
 * the live-figures and rotation checks use row 0.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;

import java.util.Arrays;

public class Audio58059Test extends PlaylistScreenTest {

    @Override
    Class<? extends PlaylistScreen> screen() {
        return Audio58059.class;
    }

    @Test
    public void showsThePlaylistWithThePodcastsEpisodes() {
        assertEquals(Arrays.asList("Loopback FM", "Reference tone", "Guest track", "Episode 1", "Episode 2"), h.rows());
        // Row 3, the first episode, must offer exactly one context item, "Track info".
        assertEquals(Arrays.asList("Track info"), h.contextMenu(3));
    }

    @Test
    public void tapPlaysTheTrackThroughTheService() {
        assertEquals("Episode 1", play(3));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Checks");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        // Artist is expected to be null because only the album and year tags were registered
        // before the lookup.
        assertEquals(Arrays.asList("Reference tone", null, "Sound Checks", "2023", "A tone to set the volume by"),
                trackInfo(1, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsFigures() {
        assertEquals(Arrays.asList("Loopback FM\n\nLoopback Tone", FIGURES), trackInfo(0, R.id.title_text, R.id.shoutcast_text));
    }

    @Test
    public void trackWithNothingToLookUpShowsItsOwnTitleAndDescription() {
        // The stream-status field stays null for a track with nothing to look up. The title and
        // description come from the track itself.
        assertEquals(Arrays.asList("Guest track", null, "A track from a guest"),
                trackInfo(2, R.id.title_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void lookupCutOffByARotationEndsInTheErrorToast() {
        cutOffByARotation(0);
    }

    @Test
    public void theSavedPlaylistIsLoadedOnTheNextStartAtThePlayingTrack() {
        savedOnStopAndLoadedAtThePlayingTrack(3, Audio58059_PlaylistManager.getActionPrefix(), Audio58059_PlaylistManager.class);
    }
}
