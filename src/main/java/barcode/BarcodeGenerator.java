/*
 * QR code encoders extend this base. A subclass must assign writer and may change hints, width or
 * height, which default to 125 by 125. encode passes them with the content to writer.encode, which
 * throws NullPointerException if writer was never set.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

public abstract class BarcodeGenerator {

    protected final HashMap<EncodeHintType, Object> hints = new HashMap<>();

    protected Writer writer;

    protected int width = 125;
    protected int height = 125;

    public BitMatrix encode(String content) throws WriterException {
        return writer.encode(
                content,
                BarcodeFormat.QR_CODE,
                width,
                height,
                hints
        );
    }
}
