/*
 * Runs the whole game under Robolectric through Play.Host and checks the help, pyramid, bigbang,
 * map and final levels from the player's side. Each test calls resume, which launches the game,
 * writes main.dat and a profile file naming a view, level, crystals and score, then restarts and
 * waits for that view. The test then reads the level's elements through Hub.Levels, touches the
 * screen, and waits for the level the game moves to. The final-level tests reload main.dat to
 * check the score tables. Every wait goes through until, so each test fails with the current level
 * named instead of hanging.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.Text;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ObjectOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/**
 * The help, pyramid, bigbang, map and final levels as the user meets them: each test saves a
 * state into the game's files, relaunches, and acts on the level the game resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.GameSurface.class)
public class LevelJobsTest
{
	Play.Host host = new Play.Host();

	/**
	 * JUnit builds a new instance for each test, so each test has its own host, and this closes
	 * that game once the test ends.
	 */
	@After
	public void close()
	{
		host.close();
	}

	/**
	 * Polls cond in steps of 0.1 s of host time, so a limit of 30 allows about 300 polls. The
	 * check comes before each wait, so a condition that is already true returns at once.
	 */
	void until(BooleanSupplier cond, double seconds, String what) throws Exception
	{
		for (double t = 0; !cond.getAsBoolean(); t += 0.1)
		{
			assertTrue("timed out waiting for " + what + " (level " + host.level() + ")", t < seconds);
			host.waitFor(0.1);
		}
	}

	/** Waits until the level is active and its fade is over, so it is initialised. */
	void reach(String level) throws Exception
	{
		// The fade must be over as well, because until then the level is not initialised and may
		// not take touches.
		until(() -> level.equals(host.level()) && !Hub.FadeShown, 30, level);
	}

	/**
	 * Launches, then saves main.dat through MainGame.saveMain and the profile file in the form
	 * saveProfile writes (which would put the active level's name in view), and relaunches.
	 */
	void resume(String name, boolean surv, String view, int level, int crystals, int score) throws Exception
	{
		// The first launch, up to the menu, is needed so that Hub.Game and its data exist before
		// they are edited and saved.
		host.launch();
		reach("menu");
		MainGame.SaveData m = Hub.Game.getMainData();
		m.currentProfile = name;
		m.survMode = surv;
		// With userExit cleared, the restart is expected to resume the profile's view rather than
		// stop at the menu, and reach(view) checks this.
		m.userExit = false;
		Hub.Game.saveMain();
		MainGame.SaveDataProfile p = Hub.Game.getProfileData();
		p.view = view;
		p.level = level;
		p.crystals = crystals;
		p.score = score;
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of that name.
		try (ObjectOutputStream o = new ObjectOutputStream(Hub.MainContext.openFileOutput(name + ".dat", 0)))
		{
			o.writeObject(p);
		}
		host.command("restart");
		reach(view);
	}

	/** Touches the screen once the game takes touches (not while a level fades in). */
	void touch() throws Exception
	{
		// Both events share the down time t. The down event is sent again until the game accepts
		// it, and the up event follows 50 ms later at the same point.
		long t = SystemClock.uptimeMillis();
		until(() -> Hub.Processor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240, 0)), 20, "touch");
		Hub.Processor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 240, 0));
	}

	static String text(String level, String el)
	{
		// Casts to Text, so the named element must be a text element.
		return ((Text)Hub.Levels.get(level).getElement(el)).getText();
	}

	@Test
	public void helpShowsThePageForTheLevelAndTapLeadsToBonus2() throws Exception
	{
		// Level 23 with 7 crystals resumes at help, and its tap goes to bonus2; the help label
		// shows the score.
		resume("Alice", false, "help", 23, 7, 15000);
		assertEquals("法老魔法屋", text("help", "text0"));
		assertEquals("15000", text("help", "label"));
		touch();
		reach("bonus2");
	}

	@Test
	public void pyramidAfterBonusSlotLeadsThroughHelpToBonus1() throws Exception
	{
		// Level 3 with no crystals: the pyramid hides r1d1, moves on to help, and that help leads
		// to bonus1.
		resume("Alice", false, "pyramid", 3, 0, 100);
		assertFalse(Hub.Levels.get("pyramid").getElement("r1d1").isVisible());
		reach("help");
		assertEquals("魔法水晶", text("help", "text0"));
		touch();
		reach("bonus1");
	}

	@Test
	public void bigBangAfterPyramidRaisesEveryReachedTier() throws Exception
	{
		// With a score of 9500 the pyramid passes through bigbang; at level 5 the bigbang tap
		// leads to cardinal.
		resume("Alice", false, "pyramid", 5, 1, 9500);
		reach("bigbang");
		assertNull(Hub.Levels.get("bigbang").getElement("big_bang_extra"));
		assertEquals("9500", text("bigbang", "label"));
		touch();
		reach("cardinal");
	}

	@Test
	public void mapMovesToTheNextCrystalAndLeadsOn() throws Exception
	{
		resume("Alice", false, "map", 3, 1, 100);
		BaseGameLevel map = Hub.Levels.get("map");
		assertFalse(map.getElement("k1").isVisible());
		assertTrue(map.getElement("k2").isVisible());
		// The loop starts at crystal k1 and must come within 1 px (summed over x and y) of k2's
		// spot before the tap.
		until(() -> Math.abs(map.getElement("loop").getXBeforeGen() - 205) + Math.abs(map.getElement("loop").getYBeforeGen() - 315) < 1, 10, "loop at k2");
		touch();
		reach("help");
		assertEquals("竖排炸弹", text("help", "text0"));
		touch();
		reach("cardinal");
	}

	@Test
	public void mapWithNoCrystalYetShowsEveryCrystalAndLeadsToTheGame() throws Exception
	{
		// With no crystals, k1 is still shown and the loop stays at its start, x = 135.
		resume("Alice", false, "map", 1, 0, 100);
		BaseGameLevel map = Hub.Levels.get("map");
		assertTrue(map.getElement("k1").isVisible());
		assertEquals(135, map.getElement("loop").getXBeforeGen(), 1);
		touch();
		reach("cardinal");
	}

	@Test
	public void pyramidWithNoDoorShowsThePlayerAtTheEntranceAndMovesOn() throws Exception
	{
		resume("Alice", false, "pyramid", 1, 0, 100);
		assertEquals(53, Hub.Levels.get("pyramid").getElement("player").getXBeforeGen(), 1);
		reach("help");
		// Passing through the pyramid from level 1 raises the profile level to 2.
		assertEquals(2, Hub.Game.getProfileData().level);
	}

	@Test
	public void finalTableInsertsTheProfileAndSavesIt() throws Exception
	{
		// 8 crystals at level 23 opens final; a score of 10500 enters the table at index 2.
		resume("Alice", false, "final", 23, 8, 10500);
		assertEquals("10500", text("final", "main_score"));
		BaseGameLevel fin = Hub.Levels.get("final");
		// The label is shown as the inserted row ends its move, which may still be running.
		until(() -> fin.getElement("label").isVisible() && !fin.getElement("score_name8").isTransformActive()
				&& !fin.getElement("score_name3").isTransformActive(), 30, "table");
		assertEquals("Alice", text("final", "score_name8"));
		// Row 8 holds the new name and ends its move at y = 224, while row 3 lies below it at 276.
		assertEquals(224, fin.getElement("score_name8").getY(), 1);
		assertEquals(276, fin.getElement("score_name3").getY(), 1);
		touch();
		reach("menu");
		Hub.Game.loadMain();
		MainGame.SaveData.Score[] s = Hub.Game.getMainData().scoresTable;
		assertEquals("Alice", s[2].name);
		assertEquals(10500, s[2].val);
		assertEquals("Sekhemhet", s[3].name);
		assertEquals("Akhenaten", s[6].name);
	}

	@Test
	public void survivalFinalAsksANameForTheSurvivalTable() throws Exception
	{
		// In survival mode, final first asks for a name in a dialog; the positive answer becomes
		// the row's name.
		resume(MainGame.SURVIVER_PROFILE_NAME, true, "final", 1, 0, 6000);
		until(() -> "存档名称".equals(host.dialogMessage()), 20, "name dialog");
		host.answer(AlertDialog.BUTTON_POSITIVE, "Bob");
		BaseGameLevel fin = Hub.Levels.get("final");
		until(() -> fin.getElement("label").isVisible(), 30, "table");
		assertEquals("Bob", text("final", "score_name8"));
		touch();
		reach("menu");
		Hub.Game.loadMain();
		MainGame.SaveData.Score[] s = Hub.Game.getMainData().scoresTableSurvival;
		assertEquals("Bob", s[3].name);
		assertEquals(6000, s[3].val);
		assertEquals("Nefertiti", s[4].name);
	}
}
