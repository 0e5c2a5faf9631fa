/*
 * Drives the game under Robolectric through Play.Host as a user would, by launching the activity,
 * tapping menu elements at their centres, answering dialogs and pressing keys, then checks the
 * active level, the saved files and the shared state in Hub. The game runs on its own thread, so
 * every check polls through until, which runs the main looper between tries. Menu elements are
 * looked up in the "menu" level and tapped only once they are visible, enabled and no longer
 * moving. Tests set up profiles directly through Hub.Game before using the menu, and close tears
 * the activity down after each test.
 */
package evvadex.jewels;

import static org.junit.Assert.*;

import evvadex.enginea.GraphicElement;
import evvadex.enginea.GuiButton;
import evvadex.enginea.GuiElement;
import evvadex.enginea.R;
import evvadex.enginea.Text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The jobs of start-up and the menu (jobs.md part A), run in the host as the user runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.GameSurface.class)
public class MenuJobsTest
{
	/**
	 * The main page's buttons from top to bottom; mainPage expects button i at x 67 and y 100 + 60
	 * * i.
	 */
	private static final String[] MAIN = {"but_play", "but_profile", "but_play_surv", "but_scores", "but_credits", "but_exit"};
	/**
	 * The profile dialog shows this message for an empty name as well as for a taken one.
	 */
	private static final String EXISTS = "Profile with this name already exists!";

	private final Play.Host host = new Play.Host();

	@After
	public void close()
	{
		// Pauses the activity, hides the surface, then stops and destroys the activity.
		host.close();
	}

	private void until(String what, BooleanSupplier cond) throws Exception
	{
		// The condition is checked before any wait, so one that already holds returns at once; the
		// test fails after 400 failed polls, each running the looper for at least 0.1 s.
		for (int i = 0; !holds(cond); i++)
		{
			assertTrue("timed out waiting for " + what + " in " + host.level(), i < 400);
			host.waitFor(0.1);
		}
	}

	/** The game thread links the levels while this one reads them. */
	private static boolean holds(BooleanSupplier cond)
	{
		try
		{
			return cond.getAsBoolean();
		}
		catch (ConcurrentModificationException e)
		{
			// A read that clashes with the game thread counts as not yet true, so until polls
			// again instead of failing.
			return false;
		}
	}

	/** Waits until the level is active and its fade is over. */
	private void at(String level) throws Exception
	{
		// Requiring FadeShown to be false keeps taps from landing during the transition.
		until(level, () -> host.level().equals(level) && !Hub.FadeShown);
	}

	private GraphicElement el(String name)
	{
		// Every lookup goes through the "menu" level, so el and tap only reach menu pages.
		return Hub.Levels.get("menu").getElement(name);
	}

	private boolean ready(String name)
	{
		// The cast means a name given here must belong to a GuiElement; a running transform means
		// the element is still sliding into place.
		return host.level().equals("menu") && el(name).isVisible() && ((GuiElement)el(name)).isEnabled() && !el(name).isTransformActive();
	}

	/** Taps the middle of a menu element once it is shown, enabled and still. */
	private void tap(String name) throws Exception
	{
		await(name);
		GraphicElement e = el(name);
		// For example, a 100x40 element at (67, 100) is tapped at (117, 120).
		host.tap((int)e.getXBeforeGen() + e.getWidth() / 2, (int)e.getYBeforeGen() + e.getHeight() / 2);
	}

	private void answer(String message, boolean yes, String text) throws Exception
	{
		// For the name-entry dialog, dialogMessage returns the text of its name view instead of
		// the dialog's message.
		until(message, () -> message.equals(host.dialogMessage()));
		// Host.answer types the text into the name field when it is not null, and presses the
		// neutral button in place of the positive one when the neutral button is visible.
		assertTrue(host.answer(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE, text));
		// The short wait lets the game thread act on the answer before the next step.
		host.waitFor(0.1);
	}

	private String text(String name)
	{
		GraphicElement e = el(name);
		// Labels live either in Text or in GuiButton elements; any other type fails the cast.
		return e instanceof Text ? ((Text)e).getText() : ((GuiButton)e).getText();
	}

	/** Saves the profile in the slot as the current one, with that level and crystals, as leaving to the menu saves it. */
	private void profile(int slot, String name, int level, int crystals)
	{
		Hub.Game.createProfile(slot, name);
		Hub.Game.getMainData().currentProfile = name;
		Hub.Game.getProfileData().level = level;
		Hub.Game.getProfileData().crystals = crystals;
		// With userExit true, the next start opens the menu; startResumesSavedLevel shows that
		// with it false, the start resumes the current profile.
		Hub.Game.getMainData().userExit = true;
		Hub.Game.saveAll();
	}

