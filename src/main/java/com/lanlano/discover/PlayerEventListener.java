/*
 * Relays player callbacks to the owning PlayerActivity, reading and changing its fields directly,
 * while most callbacks do nothing. Changes in playing refresh the play/pause icon and progress,
 * and playback states drive the loading spinner, a one-time resume seek and, at state 4, dropping
 * the saved position and closing the screen. Errors follow one recovery path in order: a
 * certificate reload, the error dialog for fatal errors before first readiness, a switch of user
 * agent for 4xx answers before readiness, up to four reloads after readiness, and otherwise the
 * error dialog. Video size and embedded cues are passed on to the activity's views.
 */
package com.lanlano.discover;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.lanlano.buffer.A4;
import com.lanlano.buffer.Be;
import com.lanlano.buffer.Da;
import com.lanlano.buffer.E7;
import com.lanlano.buffer.Fa;
import com.lanlano.buffer.Ga;
import com.lanlano.buffer.Ha;
import com.lanlano.buffer.Ia;
import com.lanlano.buffer.Ja;
import com.lanlano.buffer.K2;
import com.lanlano.buffer.Ka;
import com.lanlano.buffer.L2;
import com.lanlano.buffer.M9;
import com.lanlano.buffer.Od;
import com.lanlano.buffer.Rd;
import com.lanlano.buffer.k0_2;
import com.lanlano.buffer.k9;
import com.lanlano.buffer.o9;
import com.lanlano.buffer.zd;

import java.util.List;

/**
 * Keeps no state of its own; every flag and counter it reads or bumps belongs to activity.
 */
class PlayerEventListener implements Ia {
    @Override
    public void onAudioAttributesChanged(k0_2 k0_2) {}

    public void onAudioSessionIdChanged(int i) {}

    @Override
    public void onAvailableCommandsChanged(Ga ga) {}

    @Override
    @Deprecated
    public void onCues(List list) {}

    public void onDeviceInfoChanged(A4 a4) {}

    public void onDeviceVolumeChanged(int i, boolean b) {}

    @Override
    public void onEvents(Ka ka, Ha ha) {}

