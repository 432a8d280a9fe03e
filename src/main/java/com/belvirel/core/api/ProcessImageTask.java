package com.belvirel.core.api;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import com.belvirel.core.api.actions.ActionListener;

import java.util.ArrayList;
import java.util.List;

/*
 * An async task for processing a camera image to do translation.
 */
public class ProcessImageTask extends AsyncTask<byte[], Void, List<BelvirelTranslation>> {

	private static final String TAG = ProcessImageTask.class.getName();

	// Belvirel API used to process frames and to check the processing mode.
	private Belvirel belvirel;

	// Camera needed to return the data buffer
	private Camera camera;

	// The listener to add the new translation to when the task finishes.
	private TranslationListener translationListener;

	// True once a frame has been processed.
	private boolean processed = false;

	// The listener that will handle actions resulting from this task.
	private ActionListener actionListener = null;

	// The width and height of the image data.
	private int frameWidth;
	private int frameHeight;

	/*
	 * The constructor for ProcessImageTask.
	 *
	 * @param The camera being used for previewing, the Belvirel API, the frame size and the listeners to notify
	 * when the task is done.
	 */
	public ProcessImageTask(Camera camera, Belvirel belvirel, int frameWidth, int frameHeight,
			TranslationListener translationListener, ActionListener actionListener) {

		this.actionListener = actionListener;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.belvirel = belvirel;
		this.camera = camera;
		this.translationListener = translationListener;
	}

	/**
	 * Returns the action listener associated with this task.
	 *
	 * @return The ActionListener this task is notifying.
	 */
	public ActionListener getActionListener() {
		return actionListener;
	}

	/**
	 * Sets the action listener associated with this task.
	 *
	 * @param actionListener
	 *            The ActionListener that will be notified of this task's actions.
	 */
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Performs the task in background.
	 *
	 * @param data
	 *            The camera frame data.
	 */
	@Override
	protected List<BelvirelTranslation> doInBackground(byte[]... data) {

		// A null frame yields a null result and leaves processed false, so onPostExecute does
		// nothing.
		if (data[0] == null) {

			Log.v(TAG, "worker thread called with null data");
			camera.addCallbackBuffer(data[0]);
			return null;
		}

		List<BelvirelTranslation> trans = new ArrayList<BelvirelTranslation>();

		// When the API is uninitialized or the task is cancelled, the buffer is handed back below
		// and the result is null.
		if (belvirel.isInitialized()) {

			if (!isCancelled()) {

				// Send the frame data to our API for processing
				List<BelvirelTranslation> translationList = belvirel.process(data[0], frameWidth, frameHeight);

				// Read later in onPostExecute. Only a processed frame leads to listener or action
				// callbacks.
				processed = true;

				// Mark the data as reusable.
				camera.addCallbackBuffer(data[0]);

				if (translationList != null) {

					for (BelvirelTranslation translation : translationList) {

						// Entries missing either text are dropped, so the list may end up empty.
						if (translation.getTranslation() != null && translation.getRecognizedText() != null) {

							trans.add(translation);
						}
					}
				}

				// Returns here because the buffer was already handed back above. Adding it again
				// below would queue it twice.
				return trans;
			}
		} else {

			Log.v(TAG, "Belvirel API not initialized yet");
		}

		// Re-use the old buffer
		camera.addCallbackBuffer(data[0]);

		return null;
	}

	/*
	 * {link AsyncTask#onPostExecute(Object)}
	 * @param The result of translation(s) to update UI with.
	 */
	@Override
	protected void onPostExecute(final List<BelvirelTranslation> translations) {

		if (processed) {

			// Both an empty result and a null result trigger the mode's fallback actions instead
			// of the translation listener. PHOTO mode triggers nothing.
			if (translations == null || translations.isEmpty()) {

				if (actionListener != null) {

					switch (belvirel.getProcessingMode()) {

					case SINGLE_LINE:

						actionListener.singlelineUIAction(Belvirel.getSinglelineUIAction());
						actionListener.singlelineRecognizedTextAction(Belvirel.getSinglelineRecognizedTextAction());
						actionListener.singlelineTranslatedTextAction(Belvirel.getSinglelineTranslatedTextAction());
						actionListener.singlelineResultAction(Belvirel.getSinglelineResultAction());
						break;

					case MULTI_LINE:

						actionListener.multilineUIAction(Belvirel.getMultilineUIAction());
						break;

					default:
						break;
					}
				}
			} else {

				// Only non-empty lists reach the listener, and translationListener must be
				// non-null here.
				translationListener.newTranslations(translations);
			}

			processed = false;
		}
	}
}
