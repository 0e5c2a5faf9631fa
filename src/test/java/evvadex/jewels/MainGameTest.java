/*
 * Tests MainGame's routing, profile files and score tables without the game thread. setUp builds
 * the main activity, starts the game and drops pending calls. go then runs an action and processes
 * CallManager for 0.5 s so a queued level switch takes effect, and returns the active level's
 * name. pd edits the live profile in place, so the level and crystals it sets are what the next
 * routing call reads. Saved files go to the activity's private storage and are read back through a
 * fresh MainGame, so the checks cover what was written, not the live objects.
 */
package evvadex.jewels;

import static org.junit.Assert.*;

import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MainGame's routing, score tables and save files, on the Hub main.onCreate builds; the game
 * thread is not started, so level switches are run by processing Hub.CallManager here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainGameTest
{
	// With crystals equal to the index, openGame starts these levels at the pyramid, and their
	// help leads to bonus 1.
	static final int[] AT = {3, 6, 9, 13, 16, 19, 22};

	main a;
	MainGame g;

	/**
	 * DeInit first clears static Hub state left by an earlier test. killAll drops calls queued so
	 * far, so each go sees only the switch its own action queues.
	 */
	@Before
	public void setUp()
	{
		Hub.DeInit();
		a = Robolectric.buildActivity(main.class).create().get();
		g = Hub.Game;
		g.startGame();
		Hub.CallManager.killAll();
	}

	@After
	public void tearDown()
	{
		Hub.DeInit();
	}

	/**
	 * Returns the live profile, so callers can chain .score, .view or .bang onto it.
	 */
	MainGame.SaveDataProfile pd(int level, int crystals)
	{
		MainGame.SaveDataProfile p = g.getProfileData();
		p.level = level;
		p.crystals = crystals;
		return p;
	}

	String go(Runnable r)
	{
		r.run();
		Hub.CallManager.process(0.5f);
		return Hub.Levels.getActiveGameName();
	}

	String open(int level, int crystals)
	{
		pd(level, crystals);
		return go(() -> g.openGame(false));
	}

	@Test
	public void openGameRoutesByLevelAndCrystals()
	{
		// Worked routes: level 0 gives help, 23 with 7 crystals gives help, 23 with 8 gives final,
		// and 21 with 6 gives cardinal.
		assertEquals("help", open(0, 0));
		assertEquals("help", open(23, 7));
		assertEquals("final", open(23, 8));
		for (int c = 0; c < 7; c++)
			assertEquals("pyramid", open(AT[c], c));
		assertEquals("cardinal", open(21, 6));
		// A loaded state resumes its view, except the menu.
		pd(22, 6).view = "menu";
		// A saved view of menu is ignored, so routing goes by level: 22 with 6 crystals is the
		// last AT pair and gives pyramid.
		assertEquals("pyramid", go(() -> g.openGame(true)));
		g.getProfileData().view = "help";
		assertEquals("help", go(() -> g.openGame(true)));
	}

	@Test
	public void levelPassedGoesToPyramidThenBigBangHelpOrGame()
	{
		pd(22, 6);
		// Two passes add their points, 100 + 200 = 300, while the level ends at 23.
		g.mainGameLevelPassed(100);
		g.mainGameLevelPassed(200);
		assertEquals(23, g.getProfileData().level);
		assertEquals(300, g.getProfileData().score);
		assertEquals("pyramid", go(g::proceedWithMainGameLevel));
		assertEquals("help", go(g::proceedWithPyramnid));
		pd(22, 6);
		assertEquals("help", go(g::proceedWithPyramnid));
		pd(22, 5);
		assertEquals("cardinal", go(g::proceedWithPyramnid));
		// A score of 6000 with bang 1 leads to bigbang. At 9000 with bang 0, proceedWithBigBang
		// lifts bang to 3, keeps 2 in old_bang, and then routes level 3 with no crystals to help.
		pd(3, 0).score = 6000;
		g.getProfileData().bang = 1;
		assertEquals("bigbang", go(g::proceedWithPyramnid));
		// Bang climbs every tier the score reached, then the route goes on by level.
		g.getProfileData().score = 9000;
		g.getProfileData().bang = 0;
		assertEquals("help", go(g::proceedWithBigBang));
		assertEquals(3, g.getProfileData().bang);
		assertEquals(2, g.getProfileData().old_bang);
		pd(4, 0);
		assertEquals("cardinal", go(g::proceedWithPyramnid));
	}

	@Test
	public void helpBonusAndMapRoutes()
	{
		pd(0, 0);
		// Help from level 0 moves the profile to level 1 and opens cardinal.
		assertEquals("cardinal", go(g::proceedWithHelp));
		assertEquals(1, g.getProfileData().level);
		for (int c = 0; c < 7; c++)
		{
			pd(AT[c], c);
			assertEquals("bonus1", go(g::proceedWithHelp));
		}
		pd(6, 0);
		assertEquals("cardinal", go(g::proceedWithHelp));
		pd(23, 7);
		assertEquals("bonus2", go(g::proceedWithHelp));
		assertEquals("final", go(g::proceedWithBonus2));
		assertEquals(8, g.getProfileData().crystals);
		// survivalPassed leaves 40 as the profile score and goes to final.
		assertEquals("final", go(() -> g.survivalPassed(40)));
		assertEquals(40, g.getProfileData().score);
		pd(6, 1);
		// bonus1 adds a crystal (1 to 2) and shows the map. At level 22 with 7 crystals, the
		// crystal count stays 7 and the route goes to pyramid.
		assertEquals("map", go(g::proceedWithBonus1));
		assertEquals(2, g.getProfileData().crystals);
		assertEquals("help", go(g::proceedWithMap));
		pd(1, 1);
		assertEquals("cardinal", go(g::proceedWithMap));
		pd(22, 7);
		assertEquals("pyramid", go(g::proceedWithBonus1));
		assertEquals(7, g.getProfileData().crystals);
	}

	@Test
	public void finalInsertsScoreAtHighestReachedRowAndSaves()
	{
		MainGame.SaveData m = g.getMainData();
		m.currentProfile = "Ann";
		// 11500 lands at index 2, so row 1 keeps the profile name and the former occupant of index
		// 2 moves down.
		pd(23, 8).score = 11500;
		assertEquals("menu", go(g::proceedWithFinal));
		assertTrue(m.userExit);
		MainGame.SaveData.Score[] t = m.scoresTable;
		assertEquals("Ann", t[1].name);
		assertEquals("Tutankhamun", t[2].name);
		assertEquals(11500, t[2].val);
		assertEquals("Akhenaten", t[6].name);
		g.getProfileData().score = 100;
		g.proceedWithFinal();
		// A score of 100 enters no row, and row 6 keeps 8000.
		assertEquals(8000, t[6].val);
		m.survMode = true;
		((FinalLevel) Hub.Levels.get("final")).LastSurvivalName = "Bo";
		g.getProfileData().score = 8000;
		g.proceedWithFinal();
		MainGame h = new MainGame();
		assertEquals("", h.loadMain());
		t = h.getMainData().scoresTableSurvival;
		assertEquals("Bo", t[0].name);
		assertEquals("Tutankhamun", t[1].name);
		assertEquals(4500, t[6].val);
		assertEquals("Ann", h.getMainData().scoresTable[1].name);
	}

	MainGame.SaveDataProfile load(String view, int level, int crystals, int bang) throws Exception
	{
		MainGame.SaveDataProfile p = new MainGame.SaveDataProfile();
		p.view = view;
		p.level = level;
		p.crystals = crystals;
		p.bang = bang;
		// old_bang is set to -bang so that one file tests both clamps: a positive bang clamped
		// from above and a negative old_bang clamped from below.
		p.old_bang = -bang;
		ObjectOutputStream o = new ObjectOutputStream(a.openFileOutput("P.dat", 0));
		o.writeObject(p);
		o.close();
		g.getMainData().currentProfile = "P";
		assertTrue(g.loadCurProfile(false));
		return g.getProfileData();
	}

	void is(MainGame.SaveDataProfile p, String view, int level, int crystals, int bang, int old_bang)
	{
		assertEquals(view, p.view);
		assertArrayEquals(new int[] {level, crystals, bang, old_bang}, new int[] {p.level, p.crystals, p.bang, p.old_bang});
	}

	@Test
	public void loadCurProfileClampsValuesFromTheFile() throws Exception
	{
		// Worked clamps: 9 crystals becomes 8, bang 5 becomes 3, and old_bang -5 becomes 0. Level
		// -3 becomes 1, and 40 becomes 23. A cardinal view at level 23 becomes pyramid, and a
		// missing file (Q) returns false.
		is(load("help", 1, 9, 5), "help", 0, 8, 3, 0);
		is(load("help", 2, -1, -4), "help", 2, 0, 0, 3);
		is(load("map", -3, 8, 3), "map", 1, 8, 3, 0);
		is(load("cardinal", 23, 0, 0), "pyramid", 23, 0, 0, 0);
		is(load("cardinal", 22, 0, 0), "cardinal", 22, 0, 0, 0);
		is(load("final", 40, 0, 0), "final", 23, 0, 0, 0);
		g.getMainData().currentProfile = "Q";
		assertFalse(g.loadCurProfile(false));
	}

	@Test
	public void savedMainAndProfileAreReadBack() throws Exception
	{
		MainGame.SaveData m = g.getMainData();
		g.saveAll();
		// With no current profile, saveAll writes no file.
		assertEquals(0, a.fileList().length);
		m.profiles[3] = "Ann";
		m.currentProfile = "Ann";
		m.last_survival_score = 4;
		m.scoresTable[6].val = 1;
		pd(7, 2).score = 1234;
		g.getProfileData().bang = 2;
		g.getProfileData().old_bang = 1;
		Hub.AudioVolume = 9;
		g.saveAll();
		Hub.AudioVolume = 0;
		MainGame h = new MainGame();
		assertEquals("", h.loadMain());
		MainGame.SaveData n = h.getMainData();
		assertEquals("Ann", n.profiles[3]);
		assertEquals("Ann", n.currentProfile);
		assertEquals(4, n.last_survival_score);
		// saveAll sets userExit, and main.dat stores the audio volume.
		assertTrue(n.userExit);
		assertEquals(1, n.scoresTable[6].val);
		assertEquals(9, Hub.AudioVolume);
		assertTrue(h.loadCurProfile(false));
		is(h.getProfileData(), "", 7, 2, 2, 1);
		assertEquals(1234, h.getProfileData().score);
		// The volume in main.dat is clamped to 0..15.
		Hub.AudioVolume = 20;
		g.saveMain();
		h.loadMain();
		assertEquals(15, Hub.AudioVolume);
		Hub.AudioVolume = -3;
		g.saveMain();
		h.loadMain();
		assertEquals(0, h.MiscData.AudioVolume);
		// A level that saves on start writes its name into the profile.
		m.userExit = false;
		pd(5, 1);
		assertEquals("map", go(g::proceedWithBonus1));
		h.getMainData().currentProfile = "Ann";
		assertTrue(h.loadCurProfile(true));
		is(h.getProfileData(), "map", 5, 2, 2, 1);
	}

	@Test
	public void createRefusesEmptyAndTakenNamesAndDeleteRemovesTheFile()
	{
		MainGame.SaveData m = g.getMainData();
		// An empty name is refused without writing any file. A name that is already taken is
		// refused and leaves the other slot empty, and an empty slot cannot be played.
		assertFalse(g.createProfile(0, ""));
		assertEquals(0, a.fileList().length);
		assertTrue(g.createProfile(2, "Ann"));
		assertFalse(g.createProfile(4, "Ann"));
		assertEquals("", m.profiles[4]);
		assertFalse(g.playProfile(4));
		pd(9, 3);
		// Playing the new profile replaces the live data with its own, so level 9 becomes 0 and
		// the route goes to help.
		assertEquals("help", go(() -> g.playProfile(2)));
		assertEquals(0, g.getProfileData().level);
		MainGame h = new MainGame();
		h.loadMain();
		assertEquals("Ann", h.getMainData().profiles[2]);
		assertEquals("Ann", h.getMainData().currentProfile);
		// Deleting removes the file, so inspectProfileData fails; it also clears the current name
		// and the slot in main.dat.
		g.deleteProfile(2);
		assertFalse(g.inspectProfileData("Ann", new MainGame.SaveDataProfile()));
		assertEquals("", m.currentProfile);
		h.loadMain();
		assertEquals("", h.getMainData().profiles[2]);
	}
}
