package unnamed;

import android.media.projection.MediaProjection;

/**
 * Callback of a screen-share projection; the library acts on nothing it reports.
 */
public final class ProjectionCallback extends MediaProjection.Callback {
}
