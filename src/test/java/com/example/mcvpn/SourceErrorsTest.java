/*
 * Opens the list against a web host serving the errors data, switches the alive-only filter off,
 * then expects exactly two rows.
 */
package com.example.mcvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.net.WebHost;

/** Error paths of the fetch: failing sources and malformed elements leave the other rows. */
class SourceErrorsTest {
    @Test
    void failingSourcesAndMalformedElementsAreSkipped() throws Exception {
        WebHost web = new WebHost(Path.of("src/test/resources/errors"));
        try {
            Game game = new Game();
            game.click(99, 142, false);
            game.click(352, 18, false);
            game.runUntil(() -> game.rows().size() == 2);
            // Half a second more, so a late third row would still fail the exact check.
            game.runFor(500);
            assertEquals(List.of("Germany 127.0.0.20", "Unknown 127.0.0.24"), game.rows());
        } finally {
            web.close();
        }
    }
}