	private String view(String name)
	{
		MainGame.SaveDataProfile p = new MainGame.SaveDataProfile();
		// inspectProfileData fills p from the named profile's saved data and must succeed.
		assertTrue(Hub.Game.inspectProfileData(name, p));
		// view is the level saved for resuming; the tests see it empty until a stop saves it.
		return p.view;
	}

	private File file(String name)
	{
		// The app's files directory, which holds main.dat and one NAME.dat file per profile.
		return RuntimeEnvironment.getApplication().getFileStreamPath(name);
	}

	private int pixel(int x, int y)
	{
		// Reads under the holder's lock, the same lock Host.shot takes before it copies the
		// bitmap.
		synchronized (host.holder)
		{
			return host.holder.bitmap.getPixel(x, y);
		}
	}

	private void mainPage() throws Exception
	{
		for (int i = 0; i < MAIN.length; i++)
		{
			await(MAIN[i]);
			assertEquals(67, el(MAIN[i]).getXBeforeGen(), 0);
			// For example, but_scores, with i = 3, sits at y 280.
			assertEquals(100 + 60 * i, el(MAIN[i]).getYBeforeGen(), 0);
		}
	}

	private void await(String name) throws Exception
	{
		until(name, () -> ready(name));
	}

	@Test
	public void startUpShowsLoadingThenMenu() throws Exception
	{
		host.launch();
		at("loading");
		at("menu");
		// Nothing has been saved yet, so main.dat does not exist.
		assertFalse(file("main.dat").exists());
	}

	@Test
	public void startResumesSavedLevel() throws Exception
	{
		host.launch();
		at("menu");
		// A new profile's file stands in "help"; with it current and userExit false the start
		// resumes there.
		assertTrue(Hub.Game.createProfile(0, "Ann"));
		Hub.Game.getMainData().currentProfile = "Ann";
		Hub.Game.saveMain();
		// The restart destroys the activity and launches it again; the app's files stay.
		host.command("restart");
		at("help");
	}

	@Test
	public void mainPageShowsSixButtonsAgainFromProfiles() throws Exception
	{
		host.launch();
		mainPage();
		tap("but_profile");
		tap("but_main_menu");
		mainPage();
		// Going back from the profiles page hides the slot fields.
		assertFalse(el("empty_field1").isVisible());
	}

	@Test
	public void playRoutesToPyramidByLevelAndCrystals() throws Exception
	{
		host.launch();
		// Each case is {level, crystals}: {3, 0} and {22, 6} both lead to the pyramid.
		for (int[] c : new int[][] {{3, 0}, {22, 6}})
		{
			at("menu");
			profile(0, "Ann", c[0], c[1]);
			tap("but_play");
			until("a level", () -> !host.level().equals("menu") && !Hub.FadeShown);
			assertEquals("level " + c[0] + ", crystals " + c[1], "pyramid", host.level());
			// Only after the first case does the test restart, so the second case begins at the
			// menu.
			if (c[0] == 3)
			{
				// Left as the exit leaves it, so the next start opens the menu.
				Hub.Game.getMainData().userExit = true;
				host.command("restart");
			}
		}
	}

	@Test
	public void profilesPageListsSlots() throws Exception
	{
		host.launch();
		at("menu");
		// Dee is created without being saved as the current profile, so its slot shows "-".
		assertTrue(Hub.Game.createProfile(3, "Dee"));
		profile(0, "Ann", 5, 0);
		profile(2, "Cy", 23, 0);
		profile(1, "Bob", 23, 8);
		// Play with a finished current profile leads here too.
		tap("but_play");
		await("empty_field7");
		// The labels follow slot order: level 5 gives "Ann/5", level 23 with 8 crystals gives
		// "all", level 23 with 0 crystals gives "22+", and a profile without a level gives "-".
		String[] shown = {"Ann/5", "Bob/all", "Cy/22+", "Dee/-"};
		float[] color = new float[4];
		for (int i = 0; i < 7; i++)
		{
			String n = String.valueOf(i + 1);
			// Of the seven slots, each filled one shows a name and a delete button, and each of
			// the rest shows "empty".
			assertEquals(i < 4, el("text_field" + n).isVisible() && el("but_del" + n).isVisible());
			assertEquals(i >= 4, el("empty_field" + n).isVisible());
			assertEquals(i < 4 ? shown[i] : "empty", text((i < 4 ? "text_field" : "empty_field") + n));
		}
		for (int i = 0; i < 4; i++)
		{
			((GuiButton)el("text_field" + (i + 1))).getTypeColor(color);
			// Only Bob, saved last and therefore the current profile, has a second colour
			// component above 0.5.
			assertEquals(i == 1, color[1] > 0.5f);
		}
	}

