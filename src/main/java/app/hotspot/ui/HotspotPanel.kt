/*
 * Renders a full-screen panel whose content is chosen from the agent state that
 * container.viewModel exposes as a flow. The panel shows work output, search results (music, video
 * or general web results) or a home dashboard with hot Skills and a hotspot news board. Search
 * views hand their lists to MusicPanel, MediaSection and SearchResultItem. The work view,
 * OutputPanel, parses text with MarkdownView into kind-numbered blocks and lists files through
 * AttachmentList. Remembered local state holds the UI mode, selection indices and the inline video
 * player handle. Helper functions format millisecond durations as mm:ss and strip Markdown markers
 * from plain text.
 */
package app.hotspot.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.audio.VideoPlayerView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.agent.AgentState
import app.agent.MusicItem
import app.agent.SearchItem
import app.agent.SearchType
import app.agent.WorkFile
import app.plugin.PluginManager
import app.audio.MusicPlayer
import app.assistant.HotspotItem
import app.theme.Accent
import app.theme.BorderColor
import app.theme.Highlight
import app.theme.PanelBg
import app.theme.TextMuted
import app.theme.TextPrimary
import app.theme.TextSecondary
import app.theme.monoTextStyle
import app.ui.card.PanelCard
import app.ui.components.SectionHeader
import coil.compose.AsyncImage
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal const val DEFAULT_INDEX: Int = 0

private val hotSamples =
        listOf(
                listOf("国家发布人工智能产业新政策", "科技", "92.4万热度"),
                listOf("国产大模型全面接入手机生态", "科技", "78.1万热度"),
                listOf("智能体开发者大赛启动报名", "AI", "65.3万热度"),
                listOf("城市AI交通试点扩至 30 城", "城市", "51.2万热度"),
                listOf("AI 教育走进乡村课堂", "教育", "43.8万热度")
        )

/**
 * Top-level screen that collects the agent state, loads the hotspot board once per refresh tick
 * and picks one of four views. Non-blank work content wins unless a music or video search is
 * showing. A non-blank query comes next, then the local "working" mode, then the dashboard. The
 * callback is wired to the close button and to the work view's back arrow.
 */
