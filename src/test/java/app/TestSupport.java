/*
 * Shared plumbing for the tests. serve starts one loopback HTTP server for the whole run, which
 * answers each path from files, then from stubs/, and otherwise with 404. serve also rewrites the
 * app's stored feed links to the server's base, and tests add files or mark them slow after
 * calling it. launch keeps the ActivityController for later pause and resume. Every waiting helper
 * ends in waitFor, which runs the main looper in steps; openTab, open and syncAll return through
 * settle, so a test reads a list only once its loads are done.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.articles.ArticleListFragment;
import app.articles.ContainerFragment;

/**
 * Serves the stub feeds of stubs/ (and files a test adds) on a loopback port, and waits on the
 * main looper while background work finishes.
 */
public class TestSupport {
    /**
     * Bodies a test puts here by file name take precedence over stubs/. Each call to serve clears
     * them.
     */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Files sent slowly, 1 KiB every 100 ms, so a download of them stays in progress a while.
     */
    public static final java.util.Set<String> slow = ConcurrentHashMap.newKeySet();
    public static String base;
    private static HttpServer server;

    /**
     * Starts the server once, on a free port, and points the app's feeds at it.
     */
    public static void serve(ApplicationContext app) throws Exception {
        // The server is static and kept for the rest of the run. Later calls only reset files,
        // slow and the database links.
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back just below.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                // The path without its leading slash is the file name, so /episode2.mp3 is looked
                // up as episode2.mp3.
                String name = exchange.getRequestURI().getPath().substring(1);
                Path stub = Paths.get("stubs", name);
                byte[] body = files.containsKey(name) ? files.get(name) : Files.isRegularFile(stub) ? Files.readAllBytes(stub) : null;
                if (body != null && name.endsWith(".xml")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:8080", base).getBytes(StandardCharsets.UTF_8);
                }
                // A missing file gets 404 with length -1, which sends no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Bodies go out in chunks of at most 1 KiB; a 2500-byte file is written as
                    // 1024, 1024 and 452 bytes.
                    for (int at = 0; body != null && at < body.length; at += 1024) {
                        out.write(body, at, Math.min(1024, body.length - at));
                        // For a slow file, each chunk is flushed so the client sees it arrive, and
                        // then the handler sleeps 100 ms.
                        if (slow.contains(name)) {
                            out.flush();
                            Thread.sleep(100);
                        }
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            });
            // A cached pool gives concurrent requests their own threads, so a slow download does
            // not hold up feed requests.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        files.clear();
        slow.clear();
        // Rewrites the stored feed links the same way, so a sync fetches from this server rather
        // than port 8080.
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, 'http://localhost:8080', ?)", new Object[]{base});
    }

    /**
     * Holds the controller of the most recently launched activity; tests call pause().resume() on
     * it.
     */
    public static ActivityController<MainActivity> controller;

    public static MainActivity launch() {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Selects the home tab at index and waits for its list.
     */
    public static ArticleListFragment openTab(MainActivity activity, int index) {
        ((TabLayout) activity.findViewById(com.formula.news7.R.id.home_tab_pager_tab)).getTabAt(index).select();
        return settle(activity);
    }

    /**
     * Shows a list with these arguments in the content frame, as MainActivity.openModule does.
     */
    public static ArticleListFragment open(MainActivity activity, Bundle args) {
        Fragment fragment = new ContainerFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(com.formula.news7.R.id.main_content_frame, fragment).commit();
        // The commit is not immediate, so the fragment is waited on before settle looks for its
        // list.
        waitFor(() -> fragment.isVisible());
        return settle(activity);
    }

    /**
     * An RSS document of count items, the first the newest.
     */
    public static byte[] rss(int count) {
        StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>Many</title>");
        for (int i = 0; i < count; i++) {
            // Item i is dated i minutes before one fixed instant, so item 0 is the newest and, for
            // 120 items, item 119 the oldest. Its link uses localhost:8080, which the server
            // rewrites.
            xml.append("<item><title>Item ").append(i).append("</title><link>http://localhost:8080/item/").append(i)
                    .append("</link><pubDate>").append(new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                            .format(new java.util.Date(1765000000000L - i * 60000L))).append("</pubDate></item>");
        }
        return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls the condition for up to 20 s of real time. Each round first runs 50 ms of the main
        // looper's scheduled work, so posted callbacks and onPostExecute can run. It then sleeps
        // 10 ms to give background threads time, and fails the test with timed out once the
        // deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Syncs every feed as a pull on the list would, and waits until the list shows the result.
     */
    public static void syncAll(MainActivity activity) {
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // A list drops a reload asked for while its load runs, so that load finishes first.
        settle(activity);
        app.syncManager.syncAll(true);
        waitFor(() -> app.getSyncingCount() == 0);
        settle(activity);
    }

    /**
     * Waits until every background task queued so far has run, its onPostExecute too.
     */
    public static void drain() {
        // Queues a task that does nothing in the background. Its onPostExecute sets the flag on
        // the main thread, which waitFor drives until that has happened. The one-element array
        // lets the anonymous class write the flag.
        boolean[] done = {false};
        new app.common.BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /**
     * Waits until the background tasks are done and the visible list has no load running.
     */
    public static ArticleListFragment settle(MainActivity activity) {
        drain();
        // The visible list must exist, have its adapter, and have no refresh or reload task
        // pending, and any page load must have finished.
        waitFor(() -> {
            ArticleListFragment list = visibleList(activity);
            return list != null && list.feedAdapter != null && list.refreshTask == null && list.reloadTask == null
                    && (list.loadMoreTask == null || list.loadMoreTask.getStatus() == app.common.BackgroundTask.Status.FINISHED);
        });
        return visibleList(activity);
    }

    public static ArticleListFragment visibleList(MainActivity activity) {
        return find(activity.getSupportFragmentManager());
    }

    /**
     * Searches depth first through visible fragments and their child managers. It returns the
     * first visible ArticleListFragment, or null when none is found.
     */
    private static ArticleListFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible()) {
                if (fragment instanceof ArticleListFragment) {
                    return (ArticleListFragment) fragment;
                }
                ArticleListFragment child = find(fragment.getChildFragmentManager());
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * The list's entries: titles, with "-" for the header and the placeholders.
     */
    public static List<String> shown(ArticleListFragment list) {
        List<String> shown = new ArrayList<>();
        for (FeedItem item : list.feedAdapter.getItems()) {
            // A null entry stands for the header or a placeholder.
            shown.add(item == null ? "-" : item.getTitle());
        }
        return shown;
    }

    public static List<String> titles(ArticleListFragment list) {
        return titles(list.feedAdapter.getItems());
    }

    /**
     * Drops the nulls, so the header and placeholders never appear among the titles.
     */
    public static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }
}
