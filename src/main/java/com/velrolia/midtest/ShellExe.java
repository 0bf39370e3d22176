package com.velrolia.midtest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a shell command and keeps what the last command printed.
 */
public class ShellExe {

    private static String output = "";

    /**
     * Runs cmd and waits for it. Returns its exit code; what it printed on standard output is
     * kept for getOutput().
     */
    public static int execCommand(String[] cmd) throws IOException {
        Process proc = Runtime.getRuntime().exec(cmd);
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(line);
        }
        reader.close();
        output = text.toString();
        try {
            return proc.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static String getOutput() {
        return output;
    }
}
