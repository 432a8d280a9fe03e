/*
 * Gives empty bodies for the five UI action callbacks, so a listener overrides only the ones it
 * needs. charactersDetected is not implemented here, so every concrete subclass must supply it.
 */
package com.belvirel.core.api.actions;

/**
 * Avoid having to implement every single method of an ActionListener impl
 *
 */
public abstract class AbstractActionListener implements ActionListener {

    @Override
    public void singlelineUIAction(SinglelineUIAction action) {

    }

    @Override
    public void singlelineRecognizedTextAction(SinglelineRecognizedTextAction action) {

    }

    @Override
    public void singlelineTranslatedTextAction(SinglelineTranslatedTextAction action) {

    }

    @Override
    public void singlelineResultAction(SinglelineResultAction action) {

    }

    @Override
    public void multilineUIAction(MultilineUIAction action) {

    }
}
