package dvns.scan.morena;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decoding of stored scan images.
 */
public class ImageUtils {

    /**
     * Decodes one image of the stored bytes of a scanned page, in any format ImageIO reads.
     * @param data the encoded image file
     * @param index which image of a multi-image file (0 for the first)
     */
    public static BufferedImage obtainBufferedImage(byte[] data, int index) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            // Uses the first reader ImageIO offers for the data.
            if (!readers.hasNext())
                throw new IOException("Unknown image format");
            ImageReader reader = readers.next();
            // The reader and the stream are released even when decoding fails. An index beyond the
            // last image makes read throw.
            try {
                reader.setInput(in);
                return reader.read(index);
            } finally {
                reader.dispose();
            }
        } finally {
            in.close();
        }
    }
}
