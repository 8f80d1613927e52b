package com.lanlano.buffer;

import android.content.Context;
import android.view.SurfaceView;

import java.lang.reflect.Method;

/**
 * The guide's player: the host's own (obfuscated) player engine, built by reflection, drawing
 * into a surface view that the guide puts in its video frame.
 */
public final class TvPlayer {
    public Object exoPlayer;
    public final Object playerView;

    public TvPlayer(Context context) throws Exception {
        Class<?> builderClass = Class.forName("v2.s$b");
        Object builder = builderClass.getConstructor(Context.class).newInstance(context);
        exoPlayer = findMethod(builderClass, "a", 0).invoke(builder);
        SurfaceView view = new SurfaceView(context);
        // setVideoSurfaceView
        findMethod(exoPlayer.getClass(), "w", 1).invoke(exoPlayer, view);
        playerView = view;
    }

    /** Stops playback and drops the media item; the player can be given a new one afterwards. */
    public void release() {
        if (exoPlayer == null) return;
        try {
            findMethod(exoPlayer.getClass(), "Z", 0).invoke(exoPlayer);
        } catch (Throwable ignored) {
        }
    }

    /** The public method of cls with that name and parameter count (names are obfuscated). */
    public static Method findMethod(Class<?> cls, String name, int params) throws NoSuchMethodException {
        for (Method m : cls.getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == params) return m;
        throw new NoSuchMethodException(cls.getName() + "." + name + "/" + params);
    }
}
