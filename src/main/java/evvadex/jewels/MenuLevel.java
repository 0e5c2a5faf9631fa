/*
 * Main menu level of the game: it builds blink sprites, score texts and profile fields after
 * content load, switches between the main, profile, scores and credits pages, and reacts to button
 * presses and query-box answers. Page switches go through changeToMode, which renders the current
 * page into the full-screen "screen_bmp" sprite, spins it away, swaps pages with setPageNo and the
 * page's init, then renders and spins the new page back in. draw reads draw_vscr and
 * redraw_content to choose between painting elements live and showing that snapshot. Nearly all
 * animation is queued as delayed tasks via Hub.CallManager.addInlineTask. The page number lives in
 * a serializable SaveData restored by loadData and replayed by init/openAfterResume.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.GuiButton;
import evvadex.enginea.R;
import evvadex.enginea.Sprite;
import evvadex.enginea.Text;
import evvadex.enginea.Utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MenuLevel extends BaseGameLevel {
	/**
	 * Set only by setStarsVisibility; process animates the blink sprites only while this is true.
	 */
	private boolean mVisib = false;
	/**
	 * Persisted page state; it starts at NONE, so the first init shows the main page through the
	 * delayed, snapshot-free path in showMainPage.
	 */
	private SaveData mData = new SaveData();

	/**
	 * Names of the animated main-page buttons, filled by showMainPageInternal in the same call
	 * that sets the page to MAIN; hideMainPage only reads it when the page is MAIN.
	 */
	private String [] active_buttons = null;
	
	/**
	 * 1-based slot (1..7) parsed from the clicked element's name, or 0 for an unexpected digit; it
	 * survives until the query answer arrives, where 1 is subtracted to get the 0-based index
	 * given to Hub.Game.
	 */
	private int num_profile = 0;
	
	/**
	 * Page ids stored in SaveData.page and switched on by setPageNo and openAfterResume.
	 */
	private final static int NONE = 0;
	private final static int MAIN = 1;
	private final static int PROFILE = 2;
	private final static int SCORES = 3;
	private final static int CREDITS = 4;
	
	/**
	 * Result codes handed to the query and message boxes; they come back as msg.val1 of a
	 * QUERY_RESULT message, so every code must stay distinct.
	 */
	private final static int EXIT_YES = 1;
	private final static int EXIT_NO = 2;

	private final static int DELETE_YES = 3;
	private final static int DELETE_NO = 4;
	
	private final static int PLAY_YES = 5;
	private final static int PLAY_NO = 6;

	private final static int NEW_YES = 7;
	private final static int NEW_NO = 8;
	
	private final static int NEW_ALREADY_EXISTS_OK = 9;

	private final static int USE_FIRST_SLOT_YES = 10;
	private final static int USE_FIRST_SLOT_NO = 11;

	private final static int NEW_YES_PLAY = 12;
	
	/**
	 * With draw_vscr true, draw blacks the screen and shows mScreen; redraw_content decides
	 * whether elements are also repainted into it. True/false therefore shows a frozen snapshot,
	 * and false draws elements straight to the screen.
	 */
	private boolean draw_vscr = false;
	private boolean redraw_content = true;
	/**
	 * 320x480 ARGB sprite named "screen_bmp", created in afterContLoad; draw never paints it into
	 * itself because it skips this element.
	 */
	private Sprite mScreen = null;
	/**
	 * Reused canvas, retargeted to mScreen's bitmap on every snapshot frame.
	 */
	private Canvas canv = new Canvas();
	
	/**
	 * Positions of the small "blinkN" sprites; process reaches them by element index, so order and
	 * count here fix which element each index addresses.
	 */
	private static final Point BLINK_COORDS[] = {
		new Point(167,14),
		new Point(123,18),
		new Point(102,37),

		new Point(216,15),
		new Point(198, 14),
		new Point(199, 38),

		
		new Point(143, 16),
		new Point(53, 14),
		new Point(52, 34),
		
		new Point(74, 25),
		new Point(96, 23),
		new Point(125, 33),
		
		new Point(237, 19),
		new Point(220, 33),
		new Point(186, 25),
		new Point(169, 39),
	};

	/**
	 * Positions of the "blink_bigN" sprites; a few x values are negative, so those sprites sit
	 * partly off the left edge.
	 */
	private static final Point BLINK_COORDS_BIG[] = {
		new Point(47, 428),
		new Point(21, 412),
		new Point(-1, 400),
		new Point(39, 410),
		
		new Point(99, 461),
		new Point(8, 444),
		new Point(-2, 453),
		new Point(19, 432),
		new Point(25, 458),

		new Point(112, 443),
		new Point(95, 429),
		new Point(64, 459),
		new Point(81, 454),
		new Point(65, 420),

		new Point(16, 338),
		new Point(-1, 323),
		new Point(0, 374),
		new Point(6, 410),
		new Point(12, 377),
		new Point(23, 354),
		new Point(27, 387),

	};

	/**
	 * Only the current page is persisted; the fixed serialVersionUID keeps already saved streams
	 * readable by loadData.
	 */
	private static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public int page = 0;
	}

	/**
	 * Timeline: the transition starts at 1 and swaps pages at 1.6, the snapshot settles at 2.0,
	 * and at 2 the GUI is re-enabled and the zeroed back button is animated back to colour
	 * (1,0,0,0).
	 */
	public void showCreditsPage()
	{
		setAllGuiEnabled(false);
		getElement("but_main_menu").setColor(0, 0, 0, 0);
		hideMainPage();
		changeToMode(CREDITS, new Runnable() {
			@Override
			public void run() {
				initCreditsMenu();
			}
		},  1);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
				getElement("but_main_menu").setColor(1, 0, 0, 0, 1, 2);
			}}, 2);
	}
	
	private void initCreditsMenu() 
	{
		// Snap the credits text below the 480-pixel screen first so the slide always starts from
		// the same place, whatever its last position.
		getElement("text_credits").setPos(42, 480);
		getElement("text_credits").setPos(42, 120,1, 2);
		Hub.Sound.playSound(R.raw.menu_roll);
		// At 0.8 the text squashes to 0.9 vertically, then at 1.0 moves down to y 160 and returns
		// to full scale, giving a settle after the upward slide to 120.
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				getElement("text_credits").setScale(1.0f, 0.9f,0.2f, 2);
			}}, 0.8f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				getElement("text_credits").setPos(42, 160,0.3f, 3);
				getElement("text_credits").setScale(1.0f, 1.0f,0.3f, 2);
			}}, 1.0f);
	}
	
	/**
	 * Hiding takes effect at once; showing only lets process switch sprites on in later frames.
	 * Only the small blink sprites are hidden here.
	 */
	public void setStarsVisibility(boolean v)
	{
		mVisib = v;
		if (!v)
		{
			for (int i = 0; i < BLINK_COORDS.length; i++)
			{
				getElement("blink" + i).setVisible(false);
			}
		}	
	}
	
	public void hideCreditsPage()
	{
	}
	
	/**
	 * Same timeline as the credits page; the campaign table is shown first.
	 */
	public void showScoresPage()
	{
		setAllGuiEnabled(false);
		hideMainPage();
		changeToMode(SCORES, new Runnable() {
			@Override
			public void run() {
				initScoresMenu(true);
			}
		},  1);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
			}}, 2);
	}
	
	public void hideScoresPage()
	{
	}
	
	/**
	 * The loop bound comes from scoresTable but it also indexes scoresTableSurvival and the
	 * score_name1.. texts, which afterContLoad creates only for 1..7; so both tables need at least
	 * that many rows and scoresTable no more than 7.
	 */
	public void initScoresItems(boolean camp) 
	{
		for (int i = 1; i <= Hub.Game.getMainData().scoresTable.length; i++)
		{
			if (camp)
			{
				((Text)getElement("score_name" + i)).setText(Hub.Game.getMainData().scoresTable[i-1].name);
				((Text)getElement("score_value" + i)).setText("" + Hub.Game.getMainData().scoresTable[i-1].val);
			} else {
				((Text)getElement("score_name" + i)).setText(Hub.Game.getMainData().scoresTableSurvival[i-1].name);
				((Text)getElement("score_value" + i)).setText("" + Hub.Game.getMainData().scoresTableSurvival[i-1].val);
			}
		}
	}	
	
	public void initScoresMenu(final boolean camp) 
	{
		initScoresItems(camp);
		// Rows start off-screen (names at x -320, values at x 360) and slide in 0.1 apart; row i
		// ends at y 122+(i-1)*34, e.g. row 3 at 190.
		for (int i = 1; i <= Hub.Game.getMainData().scoresTable.length; i++)
		{
			getElement("score_name" + i).setPos(-320, 100 + (i-1) * 34);
			getElement("score_value" + i).setPos(360, 100 + (i-1) * 34);
			final int n = i;
			Hub.CallManager.addInlineTask(this,  new Runnable() {
				@Override
				public void run() {
					Hub.Sound.playSound(R.raw.menu_short_fly);
					getElement("score_name" + n).setPos(15, 122 + (n-1) * 34, 0.5f, 3);
					getElement("score_value" + n).setPos(268, 122 + (n-1) * 34, 0.5f, 2);
				}}, 0.1f * i);
		}
		// The toggle button shown is the one for the other table, so but_camp appears while the
		// survival table is on screen.
		if (!camp)
		{
			getElement("but_camp").setVisible(true);
			getElement("but_surv").setVisible(false);	
			getElement("scores_camp").setVisible(false);
			getElement("scores_surv").setVisible(true);
		} else {
			getElement("but_camp").setVisible(false);
			getElement("but_surv").setVisible(true);	
			getElement("scores_camp").setVisible(true);
			getElement("scores_surv").setVisible(false);
		}
		
		// Buttons are zeroed first so the 0.5-long colour animation always starts from the same
		// state.
		getElement("but_main_menu").setColor(0, 0, 0, 0);
		getElement("but_camp").setColor(0, 0, 0, 0);
		getElement("but_surv").setColor(0, 0, 0, 0);
		
		getElement("but_main_menu").setColor(1, 0, 0, 0, 0.5f, 2);
		getElement("but_camp").setColor(1, 0, 0, 0, 0.5f, 2);
		getElement("but_surv").setColor(1, 0, 0, 0, 0.5f, 2);
	}	
	
	/**
	 * The GUI stays disabled here; initProfileMenu re-enables it 1.3 after it runs.
	 */
	public void showProfilesPage()
	{
		setAllGuiEnabled(false);
		hideMainPage();
		changeToMode(PROFILE, new Runnable() {
			@Override
			public void run() {
				initProfileMenu();
			}}, 1);
	}
	
	/**
	 * Each slot shows either its name field plus delete button (non-empty name whose data
	 * inspectProfileData can read) or the "empty" field. Suffix order matters: level 0 gives "/-"
	 * even with 8 crystals, then 8+ crystals "/all", level 23+ "/22+", else the level, e.g. level
	 * 5 gives "Name/5".
	 */
	private void initProfileItems()
	{
		for (int i = 1; i <= 7; i++)
		{
			getElement("text_field" + i).setVisible(false);
			getElement("but_del" + i).setVisible(false);
			getElement("empty_field" + i).setVisible(false);
			
			MainGame.SaveDataProfile profile = new MainGame.SaveDataProfile();
			
			// after a survival game the highlighted profile is the one from the last survival slot
			String cur_profile = Hub.Game.getMainData().currentProfile;
			if (cur_profile.equals(MainGame.SURVIVER_PROFILE_NAME) && Hub.Game.getMainData().last_survival_score != 0
				&& Hub.Game.getMainData().last_survival_score <= 7)
			{
				// last_survival_score is used as a 1-based slot number, hence the 1..7 range check
				// just above.
				cur_profile = Hub.Game.getMainData().profiles[Hub.Game.getMainData().last_survival_score - 1];
			}
			
			if (Hub.Game.getMainData().profiles[i-1].length() > 0 && Hub.Game.inspectProfileData(Hub.Game.getMainData().profiles[i-1], profile))
			{
				getElement("text_field" + i).setVisible(true);
				String text = Hub.Game.getMainData().profiles[i-1];
			
				if (profile.level == 0)
					text += "/-"; 
				else if (profile.crystals >= 8)
					text += "/all"; 
				else if (profile.level >= 23)
					text += "/22+"; 
				else
					text += "/" + profile.level;
				
				((GuiButton)getElement("text_field" + i)).setText(text);
				if (Hub.Game.getMainData().profiles[i-1].equals(cur_profile))
					((GuiButton)getElement("text_field" + i)).setTypeColor(Color.rgb(178, 1, 1));
				else 
					((GuiButton)getElement("text_field" + i)).setTypeColor(Color.rgb(0, 0, 0));
				getElement("but_del" + i).setVisible(true);
			} else {
				getElement("empty_field" + i).setVisible(true);
				((GuiButton)getElement("empty_field" + i)).setText("empty");
			}
		}
	}
	
	@Override
	public void afterContLoad() {
		// Added before the blink sprites, so their element indices follow it.
		mScreen = new Sprite("screen_bmp",320, 480,Bitmap.Config.ARGB_8888);
		addElement(mScreen);
		
		{
			float z = getElement("main_small").getZOrder();
			// process looks these up by index i+2 and i+2+BLINK_COORDS.length, so the order of
			// these addElement calls must match that arithmetic.
			for (int i = 0; i < BLINK_COORDS.length; i++)
			{
				Sprite sp = new Sprite("blink" + i,"img/final/blink01.png");
				// SCREEN blending only lightens what is below, so the blink image adds a glint
				// without darkening the background.
				sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
				sp.setPos(BLINK_COORDS[i].x, BLINK_COORDS[i].y);
				sp.setVisible(false);
				// Z values sit just above main_small so the blinks draw over it; big blinks get an
				// extra 0.001.
				sp.setZOrder(0.0001f*(i+1) + z);
				addElement(sp);
			}
			for (int i = 0; i < BLINK_COORDS_BIG.length; i++)
			{
				Sprite sp = new Sprite("blink_big" + i,"img/final/blink01.png");
				sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
				sp.setPos(BLINK_COORDS_BIG[i].x, BLINK_COORDS_BIG[i].y);
				sp.setVisible(false);
				sp.setZOrder(0.0001f*(i+1) + z + 0.001f);
				addElement(sp);
			}

			for (int i = 1; i <= 7; i++)
			{
				// Seven score rows, matching the score_name/score_value indices that
				// initScoresItems and initScoresMenu use.
				Text txt = new Text("score_value" + i, "empty");
				txt.setFontFromAsset("fonts/POORICH.TTF");
				txt.setFontSize(30);
				// Each name text gets z 0.0005 above its value text of the same row.
				txt.setZOrder((i+1) * 0.001f + z + 0.01f);
				txt.getPaint().setTextAlign(Paint.Align.CENTER);
				addElement(txt);
				
				Text txt1 = new Text("score_name" + i, "empty");
				txt1.setFontFromAsset("fonts/POORICH.TTF");
				txt1.setFontSize(30);
				txt1.setZOrder((i+1) * 0.001f + z + 0.0005f + 0.01f);
				addElement(txt1);
				
				getElement("score_name" + i).setColor(1, 1, 0.9843137f, 0.81960785f);
				getElement("score_value" + i).setColor(1, 1, 0.9843137f, 0.81960785f);
				
				getElement("score_name" + i).getPaint().setSubpixelText(true);
				getElement("score_name" + i).getPaint().setAntiAlias(true);
				getElement("score_name" + i).getPaint().setDither(true);
				getElement("score_value" + i).getPaint().setSubpixelText(true);
				getElement("score_value" + i).getPaint().setAntiAlias(true);
				getElement("score_value" + i).getPaint().setDither(true);
			}
		}
		
		for (int i = 1; i <= 7; i++)
		{
			((GuiButton)getElement("text_field" + i)).setTextSize(28);
			((GuiButton)getElement("text_field" + i)).setOffset(17, 33);
			((GuiButton)getElement("empty_field" + i)).setTextSize(28);
			((GuiButton)getElement("empty_field" + i)).setOffset(17, 33);
		}

	}
	
	/**
	 * Rows are reset to x -320 and 47 apart (row 1 at y 95, row 7 at 377); initProfileItems must
	 * run before the animation loop because the loop chooses empty versus filled rows by their
	 * visibility.
	 */
	private void initProfileMenu() 
	{
		for (int i = 1; i <= 7; i++)
		{
			getElement("text_field" + i).setPos(-320, 95 + (i-1) * 47);
			getElement("but_del" + i).setPos(-50, 95 + (i-1) * 47 + 8);
			getElement("empty_field" + i).setPos(-320, 95 + (i-1) * 47 );
		}

		initProfileItems();
		
		for (int i = 1; i <= 7; i++)
		{
			final int n = i;
			if (getElement("empty_field" + i).isVisible())
			{
				// Row n overshoots to x 109 at 0.1n+0.3, then settles at x 9 0.3 later; row 7
				// finishes its second move at 1.3, when the GUI is re-enabled.
				Hub.CallManager.addInlineTask(this,  new Runnable() {
							@Override
							public void run() {
								Hub.Sound.playSound(R.raw.menu_short_fly);
								getElement("empty_field" + n).setPos(109, 95 + (n-1) * 47, 0.3f, 2);
							}}, 0.1f * n + 0.3f);
				Hub.CallManager.addInlineTask(this,  new Runnable() {
							@Override
							public void run() {
								getElement("empty_field" + n).setPos(9, 95 + (n-1) * 47, 0.3f, 3);
							}}, 0.1f * n + 0.3f + 0.3f);
			} else {
				Hub.CallManager.addInlineTask(this,  new Runnable() {
							@Override
							public void run() {
								Hub.Sound.playSound(R.raw.menu_short_fly);
								getElement("text_field" + n).setPos(109, 95 + (n-1) * 47, 0.3f, 2);
								getElement("but_del" + n).setPos(379, 95 + (n-1) * 47 + 8, 0.3f, 2);
							}}, 0.1f * n + 0.3f);
				Hub.CallManager.addInlineTask(this,  new Runnable() {
							@Override
							public void run() {
								getElement("text_field" + n).setPos(9, 95 + (n-1) * 47, 0.3f, 3);
								getElement("but_del" + n).setPos(279, 95 + (n-1) * 47 + 8, 0.3f, 3);
							}}, 0.1f * n + 0.3f + 0.3f);
			}
		}
		
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				setAllGuiEnabled(true);
			}}, 1.3f);
	}
	
	/**
	 * n is 0-based; the whole profile list is rebuilt and re-animated, which also re-enables the
	 * GUI at its end.
	 */
	private void deleteProfile(int n)
	{
        Log.v(Hub.LOGTAG, "Profile " + n + " about to be deleted!");
        Hub.Game.deleteProfile(n);
        initProfileMenu();
	}
	
	private void playProfile(int n)
	{
        Log.v(Hub.LOGTAG, "Profile " + n + " about to be played!");
        Hub.Game.playProfile(n);
	}
	
	/**
	 * Returns true only if Hub.Game.createProfile accepted the name; every refusal disables the
	 * GUI and opens a message box whose NEW_ALREADY_EXISTS_OK answer re-enables it.
	 */
	private boolean addProfile(int n, String name)
	{
		boolean ok = false;
        Log.v(Hub.LOGTAG, "Profile " + n + " about to be created!");
        
        // names reserved for internal profiles
        if (name.equals("main") || name.equals(MainGame.SURVIVER_PROFILE_NAME))
        {
        	setAllGuiEnabled(false);
			Utils.launchMessageBox("Sorry, you can not use this name!", NEW_ALREADY_EXISTS_OK);
			ok = false; 
        } else {
	        if (Hub.Game.createProfile(n, name))
	        	ok = true;
	        else 
	        {
				setAllGuiEnabled(false);
				Utils.launchMessageBox("Profile with this name already exists!", NEW_ALREADY_EXISTS_OK);
				ok = false; 
	        }
        }
        return ok;
	}
	
	/**
	 * Every row drops 480 pixels, bottom row first: row 7 at 0, row 1 at 0.6, each over 0.4, so
	 * all are gone by 1.0.
	 */
	public void hideProfilePage()
	{
		for (int i = 1; i <= 7; i++)
		{
			final int n = i;
			if (getElement("empty_field" + i).isVisible())
			{
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("empty_field" + n).setPos(getElement("empty_field" + n).getX(), getElement("empty_field" + n).getY() + 480, 0.4f, 2);
					}
				}, 0.7f - i * 0.1f);
			} else {
				Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("text_field" + n).setPos(getElement("text_field" + n).getX(), getElement("text_field" + n).getY() + 480, 0.4f, 2);
						getElement("but_del" + n).setPos(getElement("but_del" + n).getX(), getElement("but_del" + n).getY() + 480, 0.4f, 2);
					}
				}, 0.7f - i * 0.1f);
			}
		}
	}
	
	
	/**
	 * Only acts while the main page is shown; buttons slide to x 330 and 100 pixels down, 0.08
	 * apart.
	 */
	public void hideMainPage()
	{
		if (mData.page == MAIN)
		{
			setStarsVisibility(false);
			Hub.Sound.playSound(R.raw.menu_down);
			for (int i = 0; i < active_buttons.length; i++)
			{
				final int n = i;
				Hub.CallManager.addInlineTask(this, new Runnable() {
							@Override
							public void run() {
								getElement(active_buttons[n]).setPos(330, getElement(active_buttons[n]).getY() + 100, 0.3f);
							}}, 0.08f * i);
			}
		}		
	}
	
	/**
	 * Leaving the profile page waits 1.2 so hideProfilePage's drops (done by 1.0) finish before
	 * the snapshot; scores and credits switch at once. On the first run (NONE) the main page
	 * appears after 1 without any snapshot transition.
	 */
	public void showMainPage()
	{
		setAllGuiEnabled(false);
		if (mData.page != NONE)
		{
			float time = 1.2f;
			if (mData.page == PROFILE) hideProfilePage();
			if (mData.page == SCORES) {hideScoresPage(); time = 0;}
			if (mData.page == CREDITS) { hideCreditsPage(); time = 0; }
			
			if (mData.page != MAIN)
			{
				changeToMode(MAIN, new Runnable() {
					@Override
					public void run() {
						showMainPageInternal();
					}
				}, time);
			} else
				showMainPageInternal();
		} else 
		{
			Hub.CallManager.addInlineTask(this, new Runnable() {
						@Override
						public void run() {
							showMainPageInternal();
						}}, 1);
		}
	}
	
	/**
	 * Timeline: at 0.2 buttons appear at y -50 and drop toward 280+60i; at 0.6 they squash; at 0.9
	 * they move to 30+80i; at 1.4 they settle at 100+60i and start swaying; at 1.8 the GUI is
	 * enabled. For i=2 that is 400, then 190, then 220.
	 */
	public void showMainPageInternal()
	{
		setPageNo(MAIN);
		setStarsVisibility(true);
		active_buttons = null;
		active_buttons = new String[] {"but_play", "but_profile", "but_play_surv", "but_scores", "but_credits", "but_exit" };
		for (int i = 0; i < active_buttons.length; i++)
			getElement(active_buttons[i]).setVisible(false);

		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				Hub.Sound.playSound(R.raw.menu_fly);
				for (int i = 0; i < active_buttons.length; i++)
					getElement(active_buttons[i]).setVisible(true);
				for (int i = 0; i < active_buttons.length; i++)
				{
					getElement(active_buttons[i]).setScale(1,1);
					getElement(active_buttons[i]).setColor(0, 0, 0, 0);
					getElement(active_buttons[i]).setColor(1, 0, 0, 0, 0.9f, 2);
					getElement(active_buttons[i]).setPos(67, -50);
					getElement(active_buttons[i]).setPos(67, 80+i*60+200, 0.7f, 2);
				}
			}
		}, 0.2f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < active_buttons.length; i++)
					getElement(active_buttons[i]).setScale(1, 0.6f, 0.3f, 3);
			}
		}, 0.6f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < active_buttons.length; i++)
				{
					getElement(active_buttons[i]).setPos(67, 100+i*80-70, 0.5f, 3);
					getElement(active_buttons[i]).setScale(1, 1, 0.3f, 2);
				}
			}
		}, 0.9f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < active_buttons.length; i++)
				{
					// Lower buttons get shorter settle times (0.4-0.05i), so the last, i=5, takes
					// 0.15.
					getElement(active_buttons[i]).setPos(67, 100+i*60, 0.4f - 0.05f*i, 2);
					// The sway generator is fetched by field name "posGen"+(i+1), so the six
					// buttons need posGen1..posGen6 in Generators.
					getElement(active_buttons[i]).setPosGen((GraphicElement.CallBack2Param)
							Utils.getStaticClassPropertyValue(MenuLevel.Generators.class, "posGen" + (i + 1)));
				}
			}
		}, 1.4f);
		Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						setAllGuiEnabled(true);
					}}, 1.8f);
	}
	
	// Horizontal sway generators for the main menu buttons, looked up by field name
	public static class Generators
	{
		/**
		 * Each button's sway phase; starting 0.2 apart offsets the buttons, and being static the
		 * phases carry over each time the menu is shown.
		 */
		private static float cur_val1 = 0;
		private static float cur_val2 = 0.2f;
		private static float cur_val3 = 0.4f;
		private static float cur_val4 = 0.6f;
		private static float cur_val5 = 0.8f;
		private static float cur_val6 = 1;
		
		/**
		 * Output arrays returned by the posGenN callbacks; each is overwritten on every call, so a
		 * caller must read it before the next frame.
		 */
		private static float [] arr1 = new float[] {0,0};
		private static float [] arr2 = new float[] {0,0};
		private static float [] arr3 = new float[] {0,0};
		private static float [] arr4 = new float[] {0,0};
		private static float [] arr5 = new float[] {0,0};
		private static float [] arr6 = new float[] {0,0};
		
		/**
		 * cur_val arrives by value, so the advanced phase is returned for the caller to store. The
		 * phase grows 3 per time unit and x sways by 10*sin(phase), e.g. from 0 with etime 0.1:
		 * phase 0.3, offset about 2.96.
		 */
		public static float posGen(float etime, float x_cur, float y_cur, float cur_val, float []disp)
		{
			cur_val += etime * 3;
			disp[0] = 10 * (float)Math.sin(cur_val);
			return cur_val;
		}

		public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float etime, float x_cur, float y_cur) 
			{
				arr1[0] = 0; arr1[1] = 0;
				cur_val1 = posGen(etime, x_cur, y_cur, cur_val1, arr1);
				return arr1;
			}};

		public static GraphicElement.CallBack2Param posGen2 = new GraphicElement.CallBack2Param() {
			@Override
			public float[] generate(float etime, float x_cur, float y_cur) 
			{
				arr2[0] = 0; arr2[1] = 0;
				cur_val2 = posGen(etime, x_cur, y_cur, cur_val2, arr2);
				return arr2;
			}};
			
		public static GraphicElement.CallBack2Param posGen3 = new GraphicElement.CallBack2Param() {
					@Override
					public float[] generate(float etime, float x_cur, float y_cur) 
					{
						arr3[0] = 0; arr3[1] = 0;
						cur_val3 = posGen(etime, x_cur, y_cur, cur_val3, arr3);
						return arr3;
					}};
				
		public static GraphicElement.CallBack2Param posGen4 = new GraphicElement.CallBack2Param() {
					@Override
					public float[] generate(float etime, float x_cur, float y_cur) 
					{
						arr4[0] = 0; arr4[1] = 0;
						cur_val4 = posGen(etime, x_cur, y_cur, cur_val4, arr4);
						return arr4;
					}};
						
		public static GraphicElement.CallBack2Param posGen5 = new GraphicElement.CallBack2Param() {
					@Override
					public float[] generate(float etime, float x_cur, float y_cur) 
					{
						arr5[0] = 0; arr5[1] = 0;
						cur_val5 = posGen(etime, x_cur, y_cur, cur_val5, arr5);
						return arr5;
					}};

		public static GraphicElement.CallBack2Param posGen6 = new GraphicElement.CallBack2Param() {
					@Override
					public float[] generate(float etime, float x_cur, float y_cur) 
					{
						arr6[0] = 0; arr6[1] = 0;
						cur_val6 = posGen(etime, x_cur, y_cur, cur_val6, arr6);
						return arr6;
					}};
	}
	
	/**
	 * Snapshot frames render elements into mScreen's bitmap (only if redraw_content) and then show
	 * mScreen on a black screen; otherwise elements draw straight to the screen.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		Canvas c = canvas;
		if (draw_vscr)
		{
			canvas.drawRGB(0, 0, 0);
			canv.setBitmap(mScreen.getBitmap());
			c = canv;
		}
		if (redraw_content || !draw_vscr)
		{
			for (int i = 0; i < getGraphicElementsArray().length; i++)
			{
				// Skipping mScreen keeps it from drawing its own bitmap into itself.
				if (mGraphicElementsArray[i] != mScreen)
					mGraphicElementsArray[i].draw(c);
			}
		}
		if (draw_vscr)
			mScreen.draw(canvas);
	}
	
	/**
	 * Any character other than '1'..'7' yields 0, which later becomes slot index -1.
	 */
	private int decodeNumChar(char ch)
	{
		switch (ch)
		{
			case '1': return 1; 
			case '2': return 2;
			case '3': return 3; 
			case '4': return 4;
			case '5': return 5; 
			case '6': return 6;
			case '7': return 7; 
		}
		return 0;
	}
	
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) 
	{
		// The checks are separate ifs rather than else-ifs, so each press is tested against every
		// button name.
		if (msg.message == GameProcessor.BUTTON_UP)
		{
			Hub.Sound.playSound(R.raw.menu_btn);
			if (checkElementName(msg.val0,"text_credits"))
			{
		    	// Credits text taps hand a fixed web link to whatever activity handles
		    	// ACTION_VIEW.
		    	Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setData(Uri.parse("http://studio.example"));
		    	Hub.MainContext.startActivity(i);
			}
			if (checkElementName(msg.val0,"but_exit"))
			{
				Utils.launchQueryBox("退出游戏?", EXIT_YES, EXIT_NO);
				setAllGuiEnabled(false);
			}
			// A survival profile switches to the slot named by last_survival_score if that slot
			// has a name, otherwise it is cleared; a normal profile plays only if its data is
			// readable and it has fewer than 8 crystals. Every other case opens the profile page.
			if (checkElementName(msg.val0,"but_play"))
			{
				boolean ok = false;
				if (Hub.Game.getMainData().currentProfile.length() > 0)
				{
					if (Hub.Game.getMainData().currentProfile.equals(MainGame.SURVIVER_PROFILE_NAME))
					{
						if (Hub.Game.getMainData().last_survival_score != 0 && Hub.Game.getMainData().last_survival_score <= 7)
						{
							String nm = Hub.Game.getMainData().profiles[Hub.Game.getMainData().last_survival_score - 1];
							if (nm.length() > 0)
							{
								Hub.Game.getMainData().currentProfile = nm;
								Hub.Game.playCurProfile();
								ok = true;
							} else
								Hub.Game.getMainData().currentProfile = "";
						}
					} else {
						MainGame.SaveDataProfile oProfileData = new MainGame.SaveDataProfile();
						if (Hub.Game.inspectProfileData(Hub.Game.getMainData().currentProfile, oProfileData))
						{
							if (oProfileData.crystals < 8)
							{
								ok = true;
								Hub.Game.playCurProfile();
							}
						} else
							Hub.Game.getMainData().currentProfile = "";
					}
				}
				if (!ok)
					showProfilesPage();
			}
			if (checkElementName(msg.val0,"but_play_surv"))
			{
				Hub.Game.playSurvival();
			}
			if (checkElementName(msg.val0,"but_profile"))
			{
				showProfilesPage();
			}
			if (checkElementName(msg.val0,"but_credits"))
			{
				showCreditsPage();
			}			
			if (checkElementName(msg.val0,"but_scores"))
			{
				showScoresPage();
			}
			if (checkElementName(msg.val0,"but_main_menu"))
			{
				showMainPage();
			}
			if (checkElementNameStartsWith(msg.val0,"but_del"))
			{
				// The digit sits right after the 7-character prefix, e.g. "but_del3" gives '3' and
				// slot 3; text_field (10) and empty_field (11) below work the same way.
				num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(7));
				setAllGuiEnabled(false);
				Utils.launchQueryBox("删除 Profile?", DELETE_YES, DELETE_NO);
			}
			if (checkElementNameStartsWith(msg.val0,"text_field"))
			{
				num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(10));
				setAllGuiEnabled(false);
				Utils.launchQueryBox("使用此名称开始游戏?", PLAY_YES, PLAY_NO);
			}
			
			if (checkElementNameStartsWith(msg.val0,"empty_field"))
			{
				num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(11));
				setAllGuiEnabled(false);
				Utils.launchQueryTextBox("输入玩家名字", "Player", NEW_YES, NEW_NO);
			}
			if (checkElementName(msg.val0,"but_camp"))
			{
				initScoresMenu(true);
			}
			if (checkElementName(msg.val0,"but_surv"))
			{
				initScoresMenu(false);
			}
		}
		if (msg.message == GameProcessor.QUERY_RESULT)
		{
			// Every query answer first resets the hub timer.
			Hub.ResetTimer();
			if (msg.val1 == EXIT_YES)
				Utils.asyncExitGame();
			if (msg.val1 == EXIT_NO)
				setAllGuiEnabled(true);
			if (msg.val1 == DELETE_YES)
			{
				setAllGuiEnabled(true);
				deleteProfile(num_profile - 1);
			}
			if (msg.val1 == DELETE_NO)
				setAllGuiEnabled(true);
			if (msg.val1 == PLAY_YES)
			{
				setAllGuiEnabled(true);
				playProfile(num_profile - 1);
			}
			if (msg.val1 == PLAY_NO)
				setAllGuiEnabled(true);
			
			if (msg.val1 == NEW_ALREADY_EXISTS_OK)
			{
				setAllGuiEnabled(true);
			}
			
			if (msg.val1 == USE_FIRST_SLOT_YES)
			{
				// Plays slot 0 without re-enabling the GUI.
				playProfile(0);
			}
			if (msg.val1 == USE_FIRST_SLOT_NO)
			{
				setAllGuiEnabled(true);
			}
			
			// Both new-profile answers read the typed name from the processor thread; NEW_YES_PLAY
			// starts the game at once, while NEW_YES makes the name current and rebuilds the list
			// so it shows in red.
			if (msg.val1 == NEW_YES_PLAY)
			{
				setAllGuiEnabled(true);
				if (addProfile(num_profile - 1, Hub.Processor.getThread().getLastQueryValue()))
					playProfile(num_profile - 1);
			}
			
			if (msg.val1 == NEW_YES)
			{
				setAllGuiEnabled(true);
				if (addProfile(num_profile - 1, Hub.Processor.getThread().getLastQueryValue()))
				{
					Hub.Game.getMainData().currentProfile =  Hub.Processor.getThread().getLastQueryValue();
					initProfileMenu();
				}
			}
			if (msg.val1 == NEW_NO)
				setAllGuiEnabled(true);		
		}	
		
		// debug keys for editing the current profile
		if (Hub.DebugKeysAvailable && msg.message == GameProcessor.KEY_DOWN)
		{
			boolean changed = false;
			// Level stays within 0..23 and crystals within 0..8; score drops by 1000 but is
			// clamped at 0. The profile is saved only if something changed.
			if (msg.val1 == KeyEvent.KEYCODE_1 && (Hub.Game.getProfileData().level < 23))
			{
				Hub.Game.getProfileData().level++;
				changed = true;
			}
			if (msg.val1 == KeyEvent.KEYCODE_2 && (Hub.Game.getProfileData().level > 0))
			{
				Hub.Game.getProfileData().level--;
				changed = true;
			}
			if (msg.val1 == KeyEvent.KEYCODE_3 && (Hub.Game.getProfileData().crystals < 8))
			{
				Hub.Game.getProfileData().crystals++;
				changed = true;
			}			
			if (msg.val1 == KeyEvent.KEYCODE_4 && (Hub.Game.getProfileData().crystals > 0))
			{
				Hub.Game.getProfileData().crystals--;
				changed = true;
			}
			if (msg.val1 == KeyEvent.KEYCODE_6 && (Hub.Game.getProfileData().score > 0))
			{
				Hub.Game.getProfileData().score -= 1000;
				if (Hub.Game.getProfileData().score < 0)
					Hub.Game.getProfileData().score = 0;
				changed = true;
			}			
			if (msg.val1 == KeyEvent.KEYCODE_5 && (Hub.Game.getProfileData().crystals > 0))
			{
				Hub.Game.getProfileData().score += 1000;
				changed = true;
			}
			if (changed)
				Hub.Game.saveProfile();
		}
    	
		// Always false, whatever the message.
		return false;
	}

	@Override
	public void loadData(ObjectInputStream loadStream)
	{
		// If reading fails, mData keeps its previous value and the error is only printed.
		if (loadStream != null)
		try {
			mData = (SaveData) (loadStream.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Grows only while the stars are visible, so the blink pattern pauses while they are hidden.
	 */
	private float last_time = 0;
	@Override
	public void process(float etime)
	{
		if (mVisib)
		{
			last_time += etime;
			// element indices 0 and 1 precede the blink sprites
			for (int i = 0; i < BLINK_COORDS.length; i++)
			{
				// Each sprite's frequency is 1.8+0.03*(13i mod 100), e.g. i=3 gives 2.97; it shows
				// only while sin((t+i)*freq) is positive, with that sine as the colour's first
				// component.
				int gr = i*13 % 100;
				
				final float iDiff = 1.8f + gr*0.03f;
				final float alpha = (float)Math.sin((last_time + i)*iDiff);
				getElement(i+2).setVisible(alpha > 0);
				if (alpha > 0)
					getElement(i+2).setColor(alpha,1,1,1);
			}
			// Index i restarts at 0, so big sprite i blinks in step with small sprite i.
			for (int i = 0; i < BLINK_COORDS_BIG.length; i++)
			{
				int gr = i*13 % 100;
				
				final float iDiff = 1.8f + gr*0.03f;
				final float alpha = (float)Math.sin((last_time + i)*iDiff);
				getElement(i+2+BLINK_COORDS.length).setVisible(alpha > 0);
				if (alpha > 0)
					getElement(i+2+BLINK_COORDS.length).setColor(alpha,1,1,1);
			}
		}		
	}

	@Override
	public void saveData(ObjectOutputStream saveStream) 
	{
		// Only the page number is written; write errors are printed and ignored.
		if (saveStream != null)
		try {
			saveStream.writeObject(mData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setPageNo first sets visibility for the stored page, then that page's init replays its entry
	 * animation; NONE and MAIN both go through showMainPage.
	 */
	public void openAfterResume()
	{
		setPageNo(mData.page);
		if (mData.page == NONE) showMainPage();
		if (mData.page == PROFILE) initProfileMenu();
		if (mData.page == SCORES) initScoresMenu(true);
		if (mData.page == CREDITS) initCreditsMenu();
		if (mData.page == MAIN) showMainPage();
	}
	
	private void setPageNo(int val)
	{
    	// Everything is hidden first, then only the chosen page's elements are shown; the profile
    	// page shows all three field kinds and initProfileItems narrows them.
    	mData.page = val;
    	setVisibleAllElements(false);
    	getElement("main").setVisible(true);
    	switch (mData.page)
    	{
			case MAIN:
				getElement("but_play").setVisible(true);
				getElement("but_profile").setVisible(true);
				getElement("but_scores").setVisible(true);
				getElement("but_credits").setVisible(true);
				getElement("but_exit").setVisible(true);
				break;
	    	case PROFILE:
	    		getElement("main_small").setVisible(true);
	    		getElement("profile").setVisible(true);
	    		for (int i = 1; i <= 7; i++)
	    		{
		    		getElement("but_del" + i).setVisible(true);
		    		getElement("empty_field" + i).setVisible(true);
		    		getElement("text_field" + i).setVisible(true);
	    		}
	    		getElement("but_main_menu").setVisible(true);
	    		break;
	    	case SCORES:
	    		getElement("main_small").setVisible(true);
	    		for (int i = 1; i <= 7; i++)
	    		{
		    		getElement("score_name" + i).setVisible(true);
		    		getElement("score_value" + i).setVisible(true);
	    		}
	    		getElement("but_main_menu").setVisible(true);
	    		break;
	    	case CREDITS:
	    		getElement("main_small").setVisible(true);
	    		getElement("credits").setVisible(true);
	    		getElement("text_credits").setVisible(true);
	    		getElement("but_main_menu").setVisible(true);
	    		break;
    	}
		// Kept visible on every page so draw can show snapshots during transitions.
		getElement("screen_bmp").setVisible(true);
	}

	// Page transition: snapshot the current page, spin it away, then spin the new page's snapshot back in
	public void changeToMode(final int new_page, final Runnable pageInit,float start_time)
	{
		// At start_time the current page is drawn live into the bitmap, then frozen, spun 720
		// degrees and shrunk to zero over 0.5.
		Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						getElement("screen_bmp").getBitmap().eraseColor(Color.TRANSPARENT);
						// This runs while draw_vscr is still false; with it true, draw would black
						// the passed canvas and paint mScreen into its own bitmap.
						MenuLevel.this.draw(new Canvas(getElement("screen_bmp").getBitmap()));
						draw_vscr = true;
						redraw_content = false;
						getElement("screen_bmp").setRot(0);
						getElement("screen_bmp").setRot(720,0.5f);
						getElement("screen_bmp").setScale(1,1);
						getElement("screen_bmp").setScale(0,0,0.5f);
					}}, start_time);
		// At +0.6 the page is switched and initialised, drawn live into the snapshot, frozen again
		// and grown and unspun over 0.5; animations begun by pageInit keep running but are not
		// seen until +1.0.
		Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						setPageNo(new_page);
						
						if (pageInit != null)
							pageInit.run();
						
						// Both flags are reset before drawing so the new page renders into the
						// bitmap exactly as on screen.
						draw_vscr = false;
						redraw_content = true;
						getElement("screen_bmp").getBitmap().eraseColor(Color.TRANSPARENT);
						MenuLevel.this.draw(new Canvas(getElement("screen_bmp").getBitmap()));
						redraw_content = false;
						draw_vscr = true;
						getElement("screen_bmp").setScale(1,1,0.5f);
						getElement("screen_bmp").setRot(0,0.5f);
					}}, 0.6f + start_time);
		// At +1.0 live drawing resumes and the snapshot is no longer shown.
		Hub.CallManager.addInlineTask(this, new Runnable() {
					@Override
					public void run() {
						redraw_content = true;
						draw_vscr = false;
					}}, 1.0f + start_time);
	}
	
	@Override
	public void done() 
	{
		super.done();
		// Drops the level's reference to the screen sprite once the base class has finished its
		// cleanup.
		mScreen = null;
	}
	
	@Override
	public void init()
	{
		openAfterResume();
	}
	
	/**
	 * Only the stored page changes, with no visibility update; the next openAfterResume brings up
	 * the main page.
	 */
	public void resetPageNo() 
	{
		mData.page = MAIN;
	}

}
