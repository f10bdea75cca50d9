/*
 * STAND-IN (test-side, not part of the app): the phone's camera behind Robolectric's Camera
 * shadow, whose takePicture hands the JPEG callback an empty array. This one takes a picture:
 * a frame of the picture size the app set, drawn from the moment of the shot and encoded as a
 * real JPEG by the JDK. Use it with @Config(shadows = StandInCamera.class) and
 * ShadowCamera.addCameraInfo for the cameras the phone has.
 */
package com.obdarel.wearable.standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

    @RealObject private Camera camera;

    private int pictures;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            jpeg.onPictureTaken(frame(size.width, size.height, System.currentTimeMillis() + pictures++), camera);
        }
    }

    /** The number of pictures this camera has taken. */
    public int picturesTaken() {
        return pictures;
    }

    private static byte[] frame(int width, int height, long seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (int) ((x * 255 / width) << 16 | (y * 255 / height) << 8 | (seed & 0xff)));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
