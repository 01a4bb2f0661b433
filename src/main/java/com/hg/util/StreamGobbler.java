/*
 * Reads a stream to its end on its own thread, in the platform default charset, and appends each
 * line plus "\n" to the public output buffer.
 */
package com.hg.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread {
    private InputStream stream;
    public StringBuffer output = new StringBuffer();
    
    public StreamGobbler(InputStream paramInputStream) {
        stream = paramInputStream;
    }
    
    public void run() {
        try {
            // A read error is logged and ends the loop, so output keeps only the lines read so
            // far.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        } catch (Exception e) {HgLogger.error(e);}
    }
}
