/*
 * Draws a printed counter and checks that findRectanglesWithNumbers returns its box only when the
 * digits form a row of the asked count. It also covers the one-to-three-percent size filter,
 * removeNonLinearRectangles and the two rectangle sorters. photoOfCounter and
 * properlySizedRectangles are package-visible because TesseractUtilsTest reuses them.
 */
package org.seldenia.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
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

class OpenCvUtilsTest {

	@BeforeAll
	static void loadOpenCv() {
		nu.pattern.OpenCV.loadLocally();
	}

	/**
	 * A photo of a printed counter: a framed white box on grey holding the number's digits, printed
	 * apart.
	 */
	static Mat photoOfCounter(String number) {
		Mat photo = new Mat(480, 640, CvType.CV_8UC3, Scalar.all(150));
		// A white 180-by-44 box gets a 2-pixel black frame, drawn over the same corners.
		Imgproc.rectangle(photo, new Point(210, 100), new Point(390, 144), Scalar.all(255), -1);
		Imgproc.rectangle(photo, new Point(210, 100), new Point(390, 144), Scalar.all(0), 2);

		for (int k = 0; k < number.length(); k++) {
			// Digits are printed 28 pixels apart from x = 232 on baseline 133.
			Imgproc.putText(photo, number.substring(k, k + 1), new Point(232 + 28 * k, 133),
					Imgproc.FONT_HERSHEY_SIMPLEX, 1.0, Scalar.all(0), 2);
		}
		return photo;
	}

	static List<Rect> properlySizedRectangles(Mat photo) {
		return OpenCvUtils.getProperlySizedRectangles(OpenCvUtils.getAllRectanglesInImage(photo.clone()), photo);
	}

	@Test
	void counterBoxIsFoundWhenItHoldsARowOfTheNumberOfDigitsAsked() {
		Mat photo = photoOfCounter("40721");
		List<Rect> proper = properlySizedRectangles(photo);

		// The 2-pixel frame spreads one pixel past the corners. The box therefore spans 209 to 391
		// across, which is 183 wide, and 99 to 145 down, which is 47 high.
		assertEquals(new Rect(209, 99, 183, 47), OpenCvUtils.findRectanglesWithNumbers(proper, photo, 5));
		// Asking for four digits in a five-digit counter finds no box.
		assertNull(OpenCvUtils.findRectanglesWithNumbers(proper, photo, 4));

		Mat staggered = photoOfCounter("");
		for (int k = 0; k < 5; k++) {
			// Smaller digits, with the odd ones 7 pixels lower, break the row, so no box is
			// returned.
			Imgproc.putText(staggered, "12357".substring(k, k + 1), new Point(232 + 28 * k, 128 + 7 * (k % 2)),
					Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, Scalar.all(0), 2);
		}
		assertNull(OpenCvUtils.findRectanglesWithNumbers(properlySizedRectangles(staggered), staggered, 5));
	}

	@Test
	void properlySizedRectanglesAreOneToThreePercentAndHighInThePhoto() {
		Mat photo = new Mat(100, 100, CvType.CV_8UC1);
		// In a 100-by-100 photo the kept 20-by-10 rectangle is 2 %. The 5-by-5 one is 0.25 % and
		// the 20-by-20 one is 4 %. The last is 2 % but starts low, at y = 70.
		Rect kept = new Rect(10, 10, 20, 10);
		List<Rect> rectangles = Arrays.asList(kept, new Rect(10, 10, 5, 5), new Rect(10, 10, 20, 20),
				new Rect(10, 70, 20, 10));

		assertEquals(Arrays.asList(kept), OpenCvUtils.getProperlySizedRectangles(rectangles, photo));
	}

	@Test
	void nonLinearRectanglesAreRemovedOnlyWhenARowOfTheLengthExists() {
		// Three rectangles lie at y = 6, 10 and 14, and one lies far off at y = 40.
		List<Rect> rectangles = Arrays.asList(new Rect(0, 10, 5, 5), new Rect(10, 40, 5, 5), new Rect(20, 14, 5, 5),
				new Rect(30, 6, 5, 5));

		// With 3 as the last argument, the y = 40 rectangle is dropped and the order is kept.
		assertEquals(Arrays.asList(rectangles.get(0), rectangles.get(2), rectangles.get(3)),
				OpenCvUtils.removeNonLinearRectangles(rectangles, 5, 3));
		// No row of four exists, so the very same list instance comes back.
		assertSame(rectangles, OpenCvUtils.removeNonLinearRectangles(rectangles, 5, 4));
	}

	@Test
	void rectanglesAreSortedLeftToRightAndRightToLeft() {
		// The y values deliberately disagree with the x order. Only x decides the result: middle
		// has the largest y yet stays in the middle.
		Rect left = new Rect(10, 0, 5, 5);
		Rect middle = new Rect(20, 9, 5, 5);
		Rect right = new Rect(30, 3, 5, 5);
		List<Rect> rectangles = new ArrayList<>(Arrays.asList(middle, right, left));

		rectangles.sort(new SortRectanglesLeftToRight());
		assertEquals(Arrays.asList(left, middle, right), rectangles);
		rectangles.sort(new SortRectanglesRightToLeft());
		assertEquals(Arrays.asList(right, middle, left), rectangles);
	}
}
