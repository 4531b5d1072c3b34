package com.daldelin.airships.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Plays a script on the stand-in host in a JVM of its own, with the mixins applied, as `mvn exec:java` does. */
public final class HostScript {
    private HostScript() {}

    /**
     * Everything the run printed (standard output and error); fails when the host exits with an error. Each
     * property ("name=value") is set in the host's JVM, as -D on the command line.
     */
    public static String play(String script, String... properties) throws IOException, InterruptedException {
        Path file = Files.createTempFile("host", ".txt");
        Files.writeString(file, script);
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        for (String p : properties) command.add("-D" + p);
        command.addAll(List.of("stubs.ClientHost", file.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(60, TimeUnit.SECONDS);
        Files.delete(file);
        assertEquals(0, process.exitValue(), out);
        return out;
    }
}
