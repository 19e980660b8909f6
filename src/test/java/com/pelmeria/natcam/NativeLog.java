package com.pelmeria.natcam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the libNatCam stand-in reported: the lines it appends to the file named by the system
 * property natcam.stub.log.
 */
final class NativeLog {

    private final Path file = Paths.get(System.getProperty("natcam.stub.log"));
    private int seen;

    NativeLog() {
        seen = all().size();
    }

    /** The lines reported since the last call, waiting up to five seconds for at least count. */
    List<String> next(int count) {
        long end = System.currentTimeMillis() + 5000;
        List<String> lines;
        while ((lines = all()).size() - seen < count && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        List<String> fresh = new ArrayList<>(lines.subList(seen, lines.size()));
        seen = lines.size();
        return fresh;
    }

    private List<String> all() {
        try {
            return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> lines(String... lines) {
        return Arrays.asList(lines);
    }
}
