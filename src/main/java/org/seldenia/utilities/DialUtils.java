package org.seldenia.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * This class contains all the general dial utilities for reading datas that do not interact with
 * external services.
 *
 */
public class DialUtils {
  
  private DialUtils() {}
  
  /**
   * Reads the dial and returns a digit based on the index and already read string provided to it
   * @param dial - The actual dial mat to be read
   * @param index - The index of the dial, i.e. where this dial is located in the provided subimage
   * @param read - The read string found up to this point
   * @return A recognized digit prepended to the read string
   */
  public static String readDial(Mat dial, int index, String read) {
    StringBuilder stringBuilder = new StringBuilder(read);
    Mat clone = dial.clone();
    double angle = 0.0;
    String digit = "";
    
    // Even-indexed dials are mirrored before the rotation. Flip and rotate do not commute, so
    // swapping these two lines or changing the parity test changes the angle that every digit is
    // derived from.
    if(MathUtils.isEven(index)) Core.flip(clone, clone, 1); //flip horizontally
    Core.rotate(clone, clone, Core.ROTATE_90_CLOCKWISE);
    
    List<MatOfPoint> needle = detectNeedle(clone);
    angle = getAngleFromLines(clone, needle);
    digit = getDigit(angle, read);
    // Digits are prepended, so the string grows right to left. This makes read.charAt(0) in
    // getDigit the dial read just before this one.
    stringBuilder.insert(0, digit);
    
    return stringBuilder.toString();
  }
  