@Composable
fun MainContent(container: PluginManager, callback: () -> Unit) {
    // Takes only the values "default" and "working". It matters only when there is neither work
    // content nor a query, and the work view's back arrow sets it back to "default".
    var mode by remember { mutableStateOf("default") }
    // Kept as a state object so that changing its value restarts the hotspot LaunchedEffect below,
    // which uses the value as its key.
    val refreshTick = remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    val agentState = container.viewModel.agentState.collectAsState()
    val state by agentState
    val hasText = !state.searchQuery.isNullOrBlank()
    // Media panels need a non-blank query as well as a music or video search type.
    val showMedia = hasText &&
        (state.searchType == SearchType.MUSIC ||
            state.searchType == SearchType.VIDEO)
    val hasWork = !state.workContent.isBlank()
    val scope = rememberCoroutineScope()
    var hotList by remember { mutableStateOf(emptyList<HotspotItem>()) }
    var hotLoading by remember { mutableStateOf(true) }
    var hotError by remember { mutableStateOf(false) }

    // Reloads the hotspot board whenever the refresh counter changes
    LaunchedEffect(refreshTick.intValue) {
        hotLoading = true
        // runCatching turns any exception thrown by fetchHotspots into a failed Result, so a
        // failed fetch still reaches the lines that clear the loading flag.
        val result = runCatching { container.viewModel.fetchHotspots() }
        hotError = result.isFailure
        // On failure the previously loaded list is kept rather than cleared. If a second fetch
        // throws, the board still shows the earlier items once loading turns false.
        hotList = result.getOrDefault(hotList)
        hotLoading = false
    }

    Box(Modifier.fillMaxSize().padding(top = 44.dp)) {
        Box(
                Modifier.align(Alignment.TopEnd)
                        .padding(12.dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(PanelBg)
                        .clickable { callback() },
                contentAlignment = Alignment.Center
        ) { Text("✕", color = Accent, style = MaterialTheme.typography.titleMedium) }
        // Order matters here. With work content and a plain text search, the work view is shown
        // and the search results are hidden. With a music or video search, the query branch takes
        // over even while work content exists.
        if (hasWork && !showMedia) {
            OutputPanel(container, state, callback)
        } else if (hasText) {
            Column(Modifier.fillMaxSize()) {
                Column(
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Column {
                        Text("大屏", style = MaterialTheme.typography.titleMedium)
                        Text("BIGSCREEN · AI 输出 / 热点看板", style = MaterialTheme.typography.labelSmall)
                    }
                    SectionHeader("SEARCH", "联网查询 · 实时大屏")
                    PanelCard(Modifier.fillMaxWidth()) {
                        Text(state.searchQuery.orEmpty(), color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Any search type other than MUSIC or VIDEO falls through to the general list of
                // text results, images and video titles.
                when (state.searchType) {
                    SearchType.MUSIC -> MusicPanel(container, state.searchMusic.filterIsInstance<MusicItem>())
                    // Video items open full screen at the inline player's position.
                    SearchType.VIDEO ->
                            MediaSection(state.searchVideos.filterIsInstance<SearchItem>(), context) { item, position ->
                                VideoLaunchAction(context, agentState, 0)(item.url, position)
                            }
                    else ->
                            Column(
                                    Modifier.fillMaxSize()
                                            .verticalScroll(rememberScrollState())
                                            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // filterIsInstance keeps only SearchItem elements, so entries of
                                // any other type in the list are silently dropped.
                                state.searchResults.filterIsInstance<SearchItem>().forEach { SearchResultItem(it, context) }
                                if (state.searchImages.isNotEmpty()) {
                                    Text("相关图片", color = TextPrimary, style = MaterialTheme.typography.labelMedium)
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Shows at most three images. Each takes weight 1f, so two
                                        // images split the row in half and three split it in
                                        // thirds.
                                        state.searchImages.filterIsInstance<SearchItem>().take(3).forEach { image ->
                                            AsyncImage(
                                                    model = image.url,
                                                    contentDescription = image.title,
                                                    modifier = Modifier.weight(1f)
                                                            .height(90.dp)
                                                            .clip(RoundedCornerShape(10.dp))
                                                            .background(PanelBg),
                                                    contentScale = ContentScale.Crop
                                            )
                                        }
                                    }
                                }
                                if (state.searchVideos.isNotEmpty()) {
                                    Text("相关视频", color = TextPrimary, style = MaterialTheme.typography.labelMedium)
                                    // Lists at most four video titles as plain rows with no click
                                    // action. A blank title is shown as the fallback label.
                                    state.searchVideos.filterIsInstance<SearchItem>().take(4).forEach { video ->
                                        Row(
                                                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Icon(Icons.Filled.Movie, null, Modifier.size(16.dp), tint = Accent)
                                            Spacer(Modifier.width(8.dp))
                                            Text(
                                                    video.title.ifBlank { "视频" },
                                                    Modifier.weight(1f),
                                                    color = TextPrimary,
                                                    style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                    }
                                }
                                // When there are no text results, a small gap keeps the column
                                // from starting right at the top.
                                if (state.searchResults.isEmpty()) {
                                    Spacer(Modifier.height(8.dp))
                                }
                            }
                }
            }
        } else if (mode == "working") {
            // Entered from the dashboard button. The back arrow here resets the mode instead of
            // calling the outer callback.
            OutputPanel(container, state) { mode = "default" }
        } else {
            Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column {
                    Text("大屏", style = MaterialTheme.typography.titleMedium)
                    Text("BIGSCREEN · AI 输出 / 热点看板", style = MaterialTheme.typography.labelSmall)
                }
                SectionHeader("HOT", "PC 平台最热发布")
                PanelCard(Modifier.fillMaxWidth()) {
                    // The hot Skills, then the button that opens the work output view
                    Column(Modifier.padding(10.dp)) {
                        HotItemCard("知识库问答 RAG Skill", "陈启", 4.9f, "¥199", 326)
                        HotItemCard("抖音爆款文案 Skill", "Mia", 4.7f, "¥99", 512)
                        HotItemCard("手机自动化操控 Skill", "Acme 官方", 5.0f, "免费", 1280)
                        Spacer(Modifier.height(6.dp))
                        ActionButton("打开大屏 · 开始 AI 输出", { mode = "working" }, Modifier.fillMaxWidth())
                    }
                }
                SectionHeader("HOTSPOT", "热点新闻看板")
                PanelCard(Modifier.fillMaxWidth()) {
                    // Tapping a hotspot searches for its title in the screen's coroutine scope, so
                    // the search coroutine is cancelled if MainContent leaves composition.
                    HotList(hotList, hotLoading) { item ->
                        scope.launch { container.viewModel.search(item.title) }
                    }
                }
            }
        }
    }
}

/**
 * One row of the hot Skills list. The Float rating is printed through a string template, so 4.9f
 * shows as "4.9" and 5.0f as "5.0", followed by the download count and a right-aligned price tag.
 */
@Composable
fun HotItemCard(title: String, subtitle: String, heat: Float, tag: String, downloads: Int) {
    Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Star, null, Modifier.size(20.dp), tint = Accent)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, style = MaterialTheme.typography.bodySmall)
            Text("$subtitle · ★$heat · $downloads 下载", color = TextSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Text(tag, style = monoTextStyle().copy(color = Highlight, fontSize = 12.sp))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), tint = TextSecondary)
    }
}

