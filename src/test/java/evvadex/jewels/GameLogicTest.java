package evvadex.jewels;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of GameLogic: matching, bonus placement, swaps, hints, generation, level parameters. */
public class GameLogicTest {
	/**
	 * Filler stone ids for link().
	 */
	static final int[] J = { 1, 3, 4, 5 };
	KrHolder kh = new KrHolder();
	GameLogic gl;

	/**
	 * Links a logic at level L to kh and lays a board without lines or moves: no two equal stones
	 * within three cells of a row or a column.
	 */
	static GameLogic link(KrHolder kh, int level) {
		GameLogic gl = new GameLogic();
		gl.Initialize();
		gl.setKrHolder(kh);
		gl.setLevelIndex(level);
		kh.setGlogic(gl);
		kh.setGamefield(new KrHolder.Kr[49]);
		// (column + 3 × row) % 4 differs along any four cells of a row and any four of a column.
		// Cell 9 (row 1, column 2) gets J[(2 + 3) % 4] = 3.
		for (int i = 0; i < 49; i++)
			kh.gamefield[i] = new KrHolder.Kr(J[(i % 7 + 3 * (i / 7)) % 4]);
		return gl;
	}

	/** Sets ids from cell on, stepping by step: 1 along a row, 7 down a column. */
	static void put(KrHolder kh, int cell, int step, int... ids) {
		for (int id : ids) {
			kh.gamefield[cell].id = id;
			cell += step;
		}
	}

	int[] at(int... cells) {
		int[] r = new int[cells.length];
		for (int i = 0; i < cells.length; i++)
			r[i] = gl.analyzedKrs[cells[i]];
		return r;
	}

	@Test
	public void runsOfThreeOrMoreAreNegatedLinkedAndCounted() {
		gl = link(kh, 1);
		assertEquals(0, gl.analyzeField());
		put(kh, 0, 1, 6, 6, 6);
		put(kh, 2, 7, 6, 6, 6, 6);
		put(kh, 35, 1, 7, 7);
		put(kh, 46, 1, 7, 7, 7);
		// cell 2 is in both runs and counts twice
		assertEquals(10, gl.analyzeField());
		// Only cells of a run are negated, so the pair 7, 7 at cells 35 and 36 stays positive.
		assertArrayEquals(new int[] { -6, -6, -6, -6, -6, -6, 7, 7, -7 }, at(0, 1, 2, 9, 16, 23, 35, 36, 48));
		// Cells 1 and 16 link on to the next cell of their run (1 in a row, 2 in a column). Cell 2
		// ends its row run but starts its column run, and the last cells 23 and 48 have no link.
		assertEquals(1, gl.analyzedLinks[1]);
		assertEquals(2, gl.analyzedLinks[2]);
		assertEquals(2, gl.analyzedLinks[16]);
		assertEquals(0, gl.analyzedLinks[23]);
		assertEquals(0, gl.analyzedLinks[48]);
	}

	@Test
	public void wildcardJoinsARunAndTakesItsId() {
		gl = link(kh, 1);
		put(kh, 0, 1, 6, 6, 11, 6);
		put(kh, 14, 1, 6, 11, 7, 7);
		put(kh, 28, 1, 6, 6, 11, 8);
		put(kh, 42, 1, 7, 11, 7);
		// 4 + 3 + 3 + 3. In row 2 the wildcard joins the 7, 7 after it and leaves the 6 before it
		// unmatched.
		assertEquals(13, gl.analyzeField());
		assertArrayEquals(new int[] { -6, -6, -6, -6, 6, -7, -7, -7, -6, -6, -6, 8, -7, -7, -7 },
				at(0, 1, 2, 3, 14, 15, 16, 17, 28, 29, 30, 31, 42, 43, 44));
	}

	@Test
	public void movingDyingSwappingCellsBonusesAndMosaicBreakRuns() {
		gl = link(kh, 1);
		put(kh, 0, 1, 6, 6, 6, 6, 6, 6);
		KrHolder.Kr k = kh.gamefield[2];
		// vbias, mode, cells matched: an ineligible cell restarts the count
		int[][] st = { { 5, 0, 6 }, { 6, 0, 3 }, { -6, 0, 3 }, { 0, 1, 3 }, { 0, 3, 3 } };
		// A vbias of 5 still matches all six cells. A vbias of 6 or -6, or mode 1 or 3, breaks the
		// row and leaves cells 3 to 5.
		for (int[] s : st) {
			k.vbias = s[0];
			k.mode = s[1];
			assertEquals(s[2], gl.analyzeField());
		}
		// These bonus ids and id 105 neither join the 6s nor form a line of three among
		// themselves.
		for (int b : new int[] { 8, 9, 10, 12, 13, 14, 105 }) {
			// Each id gets a fresh board, so no earlier id is left behind.
			gl = link(kh, 1);
			put(kh, 0, 1, 6, 6, b, 6, 6);
			put(kh, 14, 1, b, b, b);
			assertEquals(0, gl.analyzeField());
		}
	}

