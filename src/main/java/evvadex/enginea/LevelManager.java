package evvadex.enginea;

import evvadex.jewels.Hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

//Level Manager - it handles gameplay elements like menu, workshop, inside game levels etc 
public class LevelManager {
	
	private static LevelManager mObj = null;
	
	private BaseGameLevel mCurLevel = null;
	
	private Sprite mScreen1 = null;

	//it stores all levels that are in game
	private Map<String, BaseGameLevel> mLevels = new TreeMap<String, BaseGameLevel>();
	
	private LevelManager() {
		// A 320x480 overlay prefilled with translucent black (alpha 200) plus the loading text. It
		// serves as the fade curtain and stays hidden until setActive.
		mScreen1 = new Sprite("screen1", 320, 480, Bitmap.Config.ARGB_8888);
		mScreen1.getBitmap().eraseColor(Color.argb(200, 0, 0, 0));
		
		Sprite sp = new Sprite("_tmp", "img/loading/text.png");
		sp.setPos(52, 219);
		Canvas c = new Canvas(mScreen1.getBitmap());
		sp.draw(c);
		sp.done();
		
		mScreen1.setVisible(false);
	}
	
	/**
	 * Reverse lookup by identity. Returns "" when no registered level is active.
	 */
	public String getActiveGameName() {
		for(Map.Entry<String, BaseGameLevel> e : mLevels.entrySet()) {
			if(e.getValue() == mCurLevel)
				return e.getKey();
		}
		
		return "";
	}
	
	//obligatory singleton class initialization method
	public static LevelManager Init () {
	   if (mObj==null) {
		   mObj = new LevelManager();
	   }
	     return mObj;      
	}
	
	public static void DeInit() {
		mObj = null;
	}
	
	/**
	 * The overlay is drawn after the level so it covers it during fades.
	 */
	public void draw(Canvas canvas) {
		if(mCurLevel != null)
			if(mCurLevel.isContLoaded())
				mCurLevel.draw(canvas);
		
		mScreen1.draw(canvas);
	}
	
	public void process(float quant) {
		
		
		if(mCurLevel != null)
			if(mCurLevel.isContLoaded())
				mCurLevel.processBase(quant);
		
		mScreen1.processBase(quant);
	}
	
	public void handle(GameProcessor.ControlMessage msg) {
		if(mCurLevel != null)
			if(mCurLevel.isContLoaded())
				mCurLevel.handleBase(msg);
	}
	
	public void dispatchAllGuiMessages(){
		if(mCurLevel != null)
			if(mCurLevel.isContLoaded())
				mCurLevel.dispatchAllGuiMessages();
	}	
	
	/**
	 * Add new level to manager
	 * 
	 * 
	 * 
	 * @param level_name unique name for level
	 * @param game_level level of game to add 
	 */
	public void link(String level_name, BaseGameLevel game_level) {
		// An empty name, a null level or an already used name is ignored, so the first link for a
		// name wins.
		if(level_name.length() == 0) {
			return;
		}
		
		if(game_level == null) {
			return;
		}
		
		if(mLevels.get(level_name) != null)
			return;
		
		mLevels.put(level_name, game_level);
	}	
	
