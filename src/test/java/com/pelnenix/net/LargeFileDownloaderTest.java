package com.pelnenix.net;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import hub.HubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LargeFileDownloaderTest {

    private static final String FILES = "https://hub.eventservice.example/files/";
    private final List<String> reports = new ArrayList<>();
    /** Held here, as the downloader holds its delegate weakly. */
    private final ILongRunningProcessDelegate delegate = new ILongRunningProcessDelegate() {
        @Override
        public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
            reports.add(String.valueOf(percentComplete));
        }

        @Override
        public void processDidError(Object runningObject, String errorMessage, Exception e) {
            reports.add("error");
        }

        @Override
        public void processDidComplete(Object runningObject, String response) {
            reports.add("done");
        }
    };

    @Test
    public void downloadsFromTheHubResumingAPartialFile() throws Exception {
        HubServer hub = HubServer.startShared();
        // 200000 bytes from a fixed seed, so every run downloads the same content.
        byte[] content = new byte[200000];
        new Random(7).nextBytes(content);
        hub.putFile("test/large.bin", content);
        File local = new File(ApplicationDelegate.getContext().getCacheDir(), "download/large.bin");
        local.getParentFile().mkdirs();
        // The first 80000 bytes, 40 percent of the file, are already there, so the download must
        // go on from byte 80000; hence the lower bound of 40 below.
        Files.write(local.toPath(), Arrays.copyOf(content, 80000));

        // On success downloadFile returns the local path.
        assertEquals(local.getPath(), download(FILES + "test/large.bin", local));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        assertTrue(hub.requests().contains("GET /files/test/large.bin"));
        // progress of the whole file, from the part already there
        int first = Integer.parseInt(reports.get(0));
        // The last progress value is the second to last entry, since done comes last.
        int last = Integer.parseInt(reports.get(reports.size() - 2));
        // first below last needs at least two distinct progress reports.
        assertTrue(reports.toString(), first >= 40 && first < last && last <= 100);
        assertEquals("done", reports.get(reports.size() - 1));

        // a file the hub does not have
        reports.clear();
        File missing = new File(local.getParentFile(), "missing.bin");
        // Failure returns null and reports only one error.
        assertNull(download(FILES + "test/missing.bin", missing));
        assertEquals(Arrays.asList("error"), reports);
        assertFalse(missing.exists());
    }

    /**
     * A new downloader per call, all sharing the one delegate field.
     */
    private String download(String url, File local) {
        LargeFileDownloader downloader = new LargeFileDownloader(url, local.getPath());
        downloader.setDelegate(delegate);
        return downloader.downloadFile();
    }
}
