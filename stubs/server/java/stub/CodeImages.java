/*
 * Stand-in for the two image services that the app names and this machine can't reach: the
 * barcode of CardInfoFragment.BARCODE_LINK_FORMAT and the QR code of CabOrderFragment.QR_LINK_FORMAT.
 * ApiServer answers their paths, and this draws the code of the query with ZXing as a PNG; the app
 * finds them through the system properties barcode.host and qr.host.
 */
package stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class CodeImages {
    static final String BARCODE = "/generator/image.php", QR = "/chart";
    /** The height of the line under the barcode that prints its code. */
    private static final int TEXT = 20;

    /**
     * BARCODE: a Code 128 barcode of code, width x height, its code printed under the bars. QR: a
     * QR code of chl at the size of chs ("WxH"), with the error correction level and margin of
     * chld ("H|0").
     */
    static byte[] png(String path, Map<String, String> p) throws IOException {
        BitMatrix m;
        String text = p.get("code");
        try {
            if (path.equals(BARCODE)) {
                m = new Code128Writer().encode(text, BarcodeFormat.CODE_128,
                        Integer.parseInt(p.get("width")), Integer.parseInt(p.get("height")) - TEXT);
            } else {
                String[] size = p.get("chs").split("x"), chld = p.get("chld").split("\\|");
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(chld[0]));
                hints.put(EncodeHintType.MARGIN, Integer.parseInt(chld[1]));
                m = new QRCodeWriter().encode(p.get("chl"), BarcodeFormat.QR_CODE,
                        Integer.parseInt(size[0]), Integer.parseInt(size[1]), hints);
            }
        } catch (WriterException e) {
            throw new IOException(e);
        }
        int textHeight = path.equals(BARCODE) ? TEXT : 0;
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight() + textHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) image.setRGB(x, y, 0);
        }
        if (textHeight > 0) {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, TEXT * 3 / 4));
            g.drawString(text, (image.getWidth() - g.getFontMetrics().stringWidth(text)) / 2, image.getHeight() - TEXT / 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
