package barcode;

import com.google.zxing.WriterException;
import com.google.zxing.b_2;
import com.google.zxing.c_2;

import image.ImageFormat;

import matrix.EncodedMatrix;

import java.util.HashMap;

public abstract class BarcodeGenerator {

    protected final HashMap<b_2, Object> hints = new HashMap<>();

    protected c_2 writer;

    protected int width = 125;
    protected int height = 125;

    public BarcodeGenerator() {
        ImageFormat imageFormat = ImageFormat.PNG;
    }

    /**
     * Always encodes as QR_CODE at the current width and height with the shared hints. A subclass
     * must assign writer before this is called.
     */
    public EncodedMatrix encode(String content) throws WriterException {
        return writer.a(
                content,
                com.google.zxing.a_2.QR_CODE,
                width,
                height,
                hints
        );
    }
}
