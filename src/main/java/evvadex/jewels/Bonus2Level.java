/*
 * Runs a bonus puzzle in which seven crystals sit in a tray and must be tapped, then dropped into
 * seven sectors of a rotating circle. handle does all the touch work: it moves crystals between
 * tray slots (CRISTALS) and sector slots (SECTOR_PLACES) and records each placement in mPlaces.
 * process polls the circle's rotation and calls win once the placement matches COMBINATION while
 * the circle passes its starting angle. init must run before process, because openAfterResume both
 * resets the state and assigns circle.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.GraphicElement;
import evvadex.enginea.R;
import evvadex.enginea.Sprite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class Bonus2Level extends BaseGameLevel
{
	/**
	 * Tray slot for crystal n is CRISTALS[n-1]. Crystals 1–4 form the lower row and 5–7 the upper
	 * one. The same rectangles serve both as tap targets and as the positions crystals return to.
	 */
	private static final Rect[] CRISTALS = {
		new Rect(47,427,93,474),
		new Rect(108,427,154,474),
		new Rect(170,427,216,474),
		new Rect(230,427,276,474),
		new Rect(78,372,124,419),
		new Rect(138,372,184,419),
		new Rect(199,372,245,419),
	};
	
	/**
	 * SECTORS[i] pairs with SECTOR_PLACES[i], ACCEPTABLE[i] and mPlaces[i].
	 */
	private static final Rect[] SECTORS = {
		new Rect(204,70,267,135),
		new Rect(218,153,284,218),
		new Rect(170,219,231,281),
		new Rect(86,215,147,277),
		new Rect(40,153,101,215),
		new Rect(56,75,117,137),
		new Rect(130,43,191,105),
	};
	private static final Point[] SECTOR_PLACES = {
		new Point(207,87),
		new Point(224,163),
		new Point(175,222),
		new Point(98,222),
		new Point(50,160),
		new Point(68,85),
		new Point(138,53),
	};
	private static final int[] COMBINATION = {2,3,4,5,6,7,1};
	/**
	 * Crystals that sector i accepts. handle searches these rows with Arrays.binarySearch, so each
	 * row must stay sorted ascending. Each row holds the crystal COMBINATION needs there; for
	 * example, row 2 {1,4,5,7} contains 4.
	 */
	private static final int[][] ACCEPTABLE = {
		{2,3,4,6},
		{2,3,6,7},
		{1,4,5,7},
		{1,2,3,5},
		{4,5,6,7},
		{1,5,6,7},
		{1,2,3,4},
	};
	
	public Bonus2Level()
	{
		angles = new PointF[7];
		for ( int i = 0 ; i < 7 ; i++ )
		{
			angles[i] = new PointF(0,0);
			// Windows of ±5 degrees around each seventh of a turn; for example, i=1 gives
			// 46.43..56.43. Only the i=0 window, -5..5, is ever tested.
			angles[i].x = i * 51.4285f - 5;
			angles[i].y = i * 51.4285f + 5;
		}
	}
	
	
	@Override
	public void afterContLoad()
	{
		Paint pt = getElement("cir").getPaint();
		pt.setAntiAlias(true);
		pt.setDither(true);
		pt.setFilterBitmap(true);
	}

	@Override
	public void draw(Canvas canvas)
	{
		drawAll(canvas);
	}
	
	/**
	 * Gives crystal n z order 1000 and resorts. If the last element already sits above 999, that
	 * is the previous front crystal, and it first takes n's old z order, so only one element holds
	 * the top value.
	 */
	private void setCristalMaxZOrder(int n) 
	{
		if (getGraphicElementsArray().length == 0) return;
		GraphicElement ge = getElement("k"+n);
		if (ge == null) return;
		if (getGraphicElementsArray()[getGraphicElementsArray().length-1].getZOrder() > 999)
		getGraphicElementsArray()[getGraphicElementsArray().length-1].setZOrder(ge.getZOrder());
		ge.setZOrder(1000);
		resortArray();
	}

	private boolean isPlaced(int n)
	{
		for (int p : mPlaces) if (p == n) return true;
		return false;
	}


	@Override
	public boolean handle(GameProcessor.ControlMessage msg)
	{
		if (!handle_skip)
		if (msg.message == GameProcessor.TOUCH_DOWN)
		{
			int s = 0;
			for (int i=0;i<7;i++)
			{
				if (SECTORS[i].contains(msg.val1,msg.val2)) 
				{
					s = i + 1;
					break;
				}
			}
			if (s > 0) 
			{
				Hub.Sound.playSound(R.raw.b1_press);
				// Tapping an occupied sector sends its crystal back to its tray slot over 0.7 and
				// empties the sector before any new placement is tried.
				if (mPlaces[s-1] != 0)
				{
					setCristalMaxZOrder(mPlaces[s-1]);
					getElement("k"+mPlaces[s-1]).setPos(
							CRISTALS[mPlaces[s-1]-1].left,
							CRISTALS[mPlaces[s-1]-1].top,0.7f);
					mPlaces[s-1] = 0;
				}
				if (mCurCristal > 0)
				{
					if (Arrays.binarySearch(ACCEPTABLE[s-1], mCurCristal) >= 0)
					{
						GraphicElement ge = getElement("k"+mCurCristal);
						setCristalMaxZOrder(mCurCristal);
						ge.setPos(SECTOR_PLACES[s-1].x,SECTOR_PLACES[s-1].y,0.7f);
						// Pops the crystal to 1.5x; the inline task shrinks it back to 1.0 after
						// 0.35, once the grow step ends.
						ge.setScale(1.5f,1.5f,0.35f,3);
						Hub.CallManager.addInlineTask(this, new Runnable() {public void run()
						{
							ge.setScale(1.0f,1.0f,0.35f,2);
						}}, 0.35f);
						mPlaces[s-1] = mCurCristal;
						// A full match blocks further touches; the win itself is triggered from
						// process.
						if (check()) handle_skip = true;
					}
					getElement("sel").setVisible(false);
					mCurCristal = 0;
				}
			}
			// The tray hit test runs even after a sector tap. Tapping a free crystal selects it,
			// while tapping a placed one only clears the selection.
			int n = 0;
			for (int i=0;i<7;i++)
			{
				if (CRISTALS[i].contains(msg.val1,msg.val2)) 
				{
					n = i + 1;
					break;
				}
			}
			if (n != 0)
			{
				if (!isPlaced(n))
				{
					getElement("sel").setVisible(true);
					// The highlight is offset 12 left and 13 up from the slot corner. Its colour
					// is zeroed before the timed call so that the fade restarts on every
					// selection.
					getElement("sel").setPos(CRISTALS[n-1].left-12,CRISTALS[n-1].top-13);
					getElement("sel").setColor(0,0,0,0);
					getElement("sel").setColor(1.0f,0,0,0,0.5f);
					if (n < 5) Hub.Sound.playSound(R.raw.cg_ding1);
					else Hub.Sound.playSound(R.raw.cg_ding2);
					mCurCristal = n;
					return false;
				}
				else
				{
					getElement("sel").setVisible(false);
					mCurCristal = 0;
				}
			}
		}
		return false;
	}

	@Override
	public void loadData(ObjectInputStream loadStream)
	{
		
	}
	
	private void openAfterResume()
	{
		handle_skip = false;
		for ( int i = 0 ; i < 7 ; i++ )
		{
			getElement("k"+(i+1)).setPos(CRISTALS[i].left, CRISTALS[i].top);
			getElement("k"+(i+1)).setScale(1.0f,1.0f);
		}
		getElement("cir").setRot(0);
		getElement("cir").setRotGen(Generators.rotGen);
		getElement("sel").setVisible(false);
		circle = (Sprite) getElement("cir");
		mCurCristal=0;
		mPlaces = new int[7];
		won = false;
	}
	
	private PointF[] angles = null;
	private Sprite circle = null;
	private int mCurCristal = 0;
	private boolean won = false;
	private boolean handle_skip = false;
	private int[] mPlaces = new int[7];
	private float iter = 0;
	
	@Override
	public void process(float timeQuant)
	{
		// Polls at most every 0.05 time units. iter is reset to 0 rather than reduced, so leftover
		// time is dropped.
		if (won) return;
		iter+=timeQuant;
		if (iter < 0.05f) return;
		iter = 0;
		// Rotation is truncated and folded into 0..359, so only 0..5 matches. For example, 365.7
		// gives 5 and passes, while 6.2 gives 6 and does not.
		int r = ((int)circle.getRot())%360;
		for (int i=0;i<7;i++)
		{
			if ((i == 0) && (r >= ((int)angles[i].x)) && (r <= ((int)angles[i].y)))
			{
				if (check()) win();
			}
		}
		
	}
	
	public boolean check()
	{
		return (Arrays.equals(mPlaces,COMBINATION));
	}
	
	/**
	 * Stops the circle and lifts every crystal to the front. It then flies crystals 1..7 to
	 * (136,140) at 0.2 intervals (0 to 1.2), shrinks them in reverse from 2.0 (crystal 7) to 2.6
	 * (crystal 1), and hands over at 3.5.
	 */
	public void win()
	{
		won = true;
		Hub.Sound.playSound(R.raw.s_win);
		getElement("cir").setRotGen(null);
		for (int i=1;i<=7;i++)
		{
			setCristalMaxZOrder(i);
		}
		for (int i=0;i<7;i++)
		{
			final int n = i;
			Hub.CallManager.addInlineTask(this, new Runnable() { public void run()
			{
				getElement("k"+(n+1)).setPos(136,140,0.5f,3);
			}}, i*0.2f);
		}
		for (int i=6;i>=0;i--)
		{
			final int n = i;
			Hub.CallManager.addInlineTask(this, new Runnable() { public void run()
			{
				getElement("k"+(n+1)).setScale(0,0,0.5f,3);
			}}, 2.0f+0.1f*(6-i) );
		}
		Hub.CallManager.addInlineTask(this, new Runnable() { public void run()
		{
			Hub.Game.proceedWithBonus2();
		}}, 3.5f );
	}
	

	@Override
	public void saveData(ObjectOutputStream saveStream)
	{
		
	}
	
	public static class Generators
	{
		/**
		 * One array is shared by every call, and each call overwrites it.
		 */
		private static float[] arr = new float[1];
		public static GraphicElement.CallBack1Param rotGen = new GraphicElement.CallBack1Param()
								{
									@Override public float[] generate(float quant, float cur_val)
									{
										// Adds 90 per time unit plus 0.01 per call, so the
										// rotation still advances when quant is 0.
										arr[0] = cur_val + (90*quant) + 0.01f;
										return arr;
									}
								};
	}
	
	@Override
	public void init()
	{
		Hub.Sound.playSound(R.raw.otb_gamestart);
		openAfterResume();
	}
	
}
