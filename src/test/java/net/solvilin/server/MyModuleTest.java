/*
 * Drives MyModule end to end through MediaServer.run. Each test writes a session script of
 * connect, call and disconnect lines, feeds it in, and checks the printed text and the files left
 * in a fresh temporary content folder. Files outside that folder live in a second TempDir and are
 * reached by relative paths, so the tests can check that file work stays inside the content
 * folder.
 */
package net.solvilin.server;

import mediaserver.MediaServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.*;

// Each job of MyModule run the way the media server's stand-in (stubs/mediaserver) runs it, in a temporary content folder.
class MyModuleTest
{
    /**
     * Fields are flash version, swf url (the stub's referrer) and page url; tests put it before
     * calls because the stub sends each call for the last connected client.
     */
    private static final String CONNECT = "connect|WIN 11,1,102,62|http://localhost/recorder.swf|http://localhost/index.html\n";

    @TempDir
    Path content;

    /**
     * Kept across the test, because convertFLV's success line can arrive after run has returned
     * and is polled for here.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private String run(String session) throws Exception
    {
        PrintStream out = new PrintStream(bytes, true);
        PrintStream stdout = System.out;
        // System.out is pointed at the same stream, so the stub logger's lines and the client
        // messages land in one ordered record.
        System.setOut(out);
        try
        {
            MediaServer.run(content.toFile(), new BufferedReader(new StringReader(session)), out);
        }
        finally
        {
            // Restored even when the run throws, so later output goes to the real console.
            System.setOut(stdout);
        }
        return bytes.toString();
    }

    private Path recording(String name) throws Exception
    {
        // A three-byte placeholder, enough for tests that only check existence or mode; an empty
        // name gives a file called just .flv.
        return Files.write(content.resolve(name + ".flv"), new byte[] {'F', 'L', 'V'});
    }

    @Test
    void appStartAndStopAreLogged() throws Exception
    {
        String out = run("");
        // An empty session still runs onAppStart and onAppStop, whose log lines name the stub's
        // fixed recorder/_definst_.
        assertTrue(out.startsWith("onAppStart: recorder/_definst_\n"), out);
        assertTrue(out.endsWith("onAppStop: recorder/_definst_\n"), out);
    }

    @Test
    void connectWithNoLicenceIsAcceptedAndAskedForAKey() throws Exception
    {
        String out = run(CONNECT);
        assertTrue(out.contains("accepted\ncall|verifyLicenceKey\n"), out);
        assertTrue(out.contains("videoSampleAccess|*\n"), out);
    }

    @Test
    void invalidKeysFailAndStoreNoLicence() throws Exception
    {
        // too short, last character no digit, wrong check digit (the digits add up to 0)
        String out = run(CONNECT + "call|verifyLicenseKey|\ncall|verifyLicenseKey|0000000000000000x\n"
            + "call|verifyLicenseKey|00000000000000001\n" + CONNECT);
        // The stub numbers calls across the whole session, so the three key checks get ids 1, 2
        // and 3.
        for (int id = 1; id <= 3; id++)
        {
            assertTrue(out.contains("call|_result|" + id + "|{status=fail, message=This is not a valid key.}\n"), out);
        }
        // With limit -1 trailing empties are kept, so pieces minus one counts occurrences; two
        // means neither connect found a stored licence.
        assertEquals(2, out.split("call\\|verifyLicenceKey\n", -1).length - 1, out);
    }

    @Test
    void setStreamNameAnswers() throws Exception
    {
        assertTrue(run(CONNECT + "call|setStreamName|rec\n").contains("call|_result|1|Stream name was set\n"));
    }

    @Test
    void chmodStreamSetsTheModeInTheContentFolderAlone(@TempDir Path elsewhere) throws Exception
    {
        Path flv = recording("rec");
        Path outside = Files.write(elsewhere.resolve("kept.flv"), new byte[] {'F'});
        // The outside file's mode before the run, to show the second chmodStream left it alone.
        String mode = PosixFilePermissions.toString(Files.getPosixFilePermissions(outside));
        // relativize gives a path such as ../<other dir>/kept, a name that would reach out of the
        // content folder.
        run(CONNECT + "call|chmodStream|rec|600\ncall|chmodStream|" + content.relativize(elsewhere.resolve("kept")) + "|600\n");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(flv)));
        assertEquals(mode, PosixFilePermissions.toString(Files.getPosixFilePermissions(outside)));
    }

    @Test
    void removeOldFilesDeletesTheRecordingAndNothingForAnEmptyNameOrOutsideTheContentFolder(@TempDir Path elsewhere) throws Exception
    {
        Path flv = recording("old");
        Path noName = recording("");
        Path outside = Files.write(elsewhere.resolve("kept.flv"), new byte[] {'F'});
        String out = run(CONNECT + "call|removeOldFiles|old\ncall|removeOldFiles|\ncall|removeOldFiles|"
            + content.relativize(elsewhere.resolve("kept")) + "\n");
        assertFalse(Files.exists(flv));
        assertTrue(Files.exists(noName), out);
        assertTrue(Files.exists(outside), out);
    }

    @Test
    void disconnectDeletesTheLastNamedStream() throws Exception
    {
        Path flv = recording("rec");
        String out = run(CONNECT + "call|setStreamName|rec\ndisconnect\n");
        assertFalse(Files.exists(flv));
        assertTrue(out.contains("call|clearInterface\n"), out);
    }

    @Test
    void disconnectLeavesTheStreamThatAnotherClientNamed() throws Exception
    {
        Path flv = recording("rec");
        // The second connect replaces the stub's current client, so disconnect comes from a client
        // that named no stream.
        String out = run(CONNECT + "call|setStreamName|rec\n" + CONNECT + "disconnect\n");
        assertTrue(Files.exists(flv));
        assertFalse(out.contains("clearInterface"), out);
    }

    @Test
    void disconnectAfterAnEmptyNameDoesNothing() throws Exception
    {
        Path noName = recording("");
        String out = run(CONNECT + "call|chmodStream||600\ndisconnect\n");
        assertTrue(Files.exists(noName));
        assertFalse(out.contains("clearInterface"), out);
    }

    @Test
    void convertFLVMakesAnMp4AndTellsTheClientInTheContentFolderAlone(@TempDir Path elsewhere) throws Exception
    {
        // The test needs ffmpeg at /usr/bin/ffmpeg and on the PATH, and a file system that allows
        // symbolic links.
        Files.createSymbolicLink(content.resolve("ffmpeg"), Path.of("/usr/bin/ffmpeg"));
        Path flv = content.resolve("rec.flv");
        // Makes a real one-second 160x120 FLV at 10 fps from ffmpeg's test source; the container
        // follows the .flv extension.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi",
            "-i", "testsrc=duration=1:size=160x120:rate=10", flv.toString()).inheritIO().start().waitFor());
        Files.copy(flv, elsewhere.resolve("rec.flv"));
        // The first convertFLV names the copy outside the folder, the second the one inside; only
        // the second may yield an mp4.
        run(CONNECT + "call|convertFLV|" + content.relativize(elsewhere.resolve("rec")) + "|[in] -c:v mpeg4 -an [out]\n"
            + "call|convertFLV|rec|[in] -c:v mpeg4 -an [out]\n");
        // Up to 300 polls of 100 ms, about 30 seconds, for the success line.
        for (int i = 0; i < 300 && !bytes.toString().contains("call|conversionFinished|success|rec\n"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(bytes.toString().contains("call|conversionFinished|success|rec\n"), bytes.toString());
        assertTrue(Files.size(content.resolve("rec.mp4")) > 0);
        assertFalse(Files.exists(elsewhere.resolve("rec.mp4")));
    }
}
