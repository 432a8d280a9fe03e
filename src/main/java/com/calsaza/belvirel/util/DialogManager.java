package com.calsaza.belvirel.util;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the dialogs that are showing, so they can all be closed when the activity stops.
 */
public class DialogManager {

    private static DialogManager instance;

    private final List<Dialog> dialogs = new ArrayList<Dialog>();

    private DialogManager() {
    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public synchronized void addDialog(Dialog dialog) {
        if (!dialogs.contains(dialog)) {
            dialogs.add(dialog);
        }
    }

    public synchronized void removeDialog(Dialog dialog) {
        dialogs.remove(dialog);
    }

    /**
     * Dismisses every tracked dialog that is still showing and forgets them all. Works on a copy,
     * because a dialog's dismiss may call removeDialog.
     */
    public void dismissAll() {
        List<Dialog> copy;
        synchronized (this) {
            copy = new ArrayList<Dialog>(dialogs);
            dialogs.clear();
        }
        for (Dialog dialog : copy) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
