package org.seldenia.utilities;

import java.util.Comparator;

import org.opencv.core.Rect;

/**
 * This comparator class is used to sort rectangles contained in a list from left to right. It does
 * this simply by comparing the x coordinate of the top left corner of one rectangle to the x
 * coordinate of the top left corner of another rectangle object.
 * 
 */
public class SortRectanglesLeftToRight implements Comparator<Rect> {

	@Override
	public int compare(Rect o1, Rect o2) {
		return o1.x - o2.x;
	}

}
