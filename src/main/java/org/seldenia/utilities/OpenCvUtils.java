package org.seldenia.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * This utility class is used to house all methods involved in openCV image processing.
 * 
 *
 */
public class OpenCvUtils {

	/**
	 * Private constructor added to prevent instantiation of the OpenCvUtils class.
	 */
	private OpenCvUtils() {
	}

	/**
	 * This method is used to identify and then add all of the rectangles or "boxes" discovered in
	 * an image, to a list to be acted upon later in order to find the data entry box within the
	 * image. The image is first converted to a gray image so the deskewing can occur in order to
	 * better identify the rectangles or "boxes". Next, a GaussianBlur is applied. Finally, the Canny
	 * method is invoked to find all possible edges in the image. Next, the findContours method
	 * allows the identification of the outer groups of continuous points that exist along the edges
	 * detected by the Canny method. The bounding rectangle of each contour is then taken as a
	 * possible rectangle contained within the initial image. These rectangles serve as convenient
	 * regions to later search through in order to determine if any of the rectangles contain data
	 * applicable to the required data being searched. Once all possible rectangles are located and
	 * their coordinates are saved to the list, that list is then returned to be acted upon by other
	 * methods.
	 * 
	 * @param photo
	 *            The source photo from which the rectangles will be discovered
	 * @return A list of rectangle objects contained within the initial image
	 */
	public static List<Rect> getAllRectanglesInImage(Mat photo) {
		// The photo is changed in place: it ends as the Canny edge map of the gray, deskewed
		// image. Callers that still need the picture must pass a clone.
		List<Rect> allRectangles = new ArrayList<Rect>();
		List<MatOfPoint> matOfPoints = new ArrayList<MatOfPoint>();

		PhotoUtils.convertToGrayImage(photo);
		// Deskewing runs before blur and Canny so the edges and bounding rectangles come from the
		// straightened image.
		PhotoUtils.correctImageRotation(photo);

		Imgproc.GaussianBlur(photo, photo, CvConstants.THREE_BY, 0);
		Imgproc.Canny(photo, photo, 124, 167);
		// RETR_EXTERNAL keeps only outermost contours, so a box lying inside another box yields no
		// rectangle of its own. The hierarchy is not kept.
		Imgproc.findContours(photo, matOfPoints, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		// One rectangle per contour, and duplicates are kept. An image without edges gives an
		// empty list.
		for (MatOfPoint contour : matOfPoints) {
			Rect rect = Imgproc.boundingRect(contour);
			allRectangles.add(rect);
		}

		return allRectangles;
	}

	/**
	 * This method is used to weed out the rectangles that exist in the Mat photo. This method will
	 * accept a List known to contain many rectangles of many different varying sizes. In order to
	 * find the rectangles that consist of contours representing numbers, we only deal with
	 * rectangles whose area falls within 1-3 percent of the total area of the source image. Once
	 * the properly sized rectangles are collected, they are returned to be acted upon by other
	 * methods.
	 * 
	 * @param allRectangles
	 *            The list of all rectangles discovered in the source image
	 * @param photo
	 *            The source image used to identify rectangular objects
	 * @return A list of rectangles contained within the initial image that were within the
	 *         boundaries of the set percentage or area and were contained within the top 75 percent
	 *         of the image
	 */
	public static List<Rect> getProperlySizedRectangles(List<Rect> allRectangles, Mat photo) {
		List<Rect> properRectangles = new ArrayList<>();
		// Example: a 1000 x 800 image has area 800000, so rectangle areas from 8000 to 24000 pass.
		// Both tops and bottoms must be at y 600 or less.
		double imageArea = photo.width() * photo.height();
		double percentageOfImageHeight = photo.height() * .75;

		for (Rect rect : allRectangles) {
			boolean areaAndLocationRelevant = (
					rect.area() <= .03 * imageArea && rect.area() >= .01 * imageArea)
					&& rect.tl().y <= percentageOfImageHeight && rect.br().y <= percentageOfImageHeight;

			if (areaAndLocationRelevant) {
				properRectangles.add(rect);
			}
		}

		return properRectangles;
	}

	/**
	 * This method removes the first occurrence of the given rectangle instance from a list, as the
	 * name suggests. The comparison is made by reference.
	 * 
	 * @param rectangles
	 *            List of rectangles being searched
	 * @param rectangleToRemove
	 *            The Rectangle object that is being removed
	 */
	public static void removeRectangleFromArrayList(List<Rect> rectangles, Rect rectangleToRemove) {
		// Removal goes through the iterator so the list can be changed while it is walked. An
		// equal but distinct Rect is left in place.
		Iterator<Rect> iter = rectangles.iterator();
		while (iter.hasNext()) {
			Rect rect = iter.next();

			if (rect == rectangleToRemove) {
				iter.remove();
				break;
			}
		}
	}

	/**
	 * This method is tasked with iterating through various properly sized rectangles and then
	 * determining which would be the most likely rectangles to contain the desired data. It does
	 * this by cloning the region of each rectangle and converting it into a gray image so it is
	 * easier to work with. Once the clone of the rectangle is created, Canny edge detection and
	 * dilation are then applied to the image. Finally, it checks if a linearly positioned
	 * formatLength number of rectangles exist within the dimensions of the rectangle. The numbers,
	 * in this case, must be in a linear pattern (i.e. the top edge of each rectangle must be nearly
	 * identical in relation to all other rectangles that reside within the initially searched
	 * rectangle). If the rectangle passes all of these criteria, then the rectangle is returned as
	 * the rectangle that contains the desired information.
	 * 
	 * @param properlySizedRectangles
	 *            A list of rectangles that matched the correct area size and where the rectangles
	 *            were located in the image
	 * @param original
	 *            The original photo passed in that was originally to be analyzed for the data
	 * @param formatLength
	 *            The exact number of linearly connected contours that the data is expected to
	 *            consist of
	 * @return A rectangle object that is hopefully the correct and desired rectangle that has the
	 *         data that we're looking for within it, or null if none was found
	 */
	public static Rect findRectanglesWithNumbers(List<Rect> properlySizedRectangles, Mat original, int formatLength) {
		List<MatOfPoint> filteredContours = new ArrayList<>();
		List<Rect> numberBoxes = new ArrayList<>();
		List<MatOfPoint> contours;
		// The hierarchy Mat is reused for every rectangle, and findContours overwrites it each
		// time.
		Mat hierarchy = new Mat();

		for (Rect rect : properlySizedRectangles) {
			contours = new ArrayList<>();
			numberBoxes = new ArrayList<>();
			// submat shares pixels with original, so the clone keeps the gray conversion, Canny
			// and dilation from writing into the caller's image.
			Mat submat = original.submat(rect);
			Mat clone = submat.clone();

			PhotoUtils.convertToGrayImage(clone);
			Imgproc.Canny(clone, clone, 150, 220);
			Imgproc.dilate(clone, clone, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, CvConstants.FIVE_BY));

			// RETR_TREE also returns inner contours, such as holes inside characters, unlike the
			// external-only search over the whole image.
			Imgproc.findContours(clone, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

			// Check for correct size and number of contours once the image is grey
			if (contours.size() >= formatLength) {
				filteredContours = findCorrectContoursByArcLength(contours);
			}

			if (filteredContours.size() >= formatLength) {
				numberBoxes = createAndSortRectangles(filteredContours, false);
			}

			// Filter list for validation; the same list comes back when no linear group is found
			List<Rect> linearBoxes = removeNonLinearRectangles(numberBoxes, 5, formatLength);

			// removeNonLinearRectangles hands back the very same list when no aligned group
			// exists, so the reference check is needed. Example: four boxes that are not aligned,
			// with formatLength 4, come back unchanged with size 4 and would pass a size check
			// alone.
			if (linearBoxes != numberBoxes && linearBoxes.size() == formatLength) {
				return rect;
			}
		}
		// Rectangles are tried in list order and the first that qualifies wins. null means none
		// qualified.
		return null;
	}

	/**
	 * This method finds the correct contour groups on an image by using the arc length as the basis
	 * for comparison. The arc length reflects the size of the numbers contained within an image and
	 * thus the size of the arc length is a good measure to determine whether or not numbers
	 * actually exist within an image. Returning the correctly sized contours should break down all
	 * of the contours from within the image to a point that only contours that truly represent the
	 * values within an image exist. We can then later, sort out contours that exist linearly within
	 * one another to determine if true values do in fact exist.
	 * 
	 * @param contours
	 *            List of contours
	 * @return list of Mat contours that contain all of the contours of the desired values to be
	 *         read
	 */
	private static List<MatOfPoint> findCorrectContoursByArcLength(List<MatOfPoint> contours) {
		List<MatOfPoint> filteredContours = new ArrayList<>();

		for (int i = 0; i < contours.size(); i++) {
			MatOfPoint2f mtx = new MatOfPoint2f(contours.get(i).toArray());
			// arcLength takes floating point points. With closed set to true, the segment from the
			// last point back to the first is counted. Both ends of the range are inclusive.
			Double arcLength = Imgproc.arcLength(mtx, true);

			// Keep only contours whose arc length is in the specified range
			if (arcLength >= 50 && arcLength <= 150) {
				filteredContours.add(contours.get(i));
			}
		}

		return filteredContours;
	}

	/**
	 * This method is used to create a list of rectangles from a list of contours. The created list
	 * is always sorted.
	 * 
	 * @param filteredContours
	 *            The list of contours that have been found in such a manner that they are of a
	 *            certain size
	 * @return A list of rectangles that are to be used throughout
	 */
	public static List<Rect> createAndSortRectangles(List<MatOfPoint> filteredContours) {
		// This overload always sorts. findRectanglesWithNumbers calls the two-argument form with
		// false because grouping by top y does not depend on order.
		return createAndSortRectangles(filteredContours, true);
	}

	/**
	 * This method is used to create a list of rectangles from a list of contours. It does all of
	 * this by simply calling the builtin opencv method to create the bounding rectangles. When
	 * requested, the rectangles are sorted through DialUtils.sortCircles. The list is then handed
	 * off to further be worked on by other methods within this class.
	 * 
	 * @param filteredContours
	 *            The list of contours that have been found in such a manner that they are of a
	 *            certain size
	 * @param sort
	 *            A boolean value indicating whether or not the created list of rectangles should be
	 *            sorted or not
	 * @return A list of rectangles that are to be used throughout
	 */
	public static List<Rect> createAndSortRectangles(List<MatOfPoint> filteredContours, boolean sort) {
		List<Rect> rectangleList = new ArrayList<>();

		for (int i = 0; i < filteredContours.size(); i++) {
			Rect rect = Imgproc.boundingRect(filteredContours.get(i));
			rectangleList.add(rect);
		}

		if (sort) {
			// The return value is not used, so any sorting has to happen on rectangleList itself.
			DialUtils.sortCircles(rectangleList);
		}

		return rectangleList;
	}

	/**
	 * This method looks for a linearly connected set of rectangles within a list. For each
	 * rectangle it collects all rectangles whose top y value lies within the linearity value of its
	 * own top y value. If such a group consists of exactly contentLength rectangles, that group is
	 * returned so that additional methods can use the list of rectangles to sort out data contained
	 * within the rectangles themselves. If no such group is found, the original list is returned.
	 * 
	 * @param boundingBoxes
	 *            The list of bounding rectangles from the contour list of points
	 * @param linearityValue
	 *            Value being used to determine linearity of rectangles
	 * @param contentLength
	 *            The exact number of linearly connected rectangles being looked for
	 * @return The first linearly connected group of the requested size, or the original list
	 */
	public static List<Rect> removeNonLinearRectangles(List<Rect> boundingBoxes, int linearityValue,
			int contentLength) {
		List<Rect> rects;
		Rect sourceRect;
		Rect testRect;
		double yValue = 0.0;

		// Each rectangle starts its own group, and the grouping is not chained. Example with
		// linearityValue 5: tops 100, 104 and 108 all fall in the group of 104, but 108 is outside
		// the group of 100.
		for (int i = 0; i < boundingBoxes.size(); i++) {

			rects = new ArrayList<>();
			sourceRect = boundingBoxes.get(i);
			rects.add(sourceRect);

			yValue = sourceRect.tl().y;

			for (int j = 0; j < boundingBoxes.size(); j++) {
				testRect = boundingBoxes.get(j);

				// If the source rectangle and the test rectangle are not the same object and the
				// top of the test rectangle lies within the linearityValue range of the source
				// rectangle's top
				if (sourceRect != testRect) {
					// The range is inclusive: a source top of 100 with linearityValue 5 accepts
					// tops from 95 to 105.
					if (testRect.tl().y <= (yValue + linearityValue) && testRect.tl().y >= (yValue - linearityValue)) {
						rects.add(testRect);
					}
				}

			}

			// The size must match exactly, and a larger group is not trimmed. An empty input list
			// is returned as is.
			if (rects.size() == contentLength) {
				return rects;
			}

		}

		return boundingBoxes;
	}

	/**
	 * This method draws contours on a blank Mat in order to visualize what had been found within
	 * past iterations of other methods that previously searched the source photo on which the
	 * contours were created from.
	 * 
	 * @param contours
	 *            The collection of contours being drawn on the source Mat
	 * @param original
	 *            The source image whose size is used for the blank Mat
	 * @return Blank mat with contours drawn on it
	 */
	public static Mat drawContoursOnBlankMat(List<MatOfPoint> contours, Mat original) {
		// The single channel 8-bit Mat starts all zero. Each contour is drawn as an outline with
		// the default thickness, not filled.
		Mat blankMat = new Mat(original.rows(), original.cols(), CvType.CV_8U, Scalar.all(0));

		for (int i = 0; i < contours.size(); i++) {
			Imgproc.drawContours(blankMat, contours, i, CvConstants.WHITE);
		}

		return blankMat;
	}

	/**
	 * This method is used to return a blank image. It is used to return a blank image that is the
	 * given size of the passed in image as a parameter. This is useful for when there is a need to
	 * create a blank Mat where contours from which the blank Mat was generated from (meaning the
	 * blank Mat's original source Mat is not what is to be drawn on). This is a simple enough task
	 * because it uses the given source's number of columns and rows and then selects the appropriate
	 * type of Mat and sets all attributes of the color scheme and channels to zero prior to
	 * returning this Mat.
	 * 
	 * @param original
	 *            source Mat that serves as stencil for future blank Mat
	 * @return Blank Mat (this will simply be blank with no contours drawn)
	 */
	public static Mat getBlankMat(Mat original) {
		return new Mat(original.rows(), original.cols(), CvType.CV_8U, Scalar.all(0));
	}

	/**
	 * This method is used to dilate contour elements. Dilation allows us to smooth and fill the
	 * holes or spaces contained within our contour elements. This allows us to further expand
	 * contour elements in an to recenter the parent rectangle that encompasses the dilated contour
	 * body. This is often used to close end to end contours when brightness or color values prevent
	 * the identification of an adjoining border or edge when the areas is contained within the
	 * lower and upper values for the Canny edge detection scheme that was applied to the Mat photo
	 * prior to the location of the contours.
	 * 
	 * @param contours
	 *            List of MatOfPoint objects
	 * @param sourceMat
	 *            The source image for which the contours were derived
	 * @return A List of MatOfPoints that have been dilated
	 */
	public static List<MatOfPoint> dilateContours(List<MatOfPoint> contours, Mat sourceMat) {
		Mat blankMat = new Mat(sourceMat.rows(), sourceMat.cols(), CvType.CV_8U, Scalar.all(0));
		Mat hierarchy = new Mat();

		for (int i = 0; i < contours.size(); i++) {
			Imgproc.drawContours(blankMat, contours, i, CvConstants.WHITE);
		}

		// Dilating the drawn outlines lets contours that lie a few pixels apart merge into one.
		Imgproc.dilate(blankMat, blankMat,
				Imgproc.getStructuringElement(Imgproc.MORPH_RECT, CvConstants.THREE_BY));
		// The new contours are written into the caller's list, and that same list object is
		// returned.
		Imgproc.findContours(blankMat, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

		return contours;
	}
}