    @Override
    public void onIsLoadingChanged(boolean isLoading) {}

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        this.activity.updatePlayPauseIcon();
        this.activity.updateProgress();
        // Hiding is scheduled only on a change to playing; a change to not playing schedules
        // nothing here.
        if (isPlaying) this.activity.scheduleHideControls();
    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean p0) {

    }

    public void onMaxSeekToPreviousPositionChanged(long i) {}

    @Override
    public void onMediaItemTransition(@Nullable k9 k9, int i) {}

    @Override
    public void onMediaMetadataChanged(o9 o9) {}

    @Override
    public void onMetadata(M9 m9) {}

    @Override
    public void onPlayWhenReadyChanged(boolean b, int i) {}

    @Override
    public void onPlaybackParametersChanged(Fa fa) {}

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // State 2 shows the spinner; any state other than 2, 3 and 4 leaves everything unchanged.
        if (playbackState == 2) {
            this.activity.loadingSpinner.setVisibility(View.VISIBLE);
        } else if (playbackState == 3) {
            this.activity.loadingSpinner.setVisibility(View.GONE);
            // Resetting here gives each stretch of good playback a fresh budget of four reloads in
            // onPlayerError.
            this.activity.retryCount = 0;
            // isReady flips only once, so the resume seek runs on the first ready state and not
            // after later rebuffering or reloads.
            if (!this.activity.isReady) {
                this.activity.isReady = true;
                this.activity.seekToResume();
            }
            this.activity.updatePlayPauseIcon();
            this.activity.updateProgress();
        } else if (playbackState == 4) {
            // Dropping the position under resumeKey also drops this title from Continue Watching,
            // because ContinueWatch.entries discards any entry whose saved position is missing.
            this.activity.getSharedPreferences("discover_resume", Context.MODE_PRIVATE).edit().remove(this.activity.resumeKey).apply();
            this.activity.finish();
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int i) {}

    @Override
    public void onPlayerError(Da error) {
        // The HTTP status decides below whether a 4xx answer before readiness moves on to the next
        // user agent.
        int httpCode = PlayerActivity.httpStatusOf(error);

        String host = "";
        // host is only used in the log line; a URL that fails to parse leaves it "".
        try { host = Uri.parse(this.activity.streamUrl).getHost(); } catch (Exception ign) { }
        String code = "error ";
        // Turns error.g into a readable label for the log; the label has no effect on which
        // recovery is chosen.
        switch (error.g) {
            case -110: code += "ERROR_CODE_CONTENT_ALREADY_PLAYING"; break;
            case -109: code += "ERROR_CODE_END_OF_PLAYLIST"; break;
            case -108: code += "ERROR_CODE_SETUP_REQUIRED"; break;
            case -107: code += "ERROR_CODE_SKIP_LIMIT_REACHED"; break;
            case -106: code += "ERROR_CODE_NOT_AVAILABLE_IN_REGION"; break;
            case -105: code += "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"; break;
            case -104: code += "ERROR_CODE_CONCURRENT_STREAM_LIMIT"; break;
            case -103: code += "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"; break;
            case -102: code += "ERROR_CODE_AUTHENTICATION_EXPIRED"; break;
            case 1000: code += "ERROR_CODE_UNSPECIFIED"; break;
            case 1001: code += "ERROR_CODE_REMOTE_ERROR"; break;
            case 1003: code += "ERROR_CODE_TIMEOUT"; break;
            case 1004: code += "ERROR_CODE_FAILED_RUNTIME_CHECK"; break;
            case 1002: code += "ERROR_CODE_BEHIND_LIVE_WINDOW"; break;
            case 2000: code += "ERROR_CODE_IO_UNSPECIFIED"; break;
            case 2001: code += "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"; break;
            case 2002: code += "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"; break;
            case 2003: code += "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"; break;
            case 2007: code += "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"; break;
            case 2006: code += "ERROR_CODE_IO_NO_PERMISSION"; break;
            case 2005: code += "ERROR_CODE_IO_FILE_NOT_FOUND"; break;
            case 2004: code += "ERROR_CODE_IO_BAD_HTTP_STATUS"; break;
            case 2008: code += "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"; break;
            case 3001: code += "ERROR_CODE_PARSING_CONTAINER_MALFORMED"; break;
            case 3002: code += "ERROR_CODE_PARSING_MANIFEST_MALFORMED"; break;
            case 3004: code += "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"; break;
            case 3003: code += "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"; break;
            case 4004: code += "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"; break;
            case 4002: code += "ERROR_CODE_DECODER_QUERY_FAILED"; break;
            case 4001: code += "ERROR_CODE_DECODER_INIT_FAILED"; break;
            case 4005: code += "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"; break;
            case 4006: code += "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"; break;
            case 4003: code += "ERROR_CODE_DECODING_FAILED"; break;
            case 5003: code += "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"; break;
            case 5001: code += "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"; break;
            case 5004: code += "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"; break;
            case 5002: code += "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"; break;
            case 6003: code += "ERROR_CODE_DRM_CONTENT_ERROR"; break;
            case 6007: code += "ERROR_CODE_DRM_DEVICE_REVOKED"; break;
            case 6001: code += "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"; break;
            case 6005: code += "ERROR_CODE_DRM_DISALLOWED_OPERATION"; break;
            case 6008: code += "ERROR_CODE_DRM_LICENSE_EXPIRED"; break;
            case 6004: code += "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"; break;
            case 6000: code += "ERROR_CODE_DRM_UNSPECIFIED"; break;
            case 6002: code += "ERROR_CODE_DRM_PROVISIONING_FAILED"; break;
            case 6006: code += "ERROR_CODE_DRM_SYSTEM_ERROR"; break;
            case -100: code += "ERROR_CODE_DISCONNECTED"; break;
            case -4: code += "ERROR_CODE_PERMISSION_DENIED"; break;
            case -3: code += "ERROR_CODE_BAD_VALUE"; break;
            case -2: code += "ERROR_CODE_INVALID_STATE";  break;
            case -6: code += "ERROR_CODE_NOT_SUPPORTED"; break;
            case 7000: code += "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"; break;
            case 7001: code += "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"; break;
            // Unlisted values at or above 1000000 are labelled custom and all others invalid.
            default:   code += error.g >= 1000000 ? "custom error code" : "invalid error code"; break; }
        // Logs the label with the flags that steer recovery, so the log shows which branch below
        // was taken.
        Log.w("DiscoverPlayer", code + " http=" + httpCode + " host=" + host
                + " agent=" + this.activity.userAgentIndex + " prepared=" + this.activity.isReady
                + " retries=" + this.activity.retryCount);

        // On a certificate failure, reload once from the same position; the host is checked again.
        if (PlayerActivity.Tls.isCertError(error) && PlayerActivity.Tls.retryLastFailed() != null) {
            // Before readiness the position is not read and the reload starts from 0; the seek
            // below runs only for a position above 0.
            long resumeAt = this.activity.isReady ? this.activity.player.g_4() : 0L;
            this.activity.player.w(this.activity.buildMediaSource(this.activity.streamUrl));
            this.activity.player.s();
            if (resumeAt > 0) this.activity.player.a(resumeAt);
            this.activity.player.x(true);
            return;
        }

        // A fatal error before playback starts goes straight to the error dialog.
        if (!this.activity.isReady && PlayerActivity.isFatalStatus(error.g)) {
            PlayerActivity.showPlaybackError(this.activity, true);
            return;
        }

        // Before readiness, a 4xx answer advances userAgentIndex while one is left; with three
        // agents, indexes 0 and 1 advance and an error at index 2 falls to the dialog.
        if (!this.activity.isReady && httpCode >= 400 && httpCode < 500 && this.activity.userAgentIndex < PlayerActivity.userAgents.length - 1) {
            this.activity.userAgentIndex++;
            this.activity.player.w(this.activity.buildMediaSource(this.activity.streamUrl));
            this.activity.player.s();
            this.activity.player.x(true);
        } else if (this.activity.isReady && this.activity.retryCount < 4) {
            this.activity.retryCount++;
            long position = this.activity.player.g_4();
            // Only a position above 0 replaces lastPositionMs, so a zero reading after a failure
            // keeps the last good position.
            if (position > 0) this.activity.lastPositionMs = position;
            this.activity.loadingSpinner.setVisibility(View.VISIBLE);
            this.activity.player.w(this.activity.buildMediaSource(this.activity.streamUrl));
            this.activity.player.s();
            if (this.activity.lastPositionMs > 0) this.activity.player.a(this.activity.lastPositionMs);
            this.activity.player.x(true);
        } else {
            // Reached before readiness for non-4xx errors or with no user agent left, and after
            // readiness once the four reloads are used up.
            PlayerActivity.showPlaybackError(this.activity, false);
        }
    }

    @Override
    public void onPlayerErrorChanged(@Nullable Da da) {}

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean b, int i) {

    }

    public void onPlaylistMetadataChanged(o9 o9) {}

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int i) {

    }

    @Override
    public void onPositionDiscontinuity(Ja oldPosition, Ja newPosition, int reason) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    public void onRepeatModeChanged(int i) {}

    public void onSeekBackIncrementChanged(long p0) {

    }

    public void onSeekForwardIncrementChanged(long p0) {

    }

    public void onShuffleModeEnabledChanged(boolean b) {}

    @Override
    public void onSkipSilenceEnabledChanged(boolean b) {

    }

    @Override
    public void onSurfaceSizeChanged(int i, int i1) {}

    @Override
    public void onTimelineChanged(zd zd, int i) {}

    @Override
    public void onTrackSelectionParametersChanged(Od od) {}

    @Override
    public void onTracksChanged(Rd rd) {

    }

    @Override
    public void onVideoSizeChanged(Be videoSize) {
        // The size is stored before updateVideoAspect and updateSubtitleBadge run, so both see the
        // new value.
        this.activity.videoSize = videoSize;
        this.activity.updateVideoAspect();
        this.activity.updateSubtitleBadge();
    }

    public void onVolumeChanged(float v) {}

    @Override
    public void onCues(L2 cues) {
        // Cues are drawn only in subtitle state 1; state 2 is handled by SubtitleTicker.
        if (this.activity.subtitleState != 1) {
            // Only native/embedded tracks are shown from here; external lines come from the subtitle ticker.
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Walks the list and joins every non-empty cue text with newlines, skipping null or empty
        // entries.
        E7 it = cues.a.listIterator(0);
        while (it.hasNext()) {
            K2 cue = (K2) it.next();
            if (cue.a != null && cue.a.length() > 0) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(cue.a);
            }
        }
        // An empty result is passed as null rather than an empty string.
        this.activity.setSubtitleText(sb.length() == 0 ? null : sb);
    }

    public PlayerEventListener(PlayerActivity activity) {
        this.activity = activity;
    }

    final PlayerActivity activity;
}