/**
 * Shows the loading text whenever loading is true, even if an older list is present. Otherwise it
 * shows the empty message for an empty list, or ranked, clickable rows.
 */
@Composable
fun HotList(list: List<HotspotItem>, loading: Boolean, onClick: (HotspotItem) -> Unit) {
    Column {
        if (loading) {
            Text("加载中…", Modifier.padding(8.dp), color = TextSecondary, style = MaterialTheme.typography.labelSmall)
        } else if (list.isEmpty()) {
            Text(
                    "暂无热点数据，稍后自动刷新",
                    Modifier.padding(8.dp),
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelSmall
            )
        } else {
            // At most ten rows are drawn. Any further items in the list are ignored.
            list.take(10).forEachIndexed { index, item ->
                Row(
                        Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { onClick(item) }
                                .padding(horizontal = 6.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // The rank is 1-based and padded to two digits, so index 0 shows "01" and
                    // index 9 shows "10". The first three ranks use the accent colour.
                    Text(
                            (index + 1).toString().padStart(2, '0'),
                            color = if (index < 3) Accent else TextSecondary,
                            style = monoTextStyle().copy(fontSize = 11.sp)
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                                item.title,
                                color = TextPrimary,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The tag column and its trailing gap appear only for a non-blank tag, so rows
                    // without a tag put the heat value closer to the title.
                    if (!item.tag.isBlank()) {
                        Text(item.tag, color = TextSecondary, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(item.heat, color = TextMuted, style = monoTextStyle().copy(fontSize = 10.sp))
                }
            }
        }
    }
}

/**
 * Music search view. It plays the selected track and shows a song card plus a tappable title list.
 * Progress, playing, duration and loading come from view-model flows rather than local state.
 */
@Composable
internal fun MusicPanel(container: PluginManager, list: List<MusicItem>) {
    val viewModel = container.viewModel
    val progress = viewModel.progress.collectAsState()
    val playing = viewModel.playing.collectAsState()
    val duration = viewModel.duration.collectAsState()
    val loading = viewModel.loading.collectAsState()
    // The MutableState object itself is passed to SongCardContent. Any index written there also
    // moves the highlight in the title list below.
    val selected = remember { mutableStateOf(0) }
    var selectedIndex by selected
    // A new list resets the selection to the first track. Until this effect runs, getOrNull below
    // returns null for an out-of-range index instead of throwing.
    LaunchedEffect(list) { selectedIndex = 0 }
    val current = list.getOrNull(selectedIndex)
    val url = current?.url
    // Keyed on the URL, not the item, so play is called once per distinct URL. Reselecting a track
    // with the same URL, even in a new list, does not replay it.
    LaunchedEffect(url) {
        if (current != null) viewModel.play(current)
    }
    Column(
            Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PanelCard(Modifier.fillMaxWidth()) {
            // Cover, title, artist, time, bars and previous / play / next
            SongCardContent(current, container.musicPlayer, progress, duration, loading, playing, list, selected)
            // Tapping a title only changes the index. Playback follows through the URL-keyed
            // effect above.
            list.forEachIndexed { index, item ->
                Text(
                        item.title,
                        Modifier.fillMaxWidth().clickable { selectedIndex = index },
                        color = if (index == selectedIndex) Accent else TextPrimary,
                        style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * One result row with a title, up to three lines of text and a round open-link button. A blank
 * title is replaced by a generic label.
 */
@Composable
internal fun SearchResultItem(result: SearchItem, context: Context) {
    Row(
            Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(PanelBg.copy(alpha = 0.4f))
                    .padding(start = 10.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            val title = if (result.title.isBlank()) "搜索结果" else result.title
            Text(title, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
            if (!result.text.isBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(result.text, color = TextSecondary, maxLines = 3, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.width(6.dp))
        val url = result.url
        Box(
                Modifier.size(32.dp)
                        .clip(CircleShape)
                        .clickable(enabled = !url.isBlank()) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.url)))
                        }
                        .background(if (!url.isBlank()) Accent.copy(alpha = 0.15f) else PanelBg),
                contentAlignment = Alignment.Center
        ) {
            Icon(
                    Icons.AutoMirrored.Filled.OpenInNew,
                    if (!url.isBlank()) "打开链接" else null,
                    Modifier.size(16.dp),
                    tint = if (!url.isBlank()) Accent else TextSecondary
            )
        }
    }
    // This spacer is emitted after the Row into the caller's layout, adding 6 dp below every
    // result.
    Spacer(Modifier.height(6.dp))
}

/**
 * Video search view. Direct media URLs play inline in a VideoPlayerView that advances to the next
 * item when a clip ends. Other URLs show their link text and thumbnail. onOpenExternal receives
 * the item and the playback position in milliseconds.
 */
@Composable
internal fun MediaSection(list: List<SearchItem>, context: Context, onOpenExternal: (SearchItem, Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val currentIndex = remember { mutableIntStateOf(0) }
    LaunchedEffect(list) { currentIndex.intValue = 0 }
    var autoPlay by remember { mutableStateOf(true) }
    val current = list.getOrNull(currentIndex.intValue)
    // Matches on the lower-cased URL, so "clip.MP4?t=1" counts as direct and a page URL without a
    // media extension does not.
    val isDirectVideo = current != null &&
        current.url.lowercase(Locale.ROOT).matches(Regex(".*\\.(mp4|webm|m3u8)(\\?.*)?"))
    val videoView = remember { mutableStateOf<VideoPlayerView?>(null) }
    val position = remember { mutableIntStateOf(0) }
    val duration = remember { mutableIntStateOf(0) }
    // Nullable, so isPlaying treats both null and false as not playing.
    val playing = remember { mutableStateOf<Boolean?>(false) }
    val isPlaying = playing.value == true
    // Polls the player for its position while the current clip is shown
    LaunchedEffect(current?.url) { SongStatePoller(videoView, position, duration, playing) }
    val headers = mapOf(
            "Referer" to "https://www.bilibili.com/",
            "User-Agent" to
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"
    )
    val lifecycleOwner = LocalLifecycleOwner.current
    val resumeTick = remember { mutableIntStateOf(0) }
    var isResumed by remember { mutableStateOf(true) }
    // The observer is added per lifecycle owner and removed in onDispose, so a new owner gets a
    // fresh observer. Each ON_RESUME bumps resumeTick.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                isResumed = false
            } else if (event == Lifecycle.Event.ON_RESUME) {
                isResumed = true
                resumeTick.intValue++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Runs on each resume and on each new URL. It sets the URI again with the same headers and
    // starts the view, so coming back to the screen restarts the current clip.
    LaunchedEffect(resumeTick.intValue, current?.url) {
        val view = videoView.value?.videoView
        if (view != null && current != null && autoPlay) {
            view.setVideoURI(Uri.parse(current.url), headers)
            view.start()
        }
    }
    Column(
            Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PanelCard(Modifier.fillMaxWidth()) {
            Text(current?.title.orEmpty(), color = TextPrimary, style = MaterialTheme.typography.titleMedium)
            if (current != null && !isDirectVideo) {
                Text(
                        current.url,
                        color = TextSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The inline player and control bar need a direct media URL that is not blank. Otherwise
        // the thumbnail placeholder below is shown.
        if (current != null && isDirectVideo && !current.url.isBlank()) {
            val url = current.url
            if (autoPlay) {
                // key(url) discards the old AndroidView when the URL changes. The factory then
                // builds a new player for the new clip, starting at position 0.
                key(url) {
                    AndroidView(
                            factory = { ctx ->
                                VideoPlayerView(ctx).apply {
                                    load(url, headers, 0)
                                    // Advances modulo the list size, so finishing item 2 of a
                                    // three-item list wraps to item 0. The empty check avoids a
                                    // modulo by zero.
                                    setOnCompletion {
                                        scope.launch {
                                            if (list.isNotEmpty()) {
                                                currentIndex.intValue = (currentIndex.intValue + 1) % list.size
                                            }
                                        }
                                    }
                                    // Publishing the view lets the control buttons, the poller and
                                    // the resume effect reach the same player instance.
                                    videoView.value = this
                                }
                            },
                            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)
                    )
                }
            } else {
                // Placeholder shown while autoPlay is false. Tapping it sets autoPlay, which swaps
                // in the keyed player view.
                Box(
                        Modifier.fillMaxWidth()
                                .aspectRatio(16f / 9f)
                                .background(Color.Black)
                                .clickable { autoPlay = true },
                        contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.PlayArrow, null, Modifier.size(52.dp), tint = Accent.copy(alpha = 0.9f))
                }
            }
            val controlColor = TextPrimary
            Row(
                    Modifier.fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.66f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Seeks the underlying view to 0 ms without changing the play or pause state.
                IconButton(onClick = { videoView.value?.videoView?.seekTo(0) }) {
                    Icon(Icons.Filled.Refresh, null, tint = controlColor)
                }
                IconButton(
                        onClick = {
                            val view = videoView.value?.videoView
                            if (view != null) {
                                // Toggles from the isPlaying value read during the last
                                // composition, then records the new state at once so the icon
                                // flips before the poller reports.
                                if (isPlaying) view.pause() else view.start()
                                playing.value = !isPlaying
                            }
                        }
                ) {
                    Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = controlColor)
                }
                Text(
                        formatDuration(position.intValue) + " / " + formatDuration(duration.intValue),
                        color = controlColor,
                        style = monoTextStyle().copy(fontSize = 12.sp)
                )
                // Pauses inline playback and marks it stopped before handing the current item and
                // position to the caller. This keeps the clip from playing in two places.
                IconButton(
                        onClick = {
                            videoView.value?.videoView?.pause()
                            playing.value = false
                            onOpenExternal(current, position.intValue)
                        }
                ) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, "全屏", tint = controlColor)
                }
            }
        } else if (current != null) {
            // Non-direct items get a 16:9 box with the thumbnail if there is one. The play icon
            // here is decorative and the box has no click action.
            Box(
                    Modifier.fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(PanelBg),
                    contentAlignment = Alignment.Center
            ) {
                if (!current.thumb.isBlank()) {
                    AsyncImage(
                            model = current.thumb,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                    )
                }
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(48.dp), tint = Accent.copy(alpha = 0.9f))
            }
        }
    }
}

/**
 * Animated bar chart of 28 bars. While active is true, it refills the heights about every 100 ms
 * with random values if the player is playing, or with a flat 0.05 otherwise.
 */
@Composable
fun TrendChart(player: MusicPlayer, active: Boolean, modifier: Modifier) {
    val playing by player.playing.collectAsState()
    // The array is mutated in place, which Compose does not observe. The frame counter is what
    // triggers the redraw.
    val heights = remember { FloatArray(28) }
    var frame by remember { mutableStateOf(0) }
    LaunchedEffect(active) {
        // The loop ends only when a change of active restarts the effect. The playing value is
        // read on each pass, so pausing flattens the bars on the next tick.
        while (active) {
            for (i in heights.indices) heights[i] = if (playing) Random.nextFloat() else 0.05f
            frame++
            delay(100)
        }
    }
    Canvas(Modifier.fillMaxWidth().height(52.dp)) {
        // Reading the frame counter redraws the bars on every update
        frame
        // Draws four horizontal grid lines at 0, one third, two thirds and the full height.
        repeat(4) { y ->
            val yPos = y * size.height / 3
            drawLine(BorderColor, Offset(0f, yPos), Offset(size.width, yPos))
        }
        heights.forEachIndexed { index, height ->
            val xPos = index * size.width / 28
            val barHeight = size.height * height
            drawRect(
                    Accent,
                    topLeft = Offset(xPos - 2, size.height - barHeight),
                    size = Size(4.dp.toPx(), barHeight)
            )
        }
    }
}

/**
 * Accent-filled button with a bold dark label. The caller's modifier comes first, so weights and
 * widths apply before the rounded clip and background.
 */
@Composable
fun ActionButton(label: String, onClick: () -> Unit, modifier: Modifier) {
    Box(
            modifier.clip(RoundedCornerShape(10.dp))
                    .background(Accent)
                    .clickable(onClick = onClick)
                    .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center
    ) {
        Text(
                label,
                style = MaterialTheme.typography.labelLarge.copy(color = Color(0xFF1B1F27), fontWeight = FontWeight.Bold)
        )
    }
}

/**
 * One bordered row per work file with a coloured format badge, the name, a human-readable size and
 * a share hint. Tapping the row runs the deferred action for that file.
 */
@Composable
internal fun AttachmentList(list: List<WorkFile>, context: Context) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.forEach { file ->
            val ext = file.format
            // docx, pptx and xlsx get fixed labels and colours. Any other format shows its first
            // three upper-cased letters, so "pdf" shows "PDF" and "markdown" shows "MAR".
            val (icon, iconColor) = when (ext) {
                "docx" -> "DOC" to Color(0xFF2B7DE9)
                "pptx" -> "PPT" to Color(0xFFE8792B)
                "xlsx" -> "XLS" to Color(0xFF2FA45B)
                else -> file.format.uppercase(Locale.ROOT).take(3) to Highlight
            }
            Row(
                    Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(PanelBg.copy(alpha = 0.55f))
                            .border(1.dp, BorderColor, RoundedCornerShape(12.dp))
                            .clickable {
                                // Shares the file's content URI with its office MIME type
                                DeferredAction(context, 2, file)()
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(iconColor.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                ) {
                    Text(icon, color = iconColor, style = monoTextStyle().copy(fontSize = 11.sp, fontWeight = FontWeight.Bold))
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                            file.name,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary)
                    )
                    val fileSize = file.size
                    // A size of zero or less shows nothing. 512 shows "512 B", 1536 shows "1.5 KB"
                    // and 5242880 shows "5.0 MB".
                    val size = when {
                        fileSize <= 0L -> ""
                        fileSize < 1024L -> "$fileSize B"
                        fileSize < 1024L * 1024L -> "%.1f KB".format(fileSize / 1024.0)
                        else -> "%.1f MB".format(fileSize / (1024.0 * 1024.0))
                    }
                    Text(size, color = TextSecondary, style = monoTextStyle().copy(fontSize = 10.sp))
                }
                Text("分享 ›", color = Accent, style = monoTextStyle().copy(fontSize = 11.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}

/**
 * Splits Markdown text into blocks tagged with a kind number and renders them in a scrollable,
 * selectable column. The kinds are 1–3 for headings, 4 for list items, 5 for fenced code, 6 for
 * table rows and 0 for other lines. With no blocks, a waiting hint is shown instead.
 */
@Composable
fun MarkdownView(markdown: String, modifier: Modifier) {
    // Parsing is not remembered, so the whole text is parsed again on every recomposition.
    val blocks = ArrayList<Block>()
    val code = StringBuilder()
    var inCode = false
    // Carriage returns are removed first, so CRLF text splits into the same lines as LF text. Each
    // line also loses its trailing whitespace.
    for (raw in markdown.replace("\r", "").split("\n")) {
        val line = raw.trimEnd()
        // A fence line flushes any collected code and flips the code mode. Text after the
        // backticks, such as a language name, is dropped.
        if (line.startsWith("```")) {
            flushBlock(code, blocks)
            inCode = !inCode
            continue
        }
        if (inCode) {
            code.append(line)
            code.append("\n")
            continue
        }
        // Blank lines are skipped outside code but kept inside it, since the code branch above
        // runs first.
        if (line.isBlank()) continue
        when {
            // Each heading pattern needs whitespace right after its hashes. "#### x" matches none
            // of them and becomes a kind-0 paragraph with its hashes kept.
            Regex("^#{3}\\s+").containsMatchIn(line) ->
                    blocks.add(Block(3, line.replace(Regex("^#{3}\\s+"), "")))
            Regex("^#{2}\\s+").containsMatchIn(line) ->
                    blocks.add(Block(2, line.replace(Regex("^#{2}\\s+"), "")))
            Regex("^#\\s+").containsMatchIn(line) ->
                    blocks.add(Block(1, line.replace(Regex("^#\\s+"), "")))
            Regex("^[-*]\\s+").containsMatchIn(line) ->
                    blocks.add(Block(4, "• " + line.replace(Regex("^[-*]\\s+"), "")))
            // Numbered items lose their number and get no bullet, so "2. step" becomes a kind-4
            // block with just "step".
            Regex("^\\d+\\.\\s+").containsMatchIn(line) ->
                    blocks.add(Block(4, line.replace(Regex("^\\d+\\.\\s+"), "")))
            // A line must start and end with a pipe. "| a | b |" becomes "a   b", and a separator
            // row "|---|---|" becomes "---   ---".
            Regex("^\\|").containsMatchIn(line) && Regex("\\|\\s*$").containsMatchIn(line) -> {
                // Table row: cells joined with spaces
                val cells = line.trim().trimStart('|').trimEnd('|').split("|")
                        .map { it.trim() }
                        .filter { !it.isBlank() }
                blocks.add(Block(6, cells.joinToString("   ")))
            }
            else -> blocks.add(Block(0, line))
        }
    }
    // Flushes code left open by a missing closing fence, so it still appears as a code block.
    flushBlock(code, blocks)
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (blocks.isEmpty()) {
            Text(
                    "→ 工作输出将在这里展示，请等待 AI 回复…",
                    style = MaterialTheme.typography.bodyMedium.copy(color = TextSecondary)
            )
        } else {
            SelectionContainer {
                // Headings in the heading colour, code in a box, lists and table rows as text
                PlayerControlLambda(2, blocks)()
            }
        }
    }
}

/**
 * Adds the buffered code as one kind-5 block, trimmed of surrounding blank lines and spaces, then
 * empties the buffer for the next fence. An empty buffer adds nothing, so an empty fence yields no
 * block.
 */
fun flushBlock(code: StringBuilder, blocks: ArrayList<Block>) {
    if (code.isNotEmpty()) {
        blocks.add(Block(5, code.toString().trim()))
        code.setLength(0)
    }
}

/**
 * Work output view with a back arrow, the title, a weighted Markdown card, an optional file list
 * and three actions. The callback is wired only to the back arrow.
 */
@Composable
fun OutputPanel(container: PluginManager, state: AgentState, callback: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val content = state.workContent
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                    Modifier.size(36.dp)
                            .clip(CircleShape)
                            .background(PanelBg)
                            .clickable { callback() },
                    contentAlignment = Alignment.Center
            ) {
                Text("←", color = Accent, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("大屏", style = MaterialTheme.typography.titleMedium)
                Text("WORK · AI 工作输出", style = MaterialTheme.typography.labelSmall)
            }
            Text(state.workTitle, color = Highlight, style = monoTextStyle().copy(fontSize = 11.sp))
        }
        SectionHeader("OUTPUT", "工作输出（可滚动 · 可复制）")
        PanelCard(Modifier.weight(1f).fillMaxWidth()) {
            MarkdownView(content, Modifier.fillMaxWidth())
        }
        // The FILES section is shown only when at least one entry is a WorkFile.
        val files = state.workFiles.filterIsInstance<WorkFile>()
        if (files.isNotEmpty()) {
            SectionHeader("FILES", "文档打包 · 点击文件分享到微信")
            AttachmentList(files, context)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ActionButton(
                    "复制",
                    {
                        DeferredAction(context, 5, content)()
                    },
                    Modifier.weight(1f)
            )
            ActionButton("清屏", { container.viewModel.clearWork() }, Modifier.weight(1f))
            ActionButton(
                    "打包文件",
                    { scope.launch { container.viewModel.packWorkFiles() } },
                    Modifier.weight(1f)
            )
        }
    }
}

/**
 * Whole seconds as zero-padded mm:ss, with negative input clamped to 00:00. Minutes are not
 * capped, so 6000000 ms gives "100:00".
 */
fun formatLongDuration(milliseconds: Long): String {
    val total = (milliseconds / 1000).coerceAtLeast(0L)
    return "%02d:%02d".format(total / 60, total % 60)
}

/**
 * Int version of the same formatting: 125000 ms becomes 125 s, shown as "02:05". Negative input
 * also gives "00:00".
 */
fun formatDuration(milliseconds: Int): String {
    var total = milliseconds / 1000
    if (total < 0) total = 0
    return "%02d:%02d".format(total / 60, total % 60)
}

/**
 * Removes Markdown emphasis, code ticks, strike-through, quote and heading markers, and stray
 * symbols, then trims the result. Bold is removed before single-asterisk italics so that "**a**"
 * does not lose only its inner pair.
 */
fun stripMarkdown(text: String): String {
    var cleaned = text.replace(Regex("\\*\\*([^*]+?)\\*\\*"), "$1")
    // The lookarounds skip asterisks next to word characters or CJK ideographs (U+4E00–U+9FFF).
    // "**重点** a*b*c" becomes "重点 a*b*c".
    cleaned = cleaned.replace(Regex("(?<![\\w\\u4e00-\\u9fff])\\*([^*]+?)\\*(?![\\w\\u4e00-\\u9fff])"), "$1")
    cleaned = cleaned.replace("`", "")
    cleaned = cleaned.replace(Regex("(?<![\\w\\u4e00-\\u9fff])_([^_]+?)_(?![\\w\\u4e00-\\u9fff])"), "$1")
    cleaned = cleaned.replace(Regex("~~([^~]+?)~~"), "$1")
    cleaned = cleaned.replace(Regex("(?m)^>\\s*"), "")
    // Strips runs of #, > or - at a line start when followed by whitespace, so "## 标题" becomes
    // "标题" and "- item" becomes "item".
    cleaned = cleaned.replace(Regex("(?m)^[#>\\-]+\\s+"), "")
    // Last pass removes any lone *, _, ~ or # that has no word or CJK character on either side,
    // such as a leftover "#" between spaces.
    cleaned = cleaned.replace(Regex("(?<![\\w\\u4e00-\\u9fff])[*_~#](?![\\w\\u4e00-\\u9fff])"), "")
    return cleaned.trim()
}
