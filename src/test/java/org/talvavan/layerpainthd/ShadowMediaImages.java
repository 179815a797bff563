/*
 * Replaces MediaStore.Images.Media.getBitmap under Robolectric, so images read through a content
 * Uri keep their real pixels.
 */
package org.talvavan.layerpainthd;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's MediaStore: getBitmap decodes the Uri's stream as the framework does, where
 * Robolectric's own shadow hands back a blank bitmap.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        // The stream is closed even if decoding throws, and data that cannot be decoded gives a
        // null bitmap from decodeStream instead of an exception.
        try (InputStream in = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
