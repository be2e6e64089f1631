/*
 * Runs each Command type against the stub server and checks the error code it ends with. run
 * attaches the shared completion listener, executes the command, waits up to 15 s until that exact
 * command is in done and returns getErrorCode. HttpCommand is checked for status and I/O failures
 * and for reuse of a cached file. JSONCommand is checked for a non-JSON reply and for leaving the
 * target file untouched when the reply carries an error. GetAndroidAdIdCommand is checked with and
 * without a cached id.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends TestEnv {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized so that run can poll contains while completions are being added through onDone.
     */
    final List<Command> done = Collections.synchronizedList(new ArrayList<Command>());
    // Held here: commands keep their listener weakly.
    final Command.OnCommandCompletedListener onDone = done::add;

    int run(Command command) {
        command.setOnCommandResult(onDone);
        command.execute();
        // Fails after 15000 ms unless the listener has seen this very command. Completion of an
        // earlier command does not count.
        assertTrue("command completed", pump(() -> done.contains(command), 15000));
        return command.getErrorCode();
    }

    /**
     * A null filename is passed where only the result code matters and nothing needs to be stored.
     */
    static HttpCommand http(String url, String filename) {
        HttpCommand command = new HttpCommand();
        command.setUrl(url);
        command.setFilename(filename);
        return command;
    }

    @Test
    public void httpErrorsGiveNonZeroCodes() throws Exception {
        // A path the server does not serve ends with ERR_HTTP_STATUS.
        assertEquals(HttpCommand.ERR_HTTP_STATUS, run(http(server.url("/files/missing.apk"), null)));

        StubAdServer closed = new StubAdServer();
        // The URL is taken before stop, so it names a port where nothing listens any more, and the
        // request fails with ERR_HTTP_IO.
        String url = closed.url("/files/admixer.apk");
        closed.stop();
        String file = context.getFilesDir() + "/closed.apk";
        assertEquals(HttpCommand.ERR_HTTP_IO, run(http(url, file)));
        // A failed download must leave neither the target file nor its ".tmp" sibling behind.
        assertFalse(new File(file).exists());
        assertFalse(new File(file + ".tmp").exists());
    }

    @Test
    public void cachedFileIsReusedWithoutAnotherRequest() {
        String file = context.getFilesDir() + "/AdImage/admixer.apk";
        HttpCommand first = http(server.url("/files/admixer.apk"), file);
        // With reuse on, the first run still fetches because no file exists yet, so isCacheHit
        // stays false.
        first.setReuseCachedFile(true);
        assertEquals(0, run(first));
        assertFalse(first.isCacheHit);
        assertEquals("core module stand-in", FileUtil.getFileString(new File(file)));

        HttpCommand second = http(server.url("/files/admixer.apk"), file);
        second.setReuseCachedFile(true);
        // The second command finds the file from the first, sets isCacheHit and skips the request,
        // so the server counts only one fetch.
        assertEquals(0, run(second));
        assertTrue(second.isCacheHit);
        assertEquals(1, server.getRequestCount("/files/admixer.apk"));
    }

    @Test
    public void replyThatIsNotJsonIsInvalidFormat() {
        server.setServerConfigReply("bad", "<html>not json</html>");
        JSONCommand command = new JSONCommand(context, Common.SERVER_CONFIG_URL + "?axkey=bad");
        assertEquals(JSONCommand.ERR_JSON_INVALID_FORMAT, run(command));
    }

    @Test
    public void jsonReplyIsWrittenToTheFileOnlyWithErrorCodeZero() {
        // The "good" reply is written to the local server config path; a later failing reply must
        // not replace it.
        server.setServerConfig("good", "{\"rolling_interval\":30}");
        String file = Common.getLocalServerConfigPath(context);
        JSONCommand good = new JSONCommand(context, Common.SERVER_CONFIG_URL + "?axkey=good");
        good.setFilename(file);
        assertEquals(0, run(good));
        assertEquals(30, good.getBody().optInt("rolling_interval"));
        String kept = FileUtil.getFileString(new File(file));
        assertTrue(kept.contains("rolling_interval"));

        JSONCommand unknown = new JSONCommand(context, Common.SERVER_CONFIG_URL + "?axkey=unknown");
        unknown.setFilename(file);
        // For key "unknown" the command ends with code 1 and message "unknown key". The file keeps
        // the first reply unchanged and no ".tmp" file is left.
        assertEquals(1, run(unknown));
        assertEquals("unknown key", unknown.getErrorMsg());
        assertEquals(kept, FileUtil.getFileString(new File(file)));
        assertFalse(new File(file + ".tmp").exists());
    }

    @Test
    public void adIdLookupFailsUnderRobolectricUnlessTheCachedIdIsUsed() {
        Common.setAndroidAdId(null);
        // With no cached id the lookup fails under Robolectric whatever the flag.
        assertNotEquals(0, run(new GetAndroidAdIdCommand(context, null, false, 0)));

        Common.setAndroidAdId("cached-id");
        try {
            // Passing true accepts the cached id and succeeds. Passing false still does a lookup,
            // which fails but leaves the cached value in place.
            assertEquals(0, run(new GetAndroidAdIdCommand(context, null, true, 0)));
            assertNotEquals(0, run(new GetAndroidAdIdCommand(context, null, false, 0)));
            assertEquals("cached-id", Common.getAndroidAdId(context));
        } finally {
            // Cleared in finally so later tests start with no cached id even when an assertion
            // fails.
            Common.setAndroidAdId(null);
        }
    }
}
