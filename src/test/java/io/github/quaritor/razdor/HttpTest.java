/*
 * Runs MainActivity's HTTP jobs against a local TestServer whose handler picks each answer, then
 * checks both the call's string result and what the server recorded: method, headers and body. The
 * results follow shapes these tests fix: an empty string for a whole download, a status line for a
 * ranged or conditional one, and "HTTP" with the code and any Retry-After seconds for errors; post
 * returns the answer body after the status, while request writes it to a file. A download blocks
 * its caller, so the cancel test runs it on a second thread.
 */
package io.github.quaritor.razdor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Jobs 10-13: downloads, uploads, any-method requests and conditional fetches. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadWholeFileOrRange() throws Exception {
        MainActivity activity = Host.launch().get();
        File dest = new File(activity.getCacheDir(), "download");
        // The handler answers the exact range bytes=2-5 with 206 and a Content-Range, and any
        // other request with all 10 bytes.
        try (TestServer server = new TestServer(exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) TestServer.reply(exchange, 200, "0123456789");
            else if (range.equals("bytes=2-5")) TestServer.reply(exchange, 206, "2345", "Content-Range", "bytes 2-5/10");
            else TestServer.reply(exchange, 200, "0123456789");
        })) {
            // -1 for both range ends asks for the whole file; the empty result means it was
            // written.
            assertEquals("", activity.razdorDownload(server.url(), dest.getPath(), 5, 30, -1, -1));
            assertEquals("0123456789", text(dest));
            assertEquals("razdor", server.headers.getFirst("User-Agent"));
            // Ends 2 and 5 are sent as bytes=2-5; the result gives the 206 status and 10, the
            // total after the slash in Content-Range.
            assertEquals("206 10", activity.razdorDownload(server.url(), dest.getPath(), 5, 30, 2, 5));
            assertEquals("2345", text(dest));
            // A server that ignores an open-ended range sends the whole file, which is not read.
            assertEquals("200", activity.razdorDownload(server.url(), dest.getPath(), 5, 30, 7, -1));
            // An end of -1 leaves the range open, so a start of 7 becomes bytes=7-.
            assertEquals("bytes=7-", server.headers.getFirst("Range"));
        }
    }

    @Test
    public void downloadErrorGivesStatusAndRetryAfter() throws Exception {
        MainActivity activity = Host.launch().get();
        try (TestServer server = new TestServer(exchange -> TestServer.reply(exchange, 503, "busy", "Retry-After", " 30 "))) {
            // The padded Retry-After value " 30 " appears trimmed as 30 in the result.
            assertEquals("HTTP 503 retry-after 30", activity.razdorDownload(server.url(), new File(activity.getCacheDir(), "d").getPath(), 5, 30, -1, -1));
        }
    }

    @Test
    public void downloadsAreCancelledByPathOrAll() throws Exception {
        MainActivity activity = Host.launch().get();
        // One worker runs each blocking download while the test thread cancels it.
        ExecutorService threads = Executors.newSingleThreadExecutor();
        // The server sends the file slowly, until the client hangs up or 20 s have passed.
        try (TestServer server = new TestServer(exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // A write that fails after the client hangs up ends the handler quietly.
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 2000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (Exception hungUp) {
            }
        })) {
            for (boolean all : new boolean[] { false, true }) {
                File dest = new File(activity.getCacheDir(), "stalled-" + all);
                Future<String> result = threads.submit(() -> activity.razdorDownload(server.url(), dest.getPath(), 20, 60, -1, -1));
                // Waits, at most 10 s, until the first bytes are on disk, so the cancel hits a
                // transfer in progress rather than one not yet started.
                for (int i = 0; i < 1000 && dest.length() == 0; i++) Thread.sleep(10);
                // The first round cancels by destination path, the second cancels every download;
                // either way the call must return cancelled within 10 s.
                if (all) activity.razdorDownloadCancel();
                else activity.razdorDownloadCancelPath(dest.getPath());
                assertEquals("cancelled", result.get(10, TimeUnit.SECONDS));
            }
        } finally {
            threads.shutdown();
        }
    }

    @Test
    public void postSendsFileAsJsonAndReturnsAnswer() throws Exception {
        MainActivity activity = Host.launch().get();
        File file = new File(activity.getCacheDir(), "report.json");
        Files.write(file.toPath(), "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        try (TestServer server = new TestServer(exchange -> TestServer.reply(exchange, 200, "{\"id\":7}"))) {
            // The result is "HTTP" with the status, a newline, then the server's answer body.
            assertEquals("HTTP 200\n{\"id\":7}", activity.razdorPost(server.url(), file.getPath(), "1.2", "abc", 5, 30));
            assertEquals("POST", server.method);
            assertEquals("application/json", server.headers.getFirst("Content-Type"));
            // The version and commit arguments travel as the x-razdor-version and x-razdor-commit
            // headers.
            assertEquals("1.2", server.headers.getFirst("x-razdor-version"));
            assertEquals("abc", server.headers.getFirst("x-razdor-commit"));
            assertEquals("{\"a\":1}", new String(server.body, StandardCharsets.UTF_8));
        }
        try (TestServer server = new TestServer(exchange -> TestServer.reply(exchange, 429, "slow down", "Retry-After", "5"))) {
            // An error status keeps the same shape, with the Retry-After seconds after the status
            // and the body on the next line.
            assertEquals("HTTP 429 retry-after 5\nslow down", activity.razdorPost(server.url(), file.getPath(), "1.2", "abc", 5, 30));
        }
    }

    @Test
    public void requestSendsMethodKeyAndBodyAndWritesResult() throws Exception {
        MainActivity activity = Host.launch().get();
        File body = new File(activity.getCacheDir(), "body");
        File result = new File(activity.getCacheDir(), "result");
        Files.write(body.toPath(), new byte[] { 1, 2, 3 });
        try (TestServer server = new TestServer(exchange -> TestServer.reply(exchange, 201, "stored"))) {
            // The key goes in x-razdor-key and the body file is sent as octet-stream; the answer
            // body is written to the result file and only the status is returned.
            assertEquals("HTTP 201", activity.razdorRequest("PUT", server.url(), "k1", body.getPath(), result.getPath(), "1.2", "abc", 5, 30));
            assertEquals("PUT", server.method);
            assertEquals("k1", server.headers.getFirst("x-razdor-key"));
            assertEquals("application/octet-stream", server.headers.getFirst("Content-Type"));
            assertEquals(3, server.body.length);
            assertEquals("stored", text(result));
            // An empty key and an empty body path send no key header and an empty body.
            assertEquals("HTTP 201", activity.razdorRequest("DELETE", server.url(), "", "", result.getPath(), "1.2", "abc", 5, 30));
            assertEquals("DELETE", server.method);
            assertFalse(server.headers.containsKey("x-razdor-key"));
            assertEquals(0, server.body.length);
        }
    }

    @Test
    public void conditionalFetchKeepsFileWhenValidatorsMatch() throws Exception {
        MainActivity activity = Host.launch().get();
        File dest = new File(activity.getCacheDir(), "index.json");
        String modified = "Wed, 16 Dec 2026 10:00:00 GMT";
        try (TestServer server = new TestServer(exchange -> {
            if ("\"v2\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) TestServer.reply(exchange, 304, "");
            else TestServer.reply(exchange, 200, "new", "ETag", "\"v2\"", "Last-Modified", modified);
        })) {
            // The given ETag "v1" does not match, so the handler sends the new file; the result
            // lines are the status, the new ETag and the Last-Modified value.
            assertEquals("200\n\"v2\"\n" + modified, activity.razdorFetchConditional(server.url(), dest.getPath(), 5, 30, "\"v1\"", modified));
            // A non-empty last-modified argument is sent as If-Modified-Since.
            assertEquals(modified, server.headers.getFirst("If-Modified-Since"));
            assertEquals("new", text(dest));
            Files.write(dest.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
            // With the matching ETag the server answers 304, and the file rewritten as "kept" is
            // left as it was.
            assertEquals("304", activity.razdorFetchConditional(server.url(), dest.getPath(), 5, 30, "\"v2\"", ""));
            // An empty last-modified argument sends no If-Modified-Since.
            assertNull(server.headers.getFirst("If-Modified-Since"));
            assertEquals("kept", text(dest));
        }
    }
}
