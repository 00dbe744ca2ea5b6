/*
 * Builds a two-button panel in code: one button toggles recording and the other sends the last
 * recording. The recorder field holds the state: null means idle, so a tap on record calls start,
 * and otherwise stop. start writes AAC audio into an MPEG-4 file under the app's files directory
 * and stamps the start time. stop releases the recorder, works out the duration and enables send.
 * Send hands the file's path and duration to the listener and then forgets the file.
 */
package com.zalrebex.bipmeapp.screens.sms;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.util.AppLogger;

import java.io.File;

/** Records a voice message with the microphone: record, stop, then send or drop it. */
public class VoiceRecordFragment extends BaseScreenFragment {

	/** Told when a recording stops and when it is to be sent. */
	public interface VoiceRecordListener {
		void onRecordingStopped();

		void sendVoiceMessage(String path, long duration);
	}

	private VoiceRecordListener listener;
	private MediaRecorder recorder;
	/**
	 * Milliseconds between start and stop, taken from the elapsed-realtime clock so that changes
	 * to the wall clock do not affect it.
	 */
	private long duration;
	private File file;
	private long startedAt;
	private Button record;
	private Button send;

	public void setVoiceRecordListener(VoiceRecordListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout panel = new LinearLayout(getContext());
		record = new Button(getContext());
		record.setId(R.id.record_button);
		record.setText(R.string.record);
		send = new Button(getContext());
		send.setId(R.id.send_voice_button);
		send.setText(R.string.send);
		// Nothing can be sent until a recording has stopped.
		send.setEnabled(false);
		panel.addView(record);
		panel.addView(send);
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recorder == null) {
					start();
				} else {
					stop();
				}
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button is disabled and the file forgotten, so one recording is sent at most
				// once. Without a listener, the path is still forgotten.
				send.setEnabled(false);
				if (listener != null && file != null) {
					listener.sendVoiceMessage(file.getAbsolutePath(), duration);
				}
				file = null;
			}
		});
		return panel;
	}

	private void start() {
		file = new File(StoragePaths.FILES_DIR, "voice" + System.currentTimeMillis() + ".m4a");
		recorder = new MediaRecorder();
		// MediaRecorder needs these calls in this order: source, format, encoder, output file,
		// prepare, start.
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			startedAt = SystemClock.elapsedRealtime();
			record.setText(R.string.stop);
			send.setEnabled(false);
		} catch (Exception e) {
			AppLogger.error(VoiceRecordFragment.class.getSimpleName(), e.getMessage());
			recorder.release();
			recorder = null;
		}
	}

	private void stop() {
		try {
			// stop throws a RuntimeException, for example when nothing usable was recorded. The
			// exception is only logged, and the recorder is still released and send enabled.
			recorder.stop();
		} catch (RuntimeException e) {
			AppLogger.error(VoiceRecordFragment.class.getSimpleName(), e.getMessage());
		}
		recorder.release();
		recorder = null;
		// For example, a start at 10000 and a stop at 13500 elapsed milliseconds give 3500.
		duration = SystemClock.elapsedRealtime() - startedAt;
		record.setText(R.string.record);
		send.setEnabled(true);
		if (listener != null) {
			listener.onRecordingStopped();
		}
	}

	@Override
	public void onDestroyView() {
		// A recording still running when the view goes away is stopped, which also notifies the
		// listener.
		if (recorder != null) {
			stop();
		}
		super.onDestroyView();
	}
}
