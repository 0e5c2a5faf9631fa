package evvadex.jewels;

import static org.junit.Assert.*;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.Sprite;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main game's jobs and the two bonus levels, run in Play.Host as the app runs: a saved profile
 * resumes into the level, a board is laid on the live KrHolder while the game thread is paused
 * between frames (as the debug keys set cells), then the test taps as a user does and reads what
 * is shown or saved. The win and loss pictures are both visible from init; the result hides the
 * other one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.GameSurface.class)
public class GameJobsTest
{
	/** No line and no move: row r is 1234567 turned left by 3r. */
	static final String B0 = "1234567 4567123 7123456 3456712 6712345 2345671 5671234";

	/**
	 * Like Runnable, but may throw, so reflection and file reads can run inside paused.
	 */
	interface Step
	{
		void run() throws Exception;
	}

	Play.Host host = new Play.Host();
	CardinalGame cg;
	String name;

	@After
	public void close()
	{
		if (host.controller != null)
			host.close();
	}

	/**
	 * Polls every 0.02 s and fails once s seconds of wall time have passed.
	 */
	void until(BooleanSupplier c, double s, String what) throws InterruptedException
	{
		long end = System.currentTimeMillis() + (long) (s * 1000);
		while (!c.getAsBoolean())
		{
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			host.waitFor(0.02);
		}
	}

