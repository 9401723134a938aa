package org.seldenia.utilities;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.regex.Pattern;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.lept;
import org.bytedeco.javacpp.tesseract;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Each public read creates and closes its own engine, so no engine is shared between calls.
 */
public class TesseractUtils {

	private TesseractUtils() {
	}

	/**
	 * Creates a Tesseract API engine instance and initializes it for English with the given
	 * traineddata path.
	 * 
	 * @param dataPath
	 *            Path to the Tesseract traineddata files
	 * @return The initialized API
	 * @throws IOException
	 *             If initialization failed
	 */
	private static tesseract.TessBaseAPI createTesseractEngine(String dataPath) throws IOException {
		tesseract.TessBaseAPI api = new tesseract.TessBaseAPI();

		if (api.Init(dataPath, "eng") == 0) {
			return api;
		} else {
			throw new IOException("Tesseract could not be initialized for eng from " + dataPath);
		}
	}

	/**
	 * Passes in a region of interest and, if the corresponding read matches the regular expression
	 * and the confidence rating of the read is at least 75, the method returns the read.
	 * 
	 * @param rect
	 *            Region of interest of an image
	 * @param regex
	 *            Pattern that the OCR read of the rectangle is being tested against
	 * @param original
	 *            Original image used in OCR reads
	 * @return The image read into a string, or an empty string
	 * @throws IOException
	 *             If Tesseract cannot be initialized or the read fails
	 * @throws URISyntaxException
	 */
	public static String getTesseractRead(Rect rect, String regex, Mat original)
			throws IOException, URISyntaxException {
		String machineRead = "";

		// try-with-resources closes the engine on every path. Any failure, including engine
		// initialisation, reaches the caller as an IOException.
		try (tesseract.TessBaseAPI api = createTesseractEngine(System.getenv("TESSDATA_PREFIX"))) {
			String dataRead = getImageRead(original, rect, api);

			// Pattern.matches needs the whole trimmed text to match, not just a part of it.
			if (Pattern.matches(regex, dataRead)) {
				// Confidence is only checked after a regex match. 75 itself passes, and the
				// iterator describes the image set last.
				if (getConfidenceLevelOfReading(api.GetIterator()) >= 75) {
					machineRead = dataRead;
				}
			}

		} catch (Exception e) {
			throw new IOException("The Tesseract read failed", e);
		}

		return machineRead;
	}

	/**
	 * This method sends an image's rectangle areas to be scanned for OCR as done in the
	 * getImageRead method and then returns the first read that matches the regular expression with
	 * sufficient confidence, otherwise the method simply returns an empty string.
	 * 
	 * @param properSizedRectangles
	 *            A list of rectangles that are appropriately sized in relation to the input source
	 *            image
	 * @param regex
	 *            Pattern that the OCR read of the rectangle is being tested against
	 * @param original
	 *            The original, neutrally read Mat photo
	 * @return The image read into a string
	 * @throws IOException
	 *             If Tesseract cannot be initialized or the read fails
	 * @throws URISyntaxException
	 */
	public static String getTesseractRead(List<Rect> properSizedRectangles, String regex, Mat original)
			throws IOException, URISyntaxException {
		String machineRead = "";

		try (tesseract.TessBaseAPI api = createTesseractEngine(System.getenv("TESSDATA_PREFIX"))) {
			String dataRead;
			// The first rectangle in list order whose read matches wins. An empty list returns an
			// empty string.
			for (Rect rect : properSizedRectangles) {

				dataRead = getImageRead(original, rect, api);

				if (Pattern.matches(regex, dataRead)) {
					if (getConfidenceLevelOfReading(api.GetIterator()) >= 75) {
						machineRead = dataRead;
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new IOException("The Tesseract read failed", e);
		}

		return machineRead;
	}

	private static String getImageRead(Mat original, Rect rect, tesseract.TessBaseAPI api) {
		// The submat is taken from the clone, so original is never touched. A null rect reads the
		// whole image.
		Mat clone = original.clone();
		String text;

		if (rect != null) {
			clone = clone.submat(rect);
		}

		try {
			byte[] byteArray = PhotoUtils.matToByteArray(clone);

			ByteBuffer imgBB = ByteBuffer.wrap(byteArray);
			lept.PIX image = lept.pixReadMem(imgBB, byteArray.length);
			api.SetImage(image);

			BytePointer outText = api.GetUTF8Text();
			text = outText.getString();
			// The Java string is copied out before the native text and image are freed.
			tesseract.TessDeleteText(outText);
			lept.pixDestroy(image);
		} catch (Exception e) {
			throw new IllegalStateException("Tesseract could not read the image", e);
		}

		// Trimming drops the whitespace around Tesseract's output, which would otherwise fail the
		// whole-string regex.
		return text.trim();
	}

	/**
	 * This method receives the result iterator of an OCR read and returns the word level confidence
	 * rating of its first element, if such an element exists.
	 * 
	 * @param resultIterator
	 *            Result iterator of the OCR read for which the confidence level rating is requested
	 * @return confidenceRating A float representing the confidence level of the value that was
	 *         read
	 */
	private static float getConfidenceLevelOfReading(tesseract.ResultIterator resultIterator) {
		float confidenceRating = 0.0f;
		// Only the first word's confidence is used, and 0 is returned when there is none. The
		// iterator is deleted here, so callers must not reuse it.
		resultIterator.Begin();

		if (!resultIterator.isNull()) {
			confidenceRating = resultIterator.Confidence(tesseract.RIL_WORD);
		}
		tesseract.TessResultIteratorDelete(resultIterator);
		return confidenceRating;
	}
}
