package evvadex.jewels;

import static evvadex.jewels.GameLogicTest.put;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Rules of KrHolder: falling, events, swapping and the no-moves refill. */
public class KrHolderTest {
	KrHolder kh = new KrHolder();
	KrHolder.Kr[] gf;

	@Before
	public void setUp() {
		// Each process call advances 0.02 s, so 25 calls make 0.5 s.
		Hub.TimeQuantum = 0.02f;
		GameLogicTest.link(kh, 1);
		gf = kh.gamefield;
		// 6 6 _ 6 in row 0: a move by swapping cells 2 and 3
		put(kh, 0, 1, 6, 6);
		put(kh, 3, 1, 6);
	}

	@Test
	public void fallingStoneLandsAndItsLineIsReportedOnceWhenAsked() {
		// a second move keeps the board from a refill once row 0 is a line
		put(kh, 42, 1, 7, 7);
		put(kh, 45, 1, 7);
		gf[2].id = 6;
		gf[2].vbias = -100;
		int n = 1;
		for (; !kh.process(false); n++)
			assertTrue(n < 100);
		// free fall of 100 px at 800 px/s^2 takes 0.5 s, then a short bounce
		assertTrue(n >= 25 && n <= 30);
		assertEquals(0, gf[2].vbias, 0);
		// process(false) settles the board without reporting the line. process(true) then reports
		// it once.
		assertEquals(0, kh.popEvent());
		assertFalse(kh.process(true));
		assertEquals(KrHolder.EEvents.GROUPS_FOUNDED, kh.popEvent());
		assertEquals(0, kh.popEvent());
	}

	int swap(int a, int b, boolean valid) {
		KrHolder.Kr x = gf[a], y = gf[b];
		assertEquals(valid, kh.playerChangeKrs(a, b, false));
		assertEquals(KrHolder.EKrMode.EXCHANGING, x.mode);
		int n = 0;
		for (; kh.isKrExchangingMode(); n++) {
			// The array keeps its order while the swap runs. A valid swap exchanges the cells as
			// it ends.
			assertSame(x, gf[a]);
			assertFalse(kh.process(true));
		}
		assertSame(valid ? y : x, gf[a]);
		assertSame(valid ? x : y, gf[b]);
		assertTrue(x.mode == 0 && y.mode == 0 && x.hbias == 0 && y.hbias == 0);
		return n;
	}

	@Test
	public void validSwapCommitsAtHalfPhaseInvalidSwapReturns() {
		// an invalid swap goes there and back in 0.5 s, a valid one commits halfway
		int n = swap(40, 41, false);
		assertTrue(n >= 25 && n <= 26);
		assertEquals(0, kh.popEvent());
		n = swap(2, 3, true);
		assertTrue(n >= 12 && n <= 13);
		assertEquals(KrHolder.EEvents.GROUPS_FOUNDED, kh.popEvent());
	}

	@Test
	public void finishExchangingEndsASwapAtOnce() {
		// A cell that is still falling refuses the swap and starts no exchange.
		gf[10].vbias = -5;
		assertFalse(kh.playerChangeKrs(10, 11, false));
		assertFalse(kh.isKrExchangingMode());
		KrHolder.Kr x = gf[40], y = gf[41];
		// An invalid swap still starts its animation, and finishExchanging returns it at once.
		assertFalse(kh.playerChangeKrs(40, 41, false));
		kh.finishExchanging();
		assertSame(x, gf[40]);
		assertEquals(0, x.mode);
		// freeze allows any swap
		assertTrue(kh.playerChangeKrs(40, 41, true));
		kh.finishExchanging();
		assertSame(y, gf[40]);
		assertSame(x, gf[41]);
		assertFalse(kh.isKrExchangingMode());
	}

	@Test
	public void stillBoardWithoutMovesIsRefilledKeepingMosaicUnlessABonusLies() {
		put(kh, 3, 1, 5);
		// With no move left, a bonus on the board holds off the refill.
		gf[10].id = 8;
		assertTrue(kh.process(true));
		assertEquals(0, kh.popEvent());
		gf[10].id = 105;
		KrHolder.Kr[] old = gf.clone();
		kh.process(true);
		assertEquals(KrHolder.EEvents.REFILLED, kh.popEvent());
		// Every cell is a new object dropping in from above, and the mosaic piece keeps its id at
		// cell 10.
		assertEquals(105, gf[10].id);
		for (int i = 0; i < 49; i++)
			assertTrue(gf[i] != old[i] && gf[i].vbias < 0);
	}
}
