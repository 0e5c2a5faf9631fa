package evvadex.enginea;

import android.graphics.Rect;

//gui element is a rectangle of animation image - it is used to display elements like button, dialogs, some custom gui elements (it depends on user)
//behaviour of these is similar. It uses sprite functionality and also has option to check if given coordinates are inside of gui element
public abstract class GuiElement extends Sprite {
	
	private boolean enabled = true;
	
	public GuiElement(String name, String fname, int frames_per_line, int frames_total) {
		super(name, fname, frames_per_line, frames_total);
	}
	
	private Rect rt = new Rect();
	
	//update is by default checking if gui element is enabled, and visible. If so - it is checking if given coordinates are inside gui element's rectangle
	public boolean update(GameProcessor.ControlMessage msg) {
		if(!isEnabled())
			return false;
		
		if(!isVisible())
			return false;
			
		if(msg.message == GameProcessor.TOUCH_DOWN) {					
		
			// The hit rectangle is built from getXBeforeGen/getYBeforeGen and the size.
			// Rect.contains excludes the right and bottom edges.
			rt.left = (int)getXBeforeGen();
			rt.top = (int)getYBeforeGen();
			rt.right = (int)getXBeforeGen() + getWidth();
			rt.bottom = (int)getYBeforeGen() + getHeight();
			if(rt.contains(msg.val1, msg.val2))
				return true;
			else
				return false;
		}

		return false;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
}
