/*
 * Hosts the game as a full-screen Android activity. onCreate fills the shared Hub fields
 * (managers, game, audio levels, orientation), then creates the GameProcessor view and starts it
 * only if the saved game loads. The options menu pauses or resumes the game and mutes or unmutes
 * sound, showing only the item of each pair that applies. Lifecycle callbacks pause and resume the
 * looping sound; onStop pauses the game and saves it, and onDestroy stops the sound and the
 * processor thread before Hub.DeInit.
 */
package evvadex.jewels;

import evvadex.enginea.DelayedCaller;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.LevelManager;
import evvadex.enginea.R;
import evvadex.enginea.ResourceManager;
import evvadex.enginea.SoundManager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class main extends Activity {

    private static final int MENU_PAUSE = 1;
    private static final int MENU_RESUME = 2;
    private static final int MENU_PAUSE_SOUND = 3;
    private static final int MENU_RESUME_SOUND = 4;
	
    protected boolean isFullscreenOpaque()
    {
        return true;
    }
    
    /**
     * All four items are added here; onPrepareOptionsMenu hides one item from each pair.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_PAUSE, Menu.NONE, "暂停").setIcon(R.drawable.pause);
        menu.add(Menu.NONE, MENU_RESUME, Menu.NONE, "恢复").setIcon(R.drawable.resume);
        menu.add(Menu.NONE, MENU_PAUSE_SOUND, Menu.NONE, "声音关").setIcon(R.drawable.soundoff);
        menu.add(Menu.NONE, MENU_RESUME_SOUND, Menu.NONE, "声音开").setIcon(R.drawable.soundon);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean res = super.onPrepareOptionsMenu(menu);
    	boolean show_pause = true;
    	// Pause is offered unless a processor thread exists and reports itself paused; with no
    	// processor or no thread, pause shows.
    	if (Hub.Processor != null) {
    		if (Hub.Processor.getThread() != null && Hub.Processor.getThread().isPaused())
    			show_pause = false;
    	}

    	if (show_pause) {
    		menu.findItem(MENU_PAUSE).setVisible(true);
    		menu.findItem(MENU_RESUME).setVisible(false);
    	}
    	else {
    		menu.findItem(MENU_RESUME).setVisible(true);
    		menu.findItem(MENU_PAUSE).setVisible(false);
    	}
    	
    	// Sound off shows while sound plays, sound on while it is muted.
    	if (!Hub.Sound.isMuted())  {
    		menu.findItem(MENU_RESUME_SOUND).setVisible(false);
    		menu.findItem(MENU_PAUSE_SOUND).setVisible(true);
    	}
    	else {
    		menu.findItem(MENU_RESUME_SOUND).setVisible(true);
    		menu.findItem(MENU_PAUSE_SOUND).setVisible(false);
    	}
    	
    	return res;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Pause and resume act on the game and the loop sound together; the mute items also call
        // ResetTimer. Any other id returns false so the platform handles it.
        case MENU_PAUSE:
            Hub.PauseGame();
            if (Hub.Sound != null)
            	Hub.Sound.pauseLoopSound();
            return true;
        case MENU_RESUME:
        	Hub.ResumeGame();
            if (Hub.Sound != null)
            	Hub.Sound.resumeLoopSound();
            return true;
        case MENU_PAUSE_SOUND:
            if (Hub.Sound != null)
            	Hub.Sound.mute(true);
            Hub.ResetTimer();
            return true;
        case MENU_RESUME_SOUND:
            if (Hub.Sound != null)
            	Hub.Sound.mute(false);
            Hub.ResetTimer();
            return true;
        default:
        }

        return false;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hub fields are filled in this order before the GameProcessor view is built and shown.
        Hub.Init();
        Hub.MainContext = this;
        Hub.ResManager = ResourceManager.Init();
        Hub.Game = new MainGame();
        Hub.CallManager = new DelayedCaller();
        Hub.Levels = LevelManager.Init();
        Hub.Sound = SoundManager.Init();
        // All volume figures come from the music stream.
        Hub.Audio = (AudioManager)Hub.MainContext.getSystemService(Context.AUDIO_SERVICE); 
        Hub.AudioMaxVolume = Hub.Audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
        // The raw volume is taken back through SoundManager.setOverallVolume's curve; with a
        // maximum of 15 a raw 9 gives 7.
        Hub.AudioVolume = (int)Math.round(Hub.AudioMaxVolume * Math.pow(Hub.Audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (double)Hub.AudioMaxVolume, 1.5d));
        Hub.Orientation = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;       
        Hub.Processor = new GameProcessor(this);
		// The processor is the whole content view, laid out at 480 by 480.
		setContentView(Hub.Processor, new ViewGroup.LayoutParams(480, 480));
        toStart();
        Hub.Processor.requestFocus();
        // The processor starts only when loadSmart returns true.
        if (Hub.Game.loadSmart()) {
            startApp();
        }
    }
    
    public void startApp () {
        if(Hub.Processor != null)
            Hub.Processor.go();
    }
    
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Orientation changes only for landscape or portrait; any other value keeps the last
        // setting.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Hub.Orientation = true;
        }
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Hub.Orientation = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Hub.Sound != null)
        	Hub.Sound.pauseLoopSound();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Hub.FadeShown = false;
        if (Hub.Sound != null)
        	Hub.Sound.resumeLoopSound();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }

    @Override
    protected void onStop() {
        // Sound and game are paused before saving. Saving is skipped when there is no game or
        // Hub.DontSaveData is set.
        super.onStop();
        if (Hub.Sound != null)
        	Hub.Sound.pauseLoopSound();
        
        Hub.PauseGame();
        
        if (Hub.Game != null && !Hub.DontSaveData)
        	Hub.Game.saveAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop sound and the processor thread are stopped before Hub.DeInit runs.
        if (Hub.Sound != null)
        	Hub.Sound.stopLoopSound();
        if (Hub.Processor != null)
        	Hub.Processor.killThread();
        Hub.DeInit();
    }

    public void toStart() {
    	LinearLayout topLayout = new LinearLayout(this);
        
    }
}
