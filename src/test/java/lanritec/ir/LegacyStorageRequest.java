/*
 * A Robolectric shadow for DownloadManager.Request that tests switch on through Config shadows; it
 * overrides only the public-directory destination.
 */
package lanritec.ir;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A device of the app's target (28, legacy storage) makes any folder under external storage;
 * Robolectric's request takes only the standard folders of later targets.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
    /**
     * The request being shadowed. It is returned so the builder's calls can still chain.
     */
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // dirType is used as a plain folder name under the external storage root and created
        // first; the base class then sets the destination inside that folder.
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        dir.mkdirs();
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
