package com.quametro.util.ffmpeg;

public interface ShellUtils$ShellCallback {
    void processComplete(int exitValue);

    void shellOut(String line);
}
