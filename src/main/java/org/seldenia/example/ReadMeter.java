package org.seldenia.example;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.seldenia.utilities.CvConstants;
import org.seldenia.utilities.DialUtils;
import org.seldenia.utilities.ElectricLcdUtils;
import org.seldenia.utilities.OpenCvUtils;
import org.seldenia.utilities.TesseractUtils;

/**
 * This example reads a utility meter from a photo with the seldenia utilities and prints the read,
 * an empty line when nothing is read. Its arguments are the meter kind (dial, lcd or ocr), the
 * photo file, the number of digits and, for ocr, the regular expression the read must match.
 * 
 *
 */
public class ReadMeter {

	/**
	 * This private constructor is set in order to prevent instantiation of the ReadMeter class.
	 */
	private ReadMeter() {
	}

	/**
	 * Loads OpenCV, reads the photo and prints the meter's read.
	 * 
	 * @param args
	 *            dial|lcd|ocr PHOTO DIGITS [REGEX]
	 * @throws Exception
	 *             If the read fails
	 */
	public static void main(String[] args) throws Exception {
		nu.pattern.OpenCV.loadLocally();
		Mat photo = Imgcodecs.imread(args[1]);
		int digits = Integer.parseInt(args[2]);
		String read = "";

		switch (args[0]) {
		case "dial":
			Mat edges = new Mat();
			List<MatOfPoint> contours = new ArrayList<>();
			Imgproc.cvtColor(photo, edges, Imgproc.COLOR_BGR2GRAY);
			Imgproc.GaussianBlur(edges, edges, CvConstants.THREE_BY, 0);
			Imgproc.Canny(edges, edges, 50, 150);
			Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			List<Mat> dials = DialUtils.getDialBoundingBoxes(DialUtils.filterContoursByArea(contours), photo, digits);
			for (int i = 0; i < dials.size(); i++) {
				read = DialUtils.readDial(dials.get(i), i, read);
			}
			break;
		case "lcd":
			List<Rect> lcdRectangles = ElectricLcdUtils
					.getPotentialLcdRectangles(OpenCvUtils.getAllRectanglesInImage(photo.clone()), photo);
			read = ElectricLcdUtils.obtainReadFromRectangles(lcdRectangles, photo, digits, "/seven_segment_digits");
			break;
		case "ocr":
			List<Rect> proper = OpenCvUtils
					.getProperlySizedRectangles(OpenCvUtils.getAllRectanglesInImage(photo.clone()), photo);
			Rect box = OpenCvUtils.findRectanglesWithNumbers(proper, photo, digits);
			read = TesseractUtils.getTesseractRead(box, args[3], photo);
			break;
		default:
			throw new IllegalArgumentException("usage: dial|lcd|ocr PHOTO DIGITS [REGEX]");
		}
		System.out.println(read);
	}
}
