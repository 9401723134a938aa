package org.seldenia.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.seldenia.utilities.ElectricLcdUtils;
import org.seldenia.utilities.PhotoUtils;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.ndarray.NdArrays;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.op.image.DecodeJpeg;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TString;

/**
 * This program writes the seven-segment digit model that ElectricLcdUtils reads LCD digits with:
 * retrained_graph.pb beside the retrained_labels.txt of src/main/resources/seven_segment_digits.
 * The graph decodes the JPEG bytes fed to DecodeJpeg/contents to one channel, resizes them to a
 * small grid and scores the ink of that grid against the ten seven-segment digits as templates;
 * final_result holds the softmax of those scores, one probability per label.
 * 
 *
 */
public class SevenSegmentDigitModel {

	/**
	 * The segments lit for each digit: a top, b upper right, c lower right, d bottom, e lower left,
	 * f upper left, g middle.
	 */
	private static final String[] SEGMENTS = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc",
			"abcdefg", "abcdfg" };

	/**
	 * A 16 by 8 grid, taller than wide like a digit, gives 128 inputs.
	 */
	private static final int GRID_HEIGHT = 16;
	private static final int GRID_WIDTH = 8;

	/**
	 * This private constructor is set in order to prevent instantiation of the SevenSegmentDigitModel
	 * class.
	 */
	private SevenSegmentDigitModel() {
	}

	/**
	 * Writes the graph into the folder given as the first argument, by default
	 * src/main/resources/seven_segment_digits.
	 * 
	 * @param args
	 *            The folder to write retrained_graph.pb into
	 * @throws IOException
	 *             If the graph cannot be written
	 */
	public static void main(String[] args) throws IOException {
		// OpenCV's native library has to be loaded before the first Mat is built below.
		nu.pattern.OpenCV.loadLocally();
		Path folder = Paths.get(args.length > 0 ? args[0] : "src/main/resources/seven_segment_digits");

		try (Graph graph = new Graph(); Session session = new Session(graph)) {
			Ops tf = Ops.create(graph);
			// The sub-scope puts the placeholder at DecodeJpeg/contents, the name the JPEG bytes
			// are fed to.
			Placeholder<TString> contents = tf.withSubScope("DecodeJpeg").withName("contents").placeholder(TString.class);
			// resizeArea takes a 4-D batch, so expandDims turns the one-channel image into a batch
			// of one: 1 x 16 x 8 x 1.
			Operand<TFloat32> grid = tf.image.resizeArea(
					tf.expandDims(tf.image.decodeJpeg(contents, DecodeJpeg.channels(1L)), tf.constant(0)),
					tf.constant(new int[] { GRID_HEIGHT, GRID_WIDTH }));
			// Ink is 1 - pixel / 255, so white counts 0 and black counts 1, flattened to a 1 x 128
			// row.
			Operand<TFloat32> ink = tf.math.sub(tf.constant(1f), tf.math.div(
					tf.reshape(grid, tf.constant(new int[] { 1, GRID_HEIGHT * GRID_WIDTH })), tf.constant(255f)));
			// One column per digit, so ink (1 x 128) times templates (128 x 10) gives one score
			// per label.
			float[][] templates = new float[GRID_HEIGHT * GRID_WIDTH][SEGMENTS.length];

			for (int digit = 0; digit < SEGMENTS.length; digit++) {
				// A digit as the LCD read cuts it out: dark joined segments, 3 pixels of background around
				Mat template = new Mat(80, 50, CvType.CV_8UC1, Scalar.all(255));
				Mat segments = new Mat();
				drawDigit(template, new Point(10, 10), digit, 30, 60, 8, Scalar.all(0));
				// boundingRect bounds non-zero pixels, so the dark segments are inverted to
				// non-zero first.
				Core.bitwise_not(template, segments);
				Rect box = Imgproc.boundingRect(segments);
				// Drawn at (10, 10) with thickness 8 in an 80 by 50 Mat, the box plus the 3 pixel
				// margin stays inside the Mat.
				Mat cut = template.submat(new Rect(box.x - 3, box.y - 3, box.width + 6, box.height + 6));
				// Binarized the same way as digits cut from a photo, so templates and live input
				// look alike.
				Mat binarized = ElectricLcdUtils.binarizeDigits(Collections.singletonList(cut)).get(0);

				// The template goes through the same decode, resize and ink steps as live input.
				try (TString jpeg = TString.tensorOfBytes(NdArrays.scalarOfObject(PhotoUtils.matToByteArray(binarized)));
						Result result = session.runner().feed(contents, jpeg).fetch(ink).run()) {
					TFloat32 templateInk = (TFloat32) result.get(0);
					double norm = 0.0;

					for (int i = 0; i < templates.length; i++) {
						norm += templateInk.getFloat(0, i) * templateInk.getFloat(0, i);
					}
					for (int i = 0; i < templates.length; i++) {
						// Unit length keeps digits with many lit segments, such as 8, from
						// outscoring others by ink amount alone.
						templates[i][digit] = (float) (templateInk.getFloat(0, i) / Math.sqrt(norm));
					}
				}
			}

			// Scores are dot products of the raw ink with each unit template; softmax turns the
			// ten into probabilities.
			tf.withName("final_result").nn.softmax(tf.linalg.matMul(ink, tf.constant(templates)));
			// Only the graph is written, and the folder must already exist.
			Files.write(folder.resolve("retrained_graph.pb"), graph.toGraphDef().toByteArray());
		}
	}

	/**
	 * Draws a seven-segment digit with joined segments of the given thickness.
	 * 
	 * @param photo
	 *            The Mat drawn on
	 * @param topLeft
	 *            The centre of the digit's top left corner
	 * @param digit
	 *            The digit drawn, 0 to 9
	 * @param width
	 *            The width between the centres of the left and right segments
	 * @param height
	 *            The height between the centres of the top and bottom segments
	 * @param thickness
	 *            The thickness of the segments
	 * @param color
	 *            The colour of the segments
	 */
	public static void drawDigit(Mat photo, Point topLeft, int digit, int width, int height, int thickness,
			Scalar color) {
		double x = topLeft.x;
		double y = topLeft.y;
		// Segments a to g in this order, so segment - 'a' indexes them; height / 2 is integer
		// division, 70 gives 35.
		Point[][] segments = { { new Point(x, y), new Point(x + width, y) },
				{ new Point(x + width, y), new Point(x + width, y + height / 2) },
				{ new Point(x + width, y + height / 2), new Point(x + width, y + height) },
				{ new Point(x, y + height), new Point(x + width, y + height) },
				{ new Point(x, y + height / 2), new Point(x, y + height) },
				{ new Point(x, y), new Point(x, y + height / 2) },
				{ new Point(x, y + height / 2), new Point(x + width, y + height / 2) } };

		// A digit outside 0 to 9 throws ArrayIndexOutOfBoundsException.
		for (char segment : SEGMENTS[digit].toCharArray()) {
			Imgproc.line(photo, segments[segment - 'a'][0], segments[segment - 'a'][1], color, thickness);
		}
	}
}
