/*
 * Runs the shared playlist-screen checks against Audio58055, because screen() returns that class.
 * Each test here only states the rows, titles and tag values this screen's playlist is expected to
 * produce. The inherited harness h and the helpers play, tag, trackInfo and the rotation and save
 * checks do the driving.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;

import java.util.Arrays;

public class Audio58055Test extends PlaylistScreenTest {

    @Override
    Class<? extends PlaylistScreen> screen() {
        return Audio58055.class;
    }

    @Test
    public void showsThePlaylistWithThePodcastsEpisodes() {
        // Row 1's context menu must offer exactly one item, "Track info". The list comparison
        // fails if any other item appears.
        assertEquals(Arrays.asList("Check tone", "Bonus track", "Night radio", "Episode 1", "Episode 2"), h.rows());
        assertEquals(Arrays.asList("Track info"), h.contextMenu(1));
    }

    @Test
    public void tapPlaysTheTrackThroughTheService() {
        assertEquals("Bonus track", play(1));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsWithItsGenre() {
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        tag(MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tones");
        // The album is expected to be null because only the artist and genre tags are registered
        // before the lookup.
        assertEquals(Arrays.asList("Check tone", "Mivorio", "Test tones", null),
                trackInfo(0, R.id.title_text, R.id.artist_text, R.id.genre_text, R.id.album_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsFigures() {
        assertEquals(Arrays.asList("Night radio\n\nLoopback Tone", FIGURES), trackInfo(2, R.id.title_text, R.id.shoutcast_text));
    }

    @Test
    public void trackWithNothingToLookUpShowsItsOwnTitleAndDescription() {
        assertEquals(Arrays.asList("Bonus track", "An extra track from the web", null),
                trackInfo(1, R.id.title_text, R.id.description_text, R.id.shoutcast_text));
    }

    @Test
    public void lookupCutOffByARotationEndsInTheErrorToast() {
        cutOffByARotation(2);
    }

    @Test
    public void theSavedPlaylistIsLoadedOnTheNextStartAtThePlayingTrack() {
        savedOnStopAndLoadedAtThePlayingTrack(1, Audio58055_PlaylistManager.getActionPrefix(), Audio58055_PlaylistManager.class);
    }
}
