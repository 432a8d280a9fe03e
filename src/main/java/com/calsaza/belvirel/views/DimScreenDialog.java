/*
 * Shows a dimmed, full-screen backdrop dialog with a second dialog on top that holds the caller's
 * layout. show opens both only while the activity is not finishing and registers both with
 * DialogManager, and dismiss closes and unregisters whichever of the two is showing.
 */
package com.calsaza.belvirel.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.util.DialogManager;

/**
 * Dialog to pop with a transparent, dimmed background.
 */
public class DimScreenDialog extends Dialog  {

	private MainActivity mainActivity;
	private Dialog dialog;
	private DialogManager dialogManager;
	
	/**
	 * 
	 * @param activity The {@link MainActivity} associated with this {@link Dialog}
	 * @param layout The contents of the dialog
	 */
	public DimScreenDialog(MainActivity activity, ViewGroup layout) {
		super(activity, R.style.DimScreen);
		mainActivity = activity;
		dialogManager = DialogManager.getInstance();
		init(layout);
	}

	private void init(ViewGroup layout) {
		// Not cancelable, so a back press leaves it open; setDismissButton gives a view the way to
		// close both dialogs.
		dialog = new Dialog(mainActivity, R.style.PopupDialog);
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		
		ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
		// Alpha 0 makes the inner window's background fully transparent, so only the layout covers
		// the backdrop.
		dialogColor.setAlpha(0);
		dialog.getWindow().setBackgroundDrawable(dialogColor);
		
		// add the opaque, background dialog
		ViewGroup bgDialogLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.dim_screen_layout, null);
		setContentView(bgDialogLayout);
		ColorDrawable bgDialogColor = new ColorDrawable(Color.BLACK);
		// 160 of 255 leaves the black backdrop about 63% opaque.
		bgDialogColor.setAlpha(160);
		getWindow().setBackgroundDrawable(bgDialogColor);
	}

	public void setDismissButton(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DimScreenDialog.this.dismiss();
			}
		});
	}

	@Override
	public void show() {
		if ( !mainActivity.isFinishing() ) {
			// The backdrop is shown before the inner dialog, so the inner window is added after
			// it.
			super.show();
			dialog.show();
			
			dialogManager.addDialog(this);
			dialogManager.addDialog(dialog);
		}
	}

	@Override
	public void dismiss() {
		// Each dialog is checked separately, so repeated calls only remove what is still showing.
		if ( isShowing() ) {
			super.dismiss();
			dialogManager.removeDialog(this);
		}
		if ( dialog.isShowing() ) {
			dialog.dismiss();
			dialogManager.removeDialog(dialog);
		}
	}

}
