/*
 * Stand-in for the scanner device, which is not here: "scanning" hands over the image files of
 * the folder named by the system property milan.scanner.dir, in name order. The program finds it
 * through META-INF/services/dvns.scan.Scanner.
 */
package dvns.scan;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderScanner implements Scanner {
    public List<byte[]> scan() throws Exception {
        String dir = System.getProperty("milan.scanner.dir");
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null)
            throw new Exception("No scanner folder: set milan.scanner.dir to a folder of images");
        Arrays.sort(files);
        List<byte[]> pages = new ArrayList<byte[]>();
        for (File f : files)
            if (f.isFile())
                pages.add(Files.readAllBytes(f.toPath()));
        return pages;
    }
}
