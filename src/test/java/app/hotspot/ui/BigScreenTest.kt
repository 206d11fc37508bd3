package app.hotspot.ui

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.assistant.SignedInStart
import com.torlano.app.MainActivity
import com.torlano.app.VideoFullscreenActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** From the start: the big screen's hot list, search results with the music and video players, and the work output. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class BigScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun startedActivities(): List<Intent> {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        return generateSequence { app.nextStartedActivity }.toList()
    }

    private fun awaitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theBigScreenTabShowsTheHotListFromThePlatform() {
        SignedInStart.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            SignedInStart.awaitTools(rule)
            rule.onNodeWithText("大屏").performClick()
            awaitText("全国多地迎来初雪")
            rule.onNodeWithText("新款国产手机发布").assertExists()
            rule.onNodeWithText("98.2万").assertExists()
        }
    }

    @Test
    fun aSearchTurnShowsTheResultsPlaysTheSongAndOpensTheVideo() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(269_000, 0) }
        SignedInStart.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            SignedInStart.awaitTools(rule)
            SignedInStart.turn(rule, "music_search query=晴天")
            // The search opened the big screen: its music card plays the first song.
            awaitText("周杰伦 · 叶惠美")
            val player = SignedInStart.container.musicPlayer
            rule.waitUntil(5_000) { player.playing.value }
            assertEquals("晴天", player.nowPlaying.value)

            SignedInStart.turn(rule, "video_search query=猫")
            awaitText("小奶猫第一次见到狗狗")
            rule.onNodeWithContentDescription("全屏").performClick()
            val open = startedActivities().last { it.component?.className == VideoFullscreenActivity::class.java.name }
            val videos = JSONArray(open.getStringExtra("videos"))
            assertTrue(videos.getJSONObject(0).getString("url").endsWith("/710002-1-16.mp4"))
            assertEquals("猫咪的一天：从早到晚都在睡", videos.getJSONObject(1).getString("title"))
            assertEquals(0, open.getIntExtra("startPos", -1))
            assertTrue(open.getLongExtra("ts", 0L) > 0L)
        }
    }

    @Test
    fun aDocumentTurnShowsTheMarkdownOutputAndSharesItsFiles() {
        SignedInStart.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            SignedInStart.awaitTools(rule)
            SignedInStart.turn(rule, "写一份周报文档\n# 本周周报\n## 进展\n- 上线大屏\n1. 修复登录\n| 任务 | 进度 |\n| 大屏 | 完成 |\n以上")
            awaitText("WORK · AI 工作输出")
            rule.onNodeWithText("进展").assertExists()
            rule.onNodeWithText("• 上线大屏").assertExists()
            rule.onNodeWithText("修复登录").assertExists()
            rule.onNodeWithText("任务   进度").assertExists()
            rule.onNodeWithText("# 本周周报").assertDoesNotExist()

            // Robolectric's media provider numbers the downloads from 1; the packed files' bytes land here.
            (1L..2L).forEach {
                shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
                    .registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it), ByteArrayOutputStream())
            }
            rule.onNodeWithText("打包文件").performClick()
            awaitText("本周周报.docx")
            rule.onNodeWithText("本周周报.docx").performClick()
            val chooser = startedActivities().last { it.action == Intent.ACTION_CHOOSER }
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", send.type)
            @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", stream.scheme)
        }
    }
}
