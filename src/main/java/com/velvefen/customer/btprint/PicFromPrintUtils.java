package com.velvefen.customer.btprint;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into ESC/POS 24-dot bit-image rows for the receipt printer.
 */
public class PicFromPrintUtils {

    /**
     * Each band of 24 pixel rows becomes ESC * 33 nL nH, then three bytes per column (top dot in
     * the high bit; a dark pixel is printed), then a line feed.
     */
    public static byte[] draw2PxPoint(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bands: a height of 50 gives 3 bands, and rows past the bottom stay
        // blank.
        int bands = (height + 23) / 24;
        // Each band has 5 header bytes, 3 bytes per column and 1 line feed; a width of 384 gives
        // 1158 bytes per band.
        byte[] data = new byte[bands * (width * 3 + 6)];
        int k = 0;
        for (int band = 0; band < bands; band++) {
            data[k++] = 0x1B;
            data[k++] = 0x2A;
            // Mode 33 is the 24-dot double-density bit image.
            data[k++] = 33;
            // Width goes low byte first: 384 gives nL 128 and nH 1.
            data[k++] = (byte) (width % 256);
            data[k++] = (byte) (width / 256);
            for (int x = 0; x < width; x++) {
                for (int part = 0; part < 3; part++) {
                    int dots = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int y = band * 24 + part * 8 + bit;
                        if (y < height && isDark(bitmap.getPixel(x, y))) {
                            // Row 0 of each 8-row slice goes in the high bit.
                            dots |= 0x80 >> bit;
                        }
                    }
                    data[k++] = (byte) dots;
                }
            }
            data[k++] = 0x0A;
        }
        return data;
    }

    private static boolean isDark(int pixel) {
        // Weighted grey from 0 to 255. Pixels that are half transparent or more are never printed,
        // whatever their colour.
        int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
        return Color.alpha(pixel) > 127 && gray < 128;
    }
}
