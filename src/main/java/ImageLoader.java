import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    // Reads a count byte, a table of image sizes, then the image data, updating the loading progress.
    public static Image[] loadImages(InputStream stream, Canvas c) {
        // Sizes are big-endian shorts, each one image's byte length, all read before any image
        // data.
        DataInputStream dataStream = new DataInputStream(stream);
        byte count = 0;
        try {
            count = dataStream.readByte();
        } catch (IOException e) {
        }
        // count is a signed byte, so 128 or more reads as negative and makes this throw
        // NegativeArraySizeException.
        Image[] images = new Image[count];
        short sizes[] = new short[count];
        for (int i = 0; i < count; i++) {
            try {
                sizes[i] = dataStream.readShort();
            } catch (IOException e) {
            }
        }

        for (int j = 0; j < count; j++) {
            byte data[] = new byte[sizes[j]];
            try {
                // A single read may return fewer bytes than asked, so this reads on until data is
                // full.
                dataStream.readFully(data, 0, sizes[j]);
            } catch (IOException e) {
            }
            images[j] = Image.createImage(data, 0, sizes[j]);
            // Progress from 0 up to just under 100; with count 4 and j 3, 2500 * 3 / 100 = 75.
            GMIDlet.getInstance().loadingProgress = (10000 / count) * j / 100;
            c.repaint();
            c.serviceRepaints();
        }

        return images;
    }

    public static Image[] loadImages(String s, Canvas c) {
        // Loads the resource named s with a .bin suffix from the classpath root.
        return loadImages(s.getClass().getResourceAsStream("/" + s + ".bin"), c);
    }

}