	@Test
	public void bonusGoesOnTheMovedCellOfARunElseInsideTheRun() {
		// level 2 gives bonus 8; column 0 is the first column line (scan start 49)
		gl = link(kh, 2);
		gl.defineBonus();
		put(kh, 0, 7, 6, 6, 6, 6);
		gl.setUserCell(21);
		gl.analyzeField();
		// The bonus is folded into the moved cell as 100 × bonus + id, negated: bonus 8 on stone 6
		// gives -806.
		assertArrayEquals(new int[] { -6, -6, -6, -806 }, at(0, 7, 14, 21));
		// a row run crossing at the moved cell: one bonus on that cell, not two
		put(kh, 22, 1, 6, 6, 6);
		// Four in column 0 plus four in row 3 (cells 21 to 24), with cell 21 counted in both.
		assertEquals(8, gl.analyzeField());
		assertArrayEquals(new int[] { -6, -6, -806 }, at(7, 14, 21));
		// the moved cell right after a row run: the bonus goes on cell 1 or 2 of the run
		gl = link(kh, 2);
		gl.defineBonus();
		put(kh, 0, 1, 6, 6, 6, 6);
		gl.setUserCell(4);
		gl.analyzeField();
		int[] r = at(0, 1, 2, 3, 4);
		// Cell 4 keeps its filler id 1 and gets no bonus, as it is not in the run.
		assertArrayEquals(new int[] { -6, -6, 1 }, new int[] { r[0], r[3], r[4] });
		// -806 + -6, so exactly one of cells 1 and 2 holds the bonus.
		assertEquals(-812, r[1] + r[2]);
	}

	@Test
	public void swapIsValidOnlyIfItMakesALine() {
		gl = link(kh, 1);
		put(kh, 0, 1, 6, 6);
		put(kh, 3, 1, 6);
		put(kh, 19, 7, 7, 7);
		put(kh, 34, 1, 7);
		KrHolder.Kr[] before = kh.gamefield.clone();
		assertTrue(gl.isReplacementValid(2, 3));
		// the line is made at the second cell, in its column
		assertTrue(gl.isReplacementValid(34, 33));
		// Swapping two equal 6s makes no new line.
		assertFalse(gl.isReplacementValid(1, 2));
		// The checks leave every cell object where it was.
		assertArrayEquals(before, kh.gamefield);
	}

	@Test
	public void hintsFlagEachMoveByCellAndDirection() {
		gl = link(kh, 1);
		// The filler board offers no move.
		assertEquals(0, gl.findReplacements());
		put(kh, 0, 1, 6, 6);
		put(kh, 3, 1, 6);
		put(kh, 9, 1, 6);
		put(kh, 19, 7, 7, 7);
		put(kh, 34, 1, 7);
		// 2 swaps right or down, 33 right (the column half flips its flags to board terms)
		assertEquals(3, gl.findReplacements());
		int[] rep = gl.getRepArray();
		assertEquals(3, rep[2]);
		assertEquals(1, rep[33]);
		// Flags add up as right 1 plus down 2, and a total of 4 means no other cell is flagged.
		assertEquals(4, java.util.Arrays.stream(rep).sum());
		// a locked cell cannot be moved
		kh.gamefield[3].locked = true;
		kh.gamefield[34].locked = true;
		// Only cell 2's swap down with cell 9 is left.
		assertEquals(1, gl.findReplacements());
		assertEquals(2, rep[2]);
		assertEquals(0, rep[33]);
	}

	@Test
	public void newJewelNeverStacksThreeInAColumn() {
		for (int lv = 1; lv <= 22; lv++) {
			gl = link(kh, lv);
			for (int n = 0; n < 20; n++) {
				kh.initialFill();
				// Rows 0 to 4 only, so i + 14 stays within the 49 cells.
				for (int i = 0; i < 35; i++) {
					int id = kh.gamefield[i].id;
					assertFalse(id == kh.gamefield[i + 7].id && id == kh.gamefield[i + 14].id);
				}
			}
		}
		// filter 1, as addKr uses on most levels: two equal stones at the bottom of column 0
		gl = link(kh, 9);
		// Empties column 0 above rows 5 and 6, which then get two equal stones.
		for (int i = 0; i < 35; i += 7)
			kh.gamefield[i] = null;
		for (int x : J) {
			put(kh, 35, 7, x, x);
			for (int n = 0; n < 100; n++)
				assertNotEquals(x, gl.generateKr(0, 1));
		}
	}

