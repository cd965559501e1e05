// Replaces org.videolan.libvlc.MediaPlayer (see LibVLC.java): a player that decodes and draws
// nothing. It keeps its media, state, position, scale and aspect ratio, and sends the events a
// real player sends on the main thread: Playing once the media is opened (EncounteredError when
// it can't be), Paused, Stopped, TimeChanged and PositionChanged as time passes while playing,
// and EndReached at the end of a known length.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IMedia.State;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private static final long TICK_MS = 250;

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int TimeChanged = 6;
        public static final int PositionChanged = 7;

        public final int type;
        private final long time;
        private final float position;

        Event(int type, long time, float position) {
            this.type = type;
            this.time = time;
            this.position = position;
        }

        public long getTimeChanged() {
            return time;
        }

        public float getPositionChanged() {
            return position;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private float scale;
    private String aspectRatio;
    /** Play time in ms up to startedAt. */
    private long time;
    /** Wall clock (ms) when playing last (re)started. */
    private long startedAt;
    /** Counts play/pause/stop/seek/media changes; a running clock thread ends when it changes. */
    private int generation;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        generation++;
        this.media = media;
        time = 0;
    }

    public synchronized Media getMedia() {
        return media;
    }

    public synchronized boolean isPlaying() {
        return media != null && media.state == State.Playing;
    }

    public synchronized void play() {
        if (media == null || media.state == State.Playing || media.state == State.Opening) {
            return;
        }
        if (media.state == State.Ended) {
            time = 0;
        }
        final Media opening = media;
        final boolean opened = media.state == State.Paused;
        media.state = State.Opening;
        final int run = ++generation;
        Thread clock = new Thread(() -> {
            if (!opened && !opening.open()) {
                synchronized (this) {
                    if (run == generation) {
                        opening.state = State.Error;
                        post(Event.EncounteredError);
                    }
                }
                return;
            }
            synchronized (this) {
                if (run != generation) {
                    return;
                }
                opening.state = State.Playing;
                startedAt = System.currentTimeMillis();
                post(Event.Playing);
            }
            while (true) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (run != generation) {
                        return;
                    }
                    post(Event.TimeChanged);
                    post(Event.PositionChanged);
                    if (opening.length > 0 && currentTime() >= opening.length) {
                        time = opening.length;
                        opening.state = State.Ended;
                        generation++;
                        post(Event.EndReached);
                        return;
                    }
                }
            }
        }, "MediaPlayer");
        clock.setDaemon(true);
        clock.start();
    }

    public synchronized void pause() {
        if (isPlaying()) {
            time = currentTime();
            generation++;
            media.state = State.Paused;
            post(Event.Paused);
        }
    }

    public synchronized void stop() {
        if (media != null && (media.state == State.Opening || media.state == State.Playing || media.state == State.Paused)) {
            generation++;
            time = 0;
            media.state = State.Stopped;
            post(Event.Stopped);
        }
    }

    /**
     * Ends a running clock; there is nothing native to free.
     */
    public synchronized void release() {
        generation++;
    }

    /**
     * Length of the media in ms, 0 while unknown, -1 without media.
     */
    public synchronized long getLength() {
        return media == null ? -1 : media.length;
    }

    /**
     * Seeks to a position between 0 and 1 of a media of known length.
     */
    public synchronized void setPosition(float position) {
        if (media != null && media.length > 0) {
            time = (long) (position * media.length);
            startedAt = System.currentTimeMillis();
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Nothing is decoded, so no video track is known.
     */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    private long currentTime() {
        long now = time;
        if (isPlaying()) {
            now += System.currentTimeMillis() - startedAt;
        }
        return media.length > 0 ? Math.min(now, media.length) : now;
    }

    /**
     * Sends an event with the current time and position to the listener on the main thread.
     */
    private void post(int type) {
        long now = media == null ? 0 : currentTime();
        float position = media != null && media.length > 0 ? (float) now / media.length : 0;
        Event event = new Event(type, now, position);
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onEvent(event);
            }
        });
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private boolean attached;

        /**
         * Nothing is drawn, so the view is not used.
         */
        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            attached = true;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (attached) {
                attached = false;
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onSurfacesDestroyed(this);
                }
            }
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Nothing is drawn, so the window size is not used.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
