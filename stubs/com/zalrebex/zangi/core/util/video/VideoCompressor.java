package com.zalrebex.zangi.core.util.video;

import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.core.messaging.MessagingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the video transcoder, which no served package can do here: "compressing" copies
 * the input to the output in steps, reporting the progress of each step to the messaging service
 * as the real one does. One compression runs at a time.
 */
public final class VideoCompressor {

	private static final VideoCompressor INSTANCE = new VideoCompressor();
	private volatile boolean busy;

	private VideoCompressor() {
	}

	public static VideoCompressor getInstance() {
		return INSTANCE;
	}

	public boolean isBusy() {
		return busy;
	}

	/** Reads the input's size and sets the target: half of it (a file of 0 bytes stays as it is). */
	public void setup(CompressionParams params, String outputPath) {
		params.outputPath = outputPath;
		params.originalSize = new File(params.inputPath).length();
		params.targetSize = params.originalSize / 2;
	}

	/** The output file, with its folder made. */
	public File prepareOutput(CompressionParams params) {
		File output = new File(params.outputPath);
		output.getParentFile().mkdirs();
		return output;
	}

	/** Writes the output from the input; false when either can't be used. */
	public boolean compress(CompressionParams params) {
		busy = true;
		try {
			InputStream in = new FileInputStream(params.inputPath);
			OutputStream out = new FileOutputStream(params.result);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					done += read;
					progress(params, (int) (done * 100 / Math.max(1, params.originalSize)));
				}
				return true;
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			return false;
		} finally {
			busy = false;
		}
	}

	private static void progress(CompressionParams params, int percent) {
		if (params.message != null) {
			((MessagingService) ZangiEngine.getInstance().getMessagingService()).broadcastCompressionProgress(percent,
					MessagingService.CompressionState.COMPRESSING, params.message.getMsgId(), params.message.getMsgTypeOrdinal());
		}
	}
}
