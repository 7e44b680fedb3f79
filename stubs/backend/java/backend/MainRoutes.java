package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * The images the main screen loads: the provider's logo and splash pattern, banners and channel
 * pictures. Each is a plain placeholder: one solid colour, picked from the file name, at the size
 * of its kind.
 */
final class MainRoutes {
    private MainRoutes() {
    }

    static void register(BackendServer server) {
        server.route("GET", "img/isp/{id}/{file}", request ->
                png(request.var("file"), request.var("file").startsWith("logo") ? 320 : 32, request.var("file").startsWith("logo") ? 96 : 32));
        server.route("GET", "img/banner/{file}", request ->
                png(request.var("file"), request.var("file").contains("wide") ? 640 : 320, request.var("file").contains("wide") ? 360 : 180));
        server.route("GET", "img/channel/{file}", request -> png(request.var("file"), 160, 90));
    }

    private static BackendServer.Reply png(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new BackendServer.Reply(200, "image/png", out.toByteArray());
    }
}
