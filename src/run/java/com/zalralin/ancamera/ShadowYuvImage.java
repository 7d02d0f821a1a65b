/*
 * A Robolectric shadow that replaces YuvImage.compressToJpeg for the test classes that list it in
 * @Config. It reads the real object's width, height and NV21 bytes, converts only the requested
 * rectangle to RGB pixel by pixel, and writes it with the first JPEG writer that ImageIO offers,
 * at the caller's quality. It returns true only when that write completes.
 */
package com.zalralin.ancamera;

import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the device's JPEG encoder, which Robolectric lacks (YuvImage.compressToJpeg writes
 * nothing there): converts the NV21 picture to RGB and encodes it with javax.imageio.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage yuvImage;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		int width = yuvImage.getWidth();
		byte[] yuv = yuvImage.getYuvData();
		int frameSize = width * yuvImage.getHeight();
		BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < rect.height(); y++) {
			for (int x = 0; x < rect.width(); x++) {
				int row = rect.top + y;
				int col = rect.left + x;
				// NV21 chroma follows the width*height luma bytes, with one V,U pair per 2x2
				// block: row >> 1 picks the chroma row and col & ~1 picks the pair's even column.
				// For width 320 and height 240, pixel (5, 3) uses index 76800 + 320 + 4 = 77124.
				int uv = frameSize + (row >> 1) * width + (col & ~1);
				// This is BT.601 limited-range conversion: luma offset by 16, chroma centred on
				// 128, and V stored before U.
				float l = (yuv[row * width + col] & 0xFF) - 16;
				float v = (yuv[uv] & 0xFF) - 128;
				float u = (yuv[uv + 1] & 0xFF) - 128;
				image.setRGB(x, y, clamp(1.164f * l + 1.596f * v) << 16
						| clamp(1.164f * l - 0.813f * v - 0.391f * u) << 8 | clamp(1.164f * l + 2.018f * u));
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Android quality runs from 0 to 100 and ImageIO quality from 0.0 to 1.0, so 80 becomes
		// 0.8.
		param.setCompressionQuality(quality / 100f);
		try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			return true;
		} catch (IOException e) {
			// A write failure returns false, as the platform method does; finally disposes the
			// writer on both paths.
			return false;
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Rounds and limits each channel to 0..255 so it fits its 8 bits: 270.4 becomes 255 and -3.2
	 * becomes 0.
	 */
	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