	@Test
	public void createProfileRefusesBadNames() throws Exception
	{
		host.launch();
		at("menu");
		assertTrue(Hub.Game.createProfile(1, "Ann"));
		tap("but_profile");
		// Each case is a name and the error it draws: the empty name draws EXISTS, "main" draws
		// its own refusal, and the taken "Ann" draws EXISTS.
		for (String[] c : new String[][] {{"", EXISTS}, {"main", "Sorry, you can not use this name!"}, {"Ann", EXISTS}})
		{
			tap("empty_field1");
			answer("输入玩家名字", true, c[0]);
			answer(c[1], true, null);
		}
		// No refused name filled the first slot.
		assertFalse(el("text_field1").isVisible());
		tap("empty_field1");
		answer("输入玩家名字", true, "Cy");
		// The new profile has no level yet, so it shows "-", and it becomes the current profile.
		until("Cy", () -> ready("text_field1") && text("text_field1").equals("Cy/-"));
		assertEquals("Cy", Hub.Game.getMainData().currentProfile);
		assertTrue(file("Cy.dat").exists());
	}

	@Test
	public void selectAndPlayProfile() throws Exception
	{
		host.launch();
		at("menu");
		assertTrue(Hub.Game.createProfile(0, "Ann"));
		tap("but_profile");
		tap("text_field1");
		// "No" leaves the player on the profiles page, while "yes" starts the game at help.
		answer("使用此名称开始游戏?", false, null);
		tap("text_field1");
		answer("使用此名称开始游戏?", true, null);
		at("help");
		assertEquals("Ann", Hub.Game.getMainData().currentProfile);
	}

	@Test
	public void deleteProfileRemovesFile() throws Exception
	{
		host.launch();
		at("menu");
		profile(0, "Ann", 5, 0);
		tap("but_profile");
		tap("but_del1");
		answer("删除 Profile?", true, null);
		// The slot is shown before its text is set.
		until("empty slot", () -> ready("empty_field1") && text("empty_field1").equals("empty"));
		assertFalse(file("Ann.dat").exists());
		// Deleting the current profile also clears currentProfile to "".
		assertEquals("", Hub.Game.getMainData().currentProfile);
	}

	@Test
	public void survivalStartsMainGame() throws Exception
	{
		host.launch();
		at("menu");
		profile(2, "Ann", 5, 0);
		tap("but_play_surv");
		at("cardinal");
		assertTrue(Hub.Game.getMainData().survMode);
		// Starting survival mode records 3 as last_survival_score and writes the survival
		// profile's own file.
		assertEquals(3, Hub.Game.getMainData().last_survival_score);
		assertTrue(file("__SURVIVER__.dat").exists());
	}

	@Test
	public void scoresPageTogglesTables() throws Exception
	{
		host.launch();
		tap("but_scores");
		for (int i = 0; i < 3; i++)
		{
			// Rounds 0 and 2 show the campaign table and round 1 the survival table, each with
			// only the button that switches to the other table.
			boolean camp = i != 1;
			await(camp ? "but_surv" : "but_camp");
			assertFalse(el(camp ? "but_camp" : "but_surv").isVisible());
			assertTrue(el(camp ? "scores_camp" : "scores_surv").isVisible());
			assertFalse(el(camp ? "scores_surv" : "scores_camp").isVisible());
			assertEquals(camp ? "Hufu" : "Tutankhamun", text("score_name1"));
			assertEquals(camp ? "13000" : "8000", text("score_value1"));
			if (i < 2)
				tap(camp ? "but_surv" : "but_camp");
		}
	}

