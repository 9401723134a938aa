package org.seldenia.utilities;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * This utility class is used to abstracts the processes used to deal with photographic data. These
 * operations allow for the conversion of photos to byte arrays, Mat photos to byte arrays, etc.
 * 
 *
 */
public class PhotoUtils {

	/**
	 * This private constructor is set in order to prevent instantiation of the PhotoUtils class.
	 */
	private PhotoUtils() {
	}

	/**
	 * This method is used to convert the Mat photo passed to it and then readies the image to be
	 * further processed. This method should make it easier to ensure that the passed in image is
	 * in fact a gray image. Only three channel images are converted.
	 * 
	 * @param photo
	 *            photo is the image that was desired to be converted to a gray image
	 * @return void No object is returned from this method, rather the actual Mat photo passed in as
	 *         a parameter is altered
	 */
	public static void convertToGrayImage(Mat photo) {
		// One and four channel images are left unchanged.
		if (photo.channels() == 3) {
			Imgproc.cvtColor(photo, photo, Imgproc.COLOR_BGR2GRAY);
		}
	}

	/**
	 * This method is used to calculate the skew angle of an image that has the potential of being
	 * on an unparalleled level with the horizontal value of the viewing area. A gray copy of the
	 * image is run through Canny edge detection and a probabilistic Hough transform, and the angle
	 * of the first detected line in relation to the horizontal is returned.
	 * 
	 * @param photo
	 *            The image that potentially holds the data being searched for by the class
	 * @return A double value of the angle of the image skew in degrees
	 */
	public static double getAngleOfImageSkew(Mat photo) {
		// The photo is cloned so gray conversion and Canny do not change the caller's image.
		Mat clone = photo.clone();
		Mat lines = new Mat();
		Point p1;
		Point p2;
		double[] pointArray = new double[4];

		// Ensure grey image
		if (clone.channels() == 3) {
			Imgproc.cvtColor(clone, clone, Imgproc.COLOR_BGR2GRAY);
		}

		Imgproc.Canny(clone, clone, 100, 100, 3, true);

		// Parameters: 1 pixel distance step, 1 degree angle step, 100 votes, segments at least 100
		// long, gaps up to 5 joined.
		Imgproc.HoughLinesP(clone, lines, 1, Math.PI / 180, 100, 100, 5);

		// Take the first line detected by the Hough transform
		for (int i = 0; i < lines.elemSize(); i++) {
			if (lines.get(i, 0) != null) {
				pointArray = lines.get(i, 0);
				break;
			}
		}

		// If every get returned null, pointArray keeps its zeros and atan2(0, 0) gives 0, so the
		// image is not rotated.
		p1 = new Point(pointArray[0], pointArray[1]);
		p2 = new Point(pointArray[2], pointArray[3]);

		// Image y grows downward. Example: p1 (0, 0) and p2 (100, 10) give atan2(10, 100), about
		// 5.71 degrees.
		return Math.atan2(p2.y - p1.y, p2.x - p1.x) * (180 / Math.PI);
	}

	/**
	 * This method is used to inject an angle and determine the new "re-aligned" photo that is based
	 * on the original photo. A rotation matrix is created and then a simple warp affine method is
	 * executed on the original photo in order to produce the rotated or deskewed photo which is
	 * then returned. The rotation matrix is based off of the value of the angle.
	 * 
	 * @param photo
	 *            the image that is used to create a new "re-aligned" image
	 * @param angle
	 *            the angle of the image photo that was previously calculated
	 * @return Mat The original photo that has been progressed through the warp affine process in
	 *         order to return a new "re-aligned" photo which should better suite further image
	 *         processing
	 */
	public static Mat rotateImage(Mat photo, double angle) {
		Mat rotatedImage = new Mat();
		// The centre uses integer division: 641 columns give x 320. The output keeps the input
		// size, so corners that rotate out are cut off and uncovered areas are filled with zeros.
		Mat rotationMatrix = Imgproc.getRotationMatrix2D(new Point(photo.cols() / 2, photo.rows() / 2), angle, 1);

		Imgproc.warpAffine(photo, rotatedImage, rotationMatrix, photo.size());

		return rotatedImage;
	}

