// Stand-in for the player engine's listener interface (obfuscated `Ia`): the callbacks PlayerEventListener overrides.
package com.lanlano.buffer;

import java.util.List;

/**
 * Every method here is abstract, so an implementer must define all of them; the engine's listener
 * gives each a default empty body.
 */
public interface Ia {
    void onAudioAttributesChanged(k0_2 attributes);

    void onAvailableCommandsChanged(Ga commands);

    void onCues(List cues);

    void onCues(L2 cues);

    void onEvents(Ka player, Ha events);

    void onIsLoadingChanged(boolean isLoading);

    void onIsPlayingChanged(boolean isPlaying);

    void onLoadingChanged(boolean isLoading);

    void onMediaItemTransition(k9 item, int reason);

    void onMediaMetadataChanged(o9 metadata);

    void onMetadata(M9 metadata);

    void onPlayWhenReadyChanged(boolean playWhenReady, int reason);

    void onPlaybackParametersChanged(Fa parameters);

    void onPlaybackStateChanged(int state);

    void onPlaybackSuppressionReasonChanged(int reason);

    void onPlayerError(Da error);

    void onPlayerErrorChanged(Da error);

    void onPlayerStateChanged(boolean playWhenReady, int state);

    void onPositionDiscontinuity(int reason);

    void onPositionDiscontinuity(Ja oldPosition, Ja newPosition, int reason);

    void onRenderedFirstFrame();

    void onSkipSilenceEnabledChanged(boolean enabled);

    void onSurfaceSizeChanged(int width, int height);

    void onTimelineChanged(zd timeline, int reason);

    void onTrackSelectionParametersChanged(Od parameters);

    void onTracksChanged(Rd tracks);

    void onVideoSizeChanged(Be size);
}
