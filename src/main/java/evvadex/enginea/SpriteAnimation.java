/*
 * Plays a frame sheet as an animation. process advances a FramePager by the elapsed time and
 * passes its index to setCurFrame, which wraps the index into the frame count. Each play overload
 * sets the frame range and rate, then starts the pager with a mode and count.
 */
package evvadex.enginea;

public class SpriteAnimation extends Sprite 
{
    /**
     * Field initialisers run after the Sprite constructor, so the pager is sized with the frames
     * already loaded.
     */
    private FramePager mPager = new FramePager(getFramesCount());    

    public SpriteAnimation(String name, String fname, int frames_per_line, int frames_total)
    {
        super(name, fname, frames_per_line, frames_total);
    }

    public SpriteAnimation(String name, String fname, int frames_per_line, int frames_total, boolean forced_opaque)
    {
        super(name, fname, frames_per_line, frames_total, forced_opaque);
    }

    @Override
    public void process(float timeQuant) 
    {                
        if (!isVisible())
            return;
        
        // Hidden or stopped animations keep their current frame.
        if (!mPager.isStopped())
        {
            mPager.update(timeQuant);
            this.setCurFrame(mPager.getFrameIndex());
        }       
    }
    
    public void play(int begin, int end, float fps, int mode, int count)
    {
        mPager.setStartEnd(begin, end);
        mPager.setFps(fps);
        mPager.start(mode, count);
    }
    
    public void play(float fps, int mode, int count)
    {
        mPager.setStartEnd(0, 0xffffff);        
        mPager.setFps(fps);
        mPager.start(mode, count);
    }
    
    public void play(int mode, int count)
    {
        mPager.setStartEnd(0, 0xffffff);
        mPager.setFps(25);
        mPager.start(mode, count);
    }    
}
