package com.gardetra.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardetra.android.application.MainActivity;

/**
 * The start command (README): the app as Android starts it from its launcher icon, in Robolectric,
 * against the API server stand-in. Prints what the landing screen shows and saves a screenshot to
 * target/landing.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends GardetraTestCase {

	@Test
	public void run() throws IOException {
		System.out.println("API server stand-in at " + server.baseUrl());
		// This is the intent the launcher sends, so the activity starts as it would from its icon.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		MainActivity activity = start(MainActivity.class, launcher);
		// The decor width stays 0 until the first layout pass. Bitmap.createBitmap throws on a
		// zero width or height.
		waitFor("the landing screen", () -> activity.getWindow().getDecorView().getWidth() > 0);

		View root = activity.getWindow().getDecorView();
		System.out.println("Landing screen (" + activity.getTitle() + "):");
		print(root);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Under the NATIVE graphics mode set on this class, draw renders real pixels into the
		// bitmap.
		root.draw(new Canvas(bitmap));
		// This path is relative to the working directory. FileOutputStream throws if target does
		// not exist.
		File png = new File("target/landing.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 does not affect the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// An invisible or gone view is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so they print under their own class name.
		// Views with empty text are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
