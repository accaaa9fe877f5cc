/*
 * Launches the app the same way the tests do and prints a text picture of what it shows: the view
 * tree with each widget's text or hint, checked and disabled state and spinner items, then the
 * latest dialog's title if it is showing, the posted notifications, the count of bound service
 * connections and the files in the app directory. The two directories are created first so that
 * files written there during launch have a place to go.
 */
package com.bellavia.pppoew;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The start command (see README): launches the app in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		for (String dir : new String[] { pppoewApplication.APP_DIR, "/sdcard" }) {
			new File(dir).mkdirs();
		}
		pppoew activity = pppoewTest.launch();
		System.out.println("\n== " + activity.getTitle() + " ==");
		// android.R.id.content is the frame holding the activity's own layout, so the printout
		// starts at the app's views rather than the window decor.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
		}
		System.out.println("notification: " + shadowOf(pppoewTest.notifications()).getAllNotifications());
		System.out.println("bound services: " + shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		for (String name : new File(pppoewApplication.APP_DIR).list()) {
			System.out.println(pppoewApplication.APP_DIR + name);
		}
	}

	/**
	 * Prints one line per view, indented two more spaces for each level of depth; an empty
	 * TextView prints its hint in brackets instead of its text.
	 */
	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)");
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			line += ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
		}
		if (view instanceof Checkable && ((Checkable) view).isChecked()) {
			line += " (checked)";
		}
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			for (int i = 0; i < spinner.getCount(); i++) {
				line += " " + spinner.getItemAtPosition(i);
			}
		}
		System.out.println(line);
		// Spinner is a ViewGroup too, but its items were already appended to its own line, so its
		// children are not walked.
		if (view instanceof ViewGroup && !(view instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
