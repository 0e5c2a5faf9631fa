/*
 * Plays the walk into a pyramid room: the current level is mapped to one of eight pyramids and a
 * door inside it. Only that pyramid's elements are loaded. Doors already passed are hidden and the
 * current door is tinted. The player is then animated from a start point to an end point taken
 * from PLAYER_POS. After the walk plus one time unit, Hub.Game.proceedWithPyramnid runs. A level
 * that maps to no door instead shows the player at the entrance and calls proceedDBG after 2 time
 * units.
 */
package evvadex.jewels;

import evvadex.enginea.BaseGameLevel;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.R;

import android.graphics.Canvas;
import android.graphics.Point;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.xmlpull.v1.XmlPullParserException;

public class PyramidLevel extends BaseGameLevel {

    /**
     * Door count per pyramid, indexed by pyramid-1; it bounds the door-hiding loop so only door
     * elements that load lists exist get looked up.
     */
    private static final int[] DOOR_NUMS = new int[]{2,3,3,4,3,3,3,1};
	/**
	 * For door n, the start and end points of the walk sit at indexes 2(n-1) and 2(n-1)+1. Index 0
	 * doubles as the entrance spot when there is no door. Pyramid 4, door 4 uses indexes 6 and 7,
	 * walking from (207,56) to (89,56).
	 */
	private final static Point[][] PLAYER_POS = new Point[][]{
            new Point[]{ //Pyr 1
    			new Point(48,353),
    			new Point(48,220), new Point(115,220),
            	new Point(115,82)
            },
            new Point[]{ //Pyr 2
    			new Point(48,353),
    			new Point(48,228), new Point(48,228),
    			 new Point(184,228), new Point(184,228),
    			 new Point(184,46)
            },
            new Point[]{ //Pyr 3
    			new Point(48,353),
    			new Point(48,228), new Point(48,228),
    			 new Point(184,228), new Point(184,228),
    			 new Point(184,46)
            },
            new Point[]{ //Pyr 4
    			new Point(48,353),
    			new Point(48,228), new Point(48,228),
    			 new Point(207,228), new Point(207,228),
    			 new Point(207,58),
    			 new Point(207,56),
    			 new Point(89,56)
            },
            new Point[]{ //Pyr 5
    			new Point(48,353),
    			new Point(48,228), new Point(48,228),
    			 new Point(184,228), new Point(184,228),
    			 new Point(184,46)
            },
            new Point[]{ //Pyr 6
    			new Point(48,353),
    			new Point(48,228), new Point(48,228),
    			 new Point(184,228), new Point(184,228),
    			 new Point(184,46)
            },
            new Point[]{ //Pyr 7
    			new Point(48,353),
    			new Point(48,228), new Point(48,228),
    			 new Point(184,228), new Point(184,228),
    			 new Point(184,46), new Point(184,46),
    			 new Point(134,46)
            },
            new Point[]{ //Pyr 8
    			new Point(138,423),
    			new Point(138,93),
            }
    };

	/**
	 * Maps L = level-1 to a door from 1 to 4, or to 0 for any L outside 1 to 22. For L 21, the
	 * last room of pyramid 7, the door is 3 with six crystals and 4 otherwise. Pyramid 7 has no
	 * fourth door element, but door 4 still selects PLAYER_POS[6][6] and [7].
	 */
	private int getDoorNum() {
		int door_no = 0;
		switch (Hub.Game.getProfileData().level - 1) {
		  case 1:
		  case 3:
		  case 6:
		  case 9:
		  case 13:
		  case 16:
		  case 19:
		  case 22:
			door_no = 1;
			  break;
		  case 2:
		  case 4:
		  case 7:
		  case 10:
		  case 14:
		  case 17:
		  case 20:
			door_no = 2;
				break;
		  case 5:
		  case 8:
		  case 11:
		  case 15:
		  case 18:
			door_no = 3;
			break;
		  case 12:
			door_no = 4;
			break;
		  case 21:
			if (Hub.Game.getProfileData().crystals == 6)
				door_no = 3;
			else
				door_no = 4;
			break;
		}
		
		return door_no;
	}
	
	private int getPyrNum() {
		int pyr = 0;
		// Below 1 this gives the first pyramid and past 22 the last, whose entrance a level with
		// no door shows.
		int level = Hub.Game.getProfileData().level - 1;
		// The ranges cover every int, so the result is always 1 to 8; level 10 gives L 9 and
		// pyramid 4.
		if (level <= 2)
			pyr = 1;
		if (level >= 3 && level <= 5)
			pyr = 2;
		if (level >= 6 && level <= 8)
			pyr = 3;
		if (level >= 9 && level <= 12)
			pyr = 4;
		if (level >= 13 && level <= 15)
			pyr = 5;
		if (level >= 16 && level <= 18)
			pyr = 6;
		if (level >= 19 && level <= 21)
			pyr = 7;
		if (level >= 22)
			pyr = 8;
		
		return pyr;
	}
	
