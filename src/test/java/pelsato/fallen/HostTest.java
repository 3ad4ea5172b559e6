/*
 * Starts the plugin on a test server in a temporary folder, joins one player and checks the chat
 * reply to the status command: a form header followed by one line per monster.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

/** The plug-in enabled on the stand-in server as the console host starts it. */
class HostTest {

    @Test
    void statusShowsTheFormAndALinePerMonster(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // Passes if either the startup banner reached the console output or the plugin reports
            // itself enabled.
            assertTrue(t.out.contains("[Fallen] Fallen by Mirelock") || t.plugin().isEnabled());
            StandinPlayer alice = t.join("Alice");
            // Recording how many messages Alice has already seen keeps her join messages out of
            // the lines read back by since.
            int mark = alice.seen().size();
            t.line("Alice /forms status");
            List<String> lines = TestServer.since(alice, mark);
            assertEquals("[Alice] chat: Form: Human", lines.get(0));
            // Eight lines in all: the form header and seven monster lines, the last of them the
            // locked Ghoul.
            assertEquals(8, lines.size());
            assertTrue(lines.get(1).startsWith("[Alice] chat: Lycan Essence 0 | Pack Instinct T0"), lines.get(1));
            assertTrue(lines.get(7).contains("Ghoul [locked: "), lines.get(7));
        }
    }
}
