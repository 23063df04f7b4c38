/*
 * Runs the shared playlist-screen checks from PlaylistScreenTest against Audio58061. It supplies
 * the screen class, the expected row titles and the row that holds each kind of track. Row 0 is
 * the asset, row 1 is an episode with nothing to look up, row 2 is the live stream, and the
 * podcast's two episodes follow.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class Audio58061Test extends PlaylistScreenTest {
    /**
     * Expected titles in row order; every test indexes into this list, so each check names the row
     * it opens.
     */
    private static final List<String> TRACKS = Arrays.asList("Test tone", "Second episode", "Loopback radio", "Episode 1", "Episode 2");

    @Override
    Class<? extends PlaylistScreen> screen() {
        return Audio58061.class;
    }

    @Test
    public void opensFromHomeAndShowsTheTracksWithThePodcastsEpisodes() {
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void aTapPlaysTheTrack() {
        assertEquals(TRACKS.get(1), play(1));
    }

    @Test
    public void anAssetsTrackInfoShowsItsTags() {
        // The tags are set before trackInfo opens row 0, so the asset's info shows them; the
        // expected null lines up with shoutcast_text, the fifth id.
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Checks");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertEquals(Arrays.asList(TRACKS.get(0), "Mivorio", "Sound Checks", "2024", null, "A short tone shipped with the app"), trackInfo(0,
                R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void aLiveStreamsTrackInfoShowsTheStreamsFigures() {
        // The expected title is the row's own title, a blank line, then "Loopback Tone", all in
        // one view.
        assertEquals(Arrays.asList(TRACKS.get(2) + "\n\nLoopback Tone", FIGURES, null),
                trackInfo(2, R.id.title_text, R.id.shoutcast_text, R.id.artist_text));
    }

    @Test
    public void aTrackWithNothingToLookUpShowsItsOwnTitleAndDescription() {
        assertEquals(Arrays.asList(TRACKS.get(1), null, null, "An episode to stream"),
                trackInfo(1, R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void aFailedStatusLookupShowsTheStreamsOwnTitleAndDescription() {
        // With the server stopped, the status lookup for row 2 fails and the info falls back to
        // the row's own title and description.
        h.server.stop();
        assertEquals(Arrays.asList(TRACKS.get(2), null, "The station's live stream"),
                trackInfo(2, R.id.title_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void aLookupCutOffByARotationEndsInTheErrorToast() {
        cutOffByARotation(2);
    }
}
