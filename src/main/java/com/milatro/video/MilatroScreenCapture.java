package com.milatro.video;

import android.content.Context;
import android.content.Intent;

/**
 * A screen share: the screen-capture permission result, the size to capture and the track that
 * carries it.
 */
public class MilatroScreenCapture {
    public final Context context;
    public final Intent permissionResultData;
    public final VideoDimensions videoDimensions;
    public MilatroVideoTrack screenTrack;

    public MilatroScreenCapture(Context context, Intent permissionResultData, VideoDimensions videoDimensions) {
        this.context = context;
        this.permissionResultData = permissionResultData;
        this.videoDimensions = videoDimensions;
    }
}
