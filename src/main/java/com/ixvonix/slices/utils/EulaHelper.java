package com.ixvonix.slices.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixvonix.slices.R;
import com.ixvonix.slices.SlicesActivity;

/**
 * Shows the EULA dialog until it is accepted. Acceptance is stored through XMLsHelper.
 */
public class EulaHelper {

	/** The dialog holding the Eula Message */
	private static AlertDialog eulaDialog;

	/**
	 * Checks if user has accepted the Eula
	 * @param context
	 * @return true if user has accepted the Eula
	 */
	public static boolean hasAcceptedEula(Context context) {
		return XMLsHelper.getInstance(context).getEulaValue();
	}

	/**
	 * Stores in the preferences that the user has accepted the Eula
	 * @param context
	 */
	private static void setAcceptedEula(final Context context) {
		// Saved off the UI thread, so hasAcceptedEula may return false until the task finishes.
		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				XMLsHelper xmlHelper = XMLsHelper.getInstance(context);

				xmlHelper.setEula(true);

				return (null);
			}
		}.execute();
	}

	/**
	 * Checks that the Eula dialog is not already showing
	 * @return true if the Eula dialog can be shown
	 */
	private static boolean shouldShowEula() {
		// Stops a second dialog from stacking over one already on screen.
		return (eulaDialog == null || !eulaDialog.isShowing());
	}

	/**
	 * Displays the EULA if it has not been accepted yet.
	 * @param hasBeenShown true if the user has already accepted the Eula
	 * @param activity The Activity sent to back if the user declines the EULA
	 */
	public static void showEula(boolean hasBeenShown, final Activity activity) {
		if (!hasBeenShown) {
			if (shouldShowEula()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				// Not cancelable, so the dialog closes only by a button. Accept is wired to the
				// negative button and decline to the positive one; keep labels and handlers
				// paired.
				builder.setTitle(R.string.eula_title)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(R.string.eula_text)
						.setCancelable(false)
						.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								// Mark the Eula as accepted.
								setAcceptedEula(activity);
								dialog.dismiss();
								// Clearing the reference lets a later showEula build a fresh
								// dialog.
								eulaDialog = null;
								if (activity instanceof SlicesActivity)
									((SlicesActivity) activity).onEulaAccepted();
							}
						})
						.setPositiveButton(R.string.decline, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								// Nothing is stored on decline, so the dialog appears again next
								// time. The activity is sent back, not finished.
								activity.moveTaskToBack(true);
							}
						});
				eulaDialog = builder.create();
				eulaDialog.show();

				// Done after show(), when the dialog's message view exists. On matching devices
				// the height is forced to 1000 px.
				if (isKindleFire()) {
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.copyFrom(eulaDialog.getWindow().getAttributes());
					lp.height = 1000;
					eulaDialog.getWindow().setAttributes(lp);

					TextView dialogMsg = (TextView) eulaDialog.findViewById(android.R.id.message);
					dialogMsg.setTextSize(activity.getResources().getDimension(R.dimen.info_font_size_eula_text_size));
				}
			}
		}
	}

	public static void close() {
		if (eulaDialog != null && eulaDialog.isShowing()) {
			eulaDialog.dismiss();
			eulaDialog = null;
		}
	}

	public static boolean isKindleFire() {
		// Matches the manufacturer exactly, and the model either exactly or by its "KF" prefix.
		return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
	}
}
