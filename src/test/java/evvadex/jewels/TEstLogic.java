/*
 * A Robolectric test wires a GameLogic and a KrHolder to each other at level index 12 with
 * survival mode off, fills a fresh field, then runs findReplacements followed by analyzeField. It
 * passes as long as neither call throws.
 */
package evvadex.jewels;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TEstLogic {

	public GameLogic glogic;
	public KrHolder kh;
	
	@Before
	public void setUp() throws Exception {
		kh = new KrHolder();
		
		glogic = new GameLogic();
		glogic.Initialize();
		glogic.setSurvmode(false);
		glogic.setKrHolder(kh);
		glogic.setLevelIndex(12);
		kh.setGlogic(glogic);
		// The field array must be set before initialFill.
		kh.setGamefield(new KrHolder.Kr[KrHolder.KR_CNT]);
		kh.initialFill();
	}

	@After
	public void tearDown() throws Exception {
		kh = null;
	}

	@Test
	public void testAnalyzeField() {
		glogic.findReplacements();
		glogic.analyzeField();
		Log.i("info", "analyzed");
	}
}
