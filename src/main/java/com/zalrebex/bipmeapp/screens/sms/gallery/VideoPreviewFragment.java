/*
 * Sends exactly one video: the path of the VideoEntry given through setVideoEntry, marked as
 * video. setVideoEntry must be called before the view is created.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;

import java.util.Collections;
import java.util.List;

/** The video to send, a caption, and send. */
public class VideoPreviewFragment extends MediaSendFragment {

	private VideoEntry video;

	public void setVideoEntry(VideoEntry video) {
		this.video = video;
	}

	@Override
	protected List<String> paths() {
		return Collections.singletonList(video.path);
	}

	@Override
	protected boolean videos() {
		return true;
	}
}
