package org.seldenia.utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.ndarray.NdArrays;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TString;

/**
 * This utility class is used to house all methods involved in running a retrained TensorFlow image
 * classifier: loading its graph and labels from the classpath and scoring an image with it.
 * 
 *
 */
public class TensorflowUtils {

	/**
	 * This private constructor is set in order to prevent instantiation of the TensorflowUtils
	 * class.
	 */
	private TensorflowUtils() {
	}

	/**
	 * This method opens a serialized TensorFlow graph held as a classpath resource.
	 * 
	 * @param path
	 *            The classpath resource path of the graph
	 * @return An open stream of the graph's bytes
	 * @throws IOException
	 *             If no such resource exists
	 */
	public static InputStream getGraphFromResources(String path) throws IOException {
		InputStream graph = TensorflowUtils.class.getResourceAsStream(path);

		if (graph == null) {
			throw new FileNotFoundException(path);
		}
		return graph;
	}

	/**
	 * This method reads the labels of a classifier, one label a line, from a classpath resource.
	 * 
	 * @param path
	 *            The classpath resource path of the labels
	 * @return The labels in the order of the classifier's outputs
	 * @throws IOException
	 *             If no such resource exists or it cannot be read
	 */
	public static List<String> getLabelsFromResources(String path) throws IOException {
		try (InputStream labels = getGraphFromResources(path)) {
			return IOUtils.readLines(labels, StandardCharsets.UTF_8);
		}
	}

	/**
	 * This method runs a retrained image classifier on a JPEG image. The graph is imported, the JPEG
	 * bytes are fed to DecodeJpeg/contents and the probabilities of final_result are fetched; the
	 * label with the highest probability is returned.
	 * 
	 * @param labels
	 *            The labels of the classifier's outputs
	 * @param digitJpeg
	 *            The JPEG encoded image to classify
	 * @param graphDef
	 *            The serialized GraphDef of the classifier
	 * @return The label that the classifier scores highest
	 * @throws IOException
	 *             If the graph cannot be parsed
	 */
	public static String getLcdDigitPrediction(List<String> labels, byte[] digitJpeg, byte[] graphDef)
			throws IOException {
		try (Graph graph = new Graph()) {
			graph.importGraphDef(GraphDef.parseFrom(graphDef));

			try (Session session = new Session(graph);
					TString contents = TString.tensorOfBytes(NdArrays.scalarOfObject(digitJpeg));
					Result result = session.runner().feed("DecodeJpeg/contents", contents).fetch("final_result").run()) {
				TFloat32 probabilities = (TFloat32) result.get(0);
				int best = 0;

				for (int i = 1; i < labels.size(); i++) {
					if (probabilities.getFloat(0, i) > probabilities.getFloat(0, best)) {
						best = i;
					}
				}
				return labels.get(best);
			}
		}
	}
}
