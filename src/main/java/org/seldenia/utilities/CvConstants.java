package org.seldenia.utilities;

import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * This class houses the OpenCV constants shared by the utility classes: the square kernel and blur
 * sizes, and the colour drawn on blank 8-bit Mats.
 * 
 *
 */
public class CvConstants {

	/**
	 * A three by three kernel or blur size.
	 */
	public static final Size THREE_BY = new Size(3, 3);

	/**
	 * A five by five kernel or blur size.
	 */
	public static final Size FIVE_BY = new Size(5, 5);

	/**
	 * A nine by nine kernel or blur size.
	 */
	public static final Size NINE_BY = new Size(9, 9);

	/**
	 * An eleven by eleven kernel or blur size.
	 */
	public static final Size ELEVEN_BY = new Size(11, 11);

	/**
	 * The white colour of a single channel 8-bit Mat.
	 */
	public static final Scalar WHITE = new Scalar(255);

	/**
	 * This private constructor is set in order to prevent instantiation of the CvConstants class.
	 */
	private CvConstants() {
	}
}
