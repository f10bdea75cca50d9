/*
 * Shows a picture for cropping and returns the result through an abstract hook. onCreate decodes
 * the intent's image Uri downsampled and turned upright by its EXIF orientation, hands it to a
 * CropImageView with the requested aspect, and lays OK and cancel buttons over the bottom of it.
 * OK takes the view's cropped bitmap, resizes it per the outputX, outputY and scale extras, and
 * passes it to onCropped; subclasses decide what to do with it and when to finish. A missing Uri,
 * an undecodable picture or an empty crop ends the screen with RESULT_CANCELED.
 */
package com.obdarel.wearable.smartband2.wallpaper.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * The crop screen behind CropActivity4 and CropActivity5. It takes the picture Uri as the intent
 * data and the crop extras ("aspectX", "aspectY", "outputX", "outputY", "scale"); OK hands the
 * cropped picture, sized to outputX x outputY, to onCropped(); cancel or back returns
 * RESULT_CANCELED.
 */
public abstract class CropActivity extends Activity {

    private static final String TAG = "CropActivity";
    /** The longest side a picture is decoded at. */
    private static final int MAX_DECODE_SIZE = 1280;

    /**
     * Created in onCreate and read again when OK is tapped.
     */
    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        Bitmap bitmap = uri == null ? null : loadBitmap(uri);
        // A missing Uri and a failed decode end the same way, so the caller only sees
        // RESULT_CANCELED.
        if (bitmap == null) {
            Log.e(TAG, "can't load " + uri);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        cropView = new CropImageView(this);
        // Missing aspect extras are passed as 0 and 0.
        cropView.setAspect(getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0));
        cropView.setImageBitmap(bitmap);

        Button cancelButton = new Button(this);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap cropped = scaleToOutput(cropView.getCroppedBitmap());
                if (cropped == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                // The activity is not finished here; the subclass's onCropped decides when to set
                // a result and finish.
                onCropped(cropped);
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 each splits the row into two equal halves.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(cropView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // In a FrameLayout the button row is laid over the bottom edge of the crop view, not below
        // it.
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
    }

    /** The cropped picture, already at the size asked for. */
    protected abstract void onCropped(Bitmap cropped);

    /** Sizes the crop to outputX x outputY; with "scale" false a smaller crop is not enlarged. */
    private Bitmap scaleToOutput(Bitmap cropped) {
        if (cropped == null) {
            return null;
        }
        int outputX = getIntent().getIntExtra("outputX", 0);
        int outputY = getIntent().getIntExtra("outputY", 0);
        // Without both output sizes the crop is returned at whatever size the user selected.
        if (outputX <= 0 || outputY <= 0) {
            return cropped;
        }
        boolean scale = getIntent().getBooleanExtra("scale", true);
        // With scale false a 300 x 200 crop for a 400 x 400 output is returned unchanged, while a
        // 500 x 200 crop is still resized because it is wider than outputX.
        if (!scale && cropped.getWidth() <= outputX && cropped.getHeight() <= outputY) {
            return cropped;
        }
        // The picture is stretched to exactly outputX x outputY, so a crop with another aspect
        // ratio is distorted.
        return Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
    }

    /** Decodes the picture no larger than MAX_DECODE_SIZE, turned upright by its EXIF tag. */
    private Bitmap loadBitmap(Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the picture's dimensions into options without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The stream has been read by the bounds pass, so it is closed and opened again for
            // the real decode.
            in.close();

            int sampleSize = 1;
            // The sample size doubles until the longer side fits: a 4000 x 3000 picture gives
            // 4000, 2000, then 1000, so sampleSize 4 and roughly 1000 x 750.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            in = null;
            if (bitmap == null) {
                return null;
            }
            int rotation = readRotation(uri);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Rotating by 90 or 270 swaps the bitmap's width and height.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "loadBitmap " + uri, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "close", e);
                }
            }
        }
    }

    /**
     * Opens its own stream, since the ones used for decoding are already closed.
     */
    private int readRotation(Uri uri) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(in);
            // A missing tag counts as normal, and flipped or transposed orientations fall to the
            // default, so only pure rotations turn the picture.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any failure reading EXIF leaves the picture as decoded, without rotation.
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "close", e);
                }
            }
        }
    }
}
