package com.belvirel.core.api.actions;

import android.graphics.Point;

import java.util.List;

/**
 * Used for communication from the core engine to the UI
 *
 */
public interface ActionListener {

    /**
     * Action taken on the single-line screen, can be used to change the UI
     *
     * @param action
     */
    void singlelineUIAction(SinglelineUIAction action);

    /**
     * Action taken on the recognized text in the single line, can be used to change the
     * UI
     *
     * @param action
     */
    void singlelineRecognizedTextAction(SinglelineRecognizedTextAction action);

    /**
     * Action taken on the translated text in the single line, can be used to change the
     * UI
     *
     * @param action
     */
    void singlelineTranslatedTextAction(SinglelineTranslatedTextAction action);

    /**
     * Action taken on the single line's result string, can be used to change the UI
     *
     * @param action
     */
    void singlelineResultAction(SinglelineResultAction action);

    /**
     * Action taken on the screen that has multiple lines, can be used to change the UI
     *
     * @param action
     */
    void multilineUIAction(MultilineUIAction action);

    /**
     * returns the detected characters in the image
     * @param charecters list of detected characters in the image
     */
    void charactersDetected(List<Point> charecters);
}
