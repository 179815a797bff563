/*
 * Static helpers shared by the app's activities. They launch Storage Access Framework pickers
 * whose replies come back under the request codes declared here, and they locate and create the
 * app's save folder. They also scale, sample and pattern-fill bitmaps, draw a scroll indicator,
 * measure text, write PNG or JPEG files, and copy streams, files, directory trees and assets.
 * Pickers only start an intent; the chosen Uri reaches the calling activity's result handler,
 * which must match on the code. Most writers and copiers swallow I/O errors, so callers get no
 * signal when a save or copy fails.
 */
package org.talvavan.layerpainthd;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * 雑集
 */
public class AppMisc {
    /**
     * Request codes passed to startActivityForResult. The result handler tells the pickers'
     * replies apart only by these values, so each must stay distinct from the others and from any
     * code a caller passes to openGallery.
     */
    public final static int RESULT_CREATE = 77777;
    public final static int RESULT_TREE = 77778;  // DocumentFile.fromTreeUri()を使う場合の許可依頼
    public final static int RESULT_CONVERT = 77779;  // 過去作品のDocumentFile.fromTreeUri()を使う場合の許可依頼
    public final static int RESULT_IMPORT_PSD = 80000;
    public final static int RESULT_EXPORT_PSD = 80001;
    public final static int RESULT_EXPORT_JPG = 80010;
    public final static int RESULT_EXPORT_PNG = 80020;
    public final static int RESULT_EXPORT_PNG_TRANS = 80021;
    public final static int RESULT_EXPORT_MDP = 80022;
    public final static int RESULT_IMPORT_BS = 80030;
    /**
     * drawSpringScroll uses this as the track width and insets the thumb by one pixel on each
     * side, which leaves a 6-pixel-wide thumb.
     */
    public final static int SCR_M = 8; //スクロールバーの幅 / SPRING_SCROLL

