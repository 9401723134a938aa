package org.seldenia.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * This class contains all the general dial utilities for reading datas that do not interact with
 * external services that are used for reading Electronic LCD screens, i.e. 7 Segment Displays.
 */
public class ElectricLcdUtils {

  private ElectricLcdUtils() {}

  /**
   * Contains the calls to read and create a final read of the passed in LCD image that has Electric
   * numbers. Includes reading the original source image.
   * 
   * @param properlySizedRectangles - The candidate LCD rectangles
   * @param source - The original source image
   * @param readFormatLength - The expected number of digits
   * @param digitDirectory - The directory holding the digit model and labels
   * @return The final read of the image's meter
   */
  public static String obtainReadFromRectangles(List<Rect> properlySizedRectangles, Mat source,
      int readFormatLength, String digitDirectory) {
    List<Mat> binarizedDigits = new ArrayList<Mat>();

    List<Mat> digits = getNumberBoxesDefault(properlySizedRectangles, readFormatLength, source);

    // The second strategy runs only when the default one does not give exactly readFormatLength
    // digits.
    if (digits == null || digits.size() != readFormatLength) {
      digits = getNumberBoxesFromLargeLcdDarkImage(properlySizedRectangles, readFormatLength,
          source);
    }

    if (digits != null && !digits.isEmpty()) {
      binarizedDigits = binarizeDigits(digits);
    }
    StringBuilder stringBuilder = new StringBuilder();

    for (Mat digit : binarizedDigits) {
      try {
        String reading = getDigitReading(digit, digitDirectory);
        // Digits that read "nan" or throw are dropped, so the result may be shorter than
        // readFormatLength, or empty.
        if (reading.equals("nan")) {
          continue;
        } else {
          stringBuilder.append(reading);
        }
      } catch (Exception e) {
        continue;
      }
    }

    return stringBuilder.toString();
  }

  /**
   * Get the digit prediction for a binarized digit using tensorflow.
   * 
   * @param binarizedDigit Mat to be used for the reading
   * @param digitDirectory The directory holding the digit model and labels
   * @return String one digit that is associated with that dial
   * @throws IOException If the model cannot be read
   */
  private static String getDigitReading(Mat binarizedDigit, String digitDirectory)
      throws IOException {
    final String SEVEN_SEGMENT_DIGITS_GRAPH = digitDirectory + "/retrained_graph.pb";
    final String SEVEN_SEGMENT_DIGITS_LABELS = digitDirectory + "/retrained_labels.txt";

    byte[] binaryDigitArray = PhotoUtils.matToByteArray(binarizedDigit);

    // The model and labels are reloaded from digitDirectory for every digit.
    InputStream sevenSegmentDigitModel =
        TensorflowUtils.getGraphFromResources(SEVEN_SEGMENT_DIGITS_GRAPH);
    byte[] predictionModel = IOUtils.toByteArray(sevenSegmentDigitModel);
    List<String> predictionLabels = TensorflowUtils.getLabelsFromResources(SEVEN_SEGMENT_DIGITS_LABELS);
    sevenSegmentDigitModel.close();

    return TensorflowUtils.getLcdDigitPrediction(predictionLabels, binaryDigitArray,
        predictionModel);
  }

  /**
   * Create binary Mats for the individual digits to be read in via tensorflow on the digit model
   * 
   * @param digits List of Mats
   * @return List of binarized Mats
   */
  public static List<Mat> binarizeDigits(List<Mat> digits) {
    List<Mat> binarizedDigits = new ArrayList<Mat>();

    for (Mat mat : digits) {
      // Works on a clone because the digit Mats share pixels with the source image; processing
      // them in place would alter it.
      Mat clone = mat.clone();
      PhotoUtils.convertToGrayImage(clone);
      Imgproc.equalizeHist(clone, clone);
      // A sigma of 0 makes OpenCV derive it from the kernel size.
      Imgproc.GaussianBlur(clone, clone, CvConstants.ELEVEN_BY, 0);
      // adaptiveThreshold and equalizeHist need 8-bit single-channel input, so the gray conversion
      // must come first. Block size 11 must be odd, and a pixel turns white when it is above its
      // local mean minus 12.
      Imgproc.adaptiveThreshold(clone, clone, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
          Imgproc.THRESH_BINARY, 11, 12);
      
      Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, CvConstants.THREE_BY);
      Imgproc.erode(clone, clone, kernel);
      binarizedDigits.add(clone);
    }