	@Test
	public void mosaicPieceComesAfterTheCountdownWithinTheFieldLimit() {
		gl = link(kh, 2);
		GameLogic.SaveData d = new GameLogic.SaveData();
		d.mosaicPiecesLeft = 3;
		d.krUntilNextPiece = 2;
		gl.setData(d);
		for (int n = 0; n < 2; n++)
			assertTrue(gl.generateKr(0, 0) < 100);
		// The piece comes after two ordinary stones. Its ids run 103, 102, 101 as the three pieces
		// are used up.
		assertEquals(103, gl.generateKr(0, 0));
		// A new countdown is drawn in 4..28.
		assertTrue(d.krUntilNextPiece >= 4 && d.krUntilNextPiece <= 28);
		// no piece over an empty bottom cell
		d.krUntilNextPiece = 0;
		kh.gamefield[44] = null;
		// Cell 44 is the bottom of column 2.
		assertTrue(gl.generateKr(2, 0) < 100);
		assertEquals(102, gl.generateKr(0, 0));
		// two on the field is level 2's limit: the countdown waits
		d.krUntilNextPiece = 0;
		assertTrue(gl.generateKr(0, 0) < 100);
		gl.mosaicCollected();
		assertEquals(101, gl.generateKr(0, 0));
		d.krUntilNextPiece = 0;
		gl.mosaicCollected();
		// All three pieces are out, so none comes even though the countdown is 0.
		assertTrue(gl.generateKr(0, 0) < 100);
	}

	@Test
	public void levelParameters() {
		// level: kinds, filter, bonus access, hammer, time in seconds
		float[][] t = { { 4, 4, 0, 0, 243.8f }, { 4, 4, 1, 0, 250.4f }, { 4, 3, 2, 0, 252.7f },
				{ 4, 2, 2, 0, 268.4f }, { 5, -1, 2, 0, 339.8f }, { 5, 1, 3, 0, 361.7f }, { 5, 2, 3, 0, 331.4f },
				{ 5, 1, 3, 78, 338.4f }, { 5, 1, 4, 77, 344.8f }, { 5, 1, 4, 77, 317.1f }, { 5, 1, 4, 77, 331.0f },
				{ 5, 1, 4, 76, 383.2f }, { 6, 1, 5, 76, 415.4f }, { 6, 1, 5, 76, 373.1f }, { 6, 1, 5, 75, 393.3f },
				{ 6, 1, 6, 75, 482.3f }, { 6, 0, 6, 75, 546.3f }, { 6, 0, 6, 74, 474.3f }, { 7, -1, 7, 74, 571.6f },
				{ 7, -2, 7, 74, 614.9f }, { 7, -1, 7, 73, 535.0f }, { 7, -2, 7, 73, 785.3f } };
		Hub.Game = new MainGame();
		for (int lv = 0; lv <= 23; lv++) {
			gl = link(kh, lv);
			// Levels 0 and 23 are clamped to 1 and 22.
			int l = Math.max(1, Math.min(22, lv));
			float[] e = t[l - 1];
			Hub.Game.getProfileData().score = l * 500;
			gl.startNewGame();
			String m = "level " + lv;
			assertEquals(m, l, gl.getLevelIndex());
			assertEquals(m, (int) e[0], gl.getMaxKrIndex());
			assertEquals(m, (int) e[1], gl.getKrFilter());
			assertEquals(m, (int) e[3], gl.getHammerPointsMax());
			assertEquals(m, e[4], gl.getTotalGameTime(), .05);
			// Level / 6, capped at 3: level 13 gives 2, and 18 on gives 3.
			assertEquals(m, Math.min(3, l / 6), gl.getBigBangType());
			int top = 0;
			boolean ch = false;
			for (int n = 0; n < 300; n++) {
				int prev = gl.getNextBonus();
				gl.defineBonus();
				// With two or more bonus kinds, defineBonus never repeats the previous one.
				if (e[2] > 1)
					assertNotEquals(m, prev, gl.getNextBonus());
				top = Math.max(top, gl.getNextBonus());
				ch |= gl.isBonusChangeable();
			}
			// The highest bonus is 7 + access, so access 4 tops out at 11. With no access the
			// bonus stays 0.
			assertEquals(m, e[2] == 0 ? 0 : 7 + (int) e[2], top);
			// The bonus becomes changeable from level 10 on.
			assertEquals(m, l >= 10, ch);
		}
		gl = new GameLogic();
		gl.setSurvmode(true);
		gl.setLevelIndex(1);
		gl.startNewGame();
		assertEquals(600, gl.getTotalGameTime(), 0);
		assertEquals(13, gl.getData().krUntilNextPiece);
		assertEquals(14, gl.getMosaicCount());
		assertEquals(7, gl.getLockedCellsCount());
		assertEquals(80, gl.getHammerPointsMax());
		assertEquals(0, gl.getNextBonus());
		for (int k = 4; k <= 7; k++) {
			gl.setMaxKrIndex(k);
			// Survival derives the filter from the kinds: 4, 5, 6, 7 give 2, 1, -1, -2.
			assertEquals(new int[] { 2, 1, -1, -2 }[k - 4], gl.getKrFilter());
		}
		gl.setSurvBonusAccess(3);
		// Access 3 allows bonuses 8 to 10.
		assertTrue(gl.getNextBonus() >= 8 && gl.getNextBonus() <= 10);
		assertFalse(gl.isBonusChangeable());
	}
}
