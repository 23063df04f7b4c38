/*
 * Runs the shared playlist-screen checks from PlaylistScreenTest against Audio58062. The kinds of
 * track sit in a different order from Audio58061: row 0 is the live stream, row 1 the asset and
 * row 2 the episode with nothing to look up, with the podcast's two episodes after them. The same
 * checks therefore run against different indices.
 */
package com.mivorio.dev452380.app449667;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class Audio58062Test extends PlaylistScreenTest {
    /**
     * Expected titles in row order; the indices passed to play and trackInfo below refer to this
     * list.
     */
    private static final List<String> TRACKS = Arrays.asList("Radio on loopback", "Reference tone", "First episode", "Episode 1", "Episode 2");

    @Override
    Class<? extends PlaylistScreen> screen() {
        return Audio58062.class;
    }

    @Test
    public void opensFromHomeAndShowsTheTracksWithThePodcastsEpisodes() {
        assertEquals(TRACKS, h.rows());
    }

    @Test
    public void aTapPlaysTheTrack() {
        assertEquals(TRACKS.get(2), play(2));
    }

    @Test
    public void anAssetsTrackInfoShowsItsTags() {
        // The tags are set before trackInfo opens row 1, the asset row, so its info shows them;
        // the null lines up with shoutcast_text.
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sound Checks");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertEquals(Arrays.asList(TRACKS.get(1), "Mivorio", "Sound Checks", "2024", null, "A tone to check the speakers"), trackInfo(1,
                R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void aLiveStreamsTrackInfoShowsTheStreamsFigures() {
        // The live stream's expected title is its row title, a blank line, then "Loopback Tone",
        // with the artist view expected to be null.
        assertEquals(Arrays.asList(TRACKS.get(0) + "\n\nLoopback Tone", FIGURES, null),
                trackInfo(0, R.id.title_text, R.id.shoutcast_text, R.id.artist_text));
    }

    @Test
    public void aTrackWithNothingToLookUpShowsItsOwnTitleAndDescription() {
        assertEquals(Arrays.asList(TRACKS.get(2), null, null, "The first episode, streamed"),
                trackInfo(2, R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void aFailedStatusLookupShowsTheStreamsOwnTitleAndDescription() {
        // With the server stopped, the lookup for row 0 fails, so only the stream's own title and
        // description are expected.
        h.server.stop();
        assertEquals(Arrays.asList(TRACKS.get(0), null, "Live from the stand-in station"),
                trackInfo(0, R.id.title_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void aLookupCutOffByARotationEndsInTheErrorToast() {
        cutOffByARotation(0);
    }
}