    return binarizedDigits;
  }

  /**
   * Finds LCDs range based on the image's area size.
   * 
   * @param allRectangles - All the rectangle boxes found in the image.
   * @param mat - The original source image
   * @return The possible number LCD rectangle boxes in the mat.
   */
  public static List<Rect> getPotentialLcdRectangles(List<Rect> allRectangles, Mat mat) {
    List<Rect> properRectangles = new ArrayList<Rect>();
    double imageArea = mat.width() * mat.height();
    double percentageOfImageHeight = mat.height() * 0.75;

    for (Rect rect : allRectangles) {
      boolean widthGreaterThanHeight = rect.width > rect.height;
      // Keeps rectangles that are wider than tall, cover 1% to 25% of the image area, and have
      // their bottom edge in the top 75% of the height. In a 1000 x 800 image that means areas
      // from 8000 to 200000 and a bottom y of at most 600.
      boolean areaAndLocationRelevant =
          rect.area() <= 0.25 * imageArea && rect.area() >= 0.01 * imageArea;
      boolean rectangleHeightRelevant = rect.tl().y <= percentageOfImageHeight
          && rect.br().y <= percentageOfImageHeight;

      if (areaAndLocationRelevant && widthGreaterThanHeight && rectangleHeightRelevant) {
        properRectangles.add(rect);
      }
    }
    
    return properRectangles;
  }

  /**
   * Gets the potential number boxes/digits. This helper function gets foreground objects by through
   * blurring, grey-scaling, and then adaptively thresholding the image.
   * 
   * @param properlySizedRectangles - All the relevant rectangles found for the image
   * @param readFormatLength - The read format length
   * @param source - The Mat to find the digits on
   * @return A new list of digit Mats
   */
  public static List<Mat> getNumberBoxesDefault(List<Rect> properlySizedRectangles, int readFormatLength,
      Mat source) {
    for (Rect rect : properlySizedRectangles) {
      List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
      List<MatOfPoint> filteredDigitContours = new ArrayList<MatOfPoint>();
      Mat hierarchy = new Mat();
      // Throws when rect extends outside source.
      Mat submat = source.submat(rect);

      Mat clone = submat.clone();
      PhotoUtils.convertToGrayImage(clone);
      Imgproc.equalizeHist(clone, clone);
      Imgproc.GaussianBlur(clone, clone, CvConstants.NINE_BY, 0);
      Imgproc.adaptiveThreshold(clone, clone, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
          Imgproc.THRESH_BINARY, 11, 12);
      Imgproc.Canny(clone, clone, 150, 220);
      Imgproc.findContours(clone, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

      for (int i = 0; i < contours.size(); i++) {
        // Digit contours must cover 1.75% to 10% of the sub-image, so a 400 x 100 box accepts
        // areas from 700 to 4000.
        double imageArea = submat.cols() * submat.rows();
        double highArea = imageArea * 0.10;
        double lowArea = imageArea * 0.0175;

        double area = Imgproc.contourArea(contours.get(i));
        if (area <= highArea && area >= lowArea) {
          filteredDigitContours.add(contours.get(i));
        }
      }

      List<Rect> numberBoxes = createAndSortRectangles(filteredDigitContours);
      List<Rect> linearBoxes =
          OpenCvUtils.removeNonLinearRectangles(numberBoxes, 25, readFormatLength);

      // This is a reference comparison: a result that is the same list object as numberBoxes is
      // rejected even when its size matches. The first rectangle yielding exactly readFormatLength
      // boxes wins, so the order of properlySizedRectangles decides.
      if (linearBoxes != numberBoxes && linearBoxes.size() == readFormatLength) {
        List<Mat> digitList = new ArrayList<Mat>();

        for (Rect digit : linearBoxes) {
          // Digit Mats are views into source, not copies.
          Mat digitMat = submat.submat(digit);
          digitList.add(digitMat);
        }

        return digitList;
      }
    }
    return new ArrayList<Mat>();
  }

  /**
   * Gets the potential number boxes/digits. This helper function gets foreground objects by through
   * blurring, grey-scaling, and then adaptively thresholding the image.
   * 
   * Unlike the default function, it shrinks each rectangle and applies extra morphology and a second
   * contour pass before picking the digits.
   * 
   * @param properlySizedRectangles - All the relevant rectangles found for the image
   * @param readFormatLength - The read format length
   * @param source - The Mat to find the digits on
   * @return A new list of digit Mats
   */
  public static List<Mat> getNumberBoxesFromLargeLcdDarkImage(
      List<Rect> properlySizedRectangles, int readFormatLength, Mat source) {
    for (Rect rect : properlySizedRectangles) {
      List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
      List<MatOfPoint> digitContours = new ArrayList<MatOfPoint>();
      List<MatOfPoint> filteredDigitContours = new ArrayList<MatOfPoint>();
      Mat hierarchy = new Mat();
      
      // Shrinks the caller's Rect in place, so entries of properlySizedRectangles stay reduced
      // afterward. Running this method twice on the same list shrinks them again.
      Rect reduced = reduceRectangleAreaForLcdScreens(rect);
      Mat submat = source.submat(reduced);

      Mat clone = submat.clone();
      PhotoUtils.convertToGrayImage(clone);
      Imgproc.equalizeHist(clone, clone);
      Imgproc.GaussianBlur(clone, clone, CvConstants.ELEVEN_BY, 0);
      Imgproc.adaptiveThreshold(clone, clone, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
          Imgproc.THRESH_BINARY, 11, 12);
      
      Imgproc.Canny(clone, clone, 150, 225);
      // Closing and then dilating with the FIVE_BY kernel joins nearby edge fragments before
      // contours are searched.
      Imgproc.morphologyEx(clone, clone, Imgproc.MORPH_CLOSE,
          Imgproc.getStructuringElement(Imgproc.MORPH_RECT, CvConstants.FIVE_BY));
      
      Imgproc.dilate(clone, clone,
          Imgproc.getStructuringElement(Imgproc.MORPH_RECT, CvConstants.FIVE_BY));
      Imgproc.findContours(clone, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
      
      // Contours under 25 px area are dropped and the rest are redrawn via drawContoursOnBlankMat
      // and searched again, so overlapping outlines come back as single external contours.
      List<MatOfPoint> filteredContours = filterOutVerySmallContours(contours);
      clone = OpenCvUtils.drawContoursOnBlankMat(filteredContours, submat);
      Imgproc.findContours(clone, digitContours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

      for (int i = 0; i < digitContours.size(); i++) {
        double imageArea = submat.cols() * submat.rows();
        double highArea = imageArea * 0.10;
        double lowArea = imageArea * 0.0175;

        double area = Imgproc.contourArea(digitContours.get(i));
        if (area <= highArea && area >= lowArea) {
          filteredDigitContours.add(digitContours.get(i));
        }
      }

      List<Rect> numberBoxes = createAndSortRectangles(filteredDigitContours);
      List<Rect> linearBoxes =
          OpenCvUtils.removeNonLinearRectangles(numberBoxes, 25, readFormatLength);
      
      if(!linearBoxes.isEmpty() && linearBoxes != numberBoxes && linearBoxes.size() == readFormatLength) {
        List<Mat> digitList = new ArrayList<Mat>();

        for(Rect digit: linearBoxes) {
          Mat digitMat = submat.submat(digit);
          digitList.add(digitMat);
        }

        return digitList;
      }
    }
    return new ArrayList<Mat>();
  }
  
  /**
   * Filter out depending on a hard-set parameter for needing at least 25 pixels worth of area
   * @param contours - The contours needing to be filtered
   * @return A new list of contours
   */
  public static List<MatOfPoint> filterOutVerySmallContours(List<MatOfPoint> contours){
    List<MatOfPoint> filteredContours = new ArrayList<MatOfPoint>();
    
    for(int i = 0; i < contours.size(); i++) {
      double area = Imgproc.contourArea(contours.get(i));
      // Inclusive: an area of exactly 25 is kept.
      if(area >= 25) {
        filteredContours.add(contours.get(i));
      }
    }
    
    return filteredContours;
  }

  /**
   * Creates bounding rectangles from the contours, keeps those taller than wide, and sorts them
   * from left to right
   * 
   * @param filteredContours - The contours to be used in the rectangle box creation
   * @return A sorted list of rectangles from the passed in contours
   */
  public static List<Rect> createAndSortRectangles(List<MatOfPoint> filteredContours) {
    List<Rect> rectangleList = new ArrayList<Rect>();

    for (int i = 0; i < filteredContours.size(); i++) {
      Rect rect = Imgproc.boundingRect(filteredContours.get(i));
      // Only taller-than-wide boxes are kept as digits; sorting left to right gives the order in
      // which readings are appended.
      if (rect.height > rect.width) {
        rectangleList.add(rect);
      }
    }

    Collections.sort(rectangleList, new SortRectanglesLeftToRight());
    return rectangleList;
  }
  
  /**
   * Shrinks the rectangle in place to 95% of its width and 80% of its height, keeping it centered
   * @param rect - The box to create the box from
   * @return The same box, reduced around its center
   */
  public static Rect reduceRectangleAreaForLcdScreens(Rect rect) {
    int width = rect.width;
    int height = rect.height;
    
    // Integer multiply, then float divide and round. For example, 200 x 100 at (10,20) becomes 190
    // x 80 at (15,30).
    rect.width = Math.round(rect.width*95/100f);
    rect.height = Math.round(rect.height*80/100f);
    rect.x += (width - rect.width)/2;
    rect.y += (height - rect.height)/2;
    
    return rect;
  }
}
