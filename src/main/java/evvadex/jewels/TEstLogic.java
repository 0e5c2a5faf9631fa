package evvadex.jewels;

import android.util.Log;

import org.junit.Test;

public class TEstLogic {

	public GameLogic glogic;
	public KrHolder kh;
	
	/**
	 * Has no JUnit setup annotation, so the test runner does not call it on its own.
	 */
	public void setUp() throws Exception {
		kh = new KrHolder();
		
		glogic = new GameLogic();
		glogic.Initialize();
		glogic.setSurvmode(false);
		glogic.setKrHolder(kh);
		// The test uses level index 12 with survival mode off; the holder is filled only after
		// both sides are linked.
		glogic.setLevelIndex(12);
		kh.setGlogic(glogic);
		kh.initialFill();
	}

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
