/*
 * Starts a command once, at construction, and lets callers poll whether the process has ended.
 */
package net.solvilin.server;

import java.io.IOException;
import java.util.List;

// Runs a command (ffmpeg for convertFLV) in the background; its output is discarded and its input closed,
// so that neither holds the process up.
public class ProcessBuilderWrapper
{
    private final Process process;

    public ProcessBuilderWrapper(List<String> cmd) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merges stderr into stdout, so the single discard below covers both streams.
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        process = pb.start();
        process.getOutputStream().close();
    }

    public boolean getConversionStatus()
    {
        // True once the process exits, whatever its exit code.
        return !process.isAlive();
    }
}
