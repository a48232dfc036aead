package dvns.scan;

import java.util.List;

/**
 * A scanning device. The program uses the device that java.util.ServiceLoader finds for this
 * interface.
 */
public interface Scanner {
    /**
     * Scans the pages in the feeder.
     * @return each page as an encoded image file, in the order fed
     */
    List<byte[]> scan() throws Exception;
}
