/*
 * Downloads the resource at the first URL string into an in-memory buffer on a background thread
 * and takes a base file name from the Content-Disposition header. On the UI thread it passes the
 * bytes and the name to CanvasActivity.asyncBrushStoreDownloadDone.
 */
package org.talvavan.layerpainthd;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpRequest extends AsyncTask<String, Void, ByteArrayOutputStream> {
    /**
     * Written in doInBackground and read in onPostExecute. It stays null until the connection
     * yields a stream, then defaults to NONAME.
     */
    String mFileName; // header;
    public ByteArrayOutputStream mByteArray;
    private CanvasActivity mActivity;

    public AsyncHttpRequest(CanvasActivity act) {   // Activity not fragment
        mActivity = act;
        mByteArray = new ByteArrayOutputStream();
    }

    @Override
    protected ByteArrayOutputStream doInBackground(String... uriStr) {

        URL url;
        HttpURLConnection con = null;
        InputStream is = null;

        try {
            url = new URL(uriStr[0]);
            con = (HttpURLConnection) url.openConnection();
            is  = con.getInputStream();

            String header = con.getHeaderField("Content-Disposition");  // rev .../bush01.bt
            mFileName = "NONAME";
            if (header != null) {
                // The name is taken from between the first and last double quotes, then cut at the
                // first dot, so a name like a.b.c keeps only a. A header without quotes leaves
                // NONAME.
                int lQuote = header.indexOf("\"");
                int rQuote = header.lastIndexOf("\"");
                if (lQuote!=-1 && rQuote!=-1) {
                    mFileName = header.substring(lQuote + 1, rQuote); // rev bush01.bt
                    int dot = mFileName.indexOf(".");
                    if (dot!=-1) mFileName = mFileName.substring(0, dot); // rev bush01
                }
            }

            // After an IOException nothing is passed on: doInBackground returns null.
            byte[] buffer = new byte[16384];
            // Reads in 16 KB chunks until end of stream, appending to the buffer that is also
            // returned and handed to the activity.
            for (;;) {
                int nBytes = is.read(buffer, 0, buffer.length);
                if (nBytes == -1) break;
                mByteArray.write(buffer, 0, nBytes);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
        return mByteArray;
    }

    @Override
    public void onPostExecute(ByteArrayOutputStream bs) {
        // bs is null after a failed download, which is not handed on.
        if (bs != null) mActivity.asyncBrushStoreDownloadDone(bs, mFileName);
    }
};