	@Override
	public void afterContLoad() {
		
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage cm) {
		return false;
	}

	@Override
	public void loadData(ObjectInputStream ois) {
		
	}


	private void openAfterResume() {
		int pyr = getPyrNum();
		int door_no = getDoorNum();
		// Door 0 has no room to walk to, so the player stands 5 pixels off the pyramid's first
		// point and the usual path is skipped.
		if (!(0 < door_no && door_no <= 4)) {
			Point pt1 = PLAYER_POS[pyr - 1][0];
			getElement("player").setPos(pt1.x + 5, pt1.y + 5);
			Hub.CallManager.addInlineTask(this, new Runnable() {
				@Override
				public void run() {
					Hub.Game.proceedDBG();
				}
			}, 2f);
			return;
		}
		
		
		for (int i = 1; i <= DOOR_NUMS[pyr - 1]; i++) {
			// Doors numbered below the current one are hidden.
			if (i < door_no) {
				getElement("r"+pyr+"d" + i).setVisible(false);
			}
		}

		// The current door is tinted, except door 4 outside pyramid 4, because only pyramid 4
		// loads a fourth door element.
		if (door_no < 4 || pyr == 4)
			getElement("r"+pyr+"d" + (door_no)).setColor(0f, 1f, 1f, 1f, 0.9f);
		
		// With six crystals the last room of pyramid 7 shows the crystal; otherwise it shows the
		// stairway.
		if (pyr == 7) {
			if (Hub.Game.getProfileData().crystals == 6) {
				getElement("r7cristal").setVisible(true);
				getElement("r7stairway").setVisible(false);
			}
			else {
				getElement("r7cristal").setVisible(false);
				getElement("r7stairway").setVisible(true);
			}
		}
		
		// Pyramid 1, door 2 picks indexes 2 and 3, walking from (115,220) to (115,82).
		Point pt1 = PLAYER_POS[pyr - 1][(door_no-1)*2];
		Point pt2 = PLAYER_POS[pyr - 1][(door_no-1)*2 + 1];
		getElement("player").setPos(pt1.x, pt1.y);
		float tm = 3f;
		// Pyramid 8's single long corridor gets twice the walk time.
		if (pyr == 8)
			tm = 6f;
		getElement("player").setPos(pt2.x,pt2.y,tm, 2);
		// Fires one unit after the walk should end: 4 for most pyramids, 7 for pyramid 8.
		Hub.CallManager.addInlineTask(this, new Runnable() {
			@Override
			public void run() {
				Hub.Game.proceedWithPyramnid();
			}
		}, 1f + tm);
	}
	
	@Override
	public void process(float timeQuant) {
		
	}

	@Override
	public void saveData(ObjectOutputStream oos) {
		
	}
	
	@Override
	public void init() {
		// The sound starts before the elements are positioned.
		Hub.Sound.playSound(R.raw.otb_pyr);
		openAfterResume();
	}
	
	@Override
	public void load(String fileName) throws XmlPullParserException {
		String[] arr = null;
		// Only the listed elements are loaded, and their names must match the ones openAfterResume
		// looks up, such as r7cristal and r7stairway for pyramid 7.
		switch (getPyrNum()) {
		  case 1:
			  arr = new String[]{"entrance","2rooms","r1d1","r1d2","player"}; 
			  break;
		  case 2:
			  arr = new String[]{"entrance","3rooms_p6","pyr_ic1","p2_mkr","r2d1","r2d2","r2d3","player"}; 
			  break;
		  case 3:
			  arr = new String[]{"entrance","3rooms_p6","pyr_ic2","p3_mkr","r3d1","r3d2","r3d3","player"}; 
			  break;
		  case 4:
			  arr = new String[]{"entrance","3rooms_p6","4rooms_p4","r4d1","r4d2","r4d3","r4d4","player"}; 
			  break;
		  case 5:
			  arr = new String[]{"entrance","3rooms_p6","pyr_ic3","p5_mkr","r5d1","r5d2","r5d3","player"}; 
			  break;
		  case 6:
			  arr = new String[]{"entrance","3rooms_p6","pyr_ic4","r6d1","r6d2","r6d3","player"}; 
			  break;
		  case 7:
			  arr = new String[]{"entrance","3rooms_p6","pyr_ic5","p7_mkr","r7d1","r7d2","r7d3","r7cristal","r7stairway","player"}; 
			  break;
		  case 8:
			  arr = new String[]{"room8","r8d1","player"}; 
			  break;
		}
		
		if (arr != null)
			load(fileName,arr);
	}
}