	void write(String f, Object... o) throws Exception
	{
		try (ObjectOutputStream s = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(f, 0)))
		{
			for (Object x : o)
				s.writeObject(x);
		}
	}

	/** The profile file as MainGame saves it: SaveDataProfile, then the level's SaveData. */
	Object[] read() throws Exception
	{
		try (ObjectInputStream s = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput(name + ".dat")))
		{
			return new Object[] {s.readObject(), s.readObject()};
		}
	}

	/** CardinalGame.SaveData is private; its fields are public. */
	static Object field(Object o, String f) throws Exception
	{
		return o.getClass().getField(f).get(o);
	}

	/** A profile saved in the view resumes there at start (MainGame.startGame, J2). */
	void start(String view, int level, int crystals, boolean surv) throws Exception
	{
		MainGame.SaveData m = new MainGame.SaveData();
		// The survival profile has its own name; otherwise profile 0 is "P".
		m.currentProfile = name = surv ? MainGame.SURVIVER_PROFILE_NAME : (m.profiles[0] = "P");
		// A saved view with userExit false makes the game resume into it.
		m.userExit = false;
		m.survMode = surv;
		MainGame.SaveDataProfile p = new MainGame.SaveDataProfile();
		p.view = view;
		p.level = level;
		p.crystals = crystals;
		p.score = 3000;
		p.bang = p.old_bang = 1;
		write("main.dat", m);
		write(name + ".dat", p);
		open(view);
	}

	void open(String view) throws Exception
	{
		host.launch();
		until(() -> view.equals(host.level()) && !Hub.FadeShown, 40, "opens " + view);
		cg = (CardinalGame) Hub.Levels.get("cardinal");
	}

	/** Closes the app (it saves), sets the saved game time and starts it again. */
	void relaunchWithTime(float t) throws Exception
	{
		until(this::still, 20, "board settles");
		host.close();
		Object[] s = read();
		// gameTime lives in the level's SaveData, the second object; both are written back in
		// their order.
		s[1].getClass().getField("gameTime").setFloat(s[1], t);
		write(name + ".dat", s);
		open("cardinal");
	}

	void tap(int x, int y) throws InterruptedException
	{
		long t = SystemClock.uptimeMillis();
		// The engine refuses touches during a fade and for 1 s after a level switch.
		until(() -> Hub.Processor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)), 10, "touch taken");
		// The up shares the down time and comes 50 ms later.
		Hub.Processor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Board cells are 44 px from (6,23). */
	void tapCell(int i) throws InterruptedException
	{
		// Cell centres are 22 px in: cell 0 at (28,45), cell 24 at (160,177).
		tap(28 + i % 7 * 44, 45 + i / 7 * 44);
	}

	void tapUntil(int x, int y, BooleanSupplier c, String what) throws InterruptedException
	{
		// At most 40 taps, 0.3 s apart.
		for (int n = 0; !c.getAsBoolean(); n++)
		{
			assertTrue(what, n < 40);
			tap(x, y);
			host.waitFor(0.3);
		}
	}

	boolean still()
	{
		for (KrHolder.Kr k : cg.kh.gamefield)
			if (k == null || k.vbias != 0 || k.hbias != 0 || k.mode != 0)
				return false;
		return true;
	}

	int at(KrHolder.Kr k)
	{
		return Arrays.asList(cg.kh.gamefield).indexOf(k);
	}

	/**
	 * Runs the step between frames: the game is paused and its thread waits to draw, which it does
	 * only under the holder's lock.
	 */
	void paused(Step s) throws Exception
	{
		Hub.PauseGame();
		long id = Hub.Processor.getThread().getId();
		// The game thread draws only under this lock, so holding it keeps the thread from its next
		// frame.
		synchronized (host.holder)
		{
			until(() -> {
				LockInfo l = ManagementFactory.getThreadMXBean().getThreadInfo(id).getLockInfo();
				// Paused once the game thread waits on the holder's monitor.
				return l != null && l.getIdentityHashCode() == System.identityHashCode(host.holder);
			}, 10, "paused");
			s.run();
		}
		// The lock is released first, so the resumed thread can draw.
		Hub.ResumeGame();
	}

	float savedTime() throws Exception
	{
		// Saves between frames, then reads gameTime from the level's SaveData.
		paused(Hub.Game::saveProfile);
		return (Float) field(read()[1], "gameTime");
	}

	/** An object killed comes back through KrHolder.addKr, which clears lockInvisible. */
	static boolean died(KrHolder.Kr k)
	{
		// board sets 1e6 on every object it lays.
		return k.lockInvisible < 1;
	}

	/**
	 * Lays the board once it is still: a digit is a jewel, a letter an id from 8 (a) on, and p a
	 * mosaic piece while the level has pieces left (the bottom ones first, else the B0 jewel). No
	 * new pieces are drawn. Each object is tagged alive.
	 */
	List<KrHolder.Kr> board(String b, Step more) throws Exception
	{
		until(this::still, 20, "board settles");
		String s = b.replace(" ", ""), s0 = B0.replace(" ", "");
		List<KrHolder.Kr> k = new ArrayList<>(Arrays.asList(new KrHolder.Kr[49]));
		paused(() -> {
			GameLogic.SaveData d = cg.glogic.mData;
			int left = d.mosaicPiecesLeft + d.mosaicOnGf, p = 0;
			d.mosaicPiecesLeft = 0;
			// From the bottom cell up, so the lowest p cells take the first piece numbers.
			for (int i = 48; i >= 0; i--)
			{
				char c = s.charAt(i);
				if (c == 'p' && ++p > left)
					c = s0.charAt(i);
				// 'a' is 8, 'd' 11 and 'g' 14; the n-th p from the bottom is 100 + n.
				KrHolder.Kr x = new KrHolder.Kr(c <= '9' ? c - '0' : c == 'p' ? 100 + p : c - 'a' + 8);
				x.lockInvisible = 1e6f;
				k.set(i, cg.kh.gamefield[i] = x);
			}
			if (more != null)
				more.run();
		});
		return k;
	}

	/** Taps the bonus once it rests and waits for every object of its row, column or block to die. */
	void fire(KrHolder.Kr b, int kind) throws Exception
	{
		// The tap has to land where the bonus rests, not where it falls through.
		until(() -> at(b) >= 0 && b.vbias == 0, 10, "bonus rests");
		int i = at(b), r = i / 7, c = i % 7;
		List<KrHolder.Kr> hit = new ArrayList<>();
		// The cells are read paused, so the list matches the board the tap acts on.
		paused(() -> {
			for (int j = 0; j < 49; j++)
				if (kind == 0 ? j / 7 == r : kind == 1 ? j % 7 == c : Math.abs(j / 7 - r) < 2 && Math.abs(j % 7 - c) < 2)
					hit.add(cg.kh.gamefield[j]);
		});
		tapCell(i);
		until(() -> hit.stream().allMatch(GameJobsTest::died), 10, "bonus " + b.id + " clears its cells");
	}

	@Test
	public void tapSelectsNoLineSwapGoesBackLineSwapIsRemovedScoredAndRefilled() throws Exception
	{
		start("cardinal", 9, 0, false);
		// The 3 at 16 moved down to 23 gives 3 3 3 in row 3; 44 and 45 make nothing.
		List<KrHolder.Kr> k = board("1234567 4567123 7133456 3356712 6712345 2345671 5671234", null);
		int s0 = cg.getLocalScore();
		tapCell(44);
		// An animTime over 100 marks the selected object.
		until(() -> k.get(44).animTime > 100, 10, "44 selected (sparkles)");
		tapCell(45);
		until(() -> k.get(44).hbias != 0, 10, "44 and 45 slide");
		until(this::still, 10, "they slide back");
		assertSame(k.get(44), cg.kh.gamefield[44]);
		assertSame(k.get(45), cg.kh.gamefield[45]);
		assertEquals(s0, cg.getLocalScore());
		tapCell(16);
		tapCell(23);
		// k.get(16) is the 3 that moved; 21 and 22 complete its line.
		until(() -> died(k.get(16)) && died(k.get(21)) && died(k.get(22)), 10, "the line of 3s removed");
		until(() -> cg.getLocalScore() >= s0 + 3 && still(), 10, "scored and refilled");
	}

	@Test
	public void rowColumnAndAreaBonusesClearTheirCellsAndWildcardAddsTime() throws Exception
	{
		start("cardinal", 9, 0, false);
		// a (8) at 3 clears row 0, b (9) at 42 column 0, c (10) at 40 its block; d at 5 is the
		// wildcard (11).
		List<KrHolder.Kr> k = board("123a5d7 4567123 7123456 3456712 6712345 23456c1 b671234", null);
		float t = savedTime();
		fire(k.get(3), 0);
		// The wildcard (11) killed in the row gives 13 s.
		assertTrue(savedTime() > t + 10);
		fire(k.get(42), 1);
		fire(k.get(40), 2);
	}

	@Test
	public void magicBallMakesBonusesAndFreezeKeepsAnySwap() throws Exception
	{
		start("cardinal", 9, 0, false);
		List<KrHolder.Kr> k = board("1234567 4567123 7123456 345g712 6712345 2345671 567a234",
				() -> cg.kh.gamefield[43].bonusOverlay = 12);
		int[] id0 = k.stream().mapToInt(x -> x.id).toArray();
		KrHolder.Kr ball = k.get(24);
		tapCell(24);
		until(() -> ball.id >= 8 && ball.id <= 11, 10, "the ball becomes a bonus");
		paused(() -> {
			int changed = 0;
			for (int i = 0; i < 49; i++)
				changed += k.get(i) != ball && (k.get(i).id != id0[i] || died(k.get(i))) ? 1 : 0;
			// Two jewels become bonuses too (a new wildcard next to a bonus may at once go in a false
			// line, GameLogic.java:636), unless the step was 49 and all three targets were the ball.
			assertTrue(changed >= 2 || ball.id == 11);
		});
		// The row bonus kills the jewel carrying the freeze.
		fire(k.get(45), 0);
		until(() -> ((Sprite) cg.getElement("bg")).getCurFrame() == 1, 10, "frozen background");
		until(this::still, 10, "board settles");
		int i = 42;
		// The first two plain jewels side by side from cell 42; the freeze keeps their swap
		// whether or not it makes a line.
		while (cg.kh.gamefield[i].id > 7 || cg.kh.gamefield[i + 1].id > 7)
			i++;
		KrHolder.Kr a = cg.kh.gamefield[i], b = cg.kh.gamefield[i + 1];
		tapCell(i);
		tapCell(i + 1);
		int j = i;
		until(() -> cg.kh.gamefield[j] == b && cg.kh.gamefield[j + 1] == a && b.hbias == 0, 10, "a swap making no line stays");
	}

	@Test
	public void destroyerFromTheDyingLoopKillsTheColourOfItsJewel() throws Exception
	{
		start("cardinal", 9, 0, false);
		// The 3 carrying the destroyer moves from 16 to 23, the cell the bonus of 3 3 3 3 goes on.
		List<KrHolder.Kr> k = board("1234567 4567123 7133456 3353712 6712345 2345671 5671234", () -> {
			// Overlay 13 is the destroyer, on the 3 that moves; 8 is the row bonus.
			cg.kh.gamefield[16].bonusOverlay = 13;
			cg.glogic.mData.nextBonus = 8;
		});
		// Every 3 on the board must die, not only those in the line.
		k.removeIf(x -> x.id != 3);
		tapCell(16);
		tapCell(23);
		until(() -> k.stream().allMatch(GameJobsTest::died), 10, "every 3 destroyed");
	}

	@Test
	public void levelEightHelpThenHammerKillsOneCellOnce() throws Exception
	{
		start("cardinal", 8, 0, false);
		List<KrHolder.Kr> k = board("123a567" + B0.substring(7), null);
		assertEquals(81, (int) cg.mHelpTabula.getX());
		assertEquals(215, (int) cg.mHelpTabula.getY());
		tapCell(48);
		until(() -> cg.mHelpTabula == null, 10, "a tap hides the help");
		// The level 8 help charged the hammer.
		tap(275, 377);
		tapCell(24);
		until(() -> died(k.get(24)), 10, "hammered");
		tap(275, 377);
		tapCell(42);
		// A second hammer tap finds it spent, so 42 is only selected; the wait shows it is not
		// killed later.
		until(() -> k.get(42).animTime > 100, 10, "spent: a plain select");
		host.waitFor(1);
		assertFalse(died(k.get(42)));
	}

	@Test
	public void levelTenHelpShowsTheNextBonusWhichATapChanges() throws Exception
	{
		start("cardinal", 10, 0, false);
		assertTrue(cg.glogic.isBonusChangeable());
		assertEquals(60, (int) cg.mHelpTabula.getX());
		assertEquals(235, (int) cg.mHelpTabula.getY());
		board("123a567" + B0.substring(7), null);
		tapCell(48);
		until(() -> cg.mHelpTabula == null, 10, "a tap hides the help");
		int nb = cg.glogic.getNextBonus();
		tap(36, 372);
		// 8 to 9 to 10 to 11 to 8: nb 11 gives (11 - 7) % 4 + 8 = 8.
		until(() -> cg.glogic.getNextBonus() == (nb - 7) % 4 + 8, 10, "next bonus cycles over the 4 of level 10");
	}

	@Test
	public void bigBangBlastsCellsAroundItsTarget() throws Exception
	{
		start("cardinal", 9, 0, false);
		List<KrHolder.Kr> k = board("123a567" + B0.substring(7), null);
		// Score 3000 gives the first big bang, its icon at (25,431).
		tap(45, 451);
		// A radius of 88 px holds at least 6 cells wherever the target falls.
		until(() -> k.stream().filter(GameJobsTest::died).count() >= 6, 10, "blast");
	}

	@Test
	public void piecesReachingTheBottomAreCollectedLocksMoveAndTheLastWinsToPyramid() throws Exception
	{
		start("cardinal", 9, 0, false);
		// Seven p cells at the bottom left; those beyond the pieces left become B0 jewels.
		board("123a567 4567123 7123456 3456712 6712345 ppp5671 pppp234", null);
		boolean[] locked = {false};
		until(() -> {
			// A locked cell seen at any poll counts, since it may not last.
			for (KrHolder.Kr x : cg.kh.gamefield)
				locked[0] |= x != null && x.locked;
			// The level is passed just after the loss picture is hidden.
			return locked[0] && !cg.mSpecSprites[30].isVisible() && Hub.Game.getProfileData().level == 10;
		}, 20, "a locked piece locks a board cell, the win shows (the loss picture hidden) and passes level 9");
		// Every piece was collected: no id of 100 or more is left.
		assertTrue(Arrays.stream(cg.kh.gamefield).allMatch(x -> x == null || x.id < 100));
		tapUntil(160, 200, () -> Hub.FadeShown || !"cardinal".equals(host.level()), "a tap leaves");
		until(() -> "pyramid".equals(host.level()), 10, "pyramid");
	}

	@Test
	public void timeOutRestartsTheLevelAndEachStartLocksExactlyItsCount() throws Exception
	{
		start("cardinal", 21, 0, false);
		// One second left, so time runs out soon after the relaunch.
		relaunchWithTime(1);
		// The resumed level shows the saved locks on the slots whose pieces are not placed.
		paused(() -> {
			Object d = read()[1];
			boolean[] l = (boolean[]) field(d, "lockedMosaics"), p = (boolean[]) field(d, "placedMosaics");
			java.lang.reflect.Field f = CardinalGame.class.getDeclaredField("mLockSprites");
			f.setAccessible(true);
			Sprite[] s = (Sprite[]) f.get(cg);
			for (int i = 0; i < s.length; i++)
				assertEquals("lock " + i, l[i] && !p[i], s[i].isVisible());
			assertTrue(Arrays.stream(s).anyMatch(Sprite::isVisible));
		});
		// 29 is the win picture, 30 the loss picture.
		until(() -> !cg.mSpecSprites[29].isVisible(), 20, "loss shown (the win picture hidden)");
		List<KrHolder.Kr> old = Arrays.asList(cg.kh.gamefield.clone());
		tapUntil(160, 200, () -> {
			assertFalse("no level switch", Hub.FadeShown);
			// A restart lays new objects; a fade would mean a level switch instead.
			return !Arrays.asList(cg.kh.gamefield).contains(old.get(0));
		}, "a tap restarts");
		// mSpecSprites[17] is the time bar; a right edge of 295 or more is full.
		until(() -> cg.mSpecSprites[17].getClipRect().right >= 295, 10, "full time again");
		assertEquals("cardinal", host.level());
		assertEquals(21, Hub.Game.getProfileData().level);
		// Level 21 locks 7 of its 13 slots; the old sweep could lock one twice (about 1 start in 7).
		paused(() -> {
			for (int n = 0; n < 60; n++)
			{
				// Restarts in place; each start's saved lock count must equal the logic's.
				cg.startGameLevel(true);
				Hub.Game.saveProfile();
				int c = 0;
				for (boolean b : (boolean[]) field(read()[1], "lockedMosaics"))
					c += b ? 1 : 0;
				assertEquals(cg.glogic.getLockedCellsCount(), c);
			}
		});
	}

	@Test
	public void noMovesRefillsTheBoardKeepingWildcardsAndPieces() throws Exception
	{
		start("cardinal", 9, 0, false);
		List<KrHolder.Kr> k = board("p23d567" + B0.substring(7), null);
		until(() -> cg.kh.gamefield[0] != k.get(0), 10, "refill");
		paused(() -> {
			assertTrue(cg.mSpecSprites[28].isVisible());
			assertTrue(Arrays.stream(cg.kh.gamefield).noneMatch(k::contains));
			// The piece (101) and the wildcard (11) keep their cells on the new board.
			assertEquals(101, cg.kh.gamefield[0].id);
			assertEquals(11, cg.kh.gamefield[3].id);
		});
	}

	@Test
	public void survivalWaitsThroughThreeHelpPagesAndEndsOnTheFinalScreen() throws Exception
	{
		start("cardinal", 1, 0, true);
		// The object at the centre cell; its fall shows the board has started.
		KrHolder.Kr k = cg.kh.gamefield[24];
		float v = k.vbias;
		for (int n = 0; n < 2; n++)
		{
			tapCell(24);
			host.waitFor(0.5);
			assertEquals("page " + n + ": the board waits", v, k.vbias, 0);
		}
		tapCell(24);
		until(() -> k.vbias != v, 10, "the board falls after the third page");
		relaunchWithTime(1);
		until(() -> "final".equals(host.level()), 20, "time out leads to the final screen");
	}

	void pad(int p) throws InterruptedException
	{
		// Pads 1 and 2 are on the upper row (y 361), 3 to 5 on the lower (y 425).
		tap(new int[] {115, 199, 61, 159, 259}[p - 1], p < 3 ? 361 : 425);
	}

	@Test
	public void bonusOnePadsWrongPadStartsAgainWinAddsCrystal() throws Exception
	{
		start("bonus1", 3, 0, false);
		BaseGameLevel b = Hub.Levels.get("bonus1");
		// Pattern {2,4,1,5,3}: after 1 comes 5, so 2 is wrong and starts a new run.
		pad(1);
		until(() -> b.getElement("but1").isVisible(), 10, "pad 1 lit");
		pad(2);
		until(() -> b.getElement("but2").isVisible(), 10, "pad 2 lit");
		until(() -> !b.getElement("but1").isVisible(), 10, "the wrong pad puts the others out");
		assertTrue(b.getElement("but2").isVisible());
		for (int p : new int[] {4, 1, 5, 3})
			pad(p);
		until(() -> "map".equals(host.level()) && !Hub.FadeShown, 30, "the win leads to the map");
		MainGame.SaveDataProfile pd = new MainGame.SaveDataProfile();
		assertTrue(Hub.Game.inspectProfileData("P", pd));
		assertEquals(1, pd.crystals);
	}

	@Test
	public void bonusTwoPlacesAcceptedCrystalsAndTheWinSetsEight() throws Exception
	{
		start("bonus2", 23, 7, false);
		BaseGameLevel b = Hub.Levels.get("bonus2");
		// tx,ty: crystal n + 1 in the tray; sx,sy: sector s + 1 on the circle.
		int[] tx = {70, 131, 193, 253, 101, 161, 222}, ty = {450, 450, 450, 450, 395, 395, 395};
		int[] sx = {235, 251, 200, 116, 70, 86, 160}, sy = {102, 185, 250, 246, 184, 106, 74};
		GraphicElement k1 = b.getElement("k1");
		// Sector 1 does not take crystal 1; sector 7 does.
		tap(tx[0], ty[0]);
		tap(sx[0], sy[0]);
		host.waitFor(1);
		// The refused crystal stays at x 47.
		assertEquals(47, (int) k1.getX());
		for (int s = 6; s >= 0; s--)
		{
			// Sector s + 1 takes crystal (s + 1) % 7 + 1: sector 7 crystal 1, sector 1 crystal 2.
			int n = (s + 1) % 7;
			tap(tx[n], ty[n]);
			tap(sx[s], sy[s]);
			if (s == 6)
				until(() -> Math.round(k1.getX()) == 138 && Math.round(k1.getY()) == 53, 10, "crystal 1 in sector 7");
		}
		until(() -> "final".equals(host.level()), 60, "the win at the circle's start angle");
		assertEquals(8, Hub.Game.getProfileData().crystals);
	}
}