    // SAF Storage Access Framework
    public static void convertGallery (Activity act) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);  // Import past works to gallery
        act.startActivityForResult(i, RESULT_CONVERT);
    }
    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, and the PSD
     * MIME type filters the list; the chosen file returns under RESULT_IMPORT_PSD.
     */
    public static void importPSD_SAF (Activity act) {
        Intent i;
        i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/x-photoshop");  //psd
        act.startActivityForResult(i, RESULT_IMPORT_PSD);
    }
    /**
     * Asks the user where to create a new PSD document, offering fname as the initial name. The
     * created document's Uri returns under RESULT_EXPORT_PSD, and the caller must write the data
     * there.
     */
    public static void exportPSD_SAF (Activity act, String fname) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.setType("image/x-photoshop");
        i.putExtra(Intent.EXTRA_TITLE, fname);
        act.startActivityForResult(i, RESULT_EXPORT_PSD);
    }
    public static void exportJpeg_SAF (Activity act, String fname) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.setType("image/jpeg");
        i.putExtra(Intent.EXTRA_TITLE, fname);
        act.startActivityForResult(i, RESULT_EXPORT_JPG);
    }
    public static void exportPng_SAF (Activity act, String fname) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.setType("image/png");
        i.putExtra(Intent.EXTRA_TITLE, fname);
        act.startActivityForResult(i, RESULT_EXPORT_PNG);
    }
    /**
     * Identical to exportPng_SAF except for the request code, which is the only way the result
     * handler can tell a transparent export from an opaque one.
     */
    public static void exportPngTrans_SAF (Activity act, String fname) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.setType("image/png");
        i.putExtra(Intent.EXTRA_TITLE, fname);
        act.startActivityForResult(i, RESULT_EXPORT_PNG_TRANS);
    }

    /**
     * The caller picks the request code, so several image-pick flows can share this picker; any
     * image MIME type is accepted.
     */
    public static void openGallery (Activity act, int requestCode) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        act.startActivityForResult(i, requestCode);
    }
    /**
     * Folder picker for the export destination; the tree Uri comes back under RESULT_EXPORT_MDP.
     */
    public static void exportMDP (Activity act) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        act.startActivityForResult(i, RESULT_EXPORT_MDP);
    }
    /**
     * Folder picker for .bs brush files. The reply under RESULT_IMPORT_BS carries a tree Uri of
     * the kind AsyncImportBs reads from its intent.
     */
    public static void importBS_SAF (Activity act) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        act.startActivityForResult(i, RESULT_IMPORT_BS);
    }

    /**
     * Returns true when destPath already exists or when mkdirs created it along with any missing
     * parents. Only a failed mkdirs gives false, and it shows a long toast naming the path.
     */
    public static boolean createDir (Activity act, String destPath) {
        boolean br = true;
        File file = new File(destPath);
        if (!file.exists()) {
            br = file.mkdirs();
            if (!br) {
                Toast.makeText(act, "Failed to create directory : " + destPath, Toast.LENGTH_LONG).show();
            }
        }
        return br;
    }

    /**
     * Picks the base by platform level. From Android 10 on it is the app-private files directory;
     * before that it is the external storage root, which must be mounted. The pName folder is
     * created under the base if needed. Returns the path without a trailing slash, or null after a
     * toast when storage is unmounted or creation fails.
     */
    public static String getAppFolder (Activity act, String pName) {
        String folder;
        String br = "";
        if(CanvasActivity.afterAndroid10()){
            folder =  act.getFilesDir().getAbsolutePath() + "/" + pName;
        }else{
            String status = Environment.getExternalStorageState();
            if (!status.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(act, "Not MEDIA_MOUNTED", Toast.LENGTH_LONG).show();
                return null;
            }
            folder = Environment.getExternalStorageDirectory().getPath() + "/" + pName;
        }
        if (createDir(act, folder)){
            br = folder;
        } else{
            Toast.makeText(act, "createDir failed", Toast.LENGTH_LONG).show();
            return null;
        }
        return br;
    }

    /**
     * Appends the separator so callers can concatenate a file name directly, as the import tasks
     * do with destFolder + name. A null from getAppFolder is passed straight through.
     */
    public static String getSaveFolder(Activity act) {
        String s = getAppFolder(act, "LayerPaintHD");  // 先頭に/はいらない
        if (s == null)
            return null;
        return s + "/";
    }

    /**
     * Returns the text from the last dot on, lowercased and with the dot kept, so "Pic.PSD" gives
     * ".psd". No dot, or a dot only at index 0 as in ".nomedia", gives "". The last dot anywhere
     * in the string counts, including one inside a folder name.
     */
    public static String getExt(String path) {
        int ptr = path.lastIndexOf(".");
        String ext = "";
        if (ptr > 0) ext = path.substring(ptr);
        return ext.toLowerCase();
    }

    /**
     * Each channel is (int)(random*170) + 32. Because random() is below 1, every channel lies
     * between 32 and 201 inclusive, and alpha is fixed at 255.
     */
    public static int randomColor () {
        int r = (int)(Math.random() * (255-85)) + 32;  //暗すぎる, 白すぎる色を避けたい。
        int g = (int)(Math.random() * (255-85)) + 32;
        int b = (int)(Math.random() * (255-85)) + 32;
        return Color.argb(255, r, g, b);
    }

    /**
     * Scans every pixel in row order and keeps the one whose RGB is at the smallest squared
     * distance from c; the alpha of both colours is ignored. Because the test is <=, a tie moves
     * the result to the later pixel, so the last best match in scan order wins. The start value
     * exceeds the largest possible sum, 3 × 255² = 195075, so the first pixel always replaces it.
     * An empty bitmap returns (0,0).
     */
    public static Point nearestPos (Bitmap bmp, int c) {
        Point pos = new Point();
        int x, y, sum, minSum = 999999999;
        int dr, dg, db;
        int r0 = (c & 0x00ff0000) >> 16;
        int g0 = (c & 0x0000ff00) >>  8;
        int b0 = (c & 0x000000ff)      ;
        for (y = 0; y < bmp.getHeight(); y++) {
            for (x = 0; x < bmp.getWidth(); x++) {
                int c1 = bmp.getPixel(x, y);
                dr = ((c1 & 0x00ff0000) >> 16) - r0;
                dg = ((c1 & 0x0000ff00) >>  8) - g0;
                db = (c1 & 0x000000ff) - b0;
                sum = dr * dr + dg * dg + db * db;
                if (sum <= minSum) {
                    pos.x = x;
                    pos.y = y;
                    minSum = sum;
                }
            }
        }
        return pos;
    }

    /**
     * Draws bmp scaled by ratio into a new transparent ARGB_8888 bitmap with bilinear filtering.
     * The size is truncated, so 1001×500 at 0.5 gives 500×250. A ratio that truncates either side
     * to 0 makes createBitmap throw.
     */
    public static Bitmap fitM (Bitmap bmp, float ratio) {
        int width = (int) (bmp.getWidth() * ratio);
        int height = (int) (bmp.getHeight() * ratio);
        Bitmap fb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        fb.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(fb);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        canvas.drawBitmap(bmp, matrix, paint);
        return fb;
    }

    /**
     * Scales uniformly so the height becomes fitHeight; the width follows the same ratio and is
     * not limited.
     */
    public static Bitmap fitHeight (Bitmap bmp, int fitHeight) {
        float ratio = (float) fitHeight / bmp.getHeight();
        return fitM(bmp, ratio);
    }

    /**
     * Uniform scale by fitWidth / width, so the height keeps the aspect ratio.
     */
    public static Bitmap fitWidth (Bitmap bmp, int fitWidth) {
        float ratio = (float) fitWidth / bmp.getWidth();
        return fitM(bmp, ratio);
    }

    /**
     * Decodes uri twice: first only the bounds, then the pixels with a power-of-two sample size.
     * The bounds go into out[0] and out[1] as the original width and height, so out needs at least
     * two slots. Any exception, including one from opening the stream, yields null and can leave
     * out unset.
     */
    public static Bitmap openFitBitmap(Activity act, Uri uri, int reqWidth, int reqHeight, int[] out) {
        Bitmap bmp = null;
        try {
            // 画像のサイズを算出
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            try (InputStream is = act.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, opt);
            }
            int imgWidth    = opt.outWidth;
            int imgHeight   = opt.outHeight;
            out[0] = opt.outWidth;
            out[1] = opt.outHeight;
            // 分割サイズを算出
            int dim = 1;
            // Doubles dim until both sampled sides fit the request. For example, 4000×3000 into
            // 1024×1024 tries 1, 2 and 4, stops at 4 and gives about 1000×750.
            while(!( (imgWidth/dim) <= reqWidth && (imgHeight/dim) <= reqHeight ))
                dim *= 2;
            // 画像の分割読み込み
            opt.inJustDecodeBounds = false;
            // BitmapFactory applies inSampleSize as a power of two, which the doubling loop
            // already guarantees.
            opt.inSampleSize = dim;
            try (InputStream is = act.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(is, null, opt);
            }
        } catch (Exception e) {
        }
        return bmp;
    }

    /**
     * Scales src independently along each axis so it covers dst exactly, which changes the aspect
     * ratio when the shapes differ. dst is cleared first and must be mutable.
     */
    public static void highQualityStretch (Bitmap src, Bitmap dst) {
        dst.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        Matrix matrix = new Matrix();
        matrix.postScale(dst.getWidth()/(float)src.getWidth(), dst.getHeight()/(float)src.getHeight());
        canvas.drawBitmap(src, matrix, paint);
    }
    /**
     * Decodes the drawable resource on every call and stretches it into dst.
     */
    public static void highQualityStretch (Activity act, int resid, Bitmap dst) {
        Bitmap src = BitmapFactory.decodeResource(act.getResources(), resid);
        highQualityStretch(src, dst);
    }
    /**
     * Uses x & (csize - 1) as x mod csize, which holds only when csize is a power of two. Each
     * axis splits every csize period into a low half and a high half, and a pixel gets c0 when
     * both halves match. With csize 16, columns 0–7 are low and 8–15 high, giving 8-pixel squares
     * with c0 at the top-left.
     */
    public static void fillChecker (Bitmap bmp, int c0, int c1, int csize) {
        int w, h, mask;
        int[] pix;
        w = bmp.getWidth();
        h = bmp.getHeight();
        // One row buffer is filled and written per row with setPixels, instead of one call per
        // pixel.
        pix = new int[w];
        mask = csize - 1;
        int half = csize / 2;
        for (int y = 0; y < h; y++) {
            boolean lowY = (y & mask) < half;
            for (int x = 0; x < w; x++) {
                boolean lowX = (x & mask) < half;
                if ((((lowY ? 1 : 0) + (lowX ? 1 : 0)) & 1) == 0) {
                    pix[x] = c0;
                }else{
                    pix[x] = c1;
                }
            }
            bmp.setPixels(pix, 0, w, 0, y, w, 1);
        }
    }

    /**
     * Asks the system to rescan the whole external storage root. Apps may no longer send the
     * system's media-mounted broadcast, so the root goes to the scanner.
     */
    public static void mediaScan (Activity act) {
        mediaScan(act, Environment.getExternalStorageDirectory().getPath());
    }
    /**
     * Hands a single path to the media scanner with no MIME type and no completion callback. The
     * scan runs asynchronously, and this method returns at once.
     */
    public static void mediaScan (Activity act, String fpath) {
        MediaScannerConnection.scanFile(act, new String[]{fpath},
            null, null);
    }

    /**
     * Returns a box at the origin. Its width is the measured advance of lineStr plus one pixel,
     * and its height is the font's top-to-bottom extent, which depends only on fontSize and not on
     * the characters.
     */
    public static Rect lineSize (String lineStr, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize) ;
        paint.setAntiAlias(true);
        Paint.FontMetrics metric = paint.getFontMetrics();  // 上下左右の線位置
        float w = paint.measureText(lineStr);  // 投影幅
        int  h = (int)Math.abs(metric.bottom - metric.top);  // 高さ
        int margin = 1;  // 幅の切捨て丸め誤差+1を足すぐらいで
        return new Rect(0, 0, (int)(w + margin), h);
    }

    /**
     * Draws a vertical scroll indicator into the right SCR_M pixels of bg: a grey track over the
     * full height and a lighter thumb. The thumb's top and length are the position and
     * visible-area ratios times the height, so height 800, position 0.25 and area 0.5 give a thumb
     * from y 200 to 600. Nothing is drawn when the content cannot scroll, and bg must be mutable.
     */
    public static void drawSpringScroll (SpringScroll sscr, Bitmap bg) {
        if (!sscr.canScroll())
            return;
        int w = bg.getWidth();
        int h = bg.getHeight();
        int topY, btmY;
        Rect r1 = new Rect(w-SCR_M, 0, w, h);
        topY = (int)(h * sscr.scrollPosRatio());
        btmY = topY + (int)(h * sscr.scrollAreaRatio());
        Rect r2 = new Rect(w-SCR_M+1, topY, w-1, btmY);
        Canvas canvas = new Canvas(bg);
        Paint p = new Paint();
        p.setColor(0xff808080);
        canvas.drawRect(r1, p);
        p.setColor(0xffd0d0d0);
        canvas.drawRect(r2, p);
    }

    /**
     * Writes bmp as PNG to path, then asks the media scanner to index it; PNG is lossless, so
     * compress ignores the quality value. Any exception, from opening through closing, is
     * swallowed and also skips the scan.
     */
    public static void savePng (Activity act, String path, Bitmap bmp) {
        int quality = 100;
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(new File(path));
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, quality, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            mediaScan(act, path);
        } catch (Exception e) {
        }
    }
    /**
     * Same flow as savePng, but the output is JPEG at quality 90.
     */
    public static void saveJpeg (Activity act, String path, Bitmap bmp) {
        int quality = 90;
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(new File(path));
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            mediaScan(act, path);
        } catch (Exception e) {
        }
    }

    /**
     * Both streams are closed when the block ends, so callers hand over ownership of them. The
     * whole source is sent in one transferTo call from offset 0 to the channel size, and
     * IOExceptions are swallowed.
     */
    public static void copyStream (FileInputStream fis, FileOutputStream fos) {
        try (fis; fos) {
            FileChannel src = fis.getChannel();
            FileChannel dst = fos.getChannel();
            src.transferTo(0, src.size(), dst);
        } catch (java.io.IOException e) {
        }
    }
    /**
     * Copies one file by path through copyStream. A missing source or a destination that cannot be
     * opened is ignored.
     */
    public static void copyFileFast (String src, String dest) {
        try {
            File in = new File(src);
            File out = new File(dest);
            copyStream(new FileInputStream(in), new FileOutputStream(out));
        } catch (FileNotFoundException e) {
        }
    }
    /**
     * Copies until end of stream in 1 KB chunks. Neither stream is closed, so the caller keeps
     * ownership of both.
     */
    public static void copyFile (InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
    /**
     * Opens the destination document in "wt" mode, which writes and truncates any previous
     * content, then copies src into it. Afterwards it asks the media scanner about the document's
     * content Uri. Errors while opening or copying are swallowed.
     */
    public static void copyFile (Activity act, File src, DocumentFile dst) {
        try (ParcelFileDescriptor pfd = act.getContentResolver().openFileDescriptor(dst.getUri(), "wt")) {
        	// lastModifiedの日付はいじらない
        	copyStream(new FileInputStream(src), new FileOutputStream(pfd.getFileDescriptor()));
        	AppMisc.mediaScan(act, dst.getUri().toString());
        } catch (IOException e) {
        }
    }

    /**
     * Recursively mirrors a file or directory tree. Directories are created as needed, and each
     * regular file is streamed in 1 KB chunks, overwriting any file already at the target. Unlike
     * the other copiers, it throws IOException when a directory cannot be created or a copy fails,
     * and it stops at the first failure.
     */
    public static void copyDirectory(File sourceLocation , File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }
            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            // make sure the parent directory of the target exists
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }
            try (InputStream in = new FileInputStream(sourceLocation);
                    OutputStream out = new FileOutputStream(targetLocation)) {
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
    // Copies all files from an assets folder to a given directory.
    public static void copyAssets (Activity act, String path, String destDir)
    {
        String[] ls = null;
        AssetManager assetManager = act.getAssets();
        try {
            ls = assetManager.list(path);
        } catch (IOException e) {
        }
        // Each listed name is copied to destDir under the same name. An IOException on one entry
        // skips only that entry, and the loop continues.
        for (final String filename : ls )
         try {
             String asset_path;
             // When path is null, the entry name is used alone as the asset path, with no folder
             // prefix.
             if (path != null) {
                 asset_path = path + "/" + filename;
             } else {
                 asset_path = filename;
             }
             String filePath = destDir + "/" + filename;
             File assetFile = new File(filePath);
             try (InputStream in = assetManager.open(asset_path);
                     OutputStream out = new FileOutputStream(assetFile)) {
                 copyFile(in, out);
                 out.flush();
             }
         }
         catch (IOException e)
         {
         }
    }

}
