/*
 * Builds synthetic dial photos and checks that DialUtils reads back the number drawn. It also
 * checks how getDigit rounds a needle near a mark, and what getEdgesOfContour returns when a line
 * leaves one white area and reaches no other. readDials runs the same chain as the dial case of
 * ReadMeter: grey, blur, Canny, external contours, area filter, then one readDial call per dial
 * box.
 */
package org.seldenia.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

class DialUtilsTest {

	@BeforeAll
	static void loadOpenCv() {
		nu.pattern.OpenCV.loadLocally();
	}

	/**
	 * A photo of dials showing the number: a ring, an oval when its half-width is not 60, and a needle
	 * of a hub and a wedge in the middle of the digit's sector, the rightmost dial turning clockwise
	 * and the next ones alternating.
	 */
	private static Mat photoOfDials(String number, int ringHalfWidth) {
		// Each dial takes a 160-pixel column, with a 40-pixel margin on the right. For four digits
		// the photo is 680 wide, the last centre is at 580, and a 60-wide ring ends at 640.
		Mat photo = new Mat(200, 160 * number.length() + 40, CvType.CV_8UC3, Scalar.all(255));

		for (int k = 0; k < number.length(); k++) {
			Point center = new Point(100 + 160 * k, 100);
			// Each digit owns a 36-degree sector and the needle points to its middle. For example,
			// digit 4 gives 4 * 36 + 18 = 162 degrees from twelve o'clock.
			double angle = Math.toRadians(36 * (number.charAt(k) - '0') + 18);
			// The rightmost dial, k = length - 1, gives 0 and so turns clockwise, and the
			// direction alternates leftwards. For "4096", k = 3 and k = 1 are clockwise.
			boolean clockwise = (number.length() - 1 - k) % 2 == 0;
			// Negating the x part mirrors the angle for anticlockwise dials. dy is minus the
			// cosine because image rows grow downwards, so angle 0 points straight up.
			double dx = clockwise ? Math.sin(angle) : -Math.sin(angle);
			double dy = -Math.cos(angle);

			// The ring is 3 pixels thick. Its height stays 60 while ringHalfWidth can stretch it
			// into an oval.
			Imgproc.ellipse(photo, center, new Size(ringHalfWidth, 60), 0, 0, 360, Scalar.all(0), 3);
			Imgproc.circle(photo, center, 22, Scalar.all(0), -1);
			// The needle is a triangle with a base 16 pixels either side of the centre, across the
			// pointing direction, and a tip 55 pixels out. The tip stays inside the 60-pixel ring.
			Imgproc.fillConvexPoly(photo, new MatOfPoint(new Point(center.x - 16 * dy, center.y + 16 * dx),
					new Point(center.x + 55 * dx, center.y + 55 * dy), new Point(center.x + 16 * dy, center.y - 16 * dx)),
					Scalar.all(0));
		}
		return photo;
	}

	private static String readDials(Mat photo, int digits) {
		Mat edges = new Mat();
		List<MatOfPoint> contours = new ArrayList<>();
		Imgproc.cvtColor(photo, edges, Imgproc.COLOR_BGR2GRAY);
		Imgproc.GaussianBlur(edges, edges, CvConstants.THREE_BY, 0);
		Imgproc.Canny(edges, edges, 50, 150);
		Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		List<Mat> dials = DialUtils.getDialBoundingBoxes(DialUtils.filterContoursByArea(contours), photo, digits);
		String read = "";
		// Each call gets the dial's index and the read built so far, and its result replaces read,
		// so the order of the boxes shapes the result.
		for (int i = 0; i < dials.size(); i++) {
			read = DialUtils.readDial(dials.get(i), i, read);
		}
		return read;
	}

	@Test
	void dialPhotoReadsTheNumberShown() {
		assertEquals("4096", readDials(photoOfDials("4096", 60), 4));
		assertEquals("1375", readDials(photoOfDials("1375", 60), 4));
		// A half-width of 72 checks that oval rings are still read.
		assertEquals("8642", readDials(photoOfDials("8642", 72), 4));
	}

	@Test
	void needleJustPastAMarkReadsOneLessWhileTheDialToItsRightShowsMoreThanFive() {
		// The angle 110 is 2 degrees past the mark of 3, at 108. With a right-hand neighbour of 7,
		// which is above five, it reads 2; with 4 it reads 3.
		assertEquals("2", DialUtils.getDigit(3 * 36 + 2, "7"));
		assertEquals("3", DialUtils.getDigit(3 * 36 + 2, "4"));
		assertEquals("3", DialUtils.getDigit(3 * 36 + 18, "7"));
		assertEquals("3", DialUtils.getDigit(3 * 36 + 2, ""));
		// An angle of -18 falls in the last sector and reads 9. An angle of 2 with neighbour 7
		// steps back from 0 and wraps to 9.
		assertEquals("9", DialUtils.getDigit(-18, ""));
		assertEquals("9", DialUtils.getDigit(2, "7"));
		assertEquals("0", DialUtils.getDigit(360, ""));
	}

	@Test
	void lineLeavingTheFirstWhiteContourWithoutReachingAnotherHasNoEdges() {
		Mat binary = new Mat(10, 10, CvType.CV_8UC1, Scalar.all(0));
		// The white square covers rows 2 to 3 and columns 2 to 3. The line along y = 2 crosses it,
		// then runs to x = 9 over black only.
		binary.submat(2, 4, 2, 4).setTo(Scalar.all(255));
		List<Point> line = MathUtils.pixelsInLine(0, 2, 9, 2, 10, 10);

		// The result for no second contour is a pair of origin points.
		assertEquals(Arrays.asList(new Point(0, 0), new Point(0, 0)), DialUtils.getEdgesOfContour(line, binary));
	}
}
