// Stand-in for the video gateway: draws the JPEG frames it serves (java.awt, headless).
package stubgateway;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class Frames {
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final double TILE = 0.25;

    private Frames() {}

    /**
     * One frame of a camera: the world seen through the camera's view (pan, tilt, zoom), cropped to
     * the source rect {l,t,r,b} (fractions of the camera frame), drawn at w x h with quality factor q (1..10).
     */
    static byte[] jpeg(String camera, double[] src, double[] view, int w, int h, int q, Instant shown, String mode) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        double sw = Math.max(1e-3, src[2] - src[0]), sh = Math.max(1e-3, src[3] - src[1]);
        AffineTransform at = new AffineTransform();
        at.scale(w / sw, h / sh);
        at.translate(-src[0], -src[1]);
        at.translate(0.5, 0.5);
        at.scale(view[2], view[2]);
        at.translate(-view[0], -view[1]);
        float hue = (camera.hashCode() & 0xff) / 255f;
        AffineTransform pixels = g.getTransform();
        g.setTransform(at);
        for (int ix = 0; ix < 12; ix++) {
            for (int iy = 0; iy < 12; iy++) {
                g.setColor(Color.getHSBColor(hue + (ix + iy) * 0.015f, 0.45f, (ix + iy) % 2 == 0 ? 0.85f : 0.55f));
                g.fill(new Rectangle2D.Double(-1 + ix * TILE, -1 + iy * TILE, TILE, TILE));
            }
        }
        double sun = (shown.toEpochMilli() % 60000) / 60000.0;
        g.setColor(Color.YELLOW);
        g.fill(new Ellipse2D.Double(sun - 0.04, 0.08, 0.08, 0.08));
        g.setTransform(pixels);
        try {
            double tilePx = TILE * at.getScaleX();
            if (tilePx > 28) {
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) Math.min(48, tilePx / 3)));
                for (int ix = 0; ix < 12; ix++) {
                    for (int iy = 0; iy < 12; iy++) {
                        Point2D c = at.transform(new Point2D.Double(-1 + (ix + 0.5) * TILE, -1 + (iy + 0.5) * TILE), null);
                        if (c.getX() < -tilePx || c.getY() < -tilePx || c.getX() > w + tilePx || c.getY() > h + tilePx) continue;
                        g.setColor(Color.BLACK);
                        g.drawString((char) ('A' + ix) + "" + (iy + 1), (float) c.getX() - g.getFont().getSize() / 2f, (float) c.getY());
                    }
                }
            }
            String[] lines = {camera, SHOWN.format(shown), mode,
                    String.format(Locale.US, "src %.2f,%.2f,%.2f,%.2f", src[0], src[1], src[2], src[3]),
                    w + "x" + h + " q" + q,
                    String.format(Locale.US, "view %.2f,%.2f x%.2f", view[0], view[1], view[2])};
            int fs = Math.max(8, Math.min(28, h / 14));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
            g.setColor(new Color(0, 0, 0, 150));
            g.fillRect(0, 0, Math.min(w, fs * 16), fs * lines.length + fs / 2);
            g.setColor(Color.WHITE);
            for (int k = 0; k < lines.length; k++) g.drawString(lines[k], fs / 3f, fs * (k + 1f));
        } catch (Throwable noFonts) {
            // frames stay distinct by their drawn view and time marker
        }
        g.dispose();
        ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = wr.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality((float) Math.max(0.1, Math.min(1.0, q / 10.0)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            wr.setOutput(ios);
            wr.write(null, new IIOImage(img, null, null), p);
        } finally {
            wr.dispose();
        }
        return out.toByteArray();
    }
}
