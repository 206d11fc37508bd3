/*
 * Holds button labels for the plugin screens as row content picked by array index, so inserting or
 * reordering entries changes the label each caller shows.
 */
package app.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.theme.ThemeColors

/**
 * Entries 3 and 5 render identical text. Entries 0 and 3 to 6 use the accent color, 7 uses the
 * muted color, and 1, 2, 8 and 9 use small label typography.
 */
internal val pluginButtons: Array<@Composable RowScope.() -> Unit> = arrayOf(
    /* 0 */ {
        Text("\u4e0a\u4e00\u9875", color = ThemeColors.Accent)
    },
    /* 1 */ {
        Text("\u5907\u4efd\u5bfc\u51fa DOCX", style = MaterialTheme.typography.labelSmall)
    },
    /* 2 */ {
        Text("\u6062\u590d\u5907\u4efd", style = MaterialTheme.typography.labelSmall)
    },
    /* 3 */ {
        Text("\u5173\u95ed", color = ThemeColors.Accent)
    },
    /* 4 */ {
        Text("\u4e0b\u4e00\u9875", color = ThemeColors.Accent)
    },
    /* 5 */ {
        Text("\u5173\u95ed", color = ThemeColors.Accent)
    },
    /* 6 */ {
        Text("\u4fdd\u5b58", color = ThemeColors.Accent)
    },
    /* 7 */ {
        Text("\u53d6\u6d88", color = ThemeColors.TextMuted)
    },
    /* 8 */ {
        Text("\u7ed1\u5b9a\u6211\u7684\u7c73\u5bb6", style = MaterialTheme.typography.labelSmall)
    },
    /* 9 */ {
        Text("\u68c0\u67e5\u7ed1\u5b9a\u72b6\u6001", style = MaterialTheme.typography.labelSmall)
    },
)
