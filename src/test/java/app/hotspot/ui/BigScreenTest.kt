/*
 * Runs MainActivity from a signed-in start and drives the big screen tab through Compose
 * semantics. It covers the hot list, search turns that fill the music and video cards, and a
 * document turn shown as rendered markdown whose packed files can be shared. SignedInStart.prepare
 * sets the app up before launch, awaitTools waits until the tools are ready, and turn sends an
 * input. startedActivities collects the intents the app has started, and the size of LlmStub's
 * request list tells whether a model call went out. Files written by the packing step land in
 * output streams registered on Robolectric's content resolver.
 */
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
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.api.TrialInfo
import app.assistant.SignedInStart
import app.data.chat.ChatRole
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
import org.robolectric.shadows.ShadowToast
import stubs.LlmStub

/** From the start: the big screen's hot list, search results with the music and video players, and the work output. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class BigScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * generateSequence stops at the first null, so this drains and returns every intent started
     * since the previous drain, oldest first; a later call sees only newer ones.
     */
    private fun startedActivities(): List<Intent> {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /**
     * Polls the semantics tree for up to 10 seconds until some node shows this text.
     */
    private fun awaitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun theBigScreenTabShowsTheHotListFromThePlatformAndSearchesAnItemBehindTheTrial() {
        SignedInStart.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            SignedInStart.awaitTools(rule)
            rule.onNodeWithText("大屏").performClick()
            awaitText("全国多地迎来初雪")
            rule.onNodeWithText("新款国产手机发布").assertExists()
            // The hot list shows each item's heat figure as formatted text.
            rule.onNodeWithText("98.2万").assertExists()

            // No trial: the item's search is refused as the voice screen's turns are.
            val before = LlmStub.requests.size
            // Earlier toasts are cleared, so the latest toast must come from this click.
            ShadowToast.reset()
            rule.onNodeWithText("全国多地迎来初雪").performScrollTo().performClick()
            rule.waitForIdle()
            assertEquals("请先到「我的-设置-试用与授权」开启试用", ShadowToast.getTextOfLatestToast())
            assertEquals(before, LlmStub.requests.size)
            // Behind a trial it runs.
            SignedInStart.container.aiService.saveTrial(TrialInfo("trial-tk", System.currentTimeMillis() + 86_400_000L, emptyMap()))
            rule.onNodeWithText("全国多地迎来初雪").performScrollTo().performClick()
            val agent = SignedInStart.container.agentController
            // Waits up to 20 seconds until the last message is a finished assistant reply and the
            // agent is idle.
            rule.waitUntil(20_000) { agent.chat.store.messages.value.lastOrNull()?.let { it.role == ChatRole.ASSISTANT && !it.streaming } == true && !agent.state.value.busy }
            // Only requests after the earlier count are searched, so the item's title must have
            // gone into this turn's model call.
            assertTrue(LlmStub.requests.drop(before).any { it.toString().contains("全国多地迎来初雪") })
        }
    }

    @Test
    fun aSearchTurnShowsTheResultsPlaysTheSongAndOpensTheVideo() {
        // Every MediaPlayer source reports a length of 269_000 ms, so the stubbed songs have a
        // duration to play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(269_000, 0) }
        SignedInStart.prepare()
        ActivityScenario.launch(MainActivity::class.java).use {
            SignedInStart.awaitTools(rule)
            SignedInStart.turn(rule, "music_search query=晴天")
            // The search opened the big screen: its music card plays the first song.
            awaitText("周杰伦 · 叶惠美")
            val player = SignedInStart.container.musicPlayer
            // The first search result starts playing without a tap.
            rule.waitUntil(5_000) { player.playing.value }
            assertEquals("晴天", player.nowPlaying.value)

            SignedInStart.turn(rule, "video_search query=猫")
            awaitText("小奶猫第一次见到狗狗")
            rule.onNodeWithContentDescription("全屏").performClick()
            // The last matching intent comes from this click; it carries the result list as JSON,
            // the start index and a timestamp.
            val open = startedActivities().last { it.component?.className == VideoFullscreenActivity::class.java.name }
            val videos = JSONArray(open.getStringExtra("videos"))
            // Only the end of the first video's url is checked, so the host part does not matter.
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
            // The input holds a heading, a subheading, a bullet, a numbered item and a two-row
            // table, so each markdown form is checked on screen.
            SignedInStart.turn(rule, "写一份周报文档\n# 本周周报\n## 进展\n- 上线大屏\n1. 修复登录\n| 任务 | 进度 |\n| 大屏 | 完成 |\n以上")
            awaitText("WORK · AI 工作输出")
            rule.onNodeWithText("进展").assertExists()
            // Bullets are rendered with •, and the numbered item is shown by its text.
            rule.onNodeWithText("• 上线大屏").assertExists()
            rule.onNodeWithText("修复登录").assertExists()
            // Table cells are joined by spaces into one line of text.
            rule.onNodeWithText("任务   进度").assertExists()
            // Raw heading syntax must not appear; only the rendered text does.
            rule.onNodeWithText("# 本周周报").assertDoesNotExist()

            // Robolectric's media provider numbers the downloads from 1; the packed files' bytes land here.
            (1L..2L).forEach {
                shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver)
                    .registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it), ByteArrayOutputStream())
            }
            rule.onNodeWithText("打包文件").performClick()
            awaitText("本周周报.docx")
            rule.onNodeWithText("本周周报.docx").performClick()
            // Tapping a packed file opens a chooser that wraps an ACTION_SEND with the Word
            // document MIME type and a content-scheme stream uri.
            val chooser = startedActivities().last { it.action == Intent.ACTION_CHOOSER }
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", send.type)
            @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", stream.scheme)
        }
    }
}
