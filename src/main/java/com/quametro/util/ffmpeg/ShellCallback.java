/*
 * Callback for a shell run: the lines it prints and its exit value.
 */
package com.quametro.util.ffmpeg;

public interface ShellCallback {
    void processComplete(int exitValue);

    void shellOut(String line);
}