  /**
   * Finds all the contours and determines which of them is the needle. Applies blurring and canny filter
   * to get shape relevant for finding.
   * @param dial - The Mat to find the needle in
   * @return A list containing only the needle contour
   */
  public static List<MatOfPoint> detectNeedle(Mat dial) {
    List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
    Mat copyOfSource = dial.clone();
    Mat hierarchy = new Mat();
    
    PhotoUtils.convertToGrayImage(copyOfSource);
    // The median blur aperture must be odd and greater than 1.
    Imgproc.medianBlur(copyOfSource, copyOfSource, 25);
    Imgproc.Canny(copyOfSource, copyOfSource, 30, 150);
    Imgproc.findContours(copyOfSource, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
    MatOfPoint needle = findNeedleInContours(contours);
    // An empty contour means no contour had an area from 1500 to 3000, so the outlines are dilated
    // once and searched again. If that also fails, the returned list holds one empty contour.
    if(needle.cols() == 0 || needle.rows() == 0) {
      contours = dilateContours(contours, dial);
      needle = findNeedleInContours(contours);
    }
    List<MatOfPoint> needleList = new ArrayList<MatOfPoint>();
    needleList.add(needle);
    
    return needleList;
  }
  
  /**
   * Gets the overall angle of all the lines formed on the contours and returns an average.
   * @param dial - The Mat containing the drawn on contours
   * @param needle - The list of filtered contours so the angle can be found
   * @return The average angle of all lines formed in the image
   */
  public static double getAngleFromLines(Mat dial, List<MatOfPoint> needle) {
    List<Point> endPoints = new ArrayList<Point>();
    Mat lines = new Mat();
    double averageDegree = 0.0;
    Mat binaryNeedle = OpenCvUtils.drawContoursOnBlankMat(needle, dial);
    Mat binaryNeedleDilated = binaryNeedle.clone();

    Imgproc.dilate(binaryNeedleDilated, binaryNeedleDilated,
      Imgproc.getStructuringElement(Imgproc.MORPH_RECT, CvConstants.THREE_BY));

    Point center = getCenterPointOfNeedle(binaryNeedleDilated, dial);

    // Lines come from the undilated drawing; the dilated copy is used only to locate the center.
    // The parameters are 1 px and 1 degree resolution, 15 votes, segments of at least 25 px, and
    // gaps of up to 30 px bridged.
    Imgproc.HoughLinesP(binaryNeedle, lines, 1, Math.PI / 180, 15, 25, 30);
    for (int x = 0; x < lines.rows(); x++) {
      double[] l = lines.get(x, 0);
      Point endPointOne = new Point(l[0], l[1]);
      Point endPointTwo = new Point(l[2], l[3]);
      double distanceOne = MathUtils.getEuclideanDistance(center, endPointOne);
      double distanceTwo = MathUtils.getEuclideanDistance(center, endPointTwo);
      
      // Keeps the end farther from the center, taken as the needle tip.
      if(distanceOne > distanceTwo) {
        endPoints.add(endPointOne);
      } else {
        endPoints.add(endPointTwo);
      }
    }

    for (Point point : endPoints) {
      if(averageDegree == 0.0) {
        averageDegree = MathUtils.getAngleOfTwoPoints(center, point);
      } else {
        double degree = MathUtils.getAngleOfTwoPoints(center, point);
        
        // Shifts the angle by 360 so it lies within 180 of the running average before averaging.
        // An average of 350 and an angle of 10 give 370 and then 360, which getDigit still maps to
        // digit 0.
        if(degree - averageDegree > 180.0) {
          degree -= 360.0;
        } else if(degree - averageDegree < -180.0) {
          degree += 360.0;
        }        

        // Each new angle is averaged with the running result, so later lines weigh more: angles a,
        // b, c give a/4 + b/4 + c/2. A running result of exactly 0.0 counts as unset, and the next
        // angle replaces it instead of being averaged in.
        averageDegree = (averageDegree + degree) / 2.0;
      }
    }

    // 0.0 when no line segments were found.
    return averageDegree;
  }
  
  /**
   * Matches the angle to a digit based on the current dial reading up to this point
   * @param angle - The angle of the needle in the dial
   * @param read - The read string found up to this point
   * @return A single digit
   */
  public static String getDigit(double angle, String read) {
    double adjustedAngle = angle;
    String digit = "";

    if (adjustedAngle < 0) {
      adjustedAngle += 360.0;
    }

    // Ten sectors of 36 degrees each; 100 degrees gives 2.78, digit 2.
    double floatingPointRead = adjustedAngle / 36.0;

    // Within 0.15 of a sector (5.4 degrees) above a boundary, and with the previously read digit
    // above 5, the needle counts as not yet past that boundary. For example, 74 degrees is 2.06,
    // and with a preceding 8 it becomes digit 1.
    if (isCloseToNumber(floatingPointRead) && !read.isEmpty()
        && Character.getNumericValue(read.charAt(0)) > 5) {
      floatingPointRead -= 1.0;
    }

    // Adding 10 before the modulo wraps both a step back below zero and angles of 360 or more. For
    // example, 3 degrees after a 9 gives -0.92, floor -1, digit 9.
    digit = Integer.toString(((int) Math.floor(floatingPointRead) + 10) % 10);
    return digit;
  }
  
  /**
   * Filters out contours by their area
   * @param contours - The list of contours to be filtered
   * @return A contour list filtered down
   */
  public static List<MatOfPoint> filterContoursByArea(List<MatOfPoint> contours) {
    List<MatOfPoint> filteredContours = new ArrayList<MatOfPoint>();

    for (int i = 0; i < contours.size(); i++) {
      // Both bounds are inclusive.
      if (Imgproc.contourArea(contours.get(i)) >= 5000 && Imgproc.contourArea(contours.get(i)) <= 20000) {
        filteredContours.add(contours.get(i));
      }
    }
    return filteredContours;
  }
  
  /**
   * Formats the image including the found and sorted dials to just the dial matrices
   * @param source - The original source Mat
   * @param boundingBoxes - The list of boundaries found during the dial reading
   * @return A list of individual dial mats classified by the order provided by the boundary boxes.
   */
  public static List<Mat> getDialsFromBoundaryBoxes(Mat source, List<Rect> boundingBoxes){
    List<Mat> dials = new ArrayList<Mat>();
    
    for(Rect rect : boundingBoxes) {
      // Each dial is cut from its own full copy of the source, so changes to one dial never reach
      // the source or the other dials. A rectangle outside the source makes submat throw.
      Mat dial = source.clone().submat(rect);
      dials.add(dial);
    }
    
    return dials;
  }
  
  /**
   * Sorts the rectangles of the dials from right to left.
   * @param circleList - The rectangles around the dial circles to be sorted
   */
  public static void sortCircles(List<Rect> circleList) {
    // Order matters to readDial, which prepends each digit; the comparator's name gives right to
    // left.
    SortRectanglesRightToLeft sorter = new SortRectanglesRightToLeft();
    Collections.sort(circleList, sorter);
  }
  
  /**
   * Walks along the line and finds the edges of the first white contour crossed on the binary Mat.
   * @param line - The created line to get the edges of
   * @param binaryMat - The binary Mat the line is walked over
   * @return The two edge points, or two origin points when the two edges are not found
   */
  public static List<Point> getEdgesOfContour(List<Point> line, Mat binaryMat) {
    List<Point> contourEdges = new ArrayList<Point>();
    boolean hitBlack = true;
    boolean firstContourHit = false;

    for (int i = 0; i < line.size(); i++) {
      // Mat.get takes row then column, hence y before x; only the first channel is compared.
      double[] pixel = binaryMat.get((int) line.get(i).y, (int) line.get(i).x);
      if (pixel != null && pixel[0] == 255) {
        hitBlack = false;
      }
      
      // Reachable only after a white pixel has set hitBlack to false, so i is at least 1 here and
      // i - 1 is the last white pixel of the first white run.
      if (pixel != null && !hitBlack && pixel[0] == 0) {
        hitBlack = true;
        firstContourHit = true;
        contourEdges.add(new Point((int) line.get(i - 1).x, (int) line.get(i - 1).y));
      }
      
      // The second edge is the first white pixel after that black gap, so the two points bracket
      // the first black run between white runs. Null pixels lie outside the Mat and are skipped.
      if (pixel != null && pixel[0] == 255 && firstContourHit) {
        contourEdges.add(new Point((int) line.get(i).x, (int) line.get(i).y));
        break;
      }
    }

    // Fewer than two edges yield two origin points, which isPointNearImageCenter rejects unless
    // the image center lies within 20 px of the origin.
    if (contourEdges.size() < 2) {
      contourEdges.clear();
      contourEdges.add(new Point(0.0, 0.0));
      contourEdges.add(new Point(0.0, 0.0));
    }
    
    return contourEdges;
  }
  
  /**
   * Checks whether the read value lies just above a whole number (within 0.15).
   */
  public static boolean isCloseToNumber(double floatingPointRead) {
    double wholeNumberDigit = Math.floor(floatingPointRead);
    double lowSide = wholeNumberDigit + 0.15;
    
    // True when the fractional part is at most 0.15: 2.1 is close, 2.2 is not.
    return floatingPointRead <= lowSide;
  }
  
  /**
   * Finds which contour is the actual needle as there can be noise more than the needle contour that is found.
   * @param contours - The list of contours
   * @return The first contour within the needle area range, or an empty contour if none is found
   */
  private static MatOfPoint findNeedleInContours(List<MatOfPoint> contours) {
    MatOfPoint needle = new MatOfPoint();
    
    for (int i = 0; i < contours.size(); i++) {
      double area = Imgproc.contourArea(contours.get(i));
      // The area range is inclusive, and the first match in list order wins.
      if (area >= 1500 && area <= 3000) {
        needle = contours.get(i);
        break;
      }
    }
    
    return needle;
  }
  
  /**
   * Dilates contours from the dial Mat to be used when no needle is found.
   * @param contours - The list of contours to dilate
   * @param dial - The mat to find the contours in
   * @return A new list of contours that has been dilated
   */
  public static List<MatOfPoint> dilateContours(List<MatOfPoint> contours, Mat dial){
    // findContours needs an 8-bit single-channel image, hence CV_8UC1. Outlines are drawn at
    // default thickness and then dilated, so nearby fragments can merge before the second search.
    Mat dilatedMat = new Mat(dial.rows(), dial.cols(), CvType.CV_8UC1, Scalar.all(0));
    Mat hierarchy = new Mat();
    
    for(int i = 0; i < contours.size(); i++) {
      Imgproc.drawContours(dilatedMat, contours, i, CvConstants.WHITE);
    }
    
    Imgproc.dilate(dilatedMat, dilatedMat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, CvConstants.THREE_BY));
    // The found contours are written into the list passed in, and that same list is returned.
    Imgproc.findContours(dilatedMat, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
    
    return contours;
  }
  
  /**
   * Finds and sorts the boundary boxes of the dials on the mat by splitting up the contours on the image.
   * @param filteredContours - The contour list filtered out by area
   * @param source - The image to find the contours on
   * @param readFormatLength - The length of the read format where the length returned boundary boxes can be unwieldy and needs filtering down
   * @return A sorted list of found boundary maps for the dial images
   */
  public static List<Mat> getDialBoundingBoxes(List<MatOfPoint> filteredContours, Mat source, int readFormatLength) {
    List<Rect> boundingBoxesOfDials = OpenCvUtils.createAndSortRectangles(filteredContours);
    boundingBoxesOfDials = OpenCvUtils.removeNonLinearRectangles(boundingBoxesOfDials, 25, readFormatLength);
    // Returns the cut dial Mats, not the rectangles, in the order left after filtering.
    List<Mat> dials = DialUtils.getDialsFromBoundaryBoxes(source, boundingBoxesOfDials);
    
    return dials;
  }
  
  /**
   * Gets the center point of the needle by match the line found on the vertical and horizontal part of the
   * binary image. This helper function attempts to define an average center point of the needle along it axes.
   * It can be thought of as using the Cartesian coordinate system and averaging each axis.
   * @param dilatedBinaryMat - The binary dilated copy of the needle contours
   * @param dial - The dial Mat the needle contour was found on
   * @return The center point of the arc
   */
  private static Point getCenterPointOfNeedle(Mat dilatedBinaryMat, Mat dial) {
    // Probe lines run at 45% and 55% of each side, so a 200 px wide image is probed at x = 90 and
    // x = 110.
    Point topCenterLeft = new Point(dilatedBinaryMat.width() * 0.45, 0);
    Point bottomCenterLeft = new Point(dilatedBinaryMat.width() * 0.45, dilatedBinaryMat.height());
    Point topCenterRight = new Point(dilatedBinaryMat.width() * 0.55, 0);
    Point bottomCenterRight = new Point(dilatedBinaryMat.width() * 0.55, dilatedBinaryMat.height());
    Point leftCenterTop = new Point(0, dilatedBinaryMat.height() * 0.45);
    Point rightCenterTop = new Point(dilatedBinaryMat.width(), dilatedBinaryMat.height() * 0.45);
    Point leftCenterLower = new Point(0, dilatedBinaryMat.height() * 0.55);
    Point rightCenterLower = new Point(dilatedBinaryMat.width(), dilatedBinaryMat.height() * 0.55);
    
    // Integer division: a width of 201 gives x = 100.
    Point trueCenter = new Point(dial.width()/2, dial.height()/2);
    
    List<Point> verticalLineLeft = MathUtils.pixelsInLine((int) topCenterLeft.x, 
        (int) topCenterLeft.y, (int) bottomCenterLeft.x, (int) bottomCenterLeft.y, dial.height(), dial.width());
    
    List<Point> verticalLineRight = MathUtils.pixelsInLine((int) topCenterRight.x, 
        (int) topCenterRight.y, (int) bottomCenterRight.x, (int) bottomCenterRight.y, dial.height(), dial.width());
    
    List<Point> horizontalLineUpper = MathUtils.pixelsInLine((int) leftCenterTop.x,
        (int) leftCenterTop.y, (int) rightCenterTop.x, (int) rightCenterTop.y, dial.height(), dial.width());
    
    List<Point> horizontalLineLower = MathUtils.pixelsInLine((int) leftCenterLower.x, 
        (int) leftCenterLower.y, (int) rightCenterLower.x, (int) rightCenterLower.y, dial.height(), dial.width());
    
    List<Point> verticalEdgesLeft = getEdgesOfContour(verticalLineLeft, dilatedBinaryMat);
    List<Point> verticalEdgesRight = getEdgesOfContour(verticalLineRight, dilatedBinaryMat);
    List<Point> horizontalEdgesUpper = getEdgesOfContour(horizontalLineUpper, dilatedBinaryMat);
    List<Point> horizontalEdgesLower = getEdgesOfContour(horizontalLineLower, dilatedBinaryMat);
    
    // A vertical probe keeps its x and takes the midpoint of the two edge y values; the horizontal
    // probes below do the reverse.
    Point verticalCenterLeft = new Point(verticalEdgesLeft.get(0).x, (verticalEdgesLeft.get(1).y + verticalEdgesLeft.get(0).y)/2.0);
    Point verticalCenterRight = new Point(verticalEdgesRight.get(0).x, (verticalEdgesRight.get(1).y + 
        verticalEdgesRight.get(0).y)/2.0);
    Point horizontalCenterUpper = new Point((horizontalEdgesUpper.get(1).x + horizontalEdgesUpper.get(0).x)/2.0, horizontalEdgesUpper.get(0).y);
    Point horizontalCenterLower = new Point((horizontalEdgesLower.get(1).x + horizontalEdgesLower.get(0).x)/2.0, horizontalEdgesLower.get(0).y);
    
    Point triangulatedCenter = getTriangulatedCenter(verticalCenterLeft, verticalCenterRight, 
        horizontalCenterUpper, horizontalCenterLower, trueCenter);
    
    return triangulatedCenter;
  }
  
  /**
   * Gets a triangulated center of the four different points found along each of the four axis points.
   * Only points near the image center are averaged; the image center is added when fewer than three are used.
   * @param verticalCenterLeft - The center found on the left vertical line
   * @param verticalCenterRight - The center found on the right vertical line
   * @param horizontalCenterUpper - The center found on the upper horizontal line
   * @param horizontalCenterLower - The center found on the lower horizontal line
   * @param trueCenter - The center of the dial image
   * @return The averaged center point
   */
  private static Point getTriangulatedCenter(Point verticalCenterLeft, Point verticalCenterRight, Point horizontalCenterUpper, 
      Point horizontalCenterLower, Point trueCenter) {
    boolean isVertLeftCloseToCenter = isPointNearImageCenter(verticalCenterLeft, trueCenter);
    boolean isVertRightCloseToCenter = isPointNearImageCenter(verticalCenterRight, trueCenter);
    boolean isHorizontalUpperCloseToCenter = isPointNearImageCenter(horizontalCenterUpper, trueCenter);
    boolean isHorizontalLowerCloseToCenter = isPointNearImageCenter(horizontalCenterLower, trueCenter);
    
    double triangulatedX = 0;
    double triangulatedY = 0;
    double sumX = 0;
    double sumY = 0;
    int pointsUsed = 0;
    
    if(isVertLeftCloseToCenter) {
      sumX += verticalCenterLeft.x;
      sumY += verticalCenterLeft.y;
      pointsUsed++;
    }
    
    if(isVertRightCloseToCenter) {
      sumX += verticalCenterRight.x;
      sumY += verticalCenterRight.y;
      pointsUsed++;
    }
    
    if(isHorizontalUpperCloseToCenter) {
      sumX += horizontalCenterUpper.x;
      sumY += horizontalCenterUpper.y;
      pointsUsed++;
    }
    
    if(isHorizontalLowerCloseToCenter) {
      sumX += horizontalCenterLower.x;
      sumY += horizontalCenterLower.y;
      pointsUsed++;
    }
    
    // With one or two usable points, the image center is added as an extra point. For example,
    // (100,110) and (104,106) with center (100,100) average to (101.33, 105.33). With no usable
    // points, the image center alone is returned.
    if(pointsUsed < 3 && pointsUsed != 0) {
      sumX += trueCenter.x;
      sumY += trueCenter.y;
      pointsUsed++;
    }
    
    if(pointsUsed == 0) {
      return new Point(trueCenter.x, trueCenter.y);
    } else {
      triangulatedX = sumX / pointsUsed;
      triangulatedY = sumY / pointsUsed;
      return new Point(triangulatedX, triangulatedY);
    }
  }
  
  /**
   * An inclusive square of 20 px each way around the center, not a circle.
   */
  private static boolean isPointNearImageCenter(Point point, Point center) {
    return(point.x >= center.x - 20 && point.x <= center.x + 20 && 
        point.y >= center.y - 20 && point.y <= center.y + 20);
  }

}
