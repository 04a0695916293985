/*
 * Static one-line wrappers around Android platform calls: reading from a MediaParser input reader,
 * building job trigger URIs, codec performance points, surface transactions and sync groups, and
 * setting gesture exclusion rectangles on a time bar. Each method hands its arguments straight to
 * one constructor or method, keeps no state, and needs no call order.
 */
package com.google.common.base;

import android.app.job.JobInfo;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.net.Uri;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the reader's count of bytes placed into buffer from offset, at most length;
     * IOException passes through unchanged.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return inputReader.read(buffer, offset, length);
    }

    /**
     * Per the platform API, this is -1 when the total input length is unknown.
     */
    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * A null argument passes through as null; any other non-reader object throws
     * ClassCastException.
     */
    public static MediaParser.InputReader m(Object object) {
        return (MediaParser.InputReader) object;
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    public static void m_2() {
    }

    /**
     * The raw list is handed over unchecked, so it must hold Rect elements for the platform call.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List rects) {
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
