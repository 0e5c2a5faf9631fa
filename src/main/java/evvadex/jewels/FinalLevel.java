/*
 * Shows the end-of-game score screen: a wobbling total score, twinkling sparkles, and a high-score
 * table that slides in row by row. openAfterResume resets the display, then either asks for a
 * survival-mode name or schedules the table after 5 s. The name's answer arrives in handle as a
 * QUERY_RESULT, so both routes end in initScoresMenu. initScoresMenu fills the rows, animates them
 * in, inserts the player's score if it ranks, and finally sets allow_exit so the next touch
 * leaves. process animates the sparkles every frame, apart from this flow.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.Sprite;
import evvadex.enginea.Text;
import evvadex.enginea.Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FinalLevel extends BaseGameLevel
{
	
	/**
	 * Query ids passed to launchQueryTextBox. NEW_NO also numbers the extra row used for the
	 * player's new entry, so rows 1..NEW_NO exist after afterContLoad.
	 */
	private static final int NEW_NO = 8;
	private static final int NEW_YES = 7;
	
	private boolean allow_exit=false;
	/**
	 * Replaced by the query text only when the player confirms; a cancel keeps the current value.
	 */
	public String LastSurvivalName = "Player";

	@Override
	public void afterContLoad()
	{
		// One screen-blended sparkle per BLINK_COORDS point, hidden until process fades it in.
		for (int i=0;i<BLINK_COORDS.length;i++)
		{
			Sprite sp = new Sprite("blink"+i, "img/final/blink01.png");
			sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			sp.setPos(BLINK_COORDS[i].x,BLINK_COORDS[i].y);
			sp.setVisible(false);
			addElement(sp);
		}
		
		Text txt = new Text("main_score","0");
		txt.setFontFromAsset("fonts/DALEK.TTF");
		txt.setFontSize(40.0f);
		addElement(txt);
		getElement("main_score").getPaint().setSubpixelText(true);
		getElement("main_score").getPaint().setAntiAlias(true);
		getElement("main_score").getPaint().setDither(true);
		getElement("main_score").getPaint().setTextAlign(Paint.Align.CENTER);
		getElement("main_score").setColor(255,255,255,255);
		
		// A 2x2 transparent bitmap stretched to 320x480 covers the screen as a dimming layer.
		// label is placed half a z step above it so it draws on top.
		Sprite shade = new Sprite("shade",2,2,Bitmap.Config.RGB_565);
		shade.getBitmap().eraseColor(Color.TRANSPARENT);
		shade.setScale(320,480);
		shade.setColor(0,0,0,0);
		shade.setVisible(false);
		addElement(shade);
		getElement("label").setZOrder(getElement("shade").getZOrder()+0.5f);
		getElement("label").setColor(0.7f,0.0f,0.0f,0.0f);
		
		// Creates rows 1..NEW_NO; values are centred, names keep the default alignment.
		for (int i=1;i<=NEW_NO;i++)
		{
			Text txt1 = new Text("score_value"+i,"empty");
			txt1.setFontFromAsset("fonts/POORICH.TTF");
			txt1.setFontSize(30.0f);
			txt1.getPaint().setTextAlign(Paint.Align.CENTER);
			addElement(txt1);
			Text txt2 = new Text("score_name"+i,"empty");
			txt2.setFontFromAsset("fonts/POORICH.TTF");
			txt2.setFontSize(30.0f);
			addElement(txt2);
			getElement("score_name"+i).getPaint().setSubpixelText(true);
			getElement("score_name"+i).getPaint().setAntiAlias(true);
			getElement("score_name"+i).getPaint().setDither(true);
			getElement("score_value"+i).getPaint().setSubpixelText(true);
			getElement("score_value"+i).getPaint().setAntiAlias(true);
			getElement("score_value"+i).getPaint().setDither(true);
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		drawAll(canvas);
	}
	
	@Override
	public boolean handle(GameProcessor.ControlMessage msg)
	{
		// allow_exit is set only at the end of the scores animation, so touches before then are
		// ignored here.
		if (allow_exit) if (msg.message == GameProcessor.TOUCH_DOWN)
		{
			Hub.Game.proceedWithFinal();
		}
		
		// Either answer re-enables the GUI disabled in openAfterResume. The table then appears
		// after 5, the same delay as the non-survival route.
		if (msg.message == GameProcessor.QUERY_RESULT)
		if ((msg.val1 == NEW_YES)||(msg.val1 == NEW_NO))
		{
			setAllGuiEnabled(true);
			if (msg.val1 == NEW_YES) 
			{
				LastSurvivalName = Hub.Processor.getThread().getLastQueryValue();
			}
			Hub.CallManager.addInlineTask(this, new Runnable() {public void run() 
			{
				getElement("main_score").setColor(0,1.0f,252f/255f,209f/255f,1.0f);
				initScoresMenu();
			}}, 5 );
		}
		return false;
	}

	@Override
	public void loadData(ObjectInputStream loadStream)
	{
		
	}
	
	private void openAfterResume()
	{
		for (int i=1;i<=Hub.Game.getMainData().scoresTable.length;i++)
		{
			getElement("score_name"+i).setVisible(false);
			getElement("score_value"+i).setVisible(false);
			getElement("score_name"+i).setScale(1.0f,1.0f);
			getElement("score_value"+i).setScale(1.0f,1.0f);
			getElement("score_name"+i).setColor(1.0f,1.0f,252f/255f,209f/255f);
			getElement("score_value"+i).setColor(1.0f,1.0f,252f/255f,209f/255f);
		}
		// The new-entry row gets its own tint so it stands out from the table rows.
		getElement("score_name"+NEW_NO).setVisible(false);
		getElement("score_value"+NEW_NO).setVisible(false);
		getElement("score_name"+NEW_NO).setScale(1.0f,1.0f);
		getElement("score_value"+NEW_NO).setScale(1.0f,1.0f);
		getElement("score_name"+NEW_NO).setColor(1.0f,1.0f,0.4f,0.4f);
		getElement("score_value"+NEW_NO).setColor(1.0f,1.0f,0.4f,0.4f);
		getElement("main_score").setColor(1.0f,1.0f,252f/255f,209f/255f);
		getElement("label").setVisible(false);
		allow_exit = false;
		getElement("main_score").setPos(212, 107);
		getElement("main_score").setPosGen(Generators.posGen1);
		if (Hub.Game.getMainData().survMode)
		{
			((Text) getElement("main_score")).setText(""+Hub.Game.getProfileData().score);
			setAllGuiEnabled(false);
			// The GUI stays disabled until handle receives the answer to this query.
			Utils.launchQueryTextBox("存档名称", "Player", NEW_YES, NEW_NO);
		}
		else
		{
			((Text) getElement("main_score")).setText(""+Hub.Game.getProfileData().score);
			Hub.CallManager.addInlineTask(this, new Runnable() {public void run() 
			{
				getElement("main_score").setColor(0,1.0f,252f/255f,209f/255f,1.0f);
				initScoresMenu();
			}}, 5 );
		}
		getElement("shade").setColor(0,0,0,0);
		getElement("shade").setVisible(false);
	}
	
	public void initScoresItems()
	{
		// Uses scoresTable.length in both modes, so scoresTableSurvival must have at least as many
		// entries.
		for (int i=1;i<=Hub.Game.getMainData().scoresTable.length;i++)
		{
			getElement("score_name"+i).setVisible(true);
			getElement("score_value"+i).setVisible(true);
			if (Hub.Game.getMainData().survMode) 
			{ 
				((Text) getElement("score_name"+i)).setText((Hub.Game.getMainData().scoresTableSurvival[i-1].name)); 
				((Text) getElement("score_value"+i)).setText((""+Hub.Game.getMainData().scoresTableSurvival[i-1].val)); 
			}
			else 
			{ 
				((Text) getElement("score_name"+i)).setText((Hub.Game.getMainData().scoresTable[i-1].name)); 
				((Text) getElement("score_value"+i)).setText((""+Hub.Game.getMainData().scoresTable[i-1].val)); 
			}
		}
	}
	
	
	public void initScoresMenu()
	{
		initScoresItems();
		getElement("shade").setVisible(true);
		// Fades the shade toward alpha 0.4 so the rows read over a dimmed background.
		getElement("shade").setColor(0.4f, 0,0,0,      0.5f,2);
		for (int i=1;i<=Hub.Game.getMainData().scoresTable.length;i++)
		{
			// Rows start off-screen, names to the left and values to the right, and slide in over
			// 0.5; row i starts at i*0.1. Row y is (i-1)*52+120, so row 1 sits at 120 and row 3 at
			// 224.
			getElement("score_name"+i).setPos(-320, (i-1)*52+120);
			getElement("score_value"+i).setPos(360, (i-1)*52+120);
			final int n = i;
			Hub.CallManager.addInlineTask(this, new Runnable() {public void run() 
			{
				getElement("score_name"+n).setPos(9, (n-1)*52+120, 0.5f,3);
				getElement("score_value"+n).setPos(271, (n-1)*52+120, 0.5f,2);
			}}, i*0.1f);
		}
		float ok_time = 1.2f;
		MainGame.SaveData.Score[] scores_arr;
		if (Hub.Game.getMainData().survMode) scores_arr = Hub.Game.getMainData().scoresTableSurvival;
		else scores_arr = Hub.Game.getMainData().scoresTable;
		// Scanning from the bottom leaves k at the smallest index whose value the score reaches.
		// For example, values {500,300,100} with score 350 give k=1, the second row. k stays -1
		// when the score reaches none.
		int k=-1;
		for (int i=scores_arr.length-1;i>=0;i--)
		{
			if (Hub.Game.getProfileData().score >= scores_arr[i].val) k = i;
		}
		if (k != -1)
		{
			getElement("score_name"+NEW_NO).setVisible(true);
			getElement("score_value"+NEW_NO).setVisible(true);
			if (Hub.Game.getMainData().survMode)
			{
				((Text) getElement("score_name"+NEW_NO)).setText((LastSurvivalName));
				((Text) getElement("score_value"+NEW_NO)).setText((""+Hub.Game.getProfileData().score));
			}
			else
			{
				((Text) getElement("score_name"+NEW_NO)).setText((Hub.Game.getMainData().currentProfile));
				((Text) getElement("score_value"+NEW_NO)).setText((""+Hub.Game.getProfileData().score));
			}
			getElement("score_name"+NEW_NO).setPos(-320, k*52+120);
			getElement("score_value"+NEW_NO).setPos(360, k*52+120);
			final int m = k;
			final int sz = scores_arr.length;
			ok_time += 0.5f;
			// The new row slides into row k while rows k..sz-1 each move down one slot and row sz
			// fades out, so sz entries stay visible.
			Hub.CallManager.addInlineTask(this, new Runnable() {public void run() 
			{
				getElement("score_name"+NEW_NO).setPos(9, m*52+120, 0.5f,3);
				getElement("score_value"+NEW_NO).setPos(271, m*52+120, 0.5f,2);
				for (int i=sz-1;i>=m;i--)
				{
					getElement("score_name"+(i+1)).setPos(9, (i+1)*52+120, 0.3f,3);
					getElement("score_value"+(i+1)).setPos(271, (i+1)*52+120, 0.3f,2);
				}
				getElement("score_name"+sz).setColor(0,1.0f,252f/255f,209f/255f,0.3f,3);
				getElement("score_value"+sz).setColor(0,1.0f,252f/255f,209f/255f,0.3f,2);
			}}, ok_time );
			// Inserting adds 0.5 before the insert and 0.7 after it, so the label and exit come at
			// 2.4 instead of 1.2.
			ok_time += 0.7f;
		}
		Hub.CallManager.addInlineTask(this, new Runnable() {public void run() 
		{
			getElement("label").setVisible(true);
			allow_exit = true;
		}}, ok_time );
	}
	
	private float last_time = 0;
	
	@Override
	public void process(float timeQuant)
	{
		last_time += timeQuant;
		for (int i=0;i<BLINK_COORDS.length;i++)
		{
			// Each sparkle has its own frequency: i=0 gives 1.8, i=1 gives 2.19, and i=8 gives
			// 1.92 (104 mod 100 = 4). The +i phase offset keeps them out of step. A sparkle shows
			// with alpha equal to the sine while it is positive and is hidden otherwise.
			float iDiff = (1.8f)+(((i*13)%100))*0.03f;
			float alpha = (float) (Math.sin((last_time + i)*iDiff));
			getElement(i+1).setVisible(alpha > 0);
			if (alpha > 0) getElement(i+1).setColor(alpha,1,1,1);
		}
	}
	
	public static class Generators
	{
		/**
		 * Phase and result array are static, so every element using posGen1 shares and advances
		 * the same phase.
		 */
		private static float cur_val1 = 0;
		private static float[] arr1 = {0,0};
		public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param()
		{
			@Override public float[] generate(float quant, float x, float y)
			{
				arr1[0] = 0;
				arr1[1] = 0;
				cur_val1 = posGen(quant,x,y,cur_val1,arr1);
				return arr1;
			}
		};
		/**
		 * Advances phase p by 10 per time unit and writes (2 sin p, 2 cos p), a point on a circle
		 * of radius 2. The new phase is returned so the caller can keep it.
		 */
		public static float posGen(float quant, float x, float y, float val, float[] arr)
		{
			float p = val + (10.0f*quant);
			float dx1 = 2.0f*((float)java.lang.Math.sin(p));
			float dy1 = 2.0f*((float)java.lang.Math.cos(p));
			arr[0] = dx1;
			arr[1] = dy1;
			return p;
		}
	}
	
	@Override
	public void saveData(ObjectOutputStream saveStream)
	{
		
	}

	/**
	 * The number of points also sets how many blink sprites afterContLoad creates and process
	 * updates.
	 */
	private static final Point[] BLINK_COORDS = {
		new Point(152,419),
		new Point(116,298),
		new Point(213,338),
		new Point(281,398),
		new Point(284,328),
		new Point(262,338),
		new Point(-2,447),
		new Point(63,453),
		new Point(0,433),
		new Point(4,415),
		new Point(169,444),
		new Point(200,360),
		new Point(158,294),
		new Point(54,366),
		new Point(83,371),
		new Point(90,359),
		new Point(92,429),
		new Point(45,416),
		new Point(42,421),
		new Point(24,435),
		new Point(228,430),
		new Point(259,415),
		new Point(260,387),
		new Point(198,246),
		new Point(207,266),
		new Point(117,329),
		new Point(118,443),
		new Point(208,418),
		new Point(156,265),
		new Point(150,345),
		new Point(177,427),
		new Point(108,376),
		new Point(198,452),
		new Point(236,405),
		new Point(209,251),
		new Point(218,243),
		new Point(175,238),
		new Point(177,233),
		new Point(140,234),
		new Point(132,373),
		new Point(152,392),
		new Point(170,399),
		new Point(202,385),
		new Point(68,407),
		new Point(63,386),
		new Point(53,434),
		new Point(84,445),
		new Point(133,412),
		new Point(123,403),
		new Point(119,343),
		new Point(152,321),
		new Point(138,286),
		new Point(178,284),
		new Point(228,301),
		new Point(236,330),
		new Point(190,340),
		new Point(122,257),
		new Point(155,374),
		new Point(181,375),
		new Point(93,400),
		new Point(271,446),
		new Point(259,316),
		new Point(138,311),
		new Point(230,378),
		new Point(185,308),
		new Point(147,450),
	};

	@Override
	public void init()
	{
		openAfterResume();
	}
}
