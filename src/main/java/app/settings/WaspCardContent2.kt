/*
 * Draws a member card from a MemberState. A header row holds a shape-clipped icon tile, the tier
 * label with an optional badge, the expiry date with days left, and a fixed label. A growth-energy
 * progress bar and two equal-width buttons follow. The card colour tints the tile, the tier badge
 * and the progress fill, and ThemeColors supplies the other colours. The left button calls
 * onDetails and the right one onRecharge. The class keeps no state of its own, so each
 * recomposition redraws from the constructor values.
 */
package app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.member.KeyInfo
import app.member.MemberState
import app.theme.ThemeColors

/**
 * The content of a column-scoped container: invoked with the container's `ColumnScope`. (A class
 * can't stand in for a composable lambda itself: the Compose compiler gives it no working
 * Function3 bridge.)
 */
class WaspCardContent2(
    private val cardColor: Color,
    private val card: MemberState,
    private val onDetails: () -> Unit,
    private val onRecharge: () -> Unit,
) {
    /**
     * The weight(1f) calls below resolve against the Row and Column scopes created inside this
     * body, not against the scope passed in.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
            val accentColor = cardColor
            val hexagonShape = cardShape
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The 52dp tile is clipped and bordered with the same shape, so its
                    // translucent fill (the card colour at 20% alpha) and its 1dp outline follow
                    // one contour.
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(hexagonShape)
                            .background(accentColor.copy(alpha = 0.2f))
                            .border(1.dp, accentColor, hexagonShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.VerifiedUser,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = accentColor,
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) gives this text column all the width left after the 52dp tile,
                    // the 12dp gap and the trailing WASP-VIP label, which keeps that label at the
                    // right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = card.tier.label,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    color = ThemeColors.titleText,
                                ),
                            )
                            // The badge and its leading gap appear only when the tier has a badge.
                            // A null badge leaves just the title.
                            card.tier.badge?.let { note ->
                                Spacer(modifier = Modifier.width(6.dp))
                                // A pill of dark text on the card colour; background comes before
                                // padding, so the colour also fills the padded area around the
                                // text.
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(accentColor)
                                        .padding(horizontal = 6.dp, vertical = 1.dp),
                                ) {
                                    Text(
                                        text = note,
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = Color(0xFF1B1F27),
                                            fontSize = 10.sp,
                                        ),
                                    )
                                }
                            }
                        }
                        // expireDateText and daysLeft come from MemberState, so the line reads as
                        // the expiry date followed by the remaining day count.
                        Text(
                            text = "EXP ${card.expireDateText()} · 剩余 ${card.daysLeft()} 天",
                            style = ThemeColors.textStyle().copy(fontSize = 12.sp),
                        )
                    }
                    // This text is the same for every tier.
                    Text(
                        text = "WASP-VIP",
                        style = ThemeColors.textStyle().copy(
                            color = ThemeColors.highlight,
                            fontSize = 10.sp,
                        ),
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "成长能量",
                        color = ThemeColors.highlight,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The track is 6dp tall with 3dp corners, so both ends are full semicircles,
                    // and it takes whatever width is left between the label and the count text.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(ThemeColors.cardSurface),
                    ) {
                        // The fraction is clamped to 0..1 before fillMaxWidth gets it; 0.64 covers
                        // 64% of the track, which matches the 1280 of 2000 shown beside it. The
                        // fill has no clip of its own, but the track's clip rounds its left end.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(0.64f.coerceIn(0f, 1f))
                                .height(6.dp)
                                .background(accentColor),
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "1280/2000",
                        style = ThemeColors.textStyle().copy(fontSize = 10.sp),
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                // spacedBy(10.dp) together with weight(1f) on each box splits the row into two
                // equal buttons with a 10dp gap between them.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // clickable comes after clip, so the ripple stays inside the rounded corners,
                    // and before padding, so the whole padded area responds to taps.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(ThemeColors.accent)
                            .clickable(onClick = onDetails)
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The Free tier gets the activate wording and every other tier gets the
                        // renew wording; either way, a tap goes to onDetails through the enclosing
                        // box.
                        Text(
                            text = "立即" + if (card.tier == KeyInfo.Free) "开通" else "续费",
                            style = MaterialTheme.typography.labelLarge.copy(
                                color = Color(0xFF1B1F27),
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                    // The secondary button uses the surface fill with a 1dp outline drawn in the
                    // same rounded shape, and a tap calls onRecharge.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(ThemeColors.cardSurface)
                            .border(1.dp, ThemeColors.outline, RoundedCornerShape(10.dp))
                            .clickable(onClick = onRecharge)
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "充值",
                            style = MaterialTheme.typography.labelLarge.copy(color = ThemeColors.buttonText),
                        )
                    }
                }
            }
    }
}
