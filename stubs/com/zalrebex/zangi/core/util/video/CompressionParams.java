package com.zalrebex.zangi.core.util.video;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;

/**
 * Part of the video transcoder's stand-in (see VideoCompressor): one video compression, with its
 * input, output, the message it is for, sizes and the prepared output.
 */
public class CompressionParams {
	public String inputPath;
	public String outputPath;
	public ZangiMessage message;
	public long originalSize;
	public long targetSize;
	public File result;
}
