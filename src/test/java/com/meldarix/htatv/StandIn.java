package com.meldarix.htatv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldarix.htatv.core.api.Content;
import com.meldarix.htatv.core.prefs.Prefs;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the stand-in servers of stubs/server once for the test JVM, on a copy of their data that
 * a test may change, and starts the app's state afresh: its singletons outlive one test's
 * application, and Robolectric installs no content provider.
 */
public final class StandIn {

    public static final Path DATA = Paths.get("target/stand-in/data");
    public static final Path LOG = Paths.get("target/stand-in/requests.log");
    private static final String STARTED = "stand-in.started";

    private StandIn() {
    }

    /**
     * Starts the stand-in if this JVM has not yet, restores its data and clears the app's state.
     */
    public static void start() throws Exception {
        restoreData();
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) == null) {
                launch();
                System.setProperty(STARTED, "true");
            }
        }
        reset(Content.class, "instance");
        reset(Prefs.class, "instance");
        // Installed as a phone installs the manifest's providers when the app starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Picasso outlives one test's application too: each test loads its pictures afresh.
        Field cache = Picasso.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Cache) cache.get(Picasso.get())).clear();
    }

    private static void launch() throws Exception {
        if (listening()) {
            throw new IllegalStateException("Ports 80 and 443 are taken: stop the stand-in that runs already");
        }
        Process process = new ProcessBuilder("python3", "stubs/server/stand_in.py", "--data", DATA.toString())
                .redirectErrorStream(true)
                .redirectOutput(LOG.toFile())
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 30_000;
        while (!log().contains("stand-in ready")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The stand-in did not start:\n" + log());
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies stubs/server/data over the stand-in's data, dropping any file that a test added.
     */
    public static void restoreData() throws IOException {
        Files.createDirectories(DATA);
        try (Stream<Path> files = Files.list(DATA)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), DATA.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void writeData(String name, String content) throws IOException {
        Files.write(DATA.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String log() {
        try {
            return Files.exists(LOG) ? new String(Files.readAllBytes(LOG), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void reset(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main looper, with its clock, until the condition holds; the app's requests and
     * timers run on their own threads meanwhile.
     */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out after " + timeoutMillis + " ms");
            }
            Thread.sleep(50);
        }
    }
}
