package evvadex.enginea;

/**
 * Steps through the frames begin..end (both shown) at a frame rate. Mode 1 plays forward, mode 3
 * forward and back again; count 0 repeats forever, N plays N times and then stops, holding the
 * last frame shown.
 */
public class FramePager
{
    private int mFrames         = 0;
    private int mBegin          = 0;
    private int mEnd            = 0;
    private float mFps          = 25;
    private int mMode           = 1;
    private int mCount          = 0;
    private float mTime         = 0;
    private int mFrameIndex     = 0;
    private boolean mStopped    = true;

    public FramePager(int frames)
    {
        mFrames = frames;
    }

    /**
     * The end is clamped to the last frame, so 0xffffff means the whole sequence.
     */
    public void setStartEnd(int begin, int end)
    {
        mEnd = Math.min(end, mFrames - 1);
        mBegin = Math.max(0, Math.min(begin, mEnd));
    }

    public void setFps(float fps)
    {
        mFps = fps;
    }

    /**
     * Restarts at begin; without frames the pager stays stopped.
     */
    public void start(int mode, int count)
    {
        mMode = mode;
        mCount = count;
        mTime = 0;
        mFrameIndex = mBegin;
        // setStartEnd on zero frames leaves a length of 0, which update would divide by; staying
        // stopped keeps update from reaching it.
        mStopped = mFrames <= 0;
    }

    /**
     * The frame comes from the total time since start, not a per-call step, so a long dt skips
     * frames and a new fps applies at once.
     */
    public void update(float dt)
    {
        if (mStopped)
            return;

        mTime += dt;
        int len = mEnd - mBegin + 1;
        // Mode 3 goes there and back without repeating either end: 4 frames give a cycle of 6
        // showing 0 1 2 3 2 1. One frame would give 0, hence at least 1.
        int cycle = (mMode == 3) ? Math.max(1, 2 * len - 2) : len;
        int step = (int)(mTime * mFps);
        if (mCount > 0 && step >= cycle * mCount)
        {
            // Holds the last step of the last pass: end in mode 1, begin+1 in mode 3 when there
            // are two frames or more.
            step = cycle * mCount - 1;
            mStopped = true;
        }

        int k = step % cycle;
        if (k >= len)
            k = cycle - k;
        mFrameIndex = mBegin + k;
    }

    public int getFrameIndex()
    {
        return mFrameIndex;
    }

    public boolean isStopped()
    {
        return mStopped;
    }
}
