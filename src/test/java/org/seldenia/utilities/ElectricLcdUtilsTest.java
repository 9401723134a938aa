/*
 * Builds LCD photos from drawDigit and checks that the lcd chain of ReadMeter returns the digits
 * shown. It also checks that an empty read comes back for a blank photo, for a staggered row and
 * for a folder with no digit model. The last two tests pin down the rectangle filter and the
 * shrink applied to LCD rectangles.
 */
package org.seldenia.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.seldenia.model.SevenSegmentDigitModel;

class ElectricLcdUtilsTest {

	private static final String DIGIT_DIRECTORY = "/seven_segment_digits";

	@BeforeAll
	static void loadOpenCv() {
		nu.pattern.OpenCV.loadLocally();
	}

	/**
	 * A photo of an LCD: a light panel in a dark frame, showing the number in dark seven-segment
	 * digits.
	 */
	private static Mat photoOfLcd(String number) {
		// A grey 200 background holds a dark frame (value 30). A light panel (value 230) is inset
		// 6 pixels inside the frame, spanning 126 to 494 across and 86 to 214 down.
		Mat photo = new Mat(480, 640, CvType.CV_8UC3, Scalar.all(200));
		Imgproc.rectangle(photo, new Point(120, 80), new Point(500, 220), Scalar.all(30), -1);
		Imgproc.rectangle(photo, new Point(126, 86), new Point(494, 214), Scalar.all(230), -1);

		for (int k = 0; k < number.length(); k++) {
			// Digits are 80 pixels apart, 30 wide and 70 tall, with 8-pixel segments in ink of
			// value 20. They run from y = 115 to 185, inside the panel.
			SevenSegmentDigitModel.drawDigit(photo, new Point(180 + 80 * k, 115), number.charAt(k) - '0', 30, 70, 8,
					Scalar.all(20));
		}
		return photo;
	}

	private static String readLcd(Mat photo, int digits, String digitDirectory) {
		List<Rect> rectangles = OpenCvUtils.getAllRectanglesInImage(photo.clone());
		List<Rect> lcdRectangles = ElectricLcdUtils.getPotentialLcdRectangles(rectangles, photo);
		return ElectricLcdUtils.obtainReadFromRectangles(lcdRectangles, photo, digits, digitDirectory);
	}

	@Test
	void lcdPhotoReadsTheDigitsShown() {
		assertEquals("1234", readLcd(photoOfLcd("1234"), 4, DIGIT_DIRECTORY));
		assertEquals("9085", readLcd(photoOfLcd("9085"), 4, DIGIT_DIRECTORY));
		assertEquals("", readLcd(new Mat(480, 640, CvType.CV_8UC3, Scalar.all(200)), 4, DIGIT_DIRECTORY));

		Mat staggered = photoOfLcd("");
		// Odd digits sit 26 pixels lower, so the four digits form no straight row and the read is
		// empty.
		for (int k = 0; k < 4; k++) {
			SevenSegmentDigitModel.drawDigit(staggered, new Point(180 + 80 * k, 115 + 26 * (k % 2)), k + 1, 30, 70, 8,
					Scalar.all(20));
		}
		assertEquals("", readLcd(staggered, 4, DIGIT_DIRECTORY));
	}

	@Test
	void lcdPhotoReadsNothingWithoutADigitModel() {
		// A resource folder without a model gives an empty read rather than an exception.
		assertEquals("", readLcd(photoOfLcd("1234"), 4, "/no_digit_model"));
	}

	@Test
	void potentialLcdRectanglesAreWideSmallEnoughAndHighInThePhoto() {
		Mat photo = new Mat(100, 100, CvType.CV_8UC1);
		// The kept rectangle covers 1000 of the photo's 10000 pixels, is 2.5 times as wide as tall
		// and starts at y = 10. The others are 0.5 % of the photo, 27 % of it, taller than wide,
		// and low at y = 70.
		Rect kept = new Rect(10, 10, 50, 20);
		List<Rect> rectangles = Arrays.asList(kept, new Rect(10, 10, 10, 5), new Rect(0, 0, 90, 30),
				new Rect(10, 10, 20, 40), new Rect(10, 70, 40, 10));

		assertEquals(Arrays.asList(kept), ElectricLcdUtils.getPotentialLcdRectangles(rectangles, photo));
	}

	@Test
	void lcdRectangleIsShrunkAroundItsCenter() {
		// Width drops by 10 and height by 20, 5 and 10 on each side. The centre stays at (110,
		// 70).
		assertEquals(new Rect(15, 30, 190, 80),
				ElectricLcdUtils.reduceRectangleAreaForLcdScreens(new Rect(10, 20, 200, 100)));
	}
}