	/**
	 * It removes given level from manager's list
	 * 
	 * 
	 * 
	 * @param level_name unique level name 
	 */
	public void unlink(String level_name) {
		// Unload must come first because it finds the level by name in the map.
		unload(level_name);
		mLevels.remove(level_name);
	}
	
	
	/**
	 * Set level to be activate now without fade in/out etc
	 * 
	 * 
	 * @param level_name name given to level by user
	 */
	public void setActiveForced(String level_name) {
		// Pending tasks are killed before teardown so none of them runs against a finished level.
		Hub.CallManager.killAll(); 
		
		if(mCurLevel != null) {			
			mCurLevel.done();
			System.gc();
	        Runtime.getRuntime().runFinalization();
		}
		
		BaseGameLevel gl;		
		gl = mLevels.get(level_name);
        if(gl != null) {
        	// A level that is already loaded is not reloaded, only reinitialised.
        	load(level_name);
        	gl.init();
        	
            Hub.ResetTimer();
            
            // Queued non-dialog input meant for the previous level is dropped.
            Hub.Processor.getThread().clearNonDlgMessagesSafe();
        	
        	mCurLevel = gl;        	
        }
	}

	
	/**
	 * Set level to be activate now (this method will fade out active and fade in new level) 
	 * 
	 * 
	 * @param level_name name given to level by user
	 */
	public void setActive(final String level_name) {

        final BaseGameLevel gl = mLevels.get(level_name);
        
        if(gl != null) {
        		            
            // Fades the curtain in over 0.5. After 0.5 the task swaps levels and fades back out
            // over 0.5, and the overlay is hidden 0.5 later. An unknown name does nothing.
            mScreen1.setVisible(true);
            mScreen1.setColor(0.0f, 0.0f, 0.0f, 0.0f);
            mScreen1.setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.5f);
            Hub.FadeShown = true;
                
            Hub.CallManager.addInlineTask(this, new Runnable() {
                public void run() {
                	
                    Hub.CallManager.killAll();
                    
                    if(mCurLevel != null)
                        mCurLevel.done();                            
                    
                    System.gc();
                    Runtime.getRuntime().runFinalization();
                    
                	mCurLevel = gl;
                		
                	load(level_name);
                	mCurLevel.init();
                	
                    Hub.Game.onAfterLevelInit(level_name);
                    
                    Hub.ResetTimer();
                	                	
                    //мы уже через затухание, посему наш callback дает обратный исходному переходу эффект
                    mScreen1.setColor(1.0f, 0.0f, 0.0f, 0.0f);
                    mScreen1.setColor(0.0f, 0.0f, 0.0f, 0.0f, 0.5f);
                    
                    Hub.Processor.getThread().clearNonDlgMessagesSafe();
                	
                    // Cleared once the new level is initialised, while the curtain is still
                    // fading.
                    Hub.FadeShown = false;
     
                    Hub.CallManager.addInlineTask(this, new Runnable() {
                    	public void run() {
                    		mScreen1.setVisible(false);
                   	   	}
                    }, 0.5f);
                }
            }
            
            , 0.5f); 
        }
	}

	/**
	 * Returns level stored in manager, or null if it has not been registered or was unlinked.
	 * 
	 * 
	 * @param level_name
	 * @return level associated with given level_name. It may not be loaded.
	 */
	public BaseGameLevel get(String level_name) {
		return mLevels.get(level_name);
	}
	
	/**
	 * It unloads given level. It does not remove it from manager's level list.
	 * 
	 * 
	 * @param name Level name to unload
	 */
	private void unload(String name) {
		BaseGameLevel gl = mLevels.get(name);
        // Only a loaded level is finished, so unloading twice is harmless.
        if(gl != null && gl.isContLoaded()) {    
			gl.done();
			System.gc();
	        Runtime.getRuntime().runFinalization();
        }
	}	
	
	/**
	 * It loads level (if was previously unloaded).
	 * 
	 * 
	 * @param name name of loaded level
	 */
	public void load(String name) {
		BaseGameLevel gl = mLevels.get(name);
        if(gl != null && !gl.isContLoaded()) {  
			try {
				// The name maps to a file path, e.g. "menu" becomes "xml/levels/menu.xml". A parse
				// error is only printed, and the level stays unloaded, so draw, process and handle
				// skip it.
				gl.load("xml/levels/" + name + ".xml");
			} catch (XmlPullParserException e) {
				System.out.println("Problem while loading level: " + name);
				System.out.println(e.getMessage());
			}
        }
	}
	
	/**
	 * Returns false only for an unregistered name. True means the level was found and asked to
	 * save.
	 */
	public boolean saveGameData(String level_name, ObjectOutputStream saveStream) {
		BaseGameLevel gl = mLevels.get(level_name);
		
		if(gl == null) {
			return false;
		}
		
		gl.saveData(saveStream);
		return true;
	}
	
	public void loadGameData(String level_name, ObjectInputStream loadStream) {
		if(level_name == null)
			return;
		BaseGameLevel gl = get(level_name);
		if(gl != null)
			gl.loadData(loadStream);
	}
}
