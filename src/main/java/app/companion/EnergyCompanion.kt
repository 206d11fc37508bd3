package app.companion

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.assistant.AssistantPhase
import app.plugin.PluginManager
import app.voice.OrbCanvasDrawer
import app.voice.phaseTickLoop

/**
 * The built-in "energy" companion, drawn over the energy artwork: a glowing orb coloured by the
 * agent's [status]. While the assistant listens or speaks it follows the voice level; otherwise it
 * breathes slowly.
 */
@Composable
fun EnergyCompanion(container: PluginManager, status: AssistantPhase, modifier: Modifier = Modifier) {
    val level = container.voiceLevel.collectAsState()
    val phase = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { phaseTickLoop(phase) }
    val active = status == AssistantPhase.Speaking || status == AssistantPhase.Responding ||
        status == AssistantPhase.Listening || status == AssistantPhase.Recognizing
    Canvas(modifier) {
        OrbCanvasDrawer(active, status, level, phase).invoke(this)
    }
}
