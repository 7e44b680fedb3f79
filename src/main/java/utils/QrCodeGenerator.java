/*
 * Turns a text into a QR code bitmap through a small builder. create stores the text, size writes
 * the inherited width and height, and build hands the text to the inherited encode (with the
 * QRCodeWriter set in the constructor) and then paints the matrix it gets back.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import barcode.BarcodeGenerator;

/**
 * Draws a text as a QR code bitmap (black modules on white) of the requested size.
 */
public class QrCodeGenerator extends BarcodeGenerator {

    private final String content;

    private QrCodeGenerator(String content) {
        this.content = content;
        writer = new QRCodeWriter();
    }

    public static QrCodeGenerator create(String content) {
        return new QrCodeGenerator(content);
    }

    public QrCodeGenerator size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Bitmap build() throws WriterException {
        BitMatrix matrix = encode(content);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // Each matrix cell becomes one pixel, so the bitmap is exactly as large as the matrix that
        // encode returned. The index y * width + x is row-major, which matches the stride
        // createBitmap uses.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
    }
}
