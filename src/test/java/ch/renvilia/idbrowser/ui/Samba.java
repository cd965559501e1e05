/*
 * Starts a Samba daemon through a shell script that shares a photo folder under fixed credentials,
 * and reads the daemon's PID from the script's first output line. close later stops the daemon by
 * that PID and waits for it to exit, so the share should be opened in try-with-resources.
 */
package ch.renvilia.idbrowser.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Debian's smbd serving a photo folder as \\127.0.0.1\photos, started by stubs/samba/start.sh and stopped by its PID. */
final class Samba implements AutoCloseable {
    static final String USER = "photos", PASSWORD = "secret";

    private final long pid;

    private Samba(long pid) {
        this.pid = pid;
    }

    static Samba start(File photos) throws Exception {
        File work = Files.createTempDirectory("samba").toFile();
        Process process = new ProcessBuilder("bash", "stubs/samba/start.sh", photos.getPath(), USER, PASSWORD, work.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Only the first stdout line is read, as the PID. The script must also exit with zero, or
        // start throws before any Samba is created.
        String pid = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (process.waitFor() != 0 || pid == null) {
            throw new IllegalStateException("smbd did not start");
        }
        return new Samba(Long.parseLong(pid.trim()));
    }

    @Override
    public void close() throws Exception {
        // If the PID no longer names a live process, the handle is empty and close does nothing.
        // Otherwise close blocks until the process has exited.
        ProcessHandle.of(pid).ifPresent(p -> {
            p.destroy();
            p.onExit().join();
        });
    }
}
