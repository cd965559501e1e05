// Replaces org.videolan.libvlc.LibVLC: the served libvlc carries only Android device native
// libraries, which a JVM host can't load. In this decoder-less stand-in the instance only ties
// players together; there is nothing native to set up or free.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
