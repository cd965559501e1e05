// Replaces org.videolan.libvlc.interfaces.IMedia (see LibVLC.java): a media with its state and
// the description of a video track.
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {

    enum State { NothingSpecial, Opening, Playing, Paused, Stopped, Ended, Error }

    Uri getUri();

    State getState();

    class VideoTrack {
        public enum Orientation { TopLeft, LeftBottom, RightTop }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public Orientation orientation;
    }
}
