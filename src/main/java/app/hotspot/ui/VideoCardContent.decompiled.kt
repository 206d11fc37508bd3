/*
 * Renders the video card body through the composer as a padded column. The column holds either a
 * searching placeholder or the video's title with an optional hint. Each content branch opens with
 * composer.Z under its own key and closes with composer.r(false), and the column closes with
 * composer.r(true).
 */
package app.hotspot.ui

import H.l1_2
import H.r1_2
import H.s1_2
import K.q_2
import app.agent.Session
import app.theme.AppColors
import layout.v_2

// 视频卡片内容：显示标题；没有可在大屏内播放的直链时追加提示。
internal class VideoCardContent(
    private val video: Session?,
    private val showHint: Boolean,
) : Function3<v_2, q_2, Int, Unit> {

    override fun invoke(scope: v_2, composer: q_2, flags: Int) {
        // When flags masked with 0x11 equal 16 and composer.E() returns true, only composer.T()
        // runs and the layout below is skipped.
        if ((flags and 0x11) == 16 && composer.E()) {
            composer.T()
        } else {
            val modifier = androidx.compose.foundation.layout.a_2.g(W.l_2.b, 16, 14)
            val measurePolicy = t.s_2.a(t.j_2.c, W.b_2.s, composer, 0)
            val compositeKeyHash = composer.P
            val localMap = composer.o()
            val then = W.a_2.d(composer, modifier)
            u0.k_2.f.javaClass
            val skippableUpdate = u0.j_2.b
            // If composer.a_3 is not a K.e_2, K.d_2.K() is called before continuing.
            if (!(composer.a_3 is K.e_2)) {
                K.d_2.K()
            }
            composer.d0()
            if (composer.O) {
                composer.n(skippableUpdate)
            } else {
                composer.m0()
            }
            K.d_2.X(composer, u0.j_2.f, measurePolicy)
            K.d_2.X(composer, u0.j_2.e, localMap)
            val compositeKeyHashBlock = u0.j_2.g
            if (composer.O || !(composer.O() == compositeKeyHash)) {
                l.q_2.n(compositeKeyHash, composer, compositeKeyHash, compositeKeyHashBlock)
            }
            K.d_2.X(composer, u0.j_2.d, then)
            val current = video
            if (current == null) {
                composer.Z(1722637374)
                l1_2.b("正在搜索视频…", null, AppColors.textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (composer.m(s1_2.a) as r1_2).l, composer, 390, 0, 65530)
                composer.r(false)
            } else {
                composer.Z(1722772751)
                val title = current.title
                // A blank title falls back to a placeholder label, so the heading is never empty.
                l1_2.b(if (title.isBlank()) "未知视频" else title, null, AppColors.textPrimary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (composer.m(s1_2.a) as r1_2).h, composer, 384, 0, 65530)
                // The hint comes after a 6 dp spacer. It appears when showHint is false or the URL
                // is blank; with showHint true and a non-blank URL, only the title shows.
                if (!showHint || current.url.isBlank()) {
                    t.c_2.a(composer, androidx.compose.foundation.layout.c_2.e(W.l_2.b, 6))
                    l1_2.b("该视频源暂无可在大屏内播的直链（B站限流或视频已下架），请换个关键词重试", null, AppColors.textSecondary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, (composer.m(s1_2.a) as r1_2).o, composer, 390, 0, 65530)
                }
                composer.r(false)
            }
            composer.r(true)
        }
    }
}
