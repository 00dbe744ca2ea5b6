/*
 * Supplies MediaSendFragment with the paths of the gallery's currently selected photos, in
 * selection order, and marks them as photos rather than videos.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;

import java.util.ArrayList;
import java.util.List;

/** The selected photos, a caption, and send. */
public class ImageFileSendFragment extends MediaSendFragment {

	@Override
	protected List<String> paths() {
		List<String> paths = new ArrayList<String>();
		for (PhotoEntry photo : getSelectionListener().getSelectedImages()) {
			paths.add(photo.path);
		}
		return paths;
	}

	@Override
	protected boolean videos() {
		return false;
	}
}
