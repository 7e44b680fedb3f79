/*
 * Closed set of four image format constants with no attached data.
 */
package image;

public enum ImageFormat {
    JPG,
    GIF,
    PNG,
    BMP
}
