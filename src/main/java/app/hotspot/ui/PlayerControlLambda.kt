/*
 * Draws one composable slot chosen by index: a skip-previous icon, a skip-next icon, or a column
 * of text blocks. Both icons are tinted by how many blocks were passed in. In the column, each
 * block's numeric type picks its style: 1 to 3 are bold headings, 5 is code, 6 is small secondary
 * text, and everything else is body text. Every type except code passes its text through
 * stripMarkdown first.
 */
package app.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.CodeBackground
import app.theme.CodeTextColor
import app.theme.HeadingColor
import app.theme.TextPrimary
import app.theme.TextSecondary
import app.theme.baseTextStyle

// index 0: previous-track icon, 1: next-track icon, otherwise the text blocks in one column
class PlayerControlLambda(private val index:Int,private val text:List<Block>) {
    /**
     * Declared as an operator so an instance can be called like a composable lambda, for example
     * PlayerControlLambda(0, blocks)(). Nothing is remembered between calls, so each recomposition
     * redraws from index and text alone.
     */
    @Composable
    operator fun invoke() {
        when(index){
            // The tint is TextPrimary only when there are two or more blocks; with zero or one
            // block the icon is dimmed to TextSecondary. No click handling is attached here.
            0-> Icon(Icons.Filled.SkipPrevious, "上一首", tint = if (text.size>1) TextPrimary else TextSecondary)
            // Uses the same tint rule as the previous icon, so a list of 3 blocks gives
            // TextPrimary.
            1-> Icon(Icons.Filled.SkipNext, "下一首", tint = if (text.size>1) TextPrimary else TextSecondary)
            else-> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Blocks are drawn in list order, 6dp apart. An empty list gives an empty column.
                text.forEach { block ->
                    when (block.type) {
                        // Heading levels 1 to 3 get 6, 4 and 2 dp of top padding, shrinking along
                        // with the title style.
                        1 -> Text(stripMarkdown(block.text), Modifier.padding(top = 6.dp), style = MaterialTheme.typography.titleLarge.copy(color = HeadingColor, fontWeight = FontWeight.Bold))
                        2 -> Text(
                            stripMarkdown(block.text), Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.titleMedium.copy(color = HeadingColor, fontWeight = FontWeight.Bold)
                        )
                        3 -> Text(
                            stripMarkdown(block.text), Modifier.padding(top = 2.dp),
                            style = MaterialTheme.typography.titleSmall.copy(color = HeadingColor, fontWeight = FontWeight.Bold)
                        )
                        // Type 4 and the else branch render identically, so any unknown type falls
                        // back to body text.
                        4 -> Text(
                            stripMarkdown(block.text), style = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary)
                        )
                        // Code blocks show block.text as is, without stripMarkdown, in 12sp
                        // monospace on a rounded background.
                        5 ->
                            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(CodeBackground).padding(10.dp)) {
                                Text(
                                    block.text, fontFamily = FontFamily.Monospace, style = baseTextStyle().copy(color = CodeTextColor, fontSize = 12.sp))}
                        // Type 6 is 12sp text in the secondary colour, and it is still stripped of
                        // markdown.
                        6 -> Text(stripMarkdown(block.text), style = baseTextStyle().copy(color = TextSecondary, fontSize = 12.sp))
                        else -> Text(stripMarkdown(block.text), style = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary))}}}}}
}
