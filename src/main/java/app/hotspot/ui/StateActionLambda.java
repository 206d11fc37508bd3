package app.hotspot.ui;

import runtime.SettableState;

import android.graphics.Typeface;
import android.widget.VideoView;

import java.util.Iterator;
import java.util.LinkedHashMap;

import app.audio.VideoPlayerView;
import app.models.Param;
import app.models.VoiceTuning;
import app.settings.CompanionComposablesKt;

import stdlib.CollectionSizes;
import stdlib.ResultKt;

/**
 * Callback whose two state slots mean different things per kind. For 0, 1, 3 and above they hold a
 * player view and a Boolean. For 2 they receive a parameter map and a status text.
 */
public final class StateActionLambda implements lambdas.Callback {
    public final int kind;
    public final SettableState playerState;
    public final SettableState loadingState;

    public StateActionLambda(SettableState playerState, SettableState loadingState, int kind) {
        this.kind = kind;
        this.playerState = playerState;
        this.loadingState = loadingState;
    }

    @Override // lambdas.Callback
    public final Object invoke() {
        core.Unit unit = core.Unit.INSTANCE;
        SettableState loadingState = this.loadingState;
        SettableState playerState = this.playerState;
        switch (this.kind) {
            case 0: {
                // The player is released if one exists, and the flag is cleared even when there is
                // no player.
                VideoPlayerView videoPlayerView = (VideoPlayerView) playerState.getValue();
                if (videoPlayerView != null) {
                    videoPlayerView.release();
                }
                loadingState.setValue(Boolean.FALSE);
                return unit;
            }
            case 1: {
                VideoPlayerView videoPlayerView = (VideoPlayerView) playerState.getValue();
                if (videoPlayerView != null) {
                    // A true flag pauses. A false flag starts playback only if the view is not
                    // already playing. Case 1 and the default case behave the same.
                    boolean booleanValue = ((Boolean) loadingState.getValue()).booleanValue();
                    VideoView videoView = videoPlayerView.videoView;
                    if (booleanValue) {
                        // Failures from the video view are logged and swallowed, so the callback
                        // still returns normally.
                        try {
                            videoView.pause();
                        } catch (Throwable throwable) {
                            ResultKt.logThrowable(throwable);
                        }
                    } else {
                        try {
                            if (!videoView.isPlaying()) {
                                videoView.start();
                            }
                        } catch (Throwable throwable) {
                            ResultKt.logThrowable(throwable);
                        }
                    }
                }
                return unit;
            }
            case 2: {
                VoiceTuning voiceTuning = VoiceTuning.instance;
                // Defaults are restored first so the map below reads the reset values.
                VoiceTuning.resetToDefaults();
                Iterable iterable = VoiceTuning.params;
                // Capacity is sized from the param count with a floor of 16. If params is not a
                // collection, the size hint is 10.
                int mapCapacity = ResultKt.mapCapacity(CollectionSizes.collectionSizeOrDefault(iterable, 10));
                if (mapCapacity < 16) {
                    mapCapacity = 16;
                }
                // Insertion order follows params. A repeated key keeps its first position and
                // takes the later value.
                LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity);
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    String key = ((Param) it.next()).key;
                    linkedHashMap.put(key, VoiceTuning.valueFor(key));
                }
                Typeface typeface = CompanionComposablesKt.condensedTypeface;
                // For kind 2, playerState is overwritten with the map, so it must be a state meant
                // to hold that map.
                playerState.setValue(linkedHashMap);
                loadingState.setValue("\u5df2\u6062\u590d\u9ed8\u8ba4");
                return unit;
            }
            case 3: {
                VideoPlayerView videoPlayerView = (VideoPlayerView) playerState.getValue();
                if (videoPlayerView != null) {
                    videoPlayerView.release();
                }
                loadingState.setValue(Boolean.FALSE);
                return unit;
            }
            default: {
                VideoPlayerView videoPlayerView = (VideoPlayerView) playerState.getValue();
                if (videoPlayerView != null) {
                    boolean booleanValue = ((Boolean) loadingState.getValue()).booleanValue();
                    VideoView videoView = videoPlayerView.videoView;
                    if (booleanValue) {
                        try {
                            videoView.pause();
                        } catch (Throwable throwable) {
                            ResultKt.logThrowable(throwable);
                        }
                    } else {
                        try {
                            if (!videoView.isPlaying()) {
                                videoView.start();
                            }
                        } catch (Throwable throwable) {
                            ResultKt.logThrowable(throwable);
                        }
                    }
                }
                return unit;
            }
        }
    }

    /**
     * Kind-2 constructor, used by case 2.
     */
    public StateActionLambda(SettableState playerState, SettableState loadingState) {
        this.kind = 2;
        VoiceTuning voiceTuning = VoiceTuning.instance;
        this.playerState = playerState;
        this.loadingState = loadingState;
    }
}
