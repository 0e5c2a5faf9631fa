/*
 * Draws element bg1 fifteen times per frame at small shifting offsets; its transfer mode limits
 * drawing to target pixels near white. The other lifecycle methods do nothing.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;

import android.graphics.AvoidXfermode;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GraphTest extends BaseGameLevel
{
	/**
	 * Triangle wave from 10 down to 1 and back to 9, 18 steps. val persists across frames, so each
	 * frame continues the sequence.
	 */
	private int[] offs = {10,9,8,7,6,5,4,3,2,1,2,3,4,5,6,7,8,9};
	private int val=0;

	@Override
	public void afterContLoad()
	{
		getElement("bg1").getPaint().setXfermode(new AvoidXfermode(Color.rgb(255,255,255),20,AvoidXfermode.Mode.TARGET));
	}

	@Override
	public void draw(Canvas canvas)
	{
		for (int i=0;i<15;i++)
		{
			val ++;
			if (val > offs.length-1) val = 0;
			// x and y read the wave from opposite ends; after val first becomes 1, the offsets are
			// 9-5=4 and offs[16]-5=3.
			getElement("bg1").setPos(offs[val]-5,offs[offs.length-val-1]-5);
			getElement("bg1").draw(canvas);
		}
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg)
	{
		return false;
	}

	@Override
	public void init()
	{
		
	}

	@Override
	public void loadData(ObjectInputStream loadStream)
	{
		
	}

	@Override
	public void process(float timeQuant)
	{
		
	}

	@Override
	public void saveData(ObjectOutputStream saveStream)
	{
		
	}

}
