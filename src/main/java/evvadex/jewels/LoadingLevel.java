/*
 * Animates a loading screen: once content is loaded, one hidden sprite is added for each entry of
 * two coordinate tables. Each frame, while stars are on, a sine wave with a per-index frequency
 * sets each sprite's visibility and first color component. setStarsVisibility turns this on or
 * off; turning it off hides every element except the background at index 0.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.Sprite;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LoadingLevel extends BaseGameLevel {

	/* ---- Константы ---- */
	final private static int BG = 0;
	/**
	 * Index of the first small blink sprite. The index math assumes exactly one element, the
	 * background, comes before the sprites added in afterContLoad.
	 */
	final private static int BLINK1 = 1;

	/* ---- Члены ---- */
	final private static Point BLINK_COORDS[] = {
		new Point(167, 14),
		new Point(123, 18),
		new Point(102, 37),
		new Point(216, 15),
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
		new Point(169, 39)
	};
	
	final private static Point BLINK_COORDS_BIG[] = {
		new Point(72, 399),
		new Point(23, 309),
		new Point(14, 306),
		new Point(33, 370),
		new Point(11, 395),
		new Point(-2, 453),
		new Point(19, 432),
		new Point(25, 458),
		
		new Point(128, 443),
		new Point(134, 444),
		new Point(139, 439),
		new Point(116, 434),
		new Point(129, 418),
		new Point(95, 429),
		new Point(90, 406),
		new Point(64, 459),
		
		new Point(81, 454),
		new Point(68, 434),
		new Point(44, 326),
		new Point(17, 332),
		new Point(-2, 330),
		new Point(0, 374),
		new Point(6, 410),
		new Point(12, 377),
		
		new Point(23, 354),
		new Point(27, 387),
		new Point(46, 398),
		new Point(56, 370)
	};
	/**
	 * Big blink sprites follow the small ones: 16 small entries plus BLINK1 gives index 17.
	 */
	final private static int BLINK_BIG1 = BLINK_COORDS.length + BLINK1;
	private boolean mVisib = false;
	/**
	 * Animation phase. It advances three times faster than frame time, and only while the stars
	 * are on.
	 */
	private float last_time = 0;
	
	@Override
	public void afterContLoad()
	{
		for (int i = 0; i < BLINK_COORDS.length; i ++)
		{
			Sprite sp = new Sprite("blink" + i, "img/final/blink01.png");
			// SCREEN blending lightens the picture under the sprite rather than covering it.
			sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			sp.setPos(BLINK_COORDS[i].x, BLINK_COORDS[i].y);
			sp.setVisible(false);
			addElement(sp);
		}
		for (int i = 0; i < BLINK_COORDS_BIG.length; i ++)
		{
			Sprite sp = new Sprite("blink_big" + i, "img/final/blink01.png");
			sp.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
			sp.setPos(BLINK_COORDS_BIG[i].x, BLINK_COORDS_BIG[i].y);
			sp.setVisible(false);
			addElement(sp);
		}
	}
	
	@Override
	public void init() {
	}
	
	public void setStarsVisibility(boolean v)
	{
		mVisib = v;
		// Turning stars on shows nothing at once; the sprites appear on the next process call,
		// which sets their visibility.
		if (v == false)
		{
			setVisibleAllElements(false);
			getElement(BG).setVisible(true);
		}
	}
	
	@Override
	public void saveData(ObjectOutputStream saveStream) {
	}

	@Override
	public void loadData(ObjectInputStream loadStream) {
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		return false;
	}

	@Override
	public void process(float timeQuant) {
		if (mVisib == false)
			return;
		last_time += 3.0f * timeQuant;
		
		for (int i = 0; i < BLINK_COORDS.length; i ++ )
		{
			// Per-index frequency: i=1 gives 13*0.03+1.8=2.19, and i=8 gives 104%100=4, so 1.92.
			// The value never exceeds 4.77.
			float iDiver = (i * 13 % 100) * 0.03f + 1.8f;
			// Adding i shifts each sprite's phase; a sprite is shown only during the positive half
			// of its sine.
			float alpha = (float)Math.sin((last_time + i)*iDiver);
			getElement(i+BLINK1).setVisible(alpha>0);
			if (alpha > 0)
				getElement(i+BLINK1).setColor(alpha, 1.0f, 1.0f, 1.0f); 
		}
		for (int i = 0; i < BLINK_COORDS_BIG.length; i ++)
		{
			// Same formula as the small set, so small and big sprites with equal i blink in step.
			float iDiver = (i * 13 % 100) * 0.03f + 1.8f;
			float alpha = (float)Math.sin((last_time + i)*iDiver);
			getElement(i+BLINK_BIG1).setVisible(alpha>0);
			if (alpha > 0)
				getElement(i+BLINK_BIG1).setColor(alpha, 1.0f, 1.0f, 1.0f); 
		}
	}
}
