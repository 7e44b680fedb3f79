/*
 * Builds a DVB application information section byte by byte, holding one application with a base
 * URL and a path, and feeds it to DvbAppInfoParser. The test checks the decoded control code and
 * joined URL, and that a section with another table id gives null.
 */
package metadata;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.dvbsi.AppInfoTable;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvbAppInfoParserTest {
    /** Decodes a section of the given table id holding one application with an HTTP URL. */
    private static Metadata decode(int tableId, String urlBase, String urlPath) throws Exception {
        byte[] base = urlBase.getBytes(US_ASCII);
        byte[] path = urlPath.getBytes(US_ASCII);
        int descriptors = 7 + base.length + 2 + path.length;
        int applications = 9 + descriptors;
        int sectionLength = 9 + applications + 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each 12-bit length is split over two bytes: its high bits are ORed into the low bits of
        // the first byte and the byte cast keeps the low eight bits. For 63 the high part is 0, so
        // the first byte is 0xB0.
        out.write(new byte[] {(byte) tableId, (byte) (0xB0 | sectionLength >> 8), (byte) sectionLength,
                0, 0x10, (byte) 0xC1, 0, 0, (byte) 0xF0, 0, (byte) (0xF0 | applications >> 8), (byte) applications});
        out.write(new byte[] {0, 0, 0, 1, 0, 2, AppInfoTable.CONTROL_CODE_AUTOSTART,
                (byte) (0xF0 | descriptors >> 8), (byte) descriptors});
        out.write(new byte[] {0x02, (byte) (5 + base.length), 0, 3, 0, (byte) base.length});
        out.write(base);
        out.write(new byte[] {0, 0x15, (byte) path.length});
        out.write(path);
        // The four trailing zero bytes are the 4 counted at the end of sectionLength.
        out.write(new byte[4]);
        MetadataInputBuffer input = new MetadataInputBuffer();
        // The parser reads from the buffer's data, so the whole section is wrapped as is.
        input.data = ByteBuffer.wrap(out.toByteArray());
        return new DvbAppInfoParser().decode(input);
    }

    @Test
    public void decodesApplicationsOfTheTableOnly() throws Exception {
        Metadata metadata = decode(0x74, "http://tv.example/", "app/index.html");
        assertEquals(1, metadata.length());
        AppInfoTable app = (AppInfoTable) metadata.get(0);
        assertEquals(AppInfoTable.CONTROL_CODE_AUTOSTART, app.controlCode);
        // The URL is the base followed by the path with nothing inserted between them.
        assertEquals("http://tv.example/app/index.html", app.url);
        // The same section under table id 0x75 gives null.
        assertNull(decode(0x75, "http://tv.example/", "app/index.html"));
    }
}
