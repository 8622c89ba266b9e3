/*
 * Fetches a bitmap off the main thread and applies it on the main thread. doInBackground opens the
 * URL passed to execute, decodes the stream and closes it. onPostExecute either shows the bitmap
 * or collapses the view. A null result, whether from a network error or an undecodable stream,
 * always ends with the view collapsed.
 */
package com.ralvitro.ardila;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at execute(String url) and shows it in the track-info dialog's art view;
 * the view is hidden when the image cannot be had.
 */
public class AlbumArtTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public AlbumArtTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            InputStream in = new URL(params[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
