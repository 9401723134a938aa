package org.seldenia.utilities;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/**
 * This utility class is used to house all methods involved in mathematical calculations.
 * 
 *
 */
public class MathUtils {

	/**
	 * This private constructor is set in order to prevent instantiation of the MathUtils class.
	 */
	private MathUtils() {
	}

	/**
	 * This method simply accepts an index and returns true if the index is an even numbered
	 * index.
	 * 
	 * @param index
	 *            The index being checked for evenness
	 * @return A Boolean value indicating the index status of the value passed
	 */
	public static boolean isEven(int index) {
		return index % 2 == 0;
	}

	/**
	 * This method will accept two points and return the euclidean distance between the two points.
	 * 
	 * @param pointOne
	 *            First point from which to calculate the euclidean distance
	 * @param pointTwo
	 *            Second point from which to calculate the euclidean distance
	 * @return A double value of the distance between the first point and second point, or zero if
	 *         either point is null
	 */
	public static double getEuclideanDistance(Point pointOne, Point pointTwo) {
		double distance = 0.0;
		try {
			if (pointOne != null && pointTwo != null) {
				double xDifference = pointOne.x - pointTwo.x;
				double yDifference = pointOne.y - pointTwo.y;

				distance = Math.sqrt(Math.pow(xDifference, 2) + Math.pow(yDifference, 2));
			}
		} catch (Exception e) {
			// The distance stays zero on failure.
		}
		return distance;
	}

	/**
	 * This method calculates the angle of the point of interest around the reference point. The arc
	 * tangent of the two points is calculated, mapped into the range of a full circle measured
	 * clockwise in image coordinates, and then converted into degree measurements before being
	 * returned.
	 * 
	 * @param referencePoint
	 *            The reference point used in the calculation of the angle between two points
	 * @param pointOfInterest
	 *            The point of interest used in the calculation of the angle between two points
	 * @return A double value indicating the angle between the point of interest and the reference
	 *         point
	 */
	public static double getAngleOfTwoPoints(Point referencePoint, Point pointOfInterest) {

		double deltaX = pointOfInterest.x - referencePoint.x;
		double deltaY = pointOfInterest.y - referencePoint.y;

		double radians = Math.atan2(deltaY, deltaX);

		if (radians < 0) {
			radians = Math.abs(radians);
		} else {
			radians = 2 * Math.PI - radians;
		}

		return Math.toDegrees(radians);
	}

	/**
	 * This method simply creates returns a List of points, representing all pixels along a line,
	 * using the Bresenham Line Algorithm.
	 * 
	 * @param x
	 *            The x coordinate of the starting point
	 * @param y
	 *            The y coordinate of the starting point
	 * @param x2
	 *            The x coordinate of the ending point
	 * @param y2
	 *            The y coordinate of the ending point
	 * @param height
	 *            Maximum value representing range of valid y value
	 * @param width
	 *            Maximum value representing range of valid x value
	 * @return List of type Point consisting of all pixels on a line between the points (x, y) and
	 *         (x2, y2)
	 */
	public static List<Point> pixelsInLine(int x, int y, int x2, int y2, int height, int width) {
		List<Point> pixelList = new ArrayList<>();
		int run = x2 - x;
		int rise = y2 - y;
		int deltaX1 = 0;
		int deltaY1 = 0;
		int deltaX2 = 0;
		int deltaY2 = 0;

		// Run correction
		if (run < 0) {
			deltaX1 = -1;
			deltaX2 = -1;
		} else if (run > 0) {
			deltaX1 = 1;
			deltaX2 = 1;
		}

		// Rise correction
		if (rise < 0) {
			deltaY1 = -1;
		} else if (rise > 0) {
			deltaY1 = 1;
		}

		// workspace variables
		int longest = Math.abs(run);
		int shortest = Math.abs(rise);

		// Check longest / shortest assumption
		if (!(longest > shortest)) {
			longest = Math.abs(rise);
			shortest = Math.abs(run);

			// Rise correction
			if (rise < 0) {
				deltaY2 = -1;
			} else if (rise > 0) {
				deltaY2 = 1;
			}
			deltaX2 = 0;
		}
		int numerator = longest >> 1;

		for (int i = 0; i <= longest && x != width && y != height; i++) {

			pixelList.add(new Point(x, y));
			numerator += shortest;
			if (!(numerator < longest)) {
				numerator -= longest;
				x += deltaX1;
				y += deltaY1;
			} else {
				x += deltaX2;
				y += deltaY2;
			}
		}
		return pixelList;
	}

}
