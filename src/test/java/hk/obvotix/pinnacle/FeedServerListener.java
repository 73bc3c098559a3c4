/*
 * Makes sure something answers on local ports 80 and 443 for the whole test run, starting the feed
 * server as a child Java process only when needed. It also lets a test run one step with plain
 * HTTP sent to a dead proxy.
 */
package hk.obvotix.pinnacle;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Supplier;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Starts the feed server stand-in (stubs/feed/FeedServer.java) before the tests when its ports
 * don't answer yet, and stops it when they end.
 */
public class FeedServerListener extends RunListener {
    /**
     * Stays null when the ports already answered at start, so stop then leaves that other server
     * alone.
     */
    private static Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (answers(80) && answers(443)) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The server gets the feed.work directory, target/feed by default. Its output goes to that
        // same path plus .log.
        server = new ProcessBuilder(java, "-Dfeed.work=" + System.getProperty("feed.work", "target/feed"),
                "stubs/feed/FeedServer.java")
                .redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("feed.work", "target/feed") + ".log"))
                .start();
        // Stops the child even if the run ends without testRunFinished. Calling stop twice does no
        // harm because it nulls the field.
        Runtime.getRuntime().addShutdownHook(new Thread(FeedServerListener::stop));
        // Polls every 200 ms for up to 60 s, failing early once the process has died.
        long end = System.currentTimeMillis() + 60000;
        while (!(answers(80) && answers(443))) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the feed server did not start, see target/feed.log");
            }
            Thread.sleep(200);
        }
    }

    @Override
    public void testRunFinished(Result result) {
        stop();
    }

    private static void stop() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    /** Runs the step while the feed can't be reached: plain HTTP goes through a proxy port that nothing answers. */
    static <T> T feedDown(Supplier<T> step) throws Exception {
        // Port 0 makes the system pick a free port, and closing the socket at once leaves nothing
        // listening on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Both properties are cleared afterwards, even when the step throws.
        try {
            return step.get();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Any connection failure, the 500 ms timeout included, counts as not answering.
     */
    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