	/**
	 * This method simply gets the correct angle of skew of an image by using other methods to first
	 * calculate the skew angle and then rotate the skewed image based on the calculated angle. The
	 * existence of the correctImageRotation method is to abstract the process for correcting the
	 * image's rotation in one method so that if the process must occur again, or other options
	 * outside of the processes that this method performs exist, those can be substituted.
	 * 
	 * @param photo
	 *            the Mat photo passed in for alteration
	 * @return void The Mat photo is altered and is used to represent the rotated image
	 */
	public static void correctImageRotation(Mat photo) {
		double degreesOfSkew = PhotoUtils.getAngleOfImageSkew(photo);
		// rotateImage returns a new Mat. copyTo writes it back into the caller's object, because
		// reassigning the parameter would not be seen outside.
		PhotoUtils.rotateImage(photo, degreesOfSkew).copyTo(photo);
	}

	/**
	 * This method ensures that an image that is received to be converted to a Mat image, is actually
	 * converted correctly so it can be worked on, through the usage of OpenCV matrices. This method
	 * uses an intermediate function in order to first convert the buffered image to a byte array
	 * and then proceeds to convert that byte array to a Mat photo that can be iterated over and
	 * altered.
	 * 
	 * @param photo
	 *            image that is to be converted to Mat photo; must be a BufferedImage
	 * @return Mat The photo contained within the Image photo converted to a Mat image. This will
	 *         permit further processing
	 * @throws UncheckedIOException
	 *             If the image cannot be written as a JPEG
	 */
	public static Mat convertImageToMat(Image photo) {
		// Any Image that is not a BufferedImage fails here with a ClassCastException.
		BufferedImage buffered = (BufferedImage) photo;

		byte[] bytes = PhotoUtils.convertBufferedImageToBytes(buffered);

		return PhotoUtils.byteArrayToMat(bytes);
	}

	/**
	 * This method is used to take a buffered image and covert it to an array of bytes that can then
	 * be easily handled by our functions. The image is encoded as a JPEG.
	 * 
	 * @param buffered
	 *            A buffered image
	 * @return byte[] The JPEG encoded bytes of the image
	 */
	private static byte[] convertBufferedImageToBytes(BufferedImage buffered) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// false means no writer accepted the image type. It becomes an IOException so it is
			// handled like a write failure.
			if (!ImageIO.write(buffered, "jpg", baos)) {
				throw new IOException("No JPEG writer takes the image type " + buffered.getType());
			}
			baos.close();
		} catch (IOException e) {
			try {
				baos.close();
			} catch (Exception e2) {
			}
			throw new UncheckedIOException(e);
		}
		// JPEG is lossy, so the decoded Mat differs slightly from the BufferedImage pixels.
		return baos.toByteArray();
	}

	/**
	 * This method simply uses the builtin Imgcodecs.imdecode function to convert bytes of a graphic
	 * image to a Mat photo. The image is decoded unchanged, keeping its channels and depth.
	 * 
	 * @param bArr
	 *            the byte array that is to be converted into a Mat photo
	 * @return Mat the converted byte array in the form of a Mat photo
	 */
	public static Mat byteArrayToMat(byte[] bArr) {
		// imdecode gives an empty Mat instead of throwing when the bytes cannot be decoded.
		return Imgcodecs.imdecode(new MatOfByte(bArr), Imgcodecs.IMREAD_UNCHANGED);
	}
	
	/**
	 * Encodes the Mat as JPEG and throws IllegalStateException when encoding fails.
	 */
	public static byte[] matToByteArray(Mat mat) {
		MatOfByte matOfByte = new MatOfByte();
		if (!Imgcodecs.imencode(".jpg", mat, matOfByte)) {
			throw new IllegalStateException("The Mat could not be written as a JPEG");
		}
		byte[] byteArray = matOfByte.toArray();
		return byteArray;
	}
}
