/*
 * Stand-in for the platform's GIF player, android.graphics.Movie, for runs and tests. Robolectric
 * implements no Movie (its natives return nothing, so decodeStream gives null in both graphics
 * modes). This shadow reads the GIF itself with the JDK's image reader: its size, its frames and
 * their delays, so width(), height() and duration() are the clip's own; setTime picks the frame
 * and draw paints that frame. src/test/resources/robolectric.properties names it for every test and run.
 */
package com.obdarel.wearable.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

@Implements(Movie.class)
public class ShadowMovie {

    @RealObject
    private Movie realMovie;

    private int width;
    private int height;
    private final List<int[]> frames = new ArrayList<int[]>(); // each frame's ARGB pixels
    // each frame's start in ms
    private final List<Integer> starts = new ArrayList<Integer>();
    private int duration;
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return decode(bytes.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return decode(part);
    }

    private static Movie decode(byte[] gif) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            int count = reader.getNumImages(true);
            if (count < 1) {
                return null;
            }
            Movie movie = ReflectionHelpers.callConstructor(Movie.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            shadow.width = reader.getWidth(0);
            shadow.height = reader.getHeight(0);
            int start = 0;
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                shadow.starts.add(start);
                shadow.frames.add(frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth()));
                start += 10 * delay(reader, i);
            }
            shadow.duration = count > 1 ? start : 0; // a still picture has no duration
            reader.dispose();
            return movie;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The frame's delay in hundredths of a second, from its graphic control extension. */
    private static int delay(ImageReader reader, int index) throws IOException {
        IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
        org.w3c.dom.NodeList nodes = root.getElementsByTagName("GraphicControlExtension");
        if (nodes.getLength() == 0) {
            return 0;
        }
        return Integer.parseInt(((IIOMetadataNode) nodes.item(0)).getAttribute("delayTime"));
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected boolean isOpaque() {
        return false;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = relativeMilliseconds;
        return true;
    }

    /** The index of the frame shown at the time last set. */
    public int currentFrame() {
        int index = 0;
        for (int i = 0; i < starts.size(); i++) {
            if (starts.get(i) <= time) {
                index = i;
            }
        }
        return index;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int[] pixels = frames.get(currentFrame());
        canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), x, y, paint);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }
}
