/*
 * Checks the conversions of PhotoUtils. A BufferedImage becomes a Mat, the Mat goes through JPEG
 * bytes and back, and the decoded Mat turns grey. An ARGB image is rejected. It also checks that a
 * line drawn at 10 degrees is measured as skew and levelled by correctImageRotation.
 */
package org.seldenia.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

class PhotoUtilsTest {

	@BeforeAll
	static void loadOpenCv() {
		nu.pattern.OpenCV.loadLocally();
	}

	@Test
	void imageBecomesMatAndJpegBytesComeBack() {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = image.createGraphics();
		// The image type stores bytes in BGR order, so blue lands in channel 0 of the Mat.
		graphics.setColor(Color.BLUE);
		graphics.fillRect(0, 0, 64, 48);
		graphics.dispose();

		Mat photo = PhotoUtils.convertImageToMat(image);
		assertEquals(48, photo.rows());
		assertEquals(64, photo.cols());
		// A tolerance of 3 lets JPEG and colour rounding give 254 or 255.
		assertArrayEquals(new double[] { 254, 0, 0 }, photo.get(24, 32), 3);

		Mat decoded = PhotoUtils.byteArrayToMat(PhotoUtils.matToByteArray(photo));
		assertEquals(photo.size(), decoded.size());
		assertArrayEquals(photo.get(24, 32), decoded.get(24, 32), 3);

		// The Mat is changed in place, so the same object now has one channel.
		PhotoUtils.convertToGrayImage(decoded);
		assertEquals(1, decoded.channels());

		// An image with an alpha channel ends in an UncheckedIOException.
		assertThrows(UncheckedIOException.class,
				() -> PhotoUtils.convertImageToMat(new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB)));
	}

	@Test
	void skewIsMeasuredAndCorrected() {
		Mat photo = new Mat(400, 600, CvType.CV_8UC3, Scalar.all(255));
		double slope = Math.tan(Math.toRadians(10));
		// The line is 400 pixels long and drops 400 * tan 10°, about 70.5 pixels, at 12 pixels
		// thick.
		Imgproc.line(photo, new Point(100, 150), new Point(500, 150 + 400 * slope), Scalar.all(0), 12);

		assertEquals(10, PhotoUtils.getAngleOfImageSkew(photo), 1);

		// The rotation is applied to photo itself, which is measured again below.
		PhotoUtils.correctImageRotation(photo);
		assertEquals(0, PhotoUtils.getAngleOfImageSkew(photo), 1);
	}
}
