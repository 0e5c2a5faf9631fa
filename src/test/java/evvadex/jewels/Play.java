package evvadex.jewels;

import evvadex.enginea.R;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of starting the app: under Robolectric it does what a device does for the
 * activity evvadex.jewels.main (a surface to draw on, window focus, media, the main looper) and
 * acts as the user from a script, one command a line:
 *
 *   mvn -q test -Dtest=Play -Dscript=FILE
 *
 * wait SECONDS | tap X Y | key back|volume_up|volume_down|CODE | menu pause|resume|sound_off|sound_on
 * | dialog yes|no|ok|cancel [TEXT] | stop | start | restart | shot FILE.png
 *
 * After each command it prints the command, the active level and the message of the dialog on
 * screen. Tests of the jobs reuse Host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.GameSurface.class)
public class Play
{
	/**
	 * The SurfaceView's holder as the device gives it: every frame is drawn into one 480x480
	 * bitmap.
	 */
	@Implements(SurfaceView.class)
	public static class GameSurface extends ShadowSurfaceView
	{
		/**
		 * There is one holder per shadowed SurfaceView; launch reads it from Hub.Processor.
		 */
		public final Holder holder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder()
		{
			return holder;
		}
	}

	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		public final Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas()
		{
			// Each lock gives a new canvas on the same bitmap, so the bitmap always holds the last
			// frame.
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			// The dirty rectangle is ignored; the whole bitmap can be drawn.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
		}
	}

	public static class Host
	{
		public ActivityController<main> controller;
		public Holder holder;
		private boolean mShown = false;
		private boolean mFocused = false;

		public void launch()
		{
			// MediaPlayer.create gives null for a raw resource unless the media is known.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			controller = Robolectric.buildActivity(main.class).setup();
			holder = ((GameSurface)Shadow.extract(Hub.Processor)).holder;
			// The activity's setup does not create the surface, so the callbacks are called here.
			showSurface(true);
		}

		private void showSurface(boolean shown)
		{
			for (SurfaceHolder.Callback cb : holder.getCallbacks())
			{
				if (shown)
					cb.surfaceCreated(holder);
				else
					cb.surfaceDestroyed(holder);
			}
			mShown = shown;
			// The game has focus only while the surface is shown and no dialog is up.
			focus(shown && dialog() == null);
		}

		private void focus(boolean focused)
		{
			// Dispatches only on a change, so the game sees each change once.
			if (focused != mFocused)
				Hub.Processor.dispatchWindowFocusChanged(mFocused = focused);
		}

		/**
		 * Runs the main looper; a dialog on screen takes the window focus from the game, as on a
		 * device, and gives it back when it closes.
		 */
		private void idle()
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (mShown)
				focus(dialog() == null);
		}

		/**
		 * Runs the main looper for the given game time in real time, so the game thread's dialogs
		 * appear.
		 */
		public void waitFor(double seconds) throws InterruptedException
		{
			// Always idles at least once, even for 0 seconds.
			long end = System.currentTimeMillis() + (long)(seconds * 1000);
			do
			{
				idle();
				Thread.sleep(5);
			}
			while (System.currentTimeMillis() < end);
		}

		public void tap(int x, int y)
		{
			long t = SystemClock.uptimeMillis();
			Hub.Processor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// The up comes 50 ms after the down at the same point.
			Hub.Processor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}

		public void key(int code)
		{
			Hub.Processor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			Hub.Processor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}

		/**
		 * Opens the options menu and taps the item at that place if it is shown; false if not.
		 */
		public boolean menu(int index)
		{
			main activity = controller.get();
			// A new menu on each call; create then prepare, so the visibility reflects the current
			// state.
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			MenuItem item = menu.getItem(index);
			return item.isVisible() && activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}

		public AlertDialog dialog()
		{
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog that has closed counts as none.
			return d != null && d.isShowing() ? d : null;
		}

		public String dialogMessage()
		{
			AlertDialog d = dialog();
			if (d == null)
				return "";
			CharSequence msg = Shadows.shadowOf(d).getMessage();
			// Name dialogs show their prompt in profilename_view rather than as the dialog's
			// message.
			TextView v = d.findViewById(R.id.profilename_view);
			return String.valueOf(v != null ? v.getText() : msg);
		}

		/**
		 * Types the text into the dialog's text field, if given, then presses the button.
		 */
		public boolean answer(int button, String text)
		{
			AlertDialog d = dialog();
			if (d == null)
				return false;
			if (text != null)
			{
				EditText e = d.findViewById(R.id.profilename_edit);
				e.getText().clear();
				for (char c : text.toCharArray())
					e.append(String.valueOf(c));
			}
			// If the dialog shows a neutral button, "yes" presses that instead of the positive
			// one.
			if (button == AlertDialog.BUTTON_POSITIVE && d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == android.view.View.VISIBLE)
				button = AlertDialog.BUTTON_NEUTRAL;
			return d.getButton(button).performClick();
		}

		public void stop()
		{
			// Pause, then lose the surface, then stop, in the order a device does it.
			controller.pause();
			showSurface(false);
			controller.stop();
		}

		public void start()
		{
			controller.restart().resume();
			// The surface comes back only after resume.
			showSurface(true);
		}

		/**
		 * Ends the activity as a relaunch does; the app's files stay.
		 */
		public void close()
		{
			// Going through stop makes the game save before it is destroyed.
			stop();
			controller.destroy();
		}

		public void shot(String file) throws Exception
		{
			Bitmap copy;
			synchronized (holder)
			{
				// Copies under the lock; the PNG is written outside it.
				copy = holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
			try (FileOutputStream out = new FileOutputStream(file))
			{
				copy.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}

		public String level()
		{
			try
			{
				// Hub.Levels is null until the game makes it.
				return Hub.Levels != null ? Hub.Levels.getActiveGameName() : "";
			}
			catch (java.util.ConcurrentModificationException e)
			{
				// The game thread is still linking the levels.
				return "";
			}
		}

		/**
		 * Carries out one script line and returns what it prints.
		 */
		public String command(String line) throws Exception
		{
			// At most 3 parts, so dialog text may hold spaces: "dialog yes Ann Lee" types "Ann
			// Lee".
			String[] a = line.trim().split("\\s+", 3);
			switch (a[0])
			{
				case "wait": waitFor(Double.parseDouble(a[1])); break;
				case "tap": tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
				case "key":
					switch (a[1])
					{
						case "back": key(KeyEvent.KEYCODE_BACK); break;
						case "volume_up": key(KeyEvent.KEYCODE_VOLUME_UP); break;
						case "volume_down": key(KeyEvent.KEYCODE_VOLUME_DOWN); break;
						default: key(Integer.parseInt(a[1]));
					}
					break;
				case "menu":
					menu(java.util.Arrays.asList("pause", "resume", "sound_off", "sound_on").indexOf(a[1]));
					break;
				case "dialog":
					// Anything but yes or ok presses the negative button.
					int b = a[1].equals("yes") || a[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
					answer(b, a.length > 2 ? a[2] : null);
					break;
				case "stop": stop(); break;
				case "start": start(); break;
				case "restart": close(); launch(); break;
				case "shot": shot(a[1]); break;
				default: throw new IllegalArgumentException("Unknown command: " + line);
			}
			// Runs the looper after each command, so a dialog it opens shows in the printed line.
			idle();
			return line.trim() + " | " + level() + " | " + dialogMessage();
		}
	}

	@Test
	public void run() throws Exception
	{
		String script = System.getProperty("script");
		if (script == null)
			throw new IllegalArgumentException("Give the script: -Dscript=FILE");
		Host host = new Host();
		host.launch();
		for (String line : Files.readAllLines(Paths.get(script)))
		{
			// Blank lines and lines starting with # are skipped.
			if (line.trim().length() > 0 && !line.trim().startsWith("#"))
				System.out.println(host.command(line));
		}
		host.close();
	}
}
