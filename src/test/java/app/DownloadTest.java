/*
 * Drives enclosure downloads from the podcast list against the loopback server. Each test checks
 * them in up to three places: the tracker's Download state for the enclosure URL, the row's
 * download label and the actions offered in the item's sheet. start serves the files, launches the
 * activity, syncs every feed and opens tab 3. Each test therefore begins with the podcast list
 * showing the header, Episode 2 at position 1, a placeholder, and Episode 1 at position 3.
 * NetworkApp is the application, so the download manager sees a validated network.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import app.articles.ArticleListFragment;

/**
 * Enclosure downloads through ExoPlayer's DownloadManager, from the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NetworkApp.class)
public class DownloadTest {
    private ApplicationContext app;
    private MainActivity activity;
    private ArticleListFragment podcasts;
    private DownloadTracker tracker;

    @Before
    public void start() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        TestSupport.serve(app);
        activity = TestSupport.launch();
        TestSupport.syncAll(activity);
        podcasts = TestSupport.openTab(activity, 3);
    }

    /**
     * Turns an enclosure file name into its full URL under base and asks the tracker for it. Null
     * means the tracker holds no download for that URL, which is how a deleted download is
     * recognised below.
     */
    private Integer state(String file) {
        Download download = tracker.getDownload(Uri.parse(TestSupport.base + "/" + file));
        return download == null ? null : download.state;
    }

    /**
     * Reads the download label of the row at an adapter position. The row must be laid out, since
     * findViewHolderForAdapterPosition gives null for a row that is not.
     */
    private TextView rowState(int position) {
        return podcasts.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(com.formula.news7.R.id.feeditem_download);
    }

    @Test
    public void downloadingAnEnclosureShowsItsProgressUntilDownloaded() {
        ActionsTest.pick(podcasts, 1, "Download media");
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Downloading: Episode 2: Rivers", snackbar.getText().toString());
        // Waiting on the label rather than the tracker also proves the row is rebound once the
        // download completes.
        TestSupport.waitFor(() -> "Downloaded".contentEquals(rowState(1).getText()));
        // The byte count must equal the whole body the server sends for episode2.mp3, so a partial
        // download fails here.
        assertEquals(256, tracker.getDownload(Uri.parse(TestSupport.base + "/episode2.mp3")).getBytesDownloaded());
        // Tab 6 is the Downloads tab, which lists only the finished episode.
        assertEquals(Collections.singletonList("Episode 2: Rivers"), TestSupport.titles(TestSupport.openTab(activity, 6)));
    }

    @Test
    public void theSheetPausesResumesAndDeletesAsTheStateAllows() {
        // A 30 KiB body goes out as 30 chunks of 1 KiB with 100 ms after each, about three seconds
        // in all. That is long enough to catch the downloading state and pause it.
        TestSupport.files.put("episode1.mp3", new byte[30 * 1024]);
        TestSupport.slow.add("episode1.mp3");
        ActionsTest.pick(podcasts, 3, "Download media");
        TestSupport.waitFor(() -> Integer.valueOf(Download.STATE_DOWNLOADING).equals(state("episode1.mp3")));
        // While downloading, the sheet adds Pause download and Delete download after the four item
        // actions. Once the download is completed, neither Pause nor Resume is offered, only
        // Delete download.
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete", "Pause download", "Delete download"),
                ActionsTest.texts(ActionsTest.sheet(podcasts, 3)));
        ActionsTest.pick(podcasts, 3, "Pause download");
        TestSupport.waitFor(() -> Integer.valueOf(Download.STATE_STOPPED).equals(state("episode1.mp3")));
        // Resuming the stopped download lets it run on to completion.
        ActionsTest.pick(podcasts, 3, "Resume download");
        TestSupport.waitFor(() -> Integer.valueOf(Download.STATE_COMPLETED).equals(state("episode1.mp3")));
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete", "Delete download"),
                ActionsTest.texts(ActionsTest.sheet(podcasts, 3)));
        ActionsTest.pick(podcasts, 3, "Delete download");
        // Deleting must both remove the tracker entry and hide the row's label before the wait
        // ends.
        TestSupport.waitFor(() -> state("episode1.mp3") == null && rowState(3).getVisibility() == View.GONE);
        assertNull(state("episode1.mp3"));
    }

    @Test
    public void downloadActionsAreHiddenWhenTheAppDoesNotAllowThem() {
        // Turning the flag off after the list is already shown is enough to drop every download
        // entry from the sheet.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Mark played / unplayed", "Delete"), ActionsTest.texts(ActionsTest.sheet(podcasts, 1)));
    }
}
