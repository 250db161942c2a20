/*
 * Tests ClaimSelection on its own, with no server or screen, feeding it button numbers and chunk
 * coordinates directly. It covers toggling a chunk with a click, rebuilding a rectangle from the
 * drag start, the MAX_CHUNKS cap, clearing on a change of mode, rejecting preview actions as a
 * mode, and ignoring a release that has no press.
 */
package dev.telreren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.network.ClaimActionPayload.Action;
import dev.telreren.network.ClaimActionPayload.Chunk;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ClaimSelectionTest {
    @Test
    void clickTogglesAChunkAndDragSelectsARectangle() {
        var selection = new ClaimSelection();
        // Button 0 is refused, and press returns false.
        assertFalse(selection.press(0, 0, 0), "only the primary button (1) selects");
        assertTrue(selection.press(1, 0, 0));
        assertTrue(selection.release(1, 0, 0));
        assertEquals(Set.of(new Chunk(0, 0)), selection.chunks());

        selection.press(1, 0, 0);
        selection.release(1, 0, 0);
        assertTrue(selection.chunks().isEmpty(), "a second click on a selected chunk removes it");

        selection.press(1, 5, 5);
        selection.drag(6, 7);
        // The drag goes to 6, 7 and then back to 6, 6; the result is only the 2 by 2 rectangle
        // from 5, 5.
        selection.drag(6, 6);
        selection.release(1, 6, 6);
        assertEquals(Set.of(new Chunk(5, 5), new Chunk(6, 5), new Chunk(5, 6), new Chunk(6, 6)), selection.chunks(),
                "the rectangle is rebuilt from the drag start, so shrinking it drops chunks");
    }

    @Test
    void dragStopsAtTheLimitAndModeChangeClears() {
        var selection = new ClaimSelection();
        selection.press(1, 0, 0);
        // A release at 20, 20 with no drag still spans a rectangle from 0, 0: that is 21 × 21 =
        // 441 chunks, of which only MAX_CHUNKS are kept.
        selection.release(1, 20, 20);
        assertEquals(ClaimSelection.MAX_CHUNKS, selection.chunks().size());

        selection.setMode(Action.CLAIM);
        assertEquals(ClaimSelection.MAX_CHUNKS, selection.chunks().size(), "the same mode keeps the selection");
        selection.setMode(Action.UNLOAD);
        assertTrue(selection.chunks().isEmpty());
        // A preview action is not a mode the selection takes.
        assertThrows(IllegalArgumentException.class, () -> selection.setMode(Action.PREVIEW_CLAIM));
        // The earlier release ended the press, so this release has nothing to finish.
        assertFalse(selection.release(1, 0, 0), "a release without a press does nothing");
    }
}
