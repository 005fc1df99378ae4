package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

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

/**
 * Serves the stub feeds of stubs/ (and files a test adds) on a loopback port, and waits on the
 * main looper while background work finishes.
 */
public class TestSupport {
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public static String base;
    private static HttpServer server;

    /**
     * Starts the server once, on a free port, and points the app's feeds at it.
     */
    public static void serve(ApplicationContext app) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath().substring(1);
                Path stub = Paths.get("stubs", name);
                byte[] body = files.containsKey(name) ? files.get(name) : Files.isRegularFile(stub) ? Files.readAllBytes(stub) : null;
                if (body != null && name.endsWith(".xml")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("http://localhost:8080", base).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
        }
        files.clear();
        app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = replace(Link, 'http://localhost:8080', ?)", new Object[]{base});
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void waitFor(BooleanSupplier condition) {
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
        app.syncManager.syncAll(true);
        waitFor(() -> app.getSyncingCount() == 0);
        settle(activity);
    }

    /**
     * Waits until the visible list has no load running.
     */
    public static ArticleListFragment settle(MainActivity activity) {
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

    public static List<String> titles(ArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.feedAdapter.getItems()) {
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }
}
