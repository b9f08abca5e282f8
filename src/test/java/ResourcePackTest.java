/*
 * Scans each source file under src/main/java for 8- to 10-digit numbers. A number matching the
 * string-id mask must load as a string, and one matching the image mask must load and decode as an
 * image. More than 300 strings and more than 20 images must be found.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every string and image id that the code names is in the pack. */
public class ResourcePackTest {

    @Test
    public void everyStringAndImageIdLoads() throws Exception {
        Game.start();
        int strings = 0, images = 0;
        for (File f : new File("src/main/java").listFiles()) {
            Matcher m = Pattern.compile("\\b(\\d{8,10})\\b").matcher(new String(Files.readAllBytes(f.toPath())));
            while (m.find()) {
                long id = Long.parseLong(m.group(1));
                // String ids keep the bits above the low 15 equal to 0x21ff0000, which gives 32768
                // possible ids. Image ids need bits 24 to 28 equal to 0x02000000 and must be above
                // it. Any other number is skipped.
                if ((id & 0xffff8000L) == 0x21ff0000L) {
                    assertNotNull(f.getName() + " string " + id, ResourceLoader.getString((int) id));
                    strings++;
                } else if ((id & 0x1f000000L) == 0x02000000L && id > 0x02000000L) {
                    byte[] png = ResourceLoader.loadBytes((int) id);
                    assertNotNull(f.getName() + " image " + id, Image.createImage(png, 0, png.length));
                    images++;
                }
            }
        }
        assertTrue(strings > 300 && images > 20);
    }
}