	@Test
	public void creditsLinkOpensSite() throws Exception
	{
		host.launch();
		tap("but_credits");
		// Waiting for y 160 makes sure the credits text has stopped moving before the tap.
		until("credits", () -> ready("text_credits") && el("text_credits").getYBeforeGen() == 160);
		assertTrue(el("credits").isVisible());
		tap("text_credits");
		main activity = host.controller.get();
		// The intent is started from the game thread, so the test polls for it.
		until("intent", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		Intent i = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://studio.example", i.getDataString());
	}

	@Test
	public void exitButtonAsksThenFinishes() throws Exception
	{
		host.launch();
		tap("but_exit");
		answer("退出游戏?", false, null);
		assertFalse(host.controller.get().isFinishing());
		tap("but_exit");
		answer("退出游戏?", true, null);
		until("finish", () -> host.controller.get().isFinishing());
	}

	@Test
	public void backAsksToLeaveLevelThenToQuit() throws Exception
	{
		host.launch();
		at("menu");
		assertTrue(Hub.Game.createProfile(0, "Ann"));
		// Setting the profile as current without saving is enough for Play to open help.
		Hub.Game.getMainData().currentProfile = "Ann";
		tap("but_play");
		at("help");
		host.key(KeyEvent.KEYCODE_BACK);
		answer("退出到主菜单?", true, null);
		at("menu");
		// Leaving to the menu with back leaves the saved view empty.
		assertEquals("", view("Ann"));
		host.key(KeyEvent.KEYCODE_BACK);
		answer("退出游戏?", true, null);
		assertTrue(host.controller.get().isFinishing());
	}

	@Test
	public void optionsMenuPausesAndMutes() throws Exception
	{
		host.launch();
		at("menu");
		// Items 0 to 3 are pause, resume, sound off and sound on; each item is only shown when it
		// can act, so a second call returns false.
		assertTrue(host.menu(0));
		assertTrue(Hub.Processor.getThread().isPaused());
		assertFalse(host.menu(0));
		assertTrue(host.menu(1));
		assertFalse(Hub.Processor.getThread().isPaused());
		assertFalse(host.menu(1));
		// A loop playing when the sound is muted plays again when it is unmuted.
		Hub.Sound.startLoopSound(R.raw.cg_timer);
		assertTrue(host.menu(2));
		assertTrue(Hub.Sound.isMuted());
		assertFalse(Hub.Sound.isLoopSoundPlaying());
		assertFalse(host.menu(2));
		assertTrue(host.menu(3));
		assertFalse(Hub.Sound.isMuted());
		assertTrue(Hub.Sound.isLoopSoundPlaying());
	}

	@Test
	public void volumeKeyStepsFromStreamVolume() throws Exception
	{
		((AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
		host.launch();
		// The test host's music stream has a maximum volume of 15.
		assertEquals(15, Hub.AudioMaxVolume);
		// round(15 * (8/15)^1.5) = 6, on the scale the keys step through.
		assertEquals(6, Hub.AudioVolume);
		await("but_exit");
		// This pixel is sampled before the key press so the overlay can be detected by change.
		int before = pixel(160, 75);
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		// The game thread sets the stream volume last, after Hub.AudioVolume; (int)(15 * (7/15)^(2/3))
		// = 9: one step up, not the maximum.
		until("stream volume", () -> Hub.Audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 9);
		assertEquals(7, Hub.AudioVolume);
		// The overlay's volume icon covers the menu's background there.
		until("overlay", () -> pixel(160, 75) != before);
	}

	@Test
	public void stopSavesAndRelaunchResumes() throws Exception
	{
		host.launch();
		at("menu");
		profile(0, "Ann", 23, 0);
		tap("but_play");
		at("help");
		assertEquals("", view("Ann"));
		host.stop();
		// Stopping saves the level in progress as the profile's view.
		assertEquals("help", view("Ann"));
		host.start();
		// The thread is still paused after the start; the restart then resumes help from the saved
		// view.
		assertTrue(Hub.Processor.getThread().isPaused());
		host.command("restart");
		at("help");
	}

	@Test
	public void landscapeShowsOrientAndRefusesTouches() throws Exception
	{
		host.launch();
		await("but_profile");
		main activity = host.controller.get();
		Configuration c = new Configuration(activity.getResources().getConfiguration());
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(c);
		assertTrue(Hub.Orientation);
		Bitmap orient = BitmapFactory.decodeStream(activity.getAssets().open("img/common/orient.png"));
		// The screen counts as showing the orient image when its centre pixel matches a pixel of
		// that image and the pixel at (400, 400) is opaque black.
		until("orient", () -> pixel(240, 160) == orient.getPixel(73, 79) && pixel(400, 400) == 0xFF000000);
		tap("but_profile");
		host.waitFor(2);
		// After two seconds the menu is still on its main page, because the landscape tap was
		// ignored.
		assertTrue(ready("but_profile"));
		c.orientation = Configuration.ORIENTATION_PORTRAIT;
		activity.onConfigurationChanged(c);
		// Back in portrait, the same tap opens the profiles page.
		tap("but_profile");
		await("empty_field1");
	}
}
