/*
 * Checks how each assistant phase looks: stateColor gives the glow orb's theme colour, label gives
 * the caption, and statusPalette gives the particle orb's near colours as an RGB triple.
 */
package app.voice

import app.assistant.AssistantPhase
import app.status.statusPalette
import app.theme.ThemeColors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each phase picks its orb colour and its label. */
class PhaseLookTest {
    @Test
    fun eachPhasePicksItsColourAndLabel() {
        assertEquals(ThemeColors.Listening, stateColor(AssistantPhase.Listening))
        assertEquals(ThemeColors.Thinking, stateColor(AssistantPhase.Thinking))
        assertEquals(ThemeColors.Speaking, stateColor(AssistantPhase.Speaking))
        assertEquals(ThemeColors.Idle, stateColor(AssistantPhase.Idle))
        assertEquals("LISTENING \u00b7 \u503e\u542c", AssistantPhase.Listening.label())
        // Thinking's caption has no part after a separator, unlike the other three captions
        // checked.
        assertEquals("THINKING", AssistantPhase.Thinking.label())
        assertEquals("RESPONDING \u00b7 \u56de\u5e94", AssistantPhase.Speaking.label())
        // Error has no caption of its own here and reads the same as a standby caption.
        assertEquals("STANDBY \u00b7 \u5f85\u547d", AssistantPhase.Error.label())
    }

    @Test
    fun orbPaletteFollowsThePhase() {
        // The particle orb's near colour is the glow orb's colour for the same phase.
        assertArrayEquals(intArrayOf(124, 255, 79), statusPalette(AssistantPhase.Speaking).highColors)
        assertArrayEquals(intArrayOf(55, 160, 255), statusPalette(AssistantPhase.Listening).highColors)
        assertArrayEquals(intArrayOf(176, 108, 255), statusPalette(AssistantPhase.Thinking).highColors)
        // Error still gets its own palette, even though its caption is the standby one.
        assertArrayEquals(intArrayOf(200, 20, 20), statusPalette(AssistantPhase.Error).highColors)
    }
}
