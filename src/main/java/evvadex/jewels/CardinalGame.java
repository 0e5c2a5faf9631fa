/*
 * Runs one level of a 7×7 matching board where kr pieces are swapped, matched, fired as bonuses
 * and pushed down so mosaic pieces reach the bottom row and fill a mosaic before the timer runs
 * out. init builds a GameLogic and a KrHolder that share the saved gamefield array, then either
 * restores a saved round or starts a new one. Each frame, process advances the board, dying
 * pieces, freeze, big bang, rewards and survival rules, and draw paints the layers in a fixed
 * order. handle turns taps into cell selections or control presses. Pieces killed during a frame
 * are queued and only returned to KrHolder at the end of process, and all persistent state lives
 * in SaveData.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.R;
import evvadex.enginea.Sprite;
import evvadex.enginea.SpriteAnimation;
import evvadex.enginea.Text;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParserException;

public class CardinalGame extends BaseGameLevel {
	
	/**
	 * All state that survives a save is kept here; saveData writes the whole object and loadData
	 * replaces it, so any field that must be restored belongs in this class.
	 */
	private static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public GameLogic.SaveData logicData = null;
		/**
		 * Row-major 7×7 board: cell index = row*7 + column. init hands this very array to
		 * KrHolder, so the holder's board and the saved board are one object.
		 */
		public  KrHolder.Kr[] gamefield = new KrHolder.Kr[49];
		public int mosaicCollected = 0;
		/**
		 * Seconds left in the round. process lowers it only in normal mode and not while frozen;
		 * bonuses, collected mosaic pieces and survival scoring raise it.
		 */
		public float gameTime = 0;
		/**
		 * Seconds of freeze left; 0 means the board is not frozen. doFreeze sets it to
		 * FREEZE_TOTAL_TIME and processFreeze counts it down.
		 */
		private float freezeTimer = 0;
		public float localScore = 0;
		/**
		 * Hammer charge. addScores adds points only when the level has a hammer maximum, and using
		 * the hammer resets it to 0.
		 */
		private int hammerPoints = 0;
		public boolean bbangActive = false;
		/**
		 * Both arrays are indexed by mosaic piece number; 14 entries cover the largest layout,
		 * mMosPlaces_14.
		 */
		public boolean[] lockedMosaics = new boolean[14];
		public boolean[] placedMosaics = new boolean[14];
		/**
		 * One of the GMODE_* values; draw, process and handle branch on it to decide who gets the
		 * frame and the taps.
		 */
		public int gameMode = 0; 
		/**
		 * 0 means no tutorial, 1 a level tutorial from initHelpPics, 2 the big bang tutorial from
		 * onHelpHide; draw shows the help panel whenever it is not 0.
		 */
		public int helpMode = 0;

		// survival mode
		public int srvBbangPoints = 0;
		/**
		 * Big bang tier earned in survival, 0 to 3; doBigBang resets it to 0 after a blast.
		 */
		public int srvBbangType = 0;
		/**
		 * Multiplier for time gained in survival, recomputed every frame in processSurvivalMode
		 * from the score.
		 */
		public float srvCompensFactor = 1;
		/**
		 * Survival help page currently shown; starts at -1 before any page has been opened.
		 */
		public int srvHelpPageIdx = -1;   
		/**
		 * Highest score step (one step per SRV_BONUS_OPEN_PERIOD points) whose bonus has already
		 * been unlocked; restored into GameLogic by initSurvival.
		 */
		public int srvLastBonusAccess = 0;
		/**
		 * Advanced modulo 3 on every survival reload of the mosaic screen, so it cycles 1, 2, 0, 1
		 * and so on.
		 */
		public int srvLastMosIdx = 0;
		/**
		 * Number of kr kinds allowed in survival, starting at 4 and raised up to 7 by
		 * processSurvivalMode as the score grows.
		 */
		public int srvMaxKrIndex = 4;
	}
	
	////////////////////////// 
	// constants 
	//////////////////////////
	private static final int SND_KILL_KR = 1;
	/**
	 * Sound keys are local to this class; playSound maps each one to a raw resource.
	 */
	private static final int SND_BKR_1 = 2;
	private static final int SND_BKR_2 = 3;
	private static final int SND_BKR_3 = 4;
	private static final int SND_BKR_7 = 5;
	private static final int SND_SELECT = 6;
	private static final int SND_HAMMER = 7;
	private static final int SND_MOSCOLLECT = 8;
	private static final int SND_BIGBANG = 9;
	private static final int SND_WIN = 10;
	private static final int SND_LOOSE = 11;
	private static final int SND_TICTAC = 12;
	private static final int SND_GAMESTART = 13;
	private static final int SND_HAMMERTAKE = 14;
	
	/**
	 * Indices into mSpecSprites. SP_ICE_1 to SP_ICE_4 span 9 to 12, four ice sprites that drawKrs
	 * and doFreeze treat as one range.
	 */
	private static final int SP_HAMMER_STATIC = 0;
	private static final int SP_HAMMER_PROG_L = 1;
	private static final int SP_HAMMER_PROG_H = 2;
	private static final int SP_MARKER = 3;
	private static final int SP_DLINE_H = 4;
	private static final int SP_DLINE_V = 5;
	private static final int SP_KRDEATH = 6;
	private static final int SP_NEXTBONUS = 7;
	private static final int SP_FREEZE_KR = 8;	
	private static final int SP_ICE_1 = 9;
	private static final int SP_ICE_4 = 12;


	private static final int SP_BLINK01 = 13;
	private static final int SP_BKRA_1 = 14;
	private static final int SP_BKRA_2 = 15;
	private static final int SP_BKRA_3 = 16;
	private static final int SP_TIMER = 17;
	private static final int SP_ZAMOK = 18;
	private static final int SP_TIMER_SHINE = 19;
	private static final int SP_CLOCK = 20;
	private static final int SP_KR_STATIC = 21;
	
	private static final int SP_MOS_BG = 22;
	private static final int SP_ARROWS_H = 23;
	private static final int SP_ARROWS_V = 24;
	private static final int SP_REW_GOOD = 25;
	private static final int SP_REW_EXCELLENT = 26;
	private static final int SP_REW_CONGRAT = 27;

	private static final int SP_RESETTING = 28;
	private static final int SP_WIN = 29;
	private static final int SP_LOOSE = 30;
	private static final int SP_HAMMER_ANIM = 31;
	
	// survival mode
	private static final int SP_BB_SRV_1 = 32;
	
	/**
	 * Special sprites start at graphic element 3, and 35 of them fill elements 3 to 37; kr sprites
	 * follow, so mKrBegin is 37 and kr id n draws with element 37+n, e.g. id 1 with element 38.
	 */
	private static final int SPHAND_IDX = 3;
	private static final int SP_COUNT = 35;

	/**
	 * Top-left pixel of the board; each cell is 44 px square, so cell i draws at (i%7*44+6,
	 * i/7*44+23), e.g. cell 10 at (138, 67).
	 */
	private static final int GF_BX = 6;
	private static final int GF_BY = 23;
	
	/**
	 * Screen rectangle that onSelectCtrl treats as the hammer button.
	 */
	private static final int COORD_HAMMER_LEFT = 250;
	private static final int COORD_HAMMER_RIGHT = 300;
	private static final int COORD_HAMMER_TOP = 342;
	private static final int COORD_HAMMER_BOTTOM = 412;
	
	/**
	 * Offset in pixels of the lock icon from a cell's top-left corner.
	 */
	private static final int ZAMOK_BIAS = 11;
	
	/**
	 * In survival, every 500 points opens the next bonus page, e.g. 1200 points gives step 2; the
	 * step is capped at 7.
	 */
	private static final int SRV_BONUS_OPEN_PERIOD = 500;
	
	/**
	 * Survival points needed to raise the big bang tier by one; also the full scale of the
	 * tier-reveal picture in drawNextBonusAndBigbang.
	 */
	private static final float SURVIVAL_BBANG_PRICE = 300.0f;
	
	/**
	 * A freeze lasts 20 s; processFreeze fades the ice in over the first second and out over the
	 * last second.
	 */
	private static final float FREEZE_TOTAL_TIME = 20.0F;
	private static final float FREEZE_PROGRESS_TIME = 1.0F;
	
	/**
	 * Upper bound on survival time after any time gain.
	 */
	public static final float SRV_MAXGAMETINE = 600.0F;
	/**
	 * Survival kr kinds = sqrt(score/460) + 4, capped at 7: 460 points give 5, 1840 give 6, 4140
	 * give 7.
	 */
	private static final float SRV_KR_ADD_PERIOD = 460.0F;
	
	/**
	 * Seconds without a kill, bonus or successful swap before processArrows shows a move hint.
	 */
	private static final float ARROWS_SHOW_TIME = 13.0F;
	/**
	 * Base decay rate of the reward density level in processRewScores, scaled by the current kr
	 * kind count.
	 */
	private static final float REWDENS_FALLSPEED = 2.8F;
	
	/**
	 * Reward density thresholds: crossing 4, 9 or 14 shows the Good, Excellent or Congrat banner.
	 */
	private static final float REWPTS_GOOD = 4.0F;
	private static final float REWPTS_EXC = 9.0F;
	private static final float REWPTS_CONGR = 14.0F;
	
	/**
	 * Seconds a reward banner is shown while it rises and fades.
	 */
	private static final float REWARD_SHOW_TIME = 1.5F;
	
	
	/**
	 * gameMode values; GMODE_SURVIVAL_HELP hands the whole frame and every tap to mHelpLevel.
	 */
	private static final int GMODE_NORMAL = 0;
	private static final int GMODE_END_GAME = 1;
	private static final int GMODE_SHOW_HELP = 2;
	private static final int GMODE_SURVIVAL_HELP = 3;
	
	////////////////////////// 
	// MEMBERS
	//////////////////////////
	
	private static float mDbgTimerMult = 1.0f;

	/**
	 * Score is kept as a float so fractional time factors can feed it; the getter truncates.
	 */
	public int getLocalScore() {
		return (int) mData.localScore;
	}
	
	/**
	 * Replaced as a whole by loadData, which must therefore run before init so the restored board
	 * reaches KrHolder.
	 */
	private SaveData mData = new SaveData();
	public GameLogic glogic;
	public KrHolder kh;
	/**
	 * Background elements 0 to 2 are repainted when either redraw_content is set or draw_vscr is
	 * clear.
	 */
	private boolean draw_vscr = false;
	private boolean redraw_content = true;
	/**
	 * Board cell currently selected for a swap, or -1 for none.
	 */
	private int mSelectedKr = -1;
	/**
	 * Seconds left for the timer-bar shine effect; draw counts it down.
	 */
	private float mShineTimer = 0.0f;
	/**
	 * Idle seconds since the last useful action; kills, bonuses and successful swaps reset it, and
	 * processArrows shows hints after ARROWS_SHOW_TIME.
	 */
	private float mArrowsTimer = 0.0f;
	/**
	 * Countdown until the level tutorial hides itself; process calls onHelpHide when it expires.
	 */
	private float mHelpTimer = 0.0f;
	/**
	 * Guard in seconds after a survival help page opens; onHideSurvModeHelp ignores taps until it
	 * reaches 0.
	 */
	private float mSurvHelpTimer = 0.0f;

	private boolean mHammerSelected = false;	
	
	private Sprite mScreen = null;
	/**
	 * When true, draw paints nothing; set when a round restored in end-game mode is being closed.
	 */
	private boolean mToHideScreen = false;
	private int mKrBegin = 0;
	/**
	 * Special sprites taken from the loaded element list, indexed by the SP_* constants.
	 */
	Sprite[] mSpecSprites = new Sprite[SP_COUNT];
	Sprite mMosaicBg = null;
	Sprite mMosaicPieces = null;
	
	Sprite mHelpTabula = null;
	Sprite mHelpArrow = null;
	
	/**
	 * One flying sprite per mosaic piece, used for the piece's trip from the board to its slot;
	 * rebuilt by initMosaicScreen together with mLockSprites.
	 */
	private Sprite[] mMosaicSprites = null;
	private Sprite[] mLockSprites = null;
	/**
	 * Slot layouts as x,y pairs: piece p sits at (arr[2p], arr[2p+1]), e.g. in the 4-piece layout
	 * piece 1 sits at (108, 383).
	 */
	private final static int[] mMosPlaces_4 = {137,366,108,383,166,383,137,400};
	private final static int[] mMosPlaces_7 = {137,332,108,349,166,349,137,366,108,383,166,383,137,400};
	private final static int[] mMosPlaces_9 = {137,332,108,349,166,349,79,366,137,366,195,366,108,383,166,383,137,400};
	private final static int[] mMosPlaces_10 = {137,332,108,349,166,349,137,366,108,383,166,383,137,400,108,417,166,417,137,434};
	private final static int[] mMosPlaces_11 = {137,332,108,349,166,349,79,366,137,366,195,366,108,383,166,383,79,400,137,400,195,400};
	private final static int[] mMosPlaces_13 = {137,332,108,349,166,349,79,366,137,366,195,366,108,383,166,383,79,400,137,400,195,400,108,417,166,417};
	private final static int[] mMosPlaces_14 = {137,332,108,349,166,349,79,366,137,366,195,366,108,383,166,383,79,400,137,400,195,400,108,417,166,417,137,434};
	/**
	 * Layout for the current piece count, chosen in startGameLevel; counts without a table fall
	 * back to the 4-piece layout.
	 */
	private int[] mCurrentMosPlaces = null;
	
	/**
	 * Per-cell effects indexed by board cell, not by kr, and pre-positioned in initSpecialSprites.
	 */
	private final SpriteAnimation[] mDeathAnims = new SpriteAnimation[49];
	private final SpriteAnimation[] mFlyingSouls = new SpriteAnimation[49];
	
	private Text mScoreText = new Text("score", "0");
	private boolean mScoreUpdateNeeded = false; 
	/**
	 * Big bang button and projectile animation; reloadBbangSprite recreates it when the tier
	 * changes.
	 */
	private SpriteAnimation mBbang = null;
	/**
	 * Makes endGameLevel act only once per round.
	 */
	private boolean mGameEnded = false;

	/**
	 * Makes mainGameLevelPassed report a win only once per round.
	 */
	private boolean mLevPassed = false;
	
	private float mDrawRevTimer = 0.0f;
	Sprite mRewSp = null;
	
	/**
	 * Scratch rectangle shared by drawHammer and drawNextBonusAndBigbang for clip bounds.
	 */
	private Rect mHamRect = new Rect();
	private float mHamBlinkTimer = 0.0f;
	private float mMosBlinkTimer = 0;
	
	private float mNextBonTimer = 0;
	private float mBlinkTime01 = 0.0f;
	private final float mMaxBlinkTime01 = 0.8f;
	
	/**
	 * Remaining effect time per bonus effect; slots 0 to 2 belong to SP_BKRA_1 to SP_BKRA_3.
	 */
	private float [] mBonEffShowTime = {0,0,0,0,0,0,0};
	
	/**
	 * Set by killKr during a frame; process reads it to play a single kill sound and to hold
	 * survival help pages until the board is quiet.
	 */
	private boolean mKrWasKilled = false;
	
	private float mEndGameTimer = 0.0f;
	private boolean mTicTacPlaying = false;
	/**
	 * Big bang aim point, flight countdown and kill radius, set by doBigBang pass 0 and used by
	 * pass 1.
	 */
	private Point mBbangTarget = new Point(0,0);
	private float mBbangTimer = 0;
	private float mBbangRadius = 0;
	
	/**
	 * Queue of pieces killed this frame and their columns, up to 100 entries; process hands them
	 * back to KrHolder at the end of the frame.
	 */
	private int [] mKilledKrCols = new int [100];
	private KrHolder.Kr [] mKilledKrObjs =  new KrHolder.Kr [100];
	private int mKilledKrsCount = 0;
	
	
	/**
	 * Reward chain: points flow into mScoreDensity, processRewScores turns them into a stage, and
	 * drawRewards shows and clears the stage.
	 */
	private int mScoreDensStage = 0;
	private float mScoreDensity = 0.0f;
	private float mRewDensityLevel = 0.0f;
	private int mRewLastIdx = 0;
	private float mRewRemTime = 0.0f;
	private float mRewFallSpeedFct = 0;
	
	/**
	 * Counters that rotate between sound variants in playSound.
	 */
	private int mSndCnt1 = 0;
	private int mSndCnt2 = 0;
	/**
	 * Ice opacity from 0 to 1, computed in processFreeze and used by drawKrs.
	 */
	float mFreezeAlpha = 0.0f;
	
	// restore logic
	private boolean mDataWasRestored = false; 
	
	// survival mode
	private HelpLevel mHelpLevel = null;
	
	
	////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	////////////////////////////////////////////////////////////////	
	CardinalGame() {
		// New boolean arrays already start false; the loop states the starting flags for every
		// piece slot.
		for ( int i = 0 ; i < mData.lockedMosaics.length ; i++ ) {
			mData.lockedMosaics[i] = false;
			mData.placedMosaics[i] = false;
		}
	}
	
	
	/**
	 * Needs glogic, so init calls it right after building GameLogic. Survival always plays level
	 * index 1; a restored run reapplies its saved kr count, bonus access and big bang tier, while
	 * a new run opens the first help page with no big bang. Normal mode plays the level from the
	 * profile.
	 */
	public void initSurvival() {
		if (Hub.Game.getMainData().survMode) {
			mHelpLevel = new HelpLevel();  
			
			glogic.setLevelIndex(1);
			if (mDataWasRestored) {
				glogic.setMaxKrIndex(mData.srvMaxKrIndex);
				glogic.setSurvBonusAccess(mData.srvLastBonusAccess);
		    	glogic.setBigBangType(mData.srvBbangType);
		    	mData.bbangActive = (mData.srvBbangType > 0);
				reloadBbangSprite();
			} else {
				showSurvModeHelp(HelpLevel.SURV_MAIN);
		    	glogic.setBigBangType(0);
		    	mData.srvBbangType = 0;
		    	mData.bbangActive = false;
			} 
		} else {
			mHelpLevel = null;
			glogic.setLevelIndex(Hub.Game.getProfileData().level);
		}		
	}
	
	/**
	 * Stops the ticking loop, loads the page and switches gameMode so that draw, process and
	 * handle all route to the help level; the 0.8 s guard keeps the same tap from closing it. If
	 * the XML fails to parse, the mode is left unchanged.
	 */
	private void showSurvModeHelp( int pageNo ) {
		mTicTacPlaying = false;
		Hub.Sound.stopLoopSound();
		try {
			mHelpLevel.load("xml/levels/help.xml", pageNo);
	        mHelpLevel.setPageNo(pageNo);
	        mData.srvHelpPageIdx = pageNo;
	        
	        mData.gameMode = GMODE_SURVIVAL_HELP;
	        mSurvHelpTimer = (float) 0.8;
		} catch (XmlPullParserException e) {
			System.out.println("Problem while loading HELP level from CardinalGame ");
			System.out.println(e.getMessage());
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	// Interface 
	/////////////////////////////////////////////////////////////////////
	@Override
	public void afterContLoad() {
	}
	
	/**
	 * Takes the loaded element named "scoretext" in place of the default Text created with the
	 * field.
	 */
	private void initText() {
		mScoreText = (Text) getElement("scoretext");
		mScoreText.getPaint().setSubpixelText(true);
		mScoreText.getPaint().setAntiAlias(true);
		mScoreText.getPaint().setDither(true);
	}
	
	/**
	 * Caches special sprites and builds one death animation and one soul per cell, each placed
	 * from its cell's corner: the death animation 19 px left and 5 px up, the soul 10 px right and
	 * down.
	 */
	private void initSpecialSprites() {
		mKrBegin = 37;
		
		int k;
		for ( k = 0 ; k < SP_COUNT ; k++ ) {
			// Special sprites are the elements from SPHAND_IDX onward, so mSpecSprites[0] equals
			// element 3.
			mSpecSprites[k] = (Sprite) mGraphicElementsArray[k + SPHAND_IDX];
			mSpecSprites[k].setVisible(true);
		}
		
		// The selection marker rotates and scales about its centre.
		centerPivot(mSpecSprites[SP_MARKER]);
		mSpecSprites[SP_CLOCK].setVisible(false);
		mSpecSprites[SP_RESETTING].setVisible(false);
		mSpecSprites[SP_HAMMER_ANIM].setVisible(false);
		
		mSpecSprites[SP_KRDEATH].setMode(15);
		mSpecSprites[SP_KRDEATH].setVisible(false);
		
		for ( k = 0 ; k < mDeathAnims.length ; k++ ) {
			mDeathAnims[k] = new SpriteAnimation("krdeath", "img/cardinal/krdeath.jpg", 8, 8);
			mDeathAnims[k].setMode(15);
			int xp = k%7*44 + GF_BX;
			int yp = k/7*44 + GF_BY;
			mDeathAnims[k].setPos(xp-19, yp - 5);
			mDeathAnims[k].setVisible(false);
			
			mFlyingSouls[k] = new SpriteAnimation("soul", "img/cardinal/soul.png", 4, 4);
			mFlyingSouls[k].setMode(15);
			mFlyingSouls[k].setPos(xp + 10, yp + 10);
			mFlyingSouls[k].setVisible(false);
		}
	}
	
	/**
	 * Loads the mosaic background named after the piece count, e.g. 9 pieces give
	 * "img/cardinal/09.jpg", and a piece sheet that is fixed in survival and per level otherwise,
	 * e.g. level 3 gives "lev03.png". Older sprites are released first because the function is
	 * called again on restore and on every survival mosaic win.
	 */
	private void initMosaicScreen() {
		String fname = String.format("img/cardinal/%02d.jpg", glogic.getMosaicCount());
		if ( mMosaicBg != null ) {
			mMosaicBg.done();
		}
		mMosaicBg = new Sprite("mosaic", fname);
		mMosaicBg.setPos(76,331);
		
		if ( Hub.Game.getMainData().survMode ) {
			mData.srvLastMosIdx = (mData.srvLastMosIdx + 1)%3;
			fname = "img/cardinal/mosaic/surv1.png";
			
		} else {
			fname = String.format("img/cardinal/mosaic/lev%02d.png", glogic.getLevelIndex());
		}
		
		if ( mMosaicPieces != null ) {
			mMosaicPieces.done();
		}
		mMosaicPieces = new Sprite("mosaic_pieces", fname, 
				glogic.getMosaicCount(),glogic.getMosaicCount()
				);
		
		// On the first call mLockSprites is still null, so nothing is released.
		for ( int i = 0 ; mLockSprites != null && i < mLockSprites.length ; i++ ) {
			mMosaicSprites[i].done();
			mLockSprites[i].done();
		}
		mMosaicSprites = new Sprite[glogic.getMosaicCount()];
		mLockSprites = new Sprite[glogic.getMosaicCount()];
		// mMosaicPieces draws pieces still on the board, while these per-piece copies, each fixed
		// to its own frame, are the ones that fly to the slots.
		for ( int i = 0 ; i < mMosaicSprites.length ; i++ ) {
			mMosaicSprites[i] = new Sprite("mosaic_pieces", fname, 
					glogic.getMosaicCount(),glogic.getMosaicCount()
					);
			mMosaicSprites[i].setCurFrame(i);
			mMosaicSprites[i].setVisible(false);
			
			mLockSprites[i] = new Sprite("zamok"+i, "img/cardinal/zamok.png");
			mLockSprites[i].setVisible(false);
		}
	}
	
	/**
	 * Normal mode only. Level 10 teaches the changeable next bonus and level 8 the hammer, which
	 * starts fully charged so it can be tried at once. Any other level goes straight to
	 * onHelpHide, which may still show the big bang tutorial.
	 */
	private void initHelpPics() {
		
		if ( !Hub.Game.getMainData().survMode ) {
			mData.helpMode = 0;
			
			switch (glogic.getLevelIndex()) {
				case 10:
					mHelpTabula = new Sprite("help_tab", "img/cardinal/help_t1.jpg");
					mHelpTabula.setPos(60, 235);
					
					mHelpArrow = new Sprite("help_arrow", "img/cardinal/help_arrow.png");
					mHelpArrow.setPos(58,302);
					
					mData.helpMode = 1;
					glogic.setBonusChangeable();
					break;
					
				case 8:
					mHelpTabula = new Sprite("help_tab", "img/cardinal/help_t2.jpg");
					mHelpTabula.setPos(81, 215);
					
					mHelpArrow = new Sprite("help_arrow", "img/cardinal/help_arrow1.png");
					mHelpArrow.setPos(212,326);
					
					mData.helpMode = 1;
					mData.hammerPoints = glogic.getHammerPointsMax();
					break;
			}
			
			// A tutorial stops the game clock for 10 s, or until a tap, by switching to
			// GMODE_SHOW_HELP.
			if ( mData.helpMode == 0 ) {
				onHelpHide();
			} else {
				mHelpTimer = 10.0f;
				mData.gameMode = GMODE_SHOW_HELP;
			}
		}
	}
	
	/**
	 * Called on tap or timeout. The big bang tutorial appears once: when the profile's bang value
	 * differs from old_bang it is shown and old_bang is updated, so the next call finds them equal
	 * and returns to normal play.
	 */
	private void onHelpHide() {
		if ( !Hub.Game.getMainData().survMode ) {
			if ( Hub.Game.getProfileData().old_bang != Hub.Game.getProfileData().bang ) {
				mData.helpMode = 2;
				
				mHelpTabula = new Sprite("help_tab_bb", "img/cardinal/help_t3.jpg");
				mHelpTabula.setPos(88, 305);
				
				mHelpArrow = new Sprite("help_arrow", "img/cardinal/help_arrow.png");
				mHelpArrow.setPos(65,392);
				
				mHelpTimer = 10.0f;
				mData.gameMode = GMODE_SHOW_HELP;
				
				Hub.Game.getProfileData().old_bang = Hub.Game.getProfileData().bang;
				
			} else {
				mData.gameMode = GMODE_NORMAL;
				mData.helpMode = 0;
				mHelpTimer = 0;
				
				mHelpTabula = null;
				mHelpArrow = null;
			}
		}
	}
	
	/**
	 * Sets the pivot to the sprite's centre, e.g. a 48×48 sprite gets pivot (24, 24).
	 */
	private void centerPivot(Sprite sprite) {
		sprite.setPivot(sprite.getWidth()/2, sprite.getHeight()/2);    
	}
	
	/**
	 * 
	 * @param resetData
	 * If resetData is true then game initializes by NEW GAME
	 */
	public void startGameLevel(boolean resetData) { 
		// These per-round flags are reset both for a new game and for a restore, and
		// glogic.startNewGame runs in both cases.
		mGameEnded = false;
		mLevPassed = false;
		mToHideScreen = false;
		mScoreUpdateNeeded = true;
		glogic.setSurvmode( Hub.Game.getMainData().survMode );
		glogic.startNewGame();
		mSelectedKr = -1;
		mData.freezeTimer = 0; 
		mShineTimer = 0.0f;
		mArrowsTimer = 0.0f;
		mHelpTimer = 0.0f;
		mHammerSelected = false;
		mTicTacPlaying = false;
		mMosBlinkTimer = 0;
		
		// A new round sets fresh values; survival starts with 60% of the total time, e.g. 100 s
		// gives 60 s.
		if ( resetData ) {
			if ( !Hub.Game.getMainData().survMode ) {
				mData.bbangActive = (glogic.getBigBangType() > 0);  
				mData.gameMode = GMODE_NORMAL;
			}			
			mData.hammerPoints = 0;
			mData.localScore = 0;
			mData.mosaicCollected = 0;
			mData.gameTime = glogic.getTotalGameTime();
			
			if ( Hub.Game.getMainData().survMode ) {
				mData.gameTime *= 0.6f;
			}
			
			mShineTimer = 2.0f;
			// Fills the board before initHelpPics, because the level 8 tutorial charges the hammer
			// right after.
			kh.initialFill();
			initHelpPics();
		} 
		
		
		Hub.Sound.stopLoopSound();
		
		// Mosaic sprites must exist before the layout is chosen and the locks are placed below.
		initMosaicScreen();
		reloadBbangSprite();
		
		switch ( glogic.getMosaicCount() ) {
			case 4: mCurrentMosPlaces = mMosPlaces_4; break;
			case 7: mCurrentMosPlaces = mMosPlaces_7; break;
			case 9: mCurrentMosPlaces = mMosPlaces_9; break;
			case 10: mCurrentMosPlaces = mMosPlaces_10; break;
			case 11: mCurrentMosPlaces = mMosPlaces_11; break;
			case 13: mCurrentMosPlaces = mMosPlaces_13; break;
			case 14: mCurrentMosPlaces = mMosPlaces_14; break; 
			default: mCurrentMosPlaces = mMosPlaces_4; break; 
		}
		
		// A new round draws fresh locks; a restore shows the saved ones. Locks sit 12 px right and
		// 11 px down from the slot corner.
		if ( resetData ) {
			distributeMosaic();
			if ( !Hub.Game.getMainData().survMode ) {
				playSound(SND_GAMESTART);
			}
		} else {
			int totalCells = glogic.getMosaicCount();
			for ( int lInd = 0 ; lInd < totalCells ; lInd++ ) {
				if ( mData.lockedMosaics[lInd] ) {
					mLockSprites[lInd].setPos(mCurrentMosPlaces[lInd*2] + 11+1, mCurrentMosPlaces[lInd*2+1] + 11);
					mLockSprites[lInd].setVisible(true);
				}
			}
		}
	}


	/**
	 * Locks lockedCells pieces: lsProb = locked/(total-2), e.g. 3 of 9 pieces gives about 0.43.
	 * The walk starts at piece 1 and cycles through all pieces, locking each unlocked piece with
	 * that chance until enough are locked; piece 0 is never locked, so the count must stay below
	 * totalCells.
	 */
	private void distributeMosaic() {
		int lockedCells = glogic.getLockedCellsCount();
		int totalCells = glogic.getMosaicCount();
		float lsProb = (float) lockedCells / (totalCells-2);
		
		for ( int i = 0 ; i < totalCells ; i++ ) {
			mData.lockedMosaics[i] = false;
			mData.placedMosaics[i] = false;
		}
		
		int lInd = 1;
		while (lockedCells > 0) {
			if ( ((Math.random() < lsProb) && (lInd !=0) && !mData.lockedMosaics[lInd]) ) {
				mData.lockedMosaics[lInd] = true;
				mLockSprites[lInd].setPos(mCurrentMosPlaces[lInd*2] + 11+1, mCurrentMosPlaces[lInd*2+1] + 11);
				mLockSprites[lInd].setVisible(true);
				lockedCells--;
			}
			
			lInd = (lInd+1) % totalCells;
		}
	}


	/**
	 * Type 0 keeps the existing sprite; types 1 to 3 load "bbang_<type>.png", place it per type,
	 * and start its animation.
	 */
	private void reloadBbangSprite() {
		int bbType = glogic.getBigBangType();
		if ( glogic.getBigBangType() > 0 ) {
			String bbangFname = "img/cardinal/bbang_"+bbType+".png";
			if ( mBbang != null ) {
				mBbang.done();
			}
			mBbang = new SpriteAnimation("krdeath", bbangFname, 10,10);
			switch (bbType) {
				case 1: mBbang.setPos(25, 431); break;
				case 2: mBbang.setPos(20, 426); break;
				case 3: mBbang.setPos(11, 416); break;
			}
			mBbang.play(20, 1, 0);
		}
	}
	
	/**
	 * Runs once per round. Survival reports the final score; normal mode restarts the level when
	 * time has run out and otherwise moves on.
	 */
	public void endGameLevel() {
		if ( !mGameEnded ) {
			mGameEnded = true;
			if ( Hub.Game.getMainData().survMode ) {
				Hub.Game.survivalPassed((int) mData.localScore);
			} else {
				if ( mData.gameTime <= 0 ) {
					// эмуляция проигрыша
					startGameLevel(true);
				} else {
					Hub.Game.proceedWithMainGameLevel();
				}
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas)  {
		
		if ( !mToHideScreen ) {
			// survival mode
			if ( mData.gameMode != GMODE_SURVIVAL_HELP ) {
			
				Canvas c = canvas;
				
				if ( redraw_content || !draw_vscr ) {
					for (int n = 0; n <= 2; n++) {
						if ( mGraphicElementsArray[n] != mScreen ) {
							mGraphicElementsArray[n].draw(c);
						}
					}
				}
				
				// Timer bar width follows the time left, e.g. a 200 px bar with 30 of 60 s left
				// shows 100 px.
				int timeProgress = (int) (mSpecSprites[SP_TIMER].getWidth() * mData.gameTime / glogic.getTotalGameTime());
				mSpecSprites[SP_TIMER].setClipRect(0, 0, timeProgress, -1);
				mSpecSprites[SP_TIMER].draw(c);
				
				drawSelected(c);
				mMosaicBg.draw(c);
				drawHammer(c);
				
				drawKrs(c);
				drawMosPieces(c);
				
				drawNextBonusAndBigbang(c);
				mScoreText.draw(c);
				drawBlinkEffects(c);
				drawBonusEffects(c);
				
				for ( int i = 0 ; i < mDeathAnims.length ; i++ ) {
					mDeathAnims[i].draw(c);
				}
				
				// The shine counts down here with Hub.TimeQuantum, so it runs only while frames
				// are drawn.
				if ( mShineTimer > 0 ) {
					mShineTimer -= Hub.TimeQuantum;
					float aa = 0.3f * (float)Math.sin(mShineTimer*20.0) + 0.7f;
					mSpecSprites[SP_TIMER_SHINE].setClipRect(0, 0, timeProgress, -1);
					mSpecSprites[SP_TIMER_SHINE].setColor(aa,1,1,1);
					mSpecSprites[SP_TIMER_SHINE].draw(c);
					mSpecSprites[SP_CLOCK].draw(c);
				}
				
				drawArrows(c);
				
				if ( mData.helpMode != 0 ) {
					mHelpTabula.draw(c);
					// Help arrow alpha pulses between 0.4 and 1.0.
					float aa = (float)( Math.sin(mHelpTimer*20.0)*0.3+0.7 );
					mHelpArrow.setColor(aa, 1, 1, 1);
					mHelpArrow.draw(c);
				}
				
				// Hammer flight is painted above the pieces so it stays visible while it crosses
				// the board.
				if ( mSpecSprites[SP_HAMMER_ANIM].isVisible() ) {
					mSpecSprites[SP_HAMMER_ANIM].draw(canvas);
				}
				
				drawRewards(c);
				
				if ( mData.gameMode == GMODE_END_GAME ) {
					drawGameResult(c);
				}				
			} else {
				// show SURVIVAL MODE HELP
				mHelpLevel.draw(canvas);
			}
		}
	}
	
	/**
	 * Survival never shows a banner; normal mode shows loss when time is gone and win otherwise.
	 */
	private void drawGameResult(Canvas c) {
		if ( !Hub.Game.getMainData().survMode ) {
			Sprite ssp = mSpecSprites[SP_WIN];
			if ( mData.gameTime <= 0 ) {
				ssp = mSpecSprites[SP_LOOSE];
			}
			
			drawBlinkedSprite(ssp, c);
		}
	}


	/**
	 * Draws the sprite plainly, then draws a copy jittered by up to 4 px with random alpha from
	 * 0.4 to 1.0, and puts position and mode back so later draws are unaffected.
	 */
	private void drawBlinkedSprite(Sprite ssp, Canvas c) {
		float posX =  ssp.getX();
		float posY =  ssp.getY();		
		
		ssp.setMode(16);
		ssp.setColor(1, 1,1,1);
		ssp.draw(c);
		
		ssp.setMode(15);
		ssp.setPos(
				 posX+(float)(Math.random()*8-4) ,  
				 posY+(float)(Math.random()*8-4) );
		
		float aa = (float) (Math.random()*0.6) + 0.4f;
		ssp.setColor(aa, 1,1,1);
		ssp.draw(c);
		ssp.setPos(posX, posY);
		ssp.setMode(16);
	}


	/**
	 * Takes the stage left by processRewScores, restarts the matching banner at y 153 and lets it
	 * glide 200 px up over REWARD_SHOW_TIME while its alpha falls with the remaining time toward
	 * 0.1.
	 */
	private void drawRewards(Canvas c) {
		if ( mSpecSprites[SP_RESETTING].isVisible() ) {
			mSpecSprites[SP_RESETTING].draw(c);
		}
		
		switch ( mScoreDensStage ) {
			case 1: 
				mDrawRevTimer = REWARD_SHOW_TIME; 
				
				mRewSp = mSpecSprites[SP_REW_GOOD]; 
				mRewSp.setPos(116, 153);
				mRewSp.setPos(116, 153-200, REWARD_SHOW_TIME);
				break;
				
			case 2: 
				mDrawRevTimer = REWARD_SHOW_TIME; 
				
				mRewSp = mSpecSprites[SP_REW_EXCELLENT]; 
				mRewSp.setPos(83, 153);
				mRewSp.setPos(83, 153-200, REWARD_SHOW_TIME);
				break;
				
			case 3: 
				mDrawRevTimer = REWARD_SHOW_TIME; 
				
				mRewSp = mSpecSprites[SP_REW_CONGRAT]; 
				
				mRewSp.setPos(26, 153);
				mRewSp.setPos(26, 153-200, REWARD_SHOW_TIME);
				break;
		}
		
		// Clearing the stage every frame means a banner restarts only once per trigger.
		mScoreDensStage = 0;
		
		if ( mDrawRevTimer > 0 && mRewSp != null ) {
			float alpha = (float) (Math.sin(mDrawRevTimer*40.0)*0.1+0.9) * 1.6f * mDrawRevTimer / REWARD_SHOW_TIME + 0.1f;
			
			mRewSp.setColor(alpha, 1,1,1);
			mRewSp.draw(c);
			mDrawRevTimer -= Hub.TimeQuantum;
			// When the banner ends, the pending density is also cleared.
			if ( mDrawRevTimer <= 0 ) {
				mScoreDensity = 0;
				mDrawRevTimer = 0;
				mScoreDensStage = 0;
			}
		}
	}


	private void drawArrows(Canvas c) {
		for ( int ai = SP_ARROWS_H ; ai <= SP_ARROWS_V ; ai++ ) {
			if ( mSpecSprites[ai].isVisible() ) {
				mSpecSprites[ai].draw(c);
			}
		}
	}
	
	/**
	 * Lock icons are drawn only while visible, i.e. for locked pieces not yet placed or a lock
	 * still flying.
	 */
	private void drawMosPieces(Canvas canvas) {
		for ( int j = 0 ; j < mMosaicSprites.length ; j++ ) {
			mMosaicSprites[j].draw(canvas);		
			
			if ( mLockSprites[j].isVisible() ) {
				mLockSprites[j].draw(canvas);
			}
		}
		
		if ( mSpecSprites[SP_KRDEATH].isVisible() ) {
			mSpecSprites[SP_KRDEATH].draw(canvas);
		}
	}
	
	/**
	 * Marker sits 2 px up and left of the selected cell.
	 */
	private void drawSelected(Canvas canvas) {
		if ( mSelectedKr >= 0 ) {
			mSpecSprites[SP_MARKER]
					.setPos( mSelectedKr%7*44 + GF_BX - 2, 
							 mSelectedKr/7*44 + GF_BY - 2);
			mSpecSprites[SP_MARKER].draw(canvas);
		}
	}
	
	/**
	 * Drawn only for levels with a hammer. The bar is clipped to the charge, e.g. 6 of 12 points
	 * shows half its width. When charged, the bar pulses and the icon is bright, or jitters when
	 * selected; otherwise the icon is dimmed to 0.7.
	 */
	private void drawHammer(Canvas canvas) {
		
		if ( glogic.getHammerPointsMax() != 0) {
			
    		mSpecSprites[SP_HAMMER_PROG_L].draw(canvas);
    		
    		float progF = (float) mData.hammerPoints/glogic.getHammerPointsMax();
    		
    		mHamRect.left = 0; mHamRect.top = 0;
    		mHamRect.right = (int) (mSpecSprites[SP_HAMMER_PROG_H].getWidth() * progF);
    		mHamRect.bottom = mSpecSprites[SP_HAMMER_PROG_H].getHeight();
    		mSpecSprites[SP_HAMMER_PROG_H].setClipRect(
    				mHamRect.left, mHamRect.top, mHamRect.right, mHamRect.bottom);
    		
    		if (mData.hammerPoints >= glogic.getHammerPointsMax()) 
    		{
    			mHamBlinkTimer += Hub.TimeQuantum;
    			float aa = (float) (Math.sin((double)20*mHamBlinkTimer)*0.25+0.75);
    			mSpecSprites[SP_HAMMER_PROG_H].setColor(aa,1,1,1);
    			mSpecSprites[SP_HAMMER_PROG_H].draw(canvas);
    			mSpecSprites[SP_HAMMER_PROG_H].setColor(1,1,1,1);
    			
    			if ( mHammerSelected ) {
    				drawBlinkedSprite(mSpecSprites[SP_HAMMER_STATIC], canvas);
    				
    			} else {
    				mSpecSprites[SP_HAMMER_STATIC].setColor(1,1,1,1);
    				mSpecSprites[SP_HAMMER_STATIC].draw(canvas);
    			}
    		} else {
    			mHamBlinkTimer = 0;
    			mSpecSprites[SP_HAMMER_PROG_H].draw(canvas);
    			mSpecSprites[SP_HAMMER_STATIC].setColor(0.7f,1,1,1);
    			mSpecSprites[SP_HAMMER_STATIC].draw(canvas);
    		}
    	} 
	}

	/**
	 * Two passes: the first paints every piece, the second paints line blasts and souls so they
	 * stay above neighbouring pieces. A piece's offsets from its cell (hbias, vbias) are added so
	 * falling and swapping pieces move smoothly.
	 */
	private void drawKrs(Canvas canvas) {

		int w = 44;
		int i;
		for ( i = 0 ; i < 49 ; i++  ) {
			KrHolder.Kr kr = kh.gamefield[i]; 
			if ( kr != null ) {
				int xp = (i%7)*w + GF_BX + (int)kr.hbias;
				int yp = (i/7)*w + GF_BY + (int)kr.vbias;
				// Ids of 100 and above are mosaic pieces: frame = id - 101, e.g. id 103 uses frame
				// 2, drawn over its own background tile.
				if ( kr.id >= 100 ) {
					mSpecSprites[SP_MOS_BG].setPos(xp, yp);
					mSpecSprites[SP_MOS_BG].draw(canvas);
					
					mMosaicPieces.setCurFrame( kr.id - 100 - 1 );
					mMosaicPieces.setPos(xp, yp);
					mMosaicPieces.draw(canvas);
					
					mMosBlinkTimer += Hub.TimeQuantum;
					// mMosaicBlinkTimer grows once per mosaic cell per frame; a piece flickers
					// while (int timer + cell) is a multiple of 7, so neighbouring pieces flicker
					// at different moments.
					if ( ((int)mMosBlinkTimer+i) %7 < 1 ) {
						mMosaicPieces.setMode(15);
						float aa = (float) (Math.random()*0.7);
						mMosaicPieces.setColor(aa, 1,1,1);
						mMosaicPieces.draw(canvas);
						mMosaicPieces.setColor(1,1,1,1);
						mMosaicPieces.setMode(16);
					}
				} else {
					Sprite curSp = (Sprite) mGraphicElementsArray[mKrBegin+kr.id];
					
					// Frozen basic pieces (id up to 7) show frame 0 under an ice frame id-1 faded
					// by mFreezeAlpha; once the ice is fully opaque the piece below is skipped.
					if ( mData.freezeTimer > 0 && kr.id <= 7) {
						curSp.setPos(xp, yp);
						curSp.setCurFrame(0);
						mSpecSprites[SP_FREEZE_KR].setPos(xp, yp);
						mSpecSprites[SP_FREEZE_KR].setCurFrame( kr.id - 1);
						
						mSpecSprites[SP_FREEZE_KR].setColor( mFreezeAlpha, 1, 1, 1);
						
						if ( mFreezeAlpha < 1 ) {
							curSp.draw(canvas);
						}
						mSpecSprites[SP_FREEZE_KR].draw(canvas);
						
					} else if ( mData.freezeTimer > 0 || 
							kr.id > 7 || 
							kr.animSpeed > 0 || 
							kr.hbias != 0 ||
							kr.vbias != 0 ||
							kr.frameIndex != 0 ) {
						
						// Animated path for bonuses (ids above 7), moving or animating pieces and
						// any frozen piece; frozen bonus ids 8 to 14 are dimmed to 0.6.
						curSp.setPos(xp, yp);
						curSp.setCurFrame( (int) kr.frameIndex);
						if ( mData.freezeTimer > 0 && kr.id >= 8 && kr.id <= 14 ) {
							curSp.setColor(0.6f,1, 1, 1);
							curSp.draw(canvas);
							curSp.setColor(1,1, 1, 1);
						} else {
							curSp.draw(canvas);
						}
						
					} else {
						// A still basic piece uses the shared static sheet, frame id-1, e.g. id 4
						// uses frame 3.
						mSpecSprites[SP_KR_STATIC].setPos(xp, yp);
						mSpecSprites[SP_KR_STATIC].setCurFrame( kr.id - 1);
						mSpecSprites[SP_KR_STATIC].draw(canvas);
					}
					
					// An overlay bonus (12 or 13) draws with the element for its own id on top of
					// the carrier piece.
					if ( kr.bonusOverlay != 0 ) {
						Sprite bonSp = (Sprite) mGraphicElementsArray[mKrBegin+kr.bonusOverlay];
						bonSp.setPos(xp, yp);
						bonSp.draw(canvas);
					}
					
					// The lock icon stays hidden while lockInvisible is positive, so a flying lock
					// lands before the cell shows its own.
					if ( kr.locked && kr.lockInvisible <= 0 ) {
						mSpecSprites[SP_ZAMOK].setPos(xp + ZAMOK_BIAS, yp + ZAMOK_BIAS);
						mSpecSprites[SP_ZAMOK].draw(canvas);
					}
				}
			}
		}
		
		for ( i = 0 ; i < 49 ; i++  ) {
			KrHolder.Kr kr = kh.gamefield[i];
			if ( kr != null ) {
				int xp = (i%7)*w + GF_BX + (int)kr.hbias;
				int yp = (i/7)*w + GF_BY + (int)kr.vbias;
				
				// In dyingFlags, bit 1 draws a horizontal blast and bit 2 a vertical one; frames
				// advance 25 per second of dyingTime and wrap.
				if ( kr.mode == KrHolder.EKrMode.DYING ) {
					if ( (kr.dyingFlags & 1) != 0 ) {
						
						int cf = (int)(kr.dyingTime * 25);
						cf %= mSpecSprites[SP_DLINE_H].getFramesCount();
						mSpecSprites[SP_DLINE_H].setPos(xp, yp);
						mSpecSprites[SP_DLINE_H].setCurFrame(cf);
						mSpecSprites[SP_DLINE_H].draw(canvas);
					}
					if ( (kr.dyingFlags & 2) != 0 ) {
						int cf = (int)(kr.dyingTime * 25);
						cf %= mSpecSprites[SP_DLINE_H].getFramesCount();
						mSpecSprites[SP_DLINE_V].setPos(xp, yp);
						mSpecSprites[SP_DLINE_V].setCurFrame(cf);
						mSpecSprites[SP_DLINE_V].draw(canvas);
					}
				}
				
				if ( mFlyingSouls[i].isVisible() ) {
					mFlyingSouls[i].draw(canvas);
				}
			}
		}
		
		// Ice frame sprites are drawn while any ice opacity remains.
		if ( mFreezeAlpha > 0 ) {
			for ( i = SP_ICE_1 ; i <= SP_ICE_4 ; i++ ) {
				mSpecSprites[i].draw(canvas);
			}
		}
	}
	
	/**
	 * The next-bonus preview pulses between 0 and 1 alpha and shows frame nextBonus-8, e.g. bonus
	 * 9 shows frame 1.
	 */
	private void drawNextBonusAndBigbang(Canvas canvas) {
		if (glogic.isBonusChangeable()) {
			
			float alpha = (float) Math.sin(mNextBonTimer*10.0f)*0.5f + 0.5f;
			
			mSpecSprites[SP_NEXTBONUS].setCurFrame(glogic.getNextBonus() - 8);

			mSpecSprites[SP_NEXTBONUS].setMode(16);
			mSpecSprites[SP_NEXTBONUS].setColor(alpha,1,1,1);
			mSpecSprites[SP_NEXTBONUS].draw(canvas);
		}
		
		// survival mode
		if ( Hub.Game.getMainData().survMode && glogic.getBigBangType() < 3 ) {
			// the bigbang image is revealed as points accumulate
			Sprite cs = mSpecSprites[SP_BB_SRV_1 + glogic.getBigBangType()];
			cs.setVisible(true);
			int sszX = cs.getWidth();
			int sszY = cs.getHeight();
			
			// points to angle
			float arg = mData.srvBbangPoints / SURVIVAL_BBANG_PRICE;
			// Maps p = points/300 through asin(2p-1)/π + 0.5, fast near 0 and 1 and slow in the
			// middle, and clips from the top so the picture is revealed upward; e.g. 75 points
			// gives p 0.25, arg about 0.33, so a 90 px image shows its lower 30 px.
			arg = (float) (Math.asin(arg*2.0-1.0)/Math.PI) + 0.5f;
			
			float newSzY = sszY * (1-arg);
		
			mHamRect.left = 0; mHamRect.top = (int) newSzY;
    		mHamRect.right = sszX;
    		mHamRect.bottom = sszY;
    		cs.setClipRect(
    				mHamRect.left, mHamRect.top, mHamRect.right, mHamRect.bottom);
    		cs.draw(canvas);
		}
		
		// The button is drawn only while a big bang is available or in flight.
		if ( mData.bbangActive ) {
			mBbang.draw(canvas);
		}
	}
	
	
	/**
	 * Every 0.8 s picks a random cell and scans forward at most 49 cells to an occupied, settled
	 * one (vbias 0). The sparkle's alpha sin(π·t) peaks halfway through, and it turns from 30
	 * degrees to 0.
	 */
	private void drawBlinkEffects(Canvas canvas) {
		mBlinkTime01 -= Hub.TimeQuantum;
		if ( mBlinkTime01 <= 0 ) {
			
			int kri = (int) (Math.random() * 49);
			kri %= 49;
			int k = 0;
			while ( k < 49 && ( kh.gamefield[kri] == null || kh.gamefield[kri].vbias != 0) ) {
				kri = (kri+1)%49;
				k++;
			}
			
			int px = (kri%7) * 44 + GF_BX + 11;
			int py = (kri/7) * 44 + GF_BY + 8;
			
			mSpecSprites[SP_BLINK01].setPos(px, py);
			
			mBlinkTime01 = mMaxBlinkTime01;
		}
		
		float pbt = mBlinkTime01/mMaxBlinkTime01;
		float alpha = (float) Math.sin(Math.PI*pbt);
		mSpecSprites[SP_BLINK01].setRot(30*pbt);
		mSpecSprites[SP_BLINK01].setColor(alpha, 1, 1, 1);
		mSpecSprites[SP_BLINK01].draw(canvas);
	}
	
	
	/**
	 * Row and column blasts cross-fade their two frames; the area blast plays its frames backward
	 * from the time left, e.g. 0.3 s left gives cf 3, so frame count-4.
	 */
	private void drawBonusEffects(Canvas canvas) {
		
		for ( int i = SP_BKRA_1 ; i <= SP_BKRA_3 ; i++ ) {
			if ( mSpecSprites[i].isVisible() ) {
				int cf = 0;
				switch ( i ) {
					case SP_BKRA_1: 
					case SP_BKRA_2: 
						float a = 0.3f * (float) Math.sin(mBonEffShowTime[i - SP_BKRA_1]*15.0) + 0.2f;
						
						mSpecSprites[i].setCurFrame(0);
						mSpecSprites[i].setColor(0.5f+a, 1, 1, 1);
						mSpecSprites[i].draw(canvas);
						
						mSpecSprites[i].setCurFrame(1);
						mSpecSprites[i].setColor(1-a, 1, 1, 1);
						mSpecSprites[i].draw(canvas);
						
						mBonEffShowTime[i - SP_BKRA_1] -= Hub.TimeQuantum;
						if ( mBonEffShowTime[i - SP_BKRA_1] <= 0 ) {
							mSpecSprites[i].setVisible(false);
						}
						break;
						
					case SP_BKRA_3:
						cf = (int) (mBonEffShowTime[i - SP_BKRA_1]*10);
						if ( cf > mSpecSprites[i].getFramesCount() - 1 ) {
							cf = mSpecSprites[i].getFramesCount() - 1;
						}
						
						cf = mSpecSprites[i].getFramesCount() - 1 - cf;
						mSpecSprites[i].setCurFrame(cf);
						mSpecSprites[i].draw(canvas);
						
						if ( mBonEffShowTime[i - SP_BKRA_1] <= 0 ) {
							mSpecSprites[i].setVisible(false);
						}
						break;
				}
			}
		}
	}
	
	/**
	 * The board spans x 6 to 313 and y 23 to 330 (7 × 44 = 308); e.g. (100, 100) gives 94/44 = 2
	 * plus 77/44 = 1 row, so cell 9. Outside it returns -1.
	 */
	private int getSelectedKr(int screenX, int screenY) {
		int selKr;
		if ( screenX >= GF_BX && screenX < 314 && 
				screenY >= GF_BY && screenY < 331) {
				selKr  = (screenX - GF_BX)/44 + (screenY - GF_BY)/44*7;
				if ( selKr < 0 || selKr >= 49 ) {
					selKr = -1;
				}
			} else {
				selKr = -1;
			}
		
		return selKr;
	}
	
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		// TOUCH_DOWN is a tap; each overlay mode takes the tap for itself before any board input is
		// processed.
		if (msg.message == GameProcessor.TOUCH_DOWN) {
			
			// survival mode
			if ( mData.gameMode == GMODE_SURVIVAL_HELP ) {
				onHideSurvModeHelp();
				return false;
			}
			
			
			if ( mData.gameMode == GMODE_SHOW_HELP ) {
				onHelpHide();
				return false;
			}
			
			if ( mData.gameMode == GMODE_END_GAME ) {
				if ( mEndGameTimer <= 0 ) {
					endGameLevel();
				}
				return false;
			}
			
			// A tap on the board selects a cell; anywhere else it is checked against the controls.
			int newsel = getSelectedKr(msg.val1, msg.val2); 
			if ( newsel >= 0 ) {	
				onSelectKr(newsel);
			} else {
				onSelectCtrl(msg.val1, msg.val2);
			}
		}
		
		// Dragging over another cell sets its animTime to 1 as hover feedback.
		if (msg.message == GameProcessor.TOUCH_MOVE) {
			if ( mData.gameMode == GMODE_NORMAL ) {
				int selKr = getSelectedKr(msg.val1, msg.val2);
				if ( selKr != -1 ) {
					if ( kh.gamefield[selKr] != null && mSelectedKr != selKr ) {
						kh.gamefield[selKr].animTime = 1;
					}
				}
			}
		}
		
		// debug keys
		if ( Hub.DebugKeysAvailable && msg.message==GameProcessor.KEY_DOWN ) {
			// Debug keys edit the board, score, time and profile directly; the letter keys only
			// record an id, which is written into the selected cell after the switch.
			int newKrId = 0;
			switch (msg.val1) {
				case KeyEvent.KEYCODE_0: Hub.Game.getProfileData().crystals += 1; break;
				case KeyEvent.KEYCODE_1: 
					// Toggles the global time multiplier between 1 and 0.1; it is static, so it
					// outlasts this level object.
					if ( mDbgTimerMult > 0.5f ) {
						mDbgTimerMult = 0.1f;
					} else {
						mDbgTimerMult = 1;
					}
					break;
					
				case KeyEvent.KEYCODE_3: if ( mSelectedKr >=0 ) kh.gamefield[mSelectedKr].id = 11; break;
				case KeyEvent.KEYCODE_4: 
					kh.gamefield[46].id = 10;
					kh.gamefield[47].id = 11;
					kh.gamefield[48].id = 8;
				break;
				case KeyEvent.KEYCODE_5: addScores(100); break;
				case KeyEvent.KEYCODE_9: Hub.Game.getProfileData().level += 1; break;
				case KeyEvent.KEYCODE_6: 
					kh.gamefield[1].id = 7;
					kh.gamefield[8].id = 4;
					kh.gamefield[15].id = 4;
					kh.gamefield[22].id = 3;
					kh.gamefield[29].id = 11;
					kh.gamefield[36].id = 7;
					kh.gamefield[43].id = 4;
					
					kh.gamefield[23].id = 2;
					kh.gamefield[30].id = 4;
					kh.gamefield[37].id = 2;
					kh.gamefield[38].id = 2;
					kh.gamefield[35].id = 101;
					break;
					
				case KeyEvent.KEYCODE_Z: mData.gameTime -= 10; if (mData.gameTime < 0) mData.gameTime = 1; break;
				case KeyEvent.KEYCODE_Q: newKrId = 1; break;
				case KeyEvent.KEYCODE_W: newKrId = 2; break;
				case KeyEvent.KEYCODE_E: newKrId = 3; break;
				case KeyEvent.KEYCODE_R: newKrId = 4; break;
				case KeyEvent.KEYCODE_T: newKrId = 5; break;
				case KeyEvent.KEYCODE_Y: newKrId = 6; break;
				case KeyEvent.KEYCODE_U: newKrId = 7; break;
				case KeyEvent.KEYCODE_A: newKrId = 8; break;
				case KeyEvent.KEYCODE_S: newKrId = 9; break;
				case KeyEvent.KEYCODE_D: newKrId = 10; break;
				case KeyEvent.KEYCODE_F: newKrId = 11; break;
				case KeyEvent.KEYCODE_G: newKrId = 14; break;
				
				// Forces a win with every mosaic piece collected and 1000 points.
				case KeyEvent.KEYCODE_M:
					
					mData.mosaicCollected = glogic.getMosaicCount();
					mData.localScore = 1000;
					startShowGameResult(true, false);
					break;
			}
			
			if ( mSelectedKr >= 0 && newKrId > 0 ) {
				kh.gamefield[mSelectedKr].id = newKrId;
			}
		}
		return false;
	}
	
	/**
	 * Checked in order: next-bonus preview, big bang button, hammer area. The big bang test
	 * assigns the button's bounds to pl, pt, szx and szy while it tests them, and the blast cannot
	 * start during a freeze.
	 */
	private void onSelectCtrl(int screenX, int screenY) {
		int pl = (int) mSpecSprites[SP_NEXTBONUS].getX();
		int pt = (int) mSpecSprites[SP_NEXTBONUS].getY();
		int szx = mSpecSprites[SP_NEXTBONUS].getWidth();
		int szy = mSpecSprites[SP_NEXTBONUS].getHeight();
		
		// next bonus changing
		if ( screenX >= pl && screenX < pl+szx && 
				screenY >= pt && screenY < pt+szy ) {
			
			glogic.changeBonus();
			mNextBonTimer = 0;
			
		} else if ( mData.bbangActive && 
				
				(pl = (int) mBbang.getX()) <= screenX && 
				screenX < pl + (szx = mBbang.getWidth()) && 
				(pt = (int) mBbang.getY()) <= screenY && 
				screenY < pt + (szy = mBbang.getHeight()) ) {
			
			if ( mData.freezeTimer <= 0 ) {
				doBigBang(0);
			}
		} else if ( screenX >= COORD_HAMMER_LEFT && screenX < COORD_HAMMER_RIGHT && 
					screenY >= COORD_HAMMER_TOP && screenY < COORD_HAMMER_BOTTOM ) {
			activateHammer();
		}
	}

	/**
	 * Turns hammer selection on only when fully charged, and a second tap turns it off; with too
	 * little charge it is always off.
	 */
	private void activateHammer() {
		if ( glogic.getHammerPointsMax() != 0 ) {
			if ( mData.hammerPoints >= glogic.getHammerPointsMax() ) {
				playSound(SND_HAMMERTAKE);
			}
			mHammerSelected = !mHammerSelected && ( mData.hammerPoints >= glogic.getHammerPointsMax() );
		}
	}
	
	/**
	 * Second stage after the hammer has flown to the cell: plays the swing, and 0.5 s later kills
	 * the cell, clears mKrWasKilled set by killKr, and plays the hammer sound instead.
	 */
	private void useHammer( final int newsel ) {
		((SpriteAnimation)mSpecSprites[SP_HAMMER_ANIM]).play(13, 1, 1);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				mSpecSprites[SP_HAMMER_ANIM].setVisible(false);
				killKr(newsel);
				mKrWasKilled = false;
				playSound(SND_HAMMER);
			}
		}, 0.5f);
	}
	
	/**
	 * Decides between hammer strike, bonus firing, selection and swap. Pieces still moving more
	 * than 3 px from their cell cannot be picked.
	 */
	private void onSelectKr(int newsel) {
		if ( newsel >= 0 && kh.gamefield[newsel] != null && 
				( Math.abs(kh.gamefield[newsel].vbias) > 3 || Math.abs(kh.gamefield[newsel].hbias) > 3 ))
		{
			newsel = -1;
		}
		if ( newsel >= 0 && kh.gamefield[newsel] != null ) {
			KrHolder.Kr selKr = kh.gamefield[newsel];
			// The hammer hits basic pieces and ids 11 to 14 when not frozen; it flies from (268,
			// 340) to the cell over 0.35 s and useHammer finishes the strike. Any other tap clears
			// the hammer selection.
			if ( mHammerSelected && (
					(selKr.id <= 7 ) ||
					(selKr.id <= 14 && selKr.id >= 11 ) ) && 
					mData.freezeTimer <= 0) {
				mData.hammerPoints = 0;
				mSpecSprites[SP_HAMMER_ANIM].setVisible(true);
				int xp = newsel%7*44 + GF_BX + 11;
				int yp = newsel/7*44 + GF_BY + 7;
				mSpecSprites[SP_HAMMER_ANIM].setPos(268, 340);
				mSpecSprites[SP_HAMMER_ANIM].setPos(xp,yp, 0.35f);
				
				final int newselFin = newsel;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						useHammer(newselFin);
					}
				}, 0.35f);
				
				mHammerSelected = false;
				return;
			} else {
				mHammerSelected = false;
			}
			
			// Locked pieces can be neither selected nor swapped.
			if ( kh.gamefield[newsel].locked ) { 
				return;
			}
			
			if ( mSelectedKr >=0 ) {
				kh.gamefield[mSelectedKr].animTime = 0;
			}
			
			// Bonus ids 8, 9, 10, 12, 13 and 14 fire on tap, and only when not frozen; id 11 fires
			// only when matched. During a freeze mosaic pieces cannot be selected.
			if ( selKr.id >= 8 && selKr.id <= 14 && selKr.id != 11) {
				// do bonus
				if ( mData.freezeTimer == 0 ) {
					processBonusActivation(newsel, 0);
				}
				return;
				
			} else if ( kh.gamefield[newsel].id > 100 && mData.freezeTimer > 0 ) {
				return;
			}
		}
		
		// Adjacent means one column or one row apart; the column checks stop wrapping across rows,
		// e.g. with cell 6 selected, tapping cell 7 starts a new selection because 7%7 is 0.
		if ( 
				(mSelectedKr >=0) && ( newsel >= 0 ) && 
				(
					( (newsel == mSelectedKr+1) && (newsel%7 > 0) ) ||
					( (newsel == mSelectedKr-1) && (newsel%7 < 6) ) ||
					
					newsel == mSelectedKr - 7 ||
					newsel == mSelectedKr + 7 
				) 
			) 
		{
			boolean changeOk = false;
			// A swap needs the holder to be idle and both pieces normal; KrHolder is told when the
			// board is frozen. Selection is cleared either way.
			if ( !kh.isKrExchangingMode() && kh.gamefield[mSelectedKr].mode == KrHolder.EKrMode.NORMAL && kh.gamefield[newsel].mode == KrHolder.EKrMode.NORMAL ) {
				changeOk = kh.playerChangeKrs(mSelectedKr, newsel, mData.freezeTimer > 0);
			}
			mSelectedKr = -1;
			glogic.setUserCell( newsel );
			if ( changeOk ) {
				mArrowsTimer = 0;
			}
		} else {
			// Otherwise the tapped cell, or -1, becomes the selection, and a large animTime keeps
			// it animating.
			mSelectedKr = newsel;
			if (mSelectedKr >=0 ) { 
				kh.gamefield[mSelectedKr].animTime = 1000;
				playSound(SND_SELECT);
			}
		}
	}
	
	
	@Override
	public void process(float timeQuant) {
		
		// The debug multiplier scales both the shared and the local time step; at 1 it has no
		// effect.
		Hub.TimeQuantum *= mDbgTimerMult;
		timeQuant *= mDbgTimerMult;
		
		// While survival help is shown only the help level runs, so the board, timers and clock
		// all stand still.
		if ( mData.gameMode == GMODE_SURVIVAL_HELP ) {
			mHelpLevel.processBase(timeQuant);
			if ( mSurvHelpTimer > 0 ) {
				mSurvHelpTimer -= Hub.TimeQuantum; 
			}
			return;
		}
		
		mKrWasKilled = false;
		// kh.process returns true when nothing is moving; while frozen, no matches are searched.
		boolean allStill = kh.process(mData.freezeTimer <= 0);
		// A match event turns matched cells into dying pieces; a refill shows the resetting banner
		// for 1.5 s.
		int evt = kh.popEvent();
		if ( evt == KrHolder.EEvents.GROUPS_FOUNDED ) {
			processLogicResult();
		}
		
		if ( evt == KrHolder.EEvents.REFILLED ) {
			mSpecSprites[SP_RESETTING].setVisible(true);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					mSpecSprites[SP_RESETTING].setVisible(false);
				}
			}, 1.5f);
		}
		
		for ( int i = 0 ; i < 49 ; i++ ) {
			KrHolder.Kr kr = kh.gamefield[i];
			if ( kr != null ) {
				if ( mDeathAnims[i].isVisible() ) {
					if ( mDeathAnims[i].getCurFrame() == mDeathAnims[i].getFramesCount() - 1 ) {
						mDeathAnims[i].setVisible(false);
					}
					mDeathAnims[i].process(timeQuant);
				}
				
				if ( mFlyingSouls[i].isVisible() ) {
					mFlyingSouls[i].processBase(timeQuant);
					if ( !mFlyingSouls[i].isTransformActive() ) {
						mFlyingSouls[i].setVisible(false);
					}
				}
				
				// A piece with animSpeed loops its frames; one with a nonzero frame plays once at
				// 25 fps and stops on frame 0, e.g. with 10 frames, starting at frame 1 takes
				// about 0.36 s.
				if ( kr.id < 100 ) {
					int frc = ((Sprite)mGraphicElementsArray[mKrBegin+kr.id]).getFramesCount();
					
					if ( kr.animSpeed > 0 ) {
						kr.frameIndex += kr.animSpeed * timeQuant;
						if ( kr.frameIndex >= frc) {
							kr.frameIndex -= frc;
						}
					} else
					if ( kr.frameIndex != 0 ) {
						kr.frameIndex += 25 * timeQuant;
						if ( kr.frameIndex >= frc) {
							kr.frameIndex = 0;
						}
					}
					
					// processing deadnies
					if ( kr.mode == KrHolder.EKrMode.DYING ) {
						// When the dying time runs out, a piece with no follow-up bonus is killed;
						// otherwise it fires any bonus it carries or is (overlay, or id 11) and
						// becomes the new bonus instead of dying.
						if ( kr.dyingTime <= 0 ) {
							if ( kr.afterDeathBkr == 0 ) {
								killKr(i);
							} else {
								if ( kr.bonusOverlay != 0 || kr.id == 11 ) {
									processBonusActivation(kr.bonusOverlay != 0 ? kr.id : i, kr.bonusOverlay);
								}
								
								// changing id
								if ( kr.afterDeathBkr != 12 && kr.afterDeathBkr != 13) {
									kr.id = kr.afterDeathBkr;
									kr.bonusOverlay = 0;
								} else {
									kr.bonusOverlay = kr.afterDeathBkr;
								}
								
								kr.mode = KrHolder.EKrMode.NORMAL;
								kr.dyingTime = 0;
								kr.dyingFlags = 0;
								kr.frameIndex = 0;
								kr.afterDeathBkr = 0;
								kr.marked = false;
								kr.locked = false;
								kr.lockInvisible = 0;
							}
						} else {
							kr.dyingTime -= timeQuant;
						}
					}
					
					// Counts down the time a freshly locked piece hides its lock icon.
					if ( kr.lockInvisible > 0 ) {
						kr.lockInvisible -= timeQuant;
					}
				}
			}
		}
		
		processLowLine();
		
		// updating
		if ( mScoreUpdateNeeded ) {
			mScoreText.setIntValue((int) mData.localScore);
		}
		mScoreUpdateNeeded = false;
		
		// freezing procs
		processFreeze();
		
		mNextBonTimer += timeQuant;
		
		// showing bonus explosions
		int j;
		// Counts down the remaining time of each bonus effect.
		for ( j = 0 ; j < 7 ; j++ ) {
			if ( mBonEffShowTime[j] > 0 ) {
				mBonEffShowTime[j] -= timeQuant;
			}
		}
		
		// bigbang
		if ( mData.bbangActive  ) {
			mBbang.processBase(timeQuant);
			
			if ( mBbangTimer > 0 ) {
				mBbangTimer -= timeQuant;
				float bba = (float) Math.sin(mBbangTimer*15.0) * 0.3f + 0.7f;
				mBbang.setColor(bba, 1, 1, 1);
				if ( mBbangTimer <= 0 ) {
					doBigBang(1);
				}
			}
		}
		
		for ( j = 0 ; j < mMosaicSprites.length ; j++ ) {
			mMosaicSprites[j].processBase(timeQuant);
			if (mLockSprites[j].isVisible()) {
				mLockSprites[j].processBase(timeQuant);
			}
		}
		
		// processing death sprite
		if ( mSpecSprites[SP_KRDEATH].isVisible() ) {
			mSpecSprites[SP_KRDEATH].setVisible(
					mSpecSprites[SP_KRDEATH].getCurFrame() != (mSpecSprites[SP_KRDEATH].getFramesCount() - 1));
			mSpecSprites[SP_KRDEATH].process(timeQuant);
		}
		
		processArrows(timeQuant);
		
		// One kill sound per frame, however many pieces died.
		if (mKrWasKilled) {
			playSound(SND_KILL_KR);
		}
		
		if ( mHelpTimer > 0 ) {
			mHelpTimer -= timeQuant;
			if ( mHelpTimer <= 0 ) {
				onHelpHide();
			}
		}
		
		if ( mEndGameTimer > 0 ) {
			mEndGameTimer -= timeQuant;
		}
		
		// The gap between 15 and 30 s keeps the tick loop from flapping, e.g. a +13 s clock bonus
		// at 10 s gives 23 s and the loop keeps playing.
		if ( mData.gameMode == GMODE_NORMAL ) {
			if (mData.freezeTimer <= 0 ) {
				mData.gameTime -= timeQuant;
			}
			
			if (mData.gameTime < 15 && !mTicTacPlaying && mData.freezeTimer <= 0) {
				mTicTacPlaying = true;
				playSound(SND_TICTAC);
			} 
			if ( mData.gameTime > 30 && mTicTacPlaying )  {
				mTicTacPlaying = false;
				Hub.Sound.stopLoopSound();
			}
			
			if ( mData.gameTime <= 0 ) {
				// PROIGRAL!
				startShowGameResult(false, false);
			} 
		}
		
		// processing survival mode
		if ( Hub.Game.getMainData().survMode ) {
			// Survival rules get a flag saying the board is still and nothing died this frame, so
			// new help pages open only when play is quiet.
			processSurvivalMode(allStill && !mKrWasKilled);
		}
		
		// Queued dead pieces are handed back only after all per-cell work, so this frame's indices
		// stay valid while it runs.
		if ( mKilledKrsCount > 0 ) {
			for ( int k = 0 ; k < mKilledKrsCount ; k++ ) {
				kh.addKr(mKilledKrCols[k], mKilledKrObjs[k]);
			}
			mKilledKrsCount = 0;
		}
		
		processRewScores(timeQuant);
	}

	/**
	 * At 300 points the big bang tier rises, to at most 3, with 15 points carried into the next
	 * tier; at tier 3 the points just restart at 0.
	 */
	private void processSurvivalMode(boolean allStill) {
		// priyhod podhodit dlya BigBang
		if ( mData.srvBbangPoints >= SURVIVAL_BBANG_PRICE ) {
			if ( mData.srvBbangType < 3 ) {
				mData.srvBbangType++;
				mData.srvBbangPoints = 15;
				mData.bbangActive = true;
				glogic.setBigBangType(mData.srvBbangType);
				reloadBbangSprite();
			} else {
				mData.srvBbangPoints = 0;
			}
		}
		
		// calculates compensating gametime factor
		mData.srvCompensFactor = (float) Math.pow(0.5, mData.localScore / 7000);
		if ( mData.srvCompensFactor > 0.9f ) mData.srvCompensFactor = 1;
		
		// A new score step opens its help page and unlocks its bonus, but only when the board is
		// still.
		int bonIdx = (int)mData.localScore / SRV_BONUS_OPEN_PERIOD;
		if ( bonIdx > 7 ) bonIdx = 7;
		if ( bonIdx != 0 && mData.srvLastBonusAccess < bonIdx && allStill ) {
			mData.srvLastBonusAccess = bonIdx;
			showSurvModeHelp( bonIdx+1-1 );
			
			glogic.setSurvBonusAccess(mData.srvLastBonusAccess);
			glogic.defineBonus();
		}
		
		// rost poloji kamney
		int newMaxKr = ((int)Math.sqrt(mData.localScore / SRV_KR_ADD_PERIOD)) + 4;
		if ( newMaxKr > 7 ) {
			newMaxKr = 7;
		}
		
		if ( mData.srvMaxKrIndex != newMaxKr ) {
			mData.srvMaxKrIndex = newMaxKr;
			glogic.setMaxKrIndex(mData.srvMaxKrIndex);
		}
	}

	/**
	 * Shows game result dialog (loose or success)
	 * @param win - if true, than games wins
	 * @param restored - if isn't need to be shown as restored (only for not real) 
	 */
	private void startShowGameResult(boolean win, boolean restored) {
		// In survival a win does not end play: it adds 180 s times the factor, capped at 600 s and
		// then at the total time, adds 500 points, and starts a fresh mosaic with new locks. A
		// loss ends the run.
		if ( Hub.Game.getMainData().survMode ) {
			Hub.Sound.stopLoopSound();
			if ( win ) {
				mShineTimer = 3;
				mData.gameTime += 180 * mData.srvCompensFactor;
				if ( mData.gameTime > SRV_MAXGAMETINE ) {
					mData.gameTime = SRV_MAXGAMETINE;
				}
				
				mData.localScore += 500;
				mScoreUpdateNeeded = true;
				
				if ( mData.gameTime > glogic.getTotalGameTime() ) {
					mData.gameTime = glogic.getTotalGameTime();
				}
				
				mData.mosaicCollected = 0;
				glogic.mData.mosaicPiecesLeft = glogic.getMosaicCount();
				
				for ( int i = 0 ; i < mData.placedMosaics.length ; i++  ) {
					mData.placedMosaics[i] = false;
				}
				
				playSound(SND_WIN);
				initMosaicScreen();
				distributeMosaic();
				
				return;
			} else {
				playSound(SND_GAMESTART);
				endGameLevel();
			}
			
			// A survival loss marks end-game after endGameLevel has already reported the score.
			mData.gameMode = GMODE_END_GAME;
		} else { 
			// Normal mode shows the matching banner, and a tap can leave only after 1 s.
			mSpecSprites[SP_WIN].setVisible(win);
			mSpecSprites[SP_LOOSE].setVisible(!win);
			mData.gameMode = GMODE_END_GAME;
			mEndGameTimer = 1.0f;
			mHammerSelected = false;
			mArrowsTimer = 0;
			
			if ( win ) {
				// A restored win is not reported again.
				if ( !restored && !mLevPassed ) {
					mLevPassed = true;
					Hub.Game.mainGameLevelPassed((int) mData.localScore);
				}
				playSound(SND_WIN);
			} else {
				playSound(SND_LOOSE);
			}
			
			Hub.Sound.stopLoopSound();
		}
	}

	/**
	 * The idle timer stops and resets during a freeze. After 13 s it scans from a random cell for
	 * the first nonzero hint in glogic.getRepArray(): bit 1 shows horizontal arrows, bit 2
	 * vertical ones. Resetting the timer hides them.
	 */
	private void processArrows(float timeQuant) {
		if (mData.freezeTimer <= 0) {
			mArrowsTimer += timeQuant;
		} else {
			mArrowsTimer = 0;
		}
		
		if (mArrowsTimer > ARROWS_SHOW_TIME && 
				!mSpecSprites[SP_ARROWS_H].isVisible() && !mSpecSprites[SP_ARROWS_V].isVisible() ) {
			int bias = (int) (Math.random() * 49) % 49;
			int k = 0;
			int j = 0;
			int flags = 0;
			while ( k < 49 && flags == 0 ) {
				j = (bias + k)%49;
				flags = glogic.getRepArray()[j];
				k++;
			}
			
			if ( flags != 0 ) {
				int xp = j%7*44 + GF_BX;
				int yp = j/7*44 + GF_BY;
				
				if ( (flags & 1) != 0 ) {
					mSpecSprites[SP_ARROWS_H].setPos(xp + 21, yp + 12);
					mSpecSprites[SP_ARROWS_H].setVisible(true);
					((SpriteAnimation)mSpecSprites[SP_ARROWS_H]).play(8, 3, 0);
				}
				
				if ( (flags & 2) != 0 ) {
					mSpecSprites[SP_ARROWS_V].setPos(xp + 12, yp + 22);
					mSpecSprites[SP_ARROWS_V].setVisible(true);
					((SpriteAnimation)mSpecSprites[SP_ARROWS_V]).play(8, 3, 0);
				}
			}
		} else 
		if (mArrowsTimer <= ARROWS_SHOW_TIME) {
			mSpecSprites[SP_ARROWS_H].setVisible(false);
			mSpecSprites[SP_ARROWS_V].setVisible(false);
		}
	}
	
	/**
	 * Runs the bonus effect for cell krIdx. ovlBonusIdx 0 means use the cell's own id, otherwise
	 * the overlay id. A cell already marked does nothing for its own id, which stops one bonus
	 * firing twice; an overlay is given an object id in krIdx, so no cell is checked for it.
	 */
	private void processBonusActivation(int krIdx, int ovlBonusIdx) {
		if ( ovlBonusIdx != 0 || kh.gamefield[krIdx] == null || !kh.gamefield[krIdx].marked ) {
				
			// Any bonus counts as activity and restarts the hint countdown.
			mArrowsTimer = 0;
			
			int i;
			int ri = krIdx/7;
			int ci = krIdx%7;
			
			int idx, r1, r2, c1, c2;
			int realBonIdx = ovlBonusIdx;
			if ( ovlBonusIdx == 0 ) {
				realBonIdx = kh.gamefield[krIdx].id;
			}
			
			// 8 clears the row, 9 the column, 10 the 3×3 area, 11 adds 13 s, 12 freezes, 13 kills
			// every piece with one id, and 14 spawns three bonuses.
			switch (realBonIdx) {
				case 8:
					for ( i = 0 ; i < 7 ; i++ ) {
						idx = ri*7 + i;
						if ( kh.gamefield[idx] != null ) {
							// Mosaic pieces in the blast keep their mode, so they are not
							// destroyed.
							if ( kh.gamefield[idx].id < 100 ) {
								kh.gamefield[idx].mode = KrHolder.EKrMode.DYING;
							}
							kh.gamefield[idx].dyingTime = 0.3f;
							kh.gamefield[idx].dyingFlags = 0;
							kh.gamefield[idx].afterDeathBkr = 0;
						}
					}
					
					// Marking the source cell keeps it from firing again when its own death is
					// processed.
					kh.gamefield[krIdx].marked = true;
					mSpecSprites[SP_BKRA_1].setPos(0, ri*44 + GF_BY + 12);
					mSpecSprites[SP_BKRA_1].setVisible(true);
					mBonEffShowTime[0] = 1;
					playSound(SND_BKR_1);
					break;
					
				case 9:
					for ( i = 0 ; i < 7 ; i++ ) {
						idx = i*7 + ci;
						if ( kh.gamefield[idx] != null ) {
							if ( kh.gamefield[idx].id < 100 ) {
								kh.gamefield[idx].mode = KrHolder.EKrMode.DYING;
							}
							kh.gamefield[idx].dyingTime = 0.3f;
							kh.gamefield[idx].dyingFlags = 0;
							kh.gamefield[idx].afterDeathBkr = 0;
						}
					}
					kh.gamefield[krIdx].marked = true;
					mSpecSprites[SP_BKRA_2].setPos(ci*44 + GF_BX + 12, 0);
					mSpecSprites[SP_BKRA_2].setVisible(true);
					mBonEffShowTime[1] = 1;
					playSound(SND_BKR_2);
					break;
					
				case 10:
					// The area is clipped at the edges, e.g. corner cell 0 covers rows 0 to 1 and
					// columns 0 to 1, four cells.
					r1 = Math.max(0, ri - 1); r2 = Math.min(6, ri + 1);
					c1 = Math.max(0, ci - 1); c2 = Math.min(6, ci + 1);
					for ( i = r1 ; i <= r2 ; i++ ) {
						for ( int j = c1 ; j <= c2 ; j++ ) {
							idx = i*7 + j;
							if ( kh.gamefield[idx] != null ) {
								if ( kh.gamefield[idx].id < 100 ) {
									kh.gamefield[idx].mode = KrHolder.EKrMode.DYING;
								}
								kh.gamefield[idx].dyingTime = 0.1f;
								kh.gamefield[idx].dyingFlags = 0;
								kh.gamefield[idx].afterDeathBkr = 0;
							}
						}
					}
					
					kh.gamefield[krIdx].marked = true;
					mSpecSprites[SP_BKRA_3].setPos(ci*44 + GF_BX - 36, ri*44 + GF_BY - 36);
					mSpecSprites[SP_BKRA_3].setVisible(true);
					mBonEffShowTime[2] = (float) 0.3;
					playSound(SND_BKR_3);
					break;
					
				case 11:
					// After time has reached 0 the clock bonus does nothing.
					if ( mData.gameTime <= 0 ) {
						break;
					} else {
						mData.gameTime += 13;
						mSpecSprites[SP_CLOCK].setVisible(true);
						mSpecSprites[SP_CLOCK].setPos(ci*44 + GF_BX + 8, ri*44 + GF_BY + 12);
						mSpecSprites[SP_CLOCK].setColor(1,1,1,1);
						// The clock icon rises 132 px, turns 180 degrees and fades over about 1 s,
						// then is hidden.
						mSpecSprites[SP_CLOCK].setPos(ci*44 + GF_BX + 8, ri*44 + GF_BY -120, 1);
						mSpecSprites[SP_CLOCK].setRot(180, 1);
						mSpecSprites[SP_CLOCK].setColor(0.3f,1,1,1, 1.2f);
						mShineTimer = 3;
						
						Hub.CallManager.addInlineTask(this, new Runnable() {
							@Override
							public void run() {
								mSpecSprites[SP_CLOCK].setVisible(false);
							}
						}, 1.0f);
					}
					break;
					
				case 12:
					// freeze 
					doFreeze(true);
					break;
					
				case 13:
					// Here krIdx holds a piece id, not a cell, because killKr passes the dead
					// piece's id with the overlay.
					int krId = krIdx;
					for ( i = 0 ; i < 49 ; i++ ) {
						if ( kh.gamefield[i] != null ) {
							if ( kh.gamefield[i].id == krId) {
								killKr(i);
							}
						}
					}
					break;
					
				case 14:
					// Step is 12 to 61. Each of three targets is (i*step + krIdx)%49, moved
					// forward to a plain, unlocked piece without an overlay; for i = 0 the target
					// is the source cell itself. The new id is (i+step)%4 + 8, e.g. step 20 gives
					// 8, 9, 10.
					int bonStep = (int) (Math.random() * 50) + 12;
					i = 0;
					while ( i < 3 ) {
						int newInd = (i*bonStep + krIdx) % 49;
						if ( newInd != krIdx ) {
							while (  kh.gamefield[newInd] == null || kh.gamefield[newInd].locked || 
									kh.gamefield[newInd].id > 7 ||
									kh.gamefield[newInd].bonusOverlay != 0 ) {
								
								newInd = ( newInd+1 ) % 49;
							}
						} 
						KrHolder.Kr ckr = kh.gamefield[newInd];
						int bonId = ((i + bonStep ) % 4) + 8;
						if ( bonId < 12 ) {
							ckr.id = bonId;
						} else {
							ckr.bonusOverlay = bonId;
						}
						mDeathAnims[newInd].setVisible(true);
						mDeathAnims[newInd].setCurFrame(0);
						mDeathAnims[newInd].play(22, 1, 1);
						
						kh.setAnalyzeNeeded();
						playSound(SND_BKR_7);
						
						i++;
					}
					break;
			}
		}
	}
	
	/**
	 * Negative entries of analyzedKrs mark matched cells and encode -(bonus*100 + id): -905 means
	 * id 5 with bonus 9 next, -3 means id 3 and no bonus. Each matched cell dies for 0.15 s and
	 * becomes the bonus if there is one; an id-11 piece in the match fires first.
	 */
	private void processLogicResult() {
		for ( int i = 0 ; i < glogic.analyzedKrs.length ; i++ ) {
			int kri = glogic.analyzedKrs[i];
			if ( kri < 0 ) {
				int bkrIdx = 0;
				kri *= -1;
				if ( kri > 100 ) {
					bkrIdx = kri / 100;
					kri %= 100;
				}
				
				if ( kh.gamefield[i].id == 11 ) {
					processBonusActivation(i, 0);
				} 
				
				// Out-of-range values are limited: an id above 14 becomes 1 and a bonus above 14
				// becomes 8.
				if ( kri > 14 ) kri = 1;
				if ( bkrIdx > 14 ) bkrIdx = 8;
				
				kh.gamefield[i].id = kri;
				kh.gamefield[i].mode = KrHolder.EKrMode.DYING;
				kh.gamefield[i].dyingTime = 0.15f;
				kh.gamefield[i].dyingFlags = 0;
				kh.gamefield[i].afterDeathBkr = bkrIdx;
				kh.gamefield[i].dyingFlags |= glogic.analyzedLinks[i];
			}
		}
	}
	
	/**
	 * Mosaic pieces that reach the bottom row (cells 42 to 48) and have settled are collected.
	 * They fly to their slot in 0.5 to 0.6 s, and if time is nearly gone the clock gets twice
	 * that, e.g. 0.3 s left with a 0.55 s trip gives 1.4 s, so the round cannot end before
	 * arrival.
	 */
	private void processLowLine() {
		for ( int i = 42 ; i < 49 ; i++ )  {
			KrHolder.Kr kr = kh.gamefield[i];
			if ( kr != null ) {
				if ( kr.id >= 100 && kr.vbias == 0 ) {
					int xp = i%7*44 + GF_BX;
					int yp = i/7*44 + GF_BY;

					final int pmIdx = kr.id - 100 - 1;
					mMosaicSprites[pmIdx].setPos(xp,yp);
					mMosaicSprites[pmIdx].setVisible(true);
					
					float reachTime = 0.1f * (float) Math.random() + 0.5f;
					if ( mData.gameTime < reachTime ) {
						mData.gameTime += 2 * reachTime;
					}
					
					mMosaicSprites[pmIdx].setPos( mCurrentMosPlaces[pmIdx*2], 
							 					  mCurrentMosPlaces[pmIdx*2+1],
							 					  reachTime, 3
							 					  );
					mData.placedMosaics[pmIdx] = true;
					killKr(i);
					mData.mosaicCollected++;
					glogic.mosaicCollected();
					
					// The arrival handler runs after the flight time, where the win check happens.
					Hub.CallManager.addInlineTask(this, new Runnable() {
						@Override
						public void run() {
							onMosPieceReached(pmIdx);
						}
					}, reachTime);
				}
			}
		}
	}

	/**
	 * Plays the burst at the slot. If the slot was locked, its lock flies to a random plain
	 * unlocked piece and locks it, with the icon hidden for 0.3 s. When every piece is collected
	 * the round is won.
	 */
	protected void onMosPieceReached(int pmIdx) {
		final int pmIdxFin = pmIdx;
		mSpecSprites[SP_KRDEATH].setVisible(true);
		mSpecSprites[SP_KRDEATH].setPos(mMosaicSprites[pmIdx].getX() - 19, mMosaicSprites[pmIdx].getY() - 5);
		mSpecSprites[SP_KRDEATH].setCurFrame(0);
		
		
		((SpriteAnimation)mSpecSprites[SP_KRDEATH]).play(20, 1, 1);
		
		if ( mData.lockedMosaics[pmIdx] ) {
			int randPiece = (int) (Math.random() * 49) % 49;
			while ( kh.gamefield[randPiece] == null || 
					kh.gamefield[randPiece].vbias > 0 || 
					kh.gamefield[randPiece].id > 7 || 
					kh.gamefield[randPiece].locked ||
					kh.gamefield[randPiece].bonusOverlay != 0 ) {
				
				randPiece = ( randPiece+1 ) % 49;
			}
			
			
			int xp = randPiece%7*44 + GF_BX;
			int yp = randPiece/7*44 + GF_BY;
			mLockSprites[pmIdx].setPos(xp, yp, 0.4f, 1);
			kh.gamefield[randPiece].locked = true;
			kh.gamefield[randPiece].lockInvisible = 0.3f;
			
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					mLockSprites[pmIdxFin].setVisible(false);
				}
			}, 0.4f);
		}
		
		playSound(SND_MOSCOLLECT);
		
		if ( mData.mosaicCollected == glogic.getMosaicCount() ) {
			startShowGameResult(true, false);
		}
	}

	
	/**
	 * Ice opacity ramps up over the first second (e.g. 19.5 s left gives 0.5), holds at 1, and
	 * ramps down over the last second; at expiry doFreeze(false) restores the board.
	 */
	public void processFreeze() {
		if ( mData.freezeTimer != 0 ) {
			mFreezeAlpha = 1;
			if ( mData.freezeTimer < 1 ) {
				mFreezeAlpha = mData.freezeTimer; 
			} else if ( mData.freezeTimer > FREEZE_TOTAL_TIME - FREEZE_PROGRESS_TIME ) {
				mFreezeAlpha = FREEZE_TOTAL_TIME - mData.freezeTimer; 
			}
			
			mData.freezeTimer -= Hub.TimeQuantum;
			if ( mData.freezeTimer < 0 ) {
				mData.freezeTimer = 0;
				doFreeze(false);
				mFreezeAlpha = 0;
			}
		}
	}
	
	/**
	 * Pass 0 aims and launches, pass 1 detonates. Radius = 44*(tier+3)/2: 88, 110 or 132 px. The
	 * target is random within ±(198-radius) of x 160 and ±0.6 of that of y 243, e.g. tier 1 gives
	 * x 50 to 270.
	 */
	public void doBigBang(int pass) {
		
		switch (pass) {
			case 0:
				mBbangTimer = 2;
				mBbangRadius = 44 * (glogic.getBigBangType() + 3) * 0.5f; 
				float rR = 198 - mBbangRadius;
				
				mBbangTarget.x = (int) ((Math.random() * 2 - 1) * rR) + 160;
				mBbangTarget.y = (int) ((Math.random() * 2 - 1) * rR * 0.6f) + 243;
				
				mBbang.setPos(mBbangTarget.x - mBbang.getWidth()/2, 
							 mBbangTarget.y - mBbang.getHeight()/2,
							 mBbangTimer*0.9f, 3
							 );
				
				break;
			case 1:
				mBbangTimer = 0;
				for ( int i = 0 ; i < 49 ; i++ ) {
					float dst = calcDistanceToBbang(i);
					// Mosaic pieces inside the radius survive.
					if ( dst <= mBbangRadius ) {
						if ( kh.gamefield[i] != null ) {
							if ( kh.gamefield[i].id < 100 ) {
								killKr(i);
							}
						}
					}
				}

				mSpecSprites[SP_BKRA_3].setPos(mBbangTarget.x - mSpecSprites[SP_BKRA_3].getWidth()/2, 
						 					   mBbangTarget.y - mSpecSprites[SP_BKRA_3].getHeight()/2);
				mSpecSprites[SP_BKRA_3].setVisible(true);
				mBonEffShowTime[2] = (float) 0.3;
				mBbang.setVisible( false);
				mData.bbangActive = false;
				
				playSound(SND_BIGBANG);
				
				break;
		}
		
		// Survival clears the tier and points on both passes.
		if ( Hub.Game.getMainData().survMode ) {
			mData.srvBbangPoints = 0;
			mData.srvBbangType = 0;
			glogic.setBigBangType(mData.srvBbangType);

		}
		

	}
	
	/**
	 * Measures from the centre of cell i, at ((col+0.5)*44+6, (row+0.5)*44+23).
	 */
	private float calcDistanceToBbang(int krIndex) {
		float xd = ((krIndex%7) + 0.5f)*44 + GF_BX - mBbangTarget.x;
		float yd = ((krIndex/7) + 0.5f)*44 + GF_BY - mBbangTarget.y;
		return (float) Math.sqrt((double)(xd*xd) + yd*yd);
	}
	
	/**
	 * Fires the dying piece's own bonus if it has not fired yet, and stops a running swap when a
	 * swapping cell lies above in the same column. Pieces above drop one cell with vbias raised so
	 * they fall visibly, and the top cell is emptied. The dead piece is queued for refill, and an
	 * overlay bonus fires last with the dead piece's id.
	 */
	private void killKr(int krIndex) {
		if ( mSelectedKr == krIndex ) {
			mSelectedKr = -1;
		}
		mKrWasKilled = true;
		mArrowsTimer = 0;
		int i;
		int ri = krIndex/7;
		int ci = krIndex%7;
		
		int deadId = kh.gamefield[krIndex].id;  
		KrHolder.Kr deadKr = kh.gamefield[krIndex];
		int ovlBonus = deadKr.bonusOverlay;
		
		if ( deadKr.id >= 8 && deadKr.id <= 14 && !deadKr.marked ) {
			processBonusActivation(krIndex, 0);
		}
		
		if (kh.isKrExchangingMode() ) { 
			if (
					(kh.mExcKrIdx1%7 == ci) && (kh.mExcKrIdx1/7 < ri) ||
					(kh.mExcKrIdx2%7 == ci) && (kh.mExcKrIdx2/7 < ri) 
			) {
				kh.finishExchanging();
			}
		}
		// E.g. killing cell 16 (row 2, column 2) moves cell 9 to 16 and cell 2 to 9, then empties
		// cell 2.
		if ( ri > 0 ) {
			for ( i = 1 ; i <= ri ; i++ ) {
				KrHolder.Kr wKr = kh.gamefield[krIndex - i*7];
				if ( wKr != null ) {
					wKr.vbias -= KrHolder.KR_HEIGHT;
					wKr.animTime = 0;
				};
				
				kh.gamefield[krIndex - (i-1)*7] = wKr;
			}
			
		}
		
		kh.gamefield[ci] = null;
		
		// Holds up to 100 kills per frame until process drains the queue.
		mKilledKrCols[mKilledKrsCount] = ci;
		mKilledKrObjs[mKilledKrsCount] = deadKr;
		mKilledKrsCount++;
		
		// Only basic ids 1 to 7 score a point and send a soul that flies to the score text in 0.8
		// to 1.2 s.
		if (deadId >=1 && deadId <= 7 ) {
			addScores(1);
			mDeathAnims[krIndex].setVisible(true);
			mDeathAnims[krIndex].setCurFrame(0);
			mDeathAnims[krIndex].play(22, 1, 1);
			
			mFlyingSouls[krIndex].setVisible(true);
			mFlyingSouls[krIndex].setCurFrame(0);
			
			int px = ci * 44 + GF_BX; 
			int py = ri * 44 + GF_BY; 
			
			mFlyingSouls[krIndex].setPos( px, py );
			mFlyingSouls[krIndex].setPos((int) mScoreText.getX(), 
										(int) mScoreText.getY(), 
										0.8f + (float) Math.random() * 0.4f, 2);
			mFlyingSouls[krIndex].play(25, 1, 100);
			
		}
		
		mScoreUpdateNeeded = true;
		
		if ( ovlBonus != 0 ) {
			// the dead kr's id is passed; bonus 13 kills all krs with that id
			processBonusActivation(deadId, ovlBonus);
		}
	}
	
	/**
	 * Besides the score, points feed reward density, hammer charge (when the level has one) and,
	 * in survival, big bang points and time: 0.7 × points × factor, added only while below the
	 * total time and capped at 600 s.
	 */
	private void addScores(float scoresInc) {
		mData.localScore += scoresInc;
		mScoreDensity += scoresInc;
		
		if ( glogic.getHammerPointsMax() != 0) {
			mData.hammerPoints += scoresInc;
		}
		
		if ( Hub.Game.getMainData().survMode ) {
			// calculates time
			if (mData.gameTime < glogic.getTotalGameTime() ) {
				mData.gameTime += 0.7f * scoresInc * mData.srvCompensFactor;
				if ( mData.gameTime > SRV_MAXGAMETINE ) {
					mData.gameTime = SRV_MAXGAMETINE;
				}
			} 
			mData.srvBbangPoints += scoresInc;
		}
		
		mScoreUpdateNeeded = true;
	}
	
	/**
	 * Density rises by this frame's points and triggers a stage when it crosses 4, 9 or 14.
	 * Crossing 14 resets the level to 0; when one frame crosses both 4 and 9, the last check
	 * leaves stage 1. With no new points the decay speeds up by 2 per second, scaled by
	 * 11.2/kinds, e.g. 1.6 for 7 kinds.
	 */
	private void processRewScores(float dt) {
		float oldDensLev = mRewDensityLevel;
		
		mRewDensityLevel += mScoreDensity;
		
		if ( mScoreDensity > 0 ) {
			mRewFallSpeedFct = 0;
		}
		mScoreDensity = 0;
		
		int dStg = 0;
		if ( mRewDensityLevel >= REWPTS_CONGR && oldDensLev < REWPTS_CONGR ) {
			dStg = 3;
			mRewDensityLevel = 0;
		} 
		
		if ( mRewDensityLevel >= REWPTS_EXC && oldDensLev < REWPTS_EXC ) {
			dStg = 2;
		}
		
		if ( mRewDensityLevel >= REWPTS_GOOD && oldDensLev < REWPTS_GOOD ) {
			dStg = 1;
		}
		
		// The same stage is not shown again while its previous banner time is still running.
		if ( dStg > 0 && ( mRewLastIdx != dStg || !( mRewRemTime > 0 ) ) ) {
			mScoreDensStage = dStg;
			mRewLastIdx = dStg;
			mRewRemTime = REWARD_SHOW_TIME+0.3f;
		} else {
			mRewRemTime -= dt;
			mRewFallSpeedFct += 2.0f * dt;
			mRewDensityLevel -= mRewFallSpeedFct * dt * (REWDENS_FALLSPEED*4 / glogic.getMaxKrIndex());
		}
		
		if ( mRewDensityLevel < 0 ) {
			mRewDensityLevel = 0;
		}
	}

	/**
	 * Freezing switches background element 0 to frame 1 and stops the tick loop. Unfreezing
	 * finishes any pending swap and asks for a new analysis, since no matches were searched while
	 * frozen.
	 */
	private void doFreeze(boolean toFreeze) {
		for ( int i = SP_ICE_1 ; i <= SP_ICE_4 ; i++ ) {
			mSpecSprites[i].setVisible(toFreeze);
		}
		
		if ( toFreeze ) {
			((Sprite)mGraphicElementsArray[0]).setCurFrame(1);
			mData.freezeTimer = FREEZE_TOTAL_TIME;
		} else {
			((Sprite)mGraphicElementsArray[0]).setCurFrame(0);
			mData.freezeTimer = 0;
			
			kh.finishExchanging();
			kh.setAnalyzeNeeded();
		}
		
		if ( toFreeze ) {
			mTicTacPlaying = false;
			Hub.Sound.stopLoopSound();
		}
	}
	
	private void playSound(int sndId) {
		switch (sndId) {
			case SND_KILL_KR: 
				// Adds a random 0 to 6 and maps into 1 to 3, giving a resource offset of 0 to 2
				// from cg_kill1.
				mSndCnt1 = mSndCnt1 + (int) (Math.random() * 7);
				mSndCnt1 = (mSndCnt1%3) + 1;
				Hub.Sound.playSound( R.raw.cg_kill1 + (mSndCnt1-1) );
				break;
				
			case SND_BKR_1: Hub.Sound.playSound(R.raw.cg_bkr1); break;
			case SND_BKR_2: Hub.Sound.playSound(R.raw.cg_bkr2); break;
			case SND_BKR_3: Hub.Sound.playSound(R.raw.cg_bkr3); break;
			case SND_BKR_7: Hub.Sound.playSound(R.raw.cg_bkr7); break;
			case SND_SELECT: 
				// Alternates between the first two ding resources.
				mSndCnt2 = mSndCnt2%2 + 1;
				Hub.Sound.playSound( R.raw.cg_ding1 + (mSndCnt2-1) );
				break;
				
			case SND_HAMMER: Hub.Sound.playSound(R.raw.cg_hammer); break;
			case SND_MOSCOLLECT: Hub.Sound.playSound(R.raw.cg_mos_collect); break;
			case SND_BIGBANG: Hub.Sound.playSound(R.raw.cg_bkr3); break;
			case SND_WIN: Hub.Sound.playSound(R.raw.s_win); break;
			case SND_LOOSE: Hub.Sound.playSound(R.raw.s_loose); break;
			case SND_TICTAC: Hub.Sound.startLoopSound(R.raw.cg_timer); break;
			case SND_GAMESTART: Hub.Sound.playSound(R.raw.otb_gamestart); break;
			case SND_HAMMERTAKE: Hub.Sound.playSound(R.raw.menu_btn); break;
		}
	}
	
	@Override
	public void saveData(ObjectOutputStream saveStream) {
		// Writes SaveData as one object; a failure is printed and the save skipped.
		if ( saveStream != null ) {
			try {
				saveStream.writeObject( mData );
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	@Override
	public void loadData(ObjectInputStream loadStream) {
		if ( loadStream != null ) {
			try {
				// Replaces the whole state; the restore flag is set only if reading succeeds.
				mData = (SaveData) loadStream.readObject();
				mDataWasRestored = true;
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	public void openAfterResume() {
		
	}
	
	/**
	 * Holds kr sprites and some special sprites between done and the next init, which releases
	 * them at its end.
	 */
	GraphicElement[] mNonDead = null;
	@Override
	public void done() {
		// Collects the kr sprites for ids 1 to 14 (elements 38 to 51) and four special sprites,
		// then releases elements 0 to 37, the mosaic sprites and the big bang, empties the element
		// lists and cancels this object's pending tasks.
		mNonDead = new Sprite[18];
		int m = mKrBegin + 1;
		
		int n;
		for ( n = 0 ; n < 14 ; n++ ) {
			mNonDead[n] = (Sprite) mGraphicElementsArray[n+m];
		}
		
		mNonDead[n+0] = mSpecSprites[SP_DLINE_H]; // 4
		mNonDead[n+1] = mSpecSprites[SP_DLINE_V]; // 5
		mNonDead[n+2] = mSpecSprites[SP_KRDEATH]; // 6
		mNonDead[n+3] = mSpecSprites[SP_NEXTBONUS]; // 7
		
		 
		for ( n = 0 ; n < m ; n++ ) {
			mGraphicElementsArray[n].done();
		}
		
		for ( int i = 0 ; i < mMosaicSprites.length ; i++ ) {
			mMosaicSprites[i].done();
		}
		
		if ( mBbang != null ) {
			mBbang.done();
		}
		
		mGraphicElements.clear();
		mGraphicElementsArray = new GraphicElement[0];
		Hub.CallManager.killAllObjectTasks(this);
		mContLoaded = false;
	}
	
	@Override
	public void init() {
		// Order matters: GameLogic, then a KrHolder on the saved board array, then the cross
		// links, survival settings, sprites and text, all before any round starts.
		glogic = new GameLogic();
		glogic.Initialize();
		glogic.setSurvmode(Hub.Game.getMainData().survMode);
		kh = new KrHolder();
		kh.setGamefield(mData.gamefield);
		glogic.setKrHolder(kh);
		kh.setGlogic(glogic);
		
		initSurvival();
		
		initSpecialSprites();
		initText();
		
		// Restore: resume the round without resetting it, reapply the saved logic data, then
		// rebuild the mosaic and reshow placed pieces and the locks still pending.
		if ( mDataWasRestored ) {
			startGameLevel(false);
			if ( mData.logicData != null ) {
				glogic.setData(mData.logicData);
			}
			initMosaicScreen();
			for ( int i = 0 ; i < glogic.getMosaicCount() ; i++ ) {
				mMosaicSprites[i].setVisible(mData.placedMosaics[i]);
				mMosaicSprites[i].setPos(mCurrentMosPlaces[i*2], mCurrentMosPlaces[i*2+1]);
				mLockSprites[i].setVisible(mData.lockedMosaics[i] && !mData.placedMosaics[i]);
				mLockSprites[i].setPos(mCurrentMosPlaces[i*2] + 11+1, mCurrentMosPlaces[i*2+1] + 11);
			}
			
			switch (mData.gameMode) {
				// A round saved at end-game is closed right away with the screen hidden; a saved
				// tutorial is rebuilt.
				case GMODE_END_GAME: 
					mToHideScreen = true;
					mGameEnded = false;
					endGameLevel();
					break;
					
				case GMODE_SHOW_HELP: 
					initHelpPics();
					break;
			}
			
			mDataWasRestored = false;
		} else { 
			// A new game keeps GameLogic's data object in SaveData so later saves capture it.
			mData.logicData = glogic.getData();
			kh.initialize();
			startGameLevel(true);
		}
		
		// Sprites left over from the previous done are released now.
		if ( mNonDead != null ) {
			for ( int i = 0 ; i < mNonDead.length ; i++ ) {
				mNonDead[i].done();
				mNonDead[i] = null;
			}
			mNonDead = null;
		}
	}
	
	private void onHideSurvModeHelp() {
		// Taps are ignored until the 0.8 s guard expires.
		if ( mSurvHelpTimer > 0 ) return;
		
		// Survival help pages run SURV_MAIN, SURV_HELP1, SURV_HELP2 in that order; each tap is
		// ignored until the 0.8 s guard expires.
		switch (mData.srvHelpPageIdx) {
			case HelpLevel.SURV_MAIN: 
				mData.srvHelpPageIdx = HelpLevel.SURV_HELP1;
				mHelpLevel.setPageNo(HelpLevel.SURV_HELP1);
				return;
				
			case HelpLevel.SURV_HELP1:
				mData.srvHelpPageIdx = HelpLevel.SURV_HELP2;
				mHelpLevel.setPageNo(HelpLevel.SURV_HELP2);
				return;
				
			case HelpLevel.SURV_HELP2: 
				mData.srvHelpPageIdx = HelpLevel.NONE;
				mHelpLevel.done();
				playSound(SND_GAMESTART);
				break;
		}
			
		// Pages other than the intro sequence, such as bonus pages, also reach here; closing
		// cancels all pending calls, releases the help level and returns to normal play.
		Hub.CallManager.killAll();
		mHelpLevel.done();
		mData.gameMode = GMODE_NORMAL;
		Hub.CallManager.killAllObjectTasks(mHelpLevel);
	}
}
