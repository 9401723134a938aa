/*
 * Runs Tesseract on the printed counter from OpenCvUtilsTest, once with the found box and once
 * with all sized rectangles. It also checks that a pattern the read does not match gives an empty
 * read, and that a region outside the photo throws IOException.
 */
package org.seldenia.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

class TesseractUtilsTest {

	@Test
	void counterPhotoIsReadByTesseract() throws Exception {
		// The test is skipped rather than failed on other architectures.
		assumeTrue("amd64".equals(System.getProperty("os.arch")),
				"the Tesseract natives of org.bytedeco.javacpp-presets:tesseract:4.0.0-1.4.4 exist for linux-x86_64 only");
		nu.pattern.OpenCV.loadLocally();
		Mat photo = OpenCvUtilsTest.photoOfCounter("40721");
		List<Rect> proper = OpenCvUtilsTest.properlySizedRectangles(photo);
		Rect box = OpenCvUtils.findRectanglesWithNumbers(proper, photo, 5);

		assertEquals("40721", TesseractUtils.getTesseractRead(box, "\\d{5}", photo));
		assertEquals("40721", TesseractUtils.getTesseractRead(proper, "\\d{5}", photo));
		// A four-digit pattern against the five-digit counter yields an empty read, not part of
		// the number.
		assertEquals("", TesseractUtils.getTesseractRead(box, "\\d{4}", photo));

		// This region runs to 700 by 500, past the 640-by-480 photo.
		Rect outside = new Rect(600, 400, 100, 100);
		assertThrows(IOException.class, () -> TesseractUtils.getTesseractRead(outside, "\\d{5}", photo));
		assertThrows(IOException.class, () -> TesseractUtils.getTesseractRead(Arrays.asList(outside), "\\d{5}", photo));
	}
}
