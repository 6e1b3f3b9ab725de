/*
 * Keeps the previously reported playWhenReady and playback state, and compares each new pair
 * against them to derive Mux play, pause, playing, rebuffer and ended events. Each event is
 * stamped with the player's current position and the stream type. The new values are stored only
 * after all the comparisons, so every decision sees the state from before the call.
 */
package com.solvevan.android.exoplayerbridge.muxstats;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.muxstats.MuxStats;

/**
 * [Internal class]
 * Turns the player's state changes and errors into Mux playback events at the player's current
 * position, and dispatches them to the Mux client.
 */
public class MuxPlaybackEventSender {
    private final SimpleExoPlayer mPlayer;
    private final MuxStats mMuxStats;
    /**
     * Stays -1 until setStreamType is called; it is sent unchanged with every event.
     */
    private int mStreamType = -1;
    private boolean mPlayWhenReady;
    private boolean mRebuffering;
    private int mPlaybackState = Player.STATE_IDLE;

    public MuxPlaybackEventSender(Context context, SimpleExoPlayer player, String playerName,
            CustomerPlayerData customerPlayerData, CustomerVideoData customerVideoData) {
        mPlayer = player;
        mMuxStats = new MuxStats(playerName, customerPlayerData, customerVideoData);
    }

    public void setStreamType(int type) {
        mStreamType = type;
    }

    /** Takes the engine's playWhenReady and Player.STATE_* value. */
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // A rebuffer is counted only when playback had actually been running. Trace: (false,
        // READY) then (true, READY) sends play and playing; (true, BUFFERING) sends rebufferstart;
        // back at (true, READY) sends rebufferend before playing; (false, READY) sends only pause.
        boolean wasPlaying = mPlayWhenReady && mPlaybackState == Player.STATE_READY;
        if (playWhenReady != mPlayWhenReady) {
            dispatch(playWhenReady ? "play" : "pause");
        }
        boolean playing = playWhenReady && playbackState == Player.STATE_READY;
        if (playing && !wasPlaying) {
            if (mRebuffering) {
                mRebuffering = false;
                dispatch("rebufferend");
            }
            dispatch("playing");
        } else if (wasPlaying && playbackState == Player.STATE_BUFFERING) {
            mRebuffering = true;
            dispatch("rebufferstart");
        }
        // Fires once on entering ENDED, not on repeated ENDED reports.
        if (playbackState == Player.STATE_ENDED && mPlaybackState != Player.STATE_ENDED) {
            dispatch("ended");
        }
        mPlayWhenReady = playWhenReady;
        mPlaybackState = playbackState;
    }

    public void onPlayerError(Exception e) {
        // The exception's content is not sent, only an error event at the current position.
        dispatch("error");
    }

    public void release() {
        mMuxStats.release();
    }

    private void dispatch(String eventType) {
        mMuxStats.dispatch(eventType, mPlayer.getCurrentPosition(), mStreamType);
    }
}
