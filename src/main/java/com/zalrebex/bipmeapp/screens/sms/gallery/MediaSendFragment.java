/*
 * Builds a screen in code with the list of paths, a caption field and a send button. Subclasses
 * choose the files through paths() and their kind through videos(). On send, each path becomes its
 * own file message to the listener's destination, and every message carries the same caption. The
 * hosting activity then finishes. The listener must be set before onCreateView, which uses it at
 * once.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.messaging.MessagingService;

import java.util.List;

/** Shows what will be sent with a caption field, and sends it to the gallery's destination. */
abstract class MediaSendFragment extends Fragment {

	private GalleryListener listener;

	public void setSelectionListener(GalleryListener listener) {
		this.listener = listener;
	}

	protected GalleryListener getSelectionListener() {
		return listener;
	}

	/** The paths of the files to send. */
	protected abstract List<String> paths();

	/** Whether they are videos (else photos). */
	protected abstract boolean videos();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView files = new TextView(getContext());
		files.setId(R.id.send_files);
		// Shows the list's toString form, for example "[/a.jpg, /b.jpg]".
		files.setText(String.valueOf(paths()));
		final EditText caption = new EditText(getContext());
		caption.setId(R.id.caption);
		caption.setHint(R.string.add_caption);
		Button send = new Button(getContext());
		send.setId(R.id.send_button);
		send.setText(R.string.send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MessagingService messaging = (MessagingService) AppComponents.getInstance().getEngine().getMessagingService();
				String to = listener.getDestinationNumber();
				// paths() is called again at send time, so the files sent are those current at the
				// tap, not those shown when the view was built.
				for (String path : paths()) {
					messaging.sendFileMessage(videos()
							? MessagingService.createVideoMessage(to, path, caption.getText().toString(), listener.isForGroup())
							: MessagingService.createImageMessage(to, path, caption.getText().toString(), listener.isForGroup()));
				}
				// This closes the whole gallery activity, not just this screen.
				getActivity().finish();
			}
		});
		screen.addView(files);
		screen.addView(caption);
		screen.addView(send);
		// This screen sends with its own button: the gallery's bar shows again on the way back.
		listener.setBottomSelectionViewVisibility(false);
		return screen;
	}
}
