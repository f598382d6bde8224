/*
 * Runs shell commands through sh -c, with stderr merged into stdout. exec polls the child in
 * slices of about 100 ms, discarding any output that is ready between polls and checking the
 * optional Interrupter. An interrupt destroys the child and propagates. Any other failure sets a
 * shared volatile flag that turns every later exec into a no-op. move and remove build their
 * command lines by wrapping the paths in double quotes.
 */
package com.ralvevo.naroureader.utils;

import com.ralvevo.naroureader.interfaces.Interrupter;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class ProcessUtil {

    private static final String TAG = "ProcessUtil";

    private static volatile boolean mRuntimeDisabled = false;

    public static boolean isDisabled() { return mRuntimeDisabled; }

    public static void exec(final String... lines) {
        try {
            exec(null, lines);
        } catch (InterruptedException ignore) {
        }
    }

    public static void exec(Interrupter interrupter, final String... lines) throws InterruptedException {

        if (mRuntimeDisabled)
            return;

        Process process = null;
        // Only lines[0] is the script sh runs; sh passes any further entries to that script as $0,
        // $1 and so on.
        String[] cmd = new String[lines.length + 2];
        int index = 0;
        cmd[index] = "sh";
        index += 1;
        cmd[index] = "-c";
        index += 1;

        System.arraycopy(lines, 0, cmd, index, lines.length);

        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            builder.redirectErrorStream(true);
            process = builder.start();

            // Draining while waiting keeps the child from stalling on a full output pipe.
            while (!waitFor(process)) {
                drain(process.getInputStream());
                if (interrupter != null)
                    interrupter.checkInterrupted(); // throws InterruptedException
            }

        } catch (InterruptedException e) {
            try {
                process.destroy();
            } catch (Exception ignore) {}
            throw e;
        }
        catch (Exception e) {
            // Any failure to run a shell disables further attempts.
            mRuntimeDisabled = true;
        } finally {
            if (process != null)
                process.destroy(); // also closes the process streams
        }
    }

    private static void drain(InputStream in) {
        try {
            byte[] buf = new byte[4096];
            // Reads only what is already buffered, so the loop never blocks; the bytes are
            // discarded.
            while (in.available() > 0 && in.read(buf) > 0) {}
        } catch (IOException ignore) {}
    }

    public static void move(String fromDirectory, String toDirectory) {
        exec("mv \"" + fromDirectory + "\" \"" + toDirectory + "\"");
    }

    public static void remove(String directory, Interrupter interrupter) throws InterruptedException {
        exec(interrupter, "rm -R \"" + directory + "\"");
    }

    /**
     * Returns true once the process has exited, or false after about 100 ms. The first miss sleeps
     * min(101, 100) = 100 ms, after which the remaining time is at or below zero.
     */
    private static boolean waitFor(Process p) throws InterruptedException {
        final long start = System.nanoTime();
        long waitTime = TimeUnit.MILLISECONDS.toNanos(100); // Wait at most for 100ms.
        while (true) {
            try {
                // exitValue() throws an exception if the process has not
                // yet exited. This is the only way to determine if the
                // process is finished. Once the process is finished, the
                // return value can be accessed.
                p.exitValue();
                return true;
            } catch (IllegalThreadStateException ex) {
                if (waitTime > 0)
                    Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(waitTime) + 1, 100));
                waitTime = TimeUnit.MILLISECONDS.toNanos(100) - (System.nanoTime() - start);
                if (waitTime <= 0)
                    return false;
                // Otherwise, continue waiting.
            }
        }
    }
}
