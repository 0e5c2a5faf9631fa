/*
 * Keeps the game's save state and decides which level comes next. Java serialization writes a main
 * record (profile slots, current profile, score tables, flags) and a misc record (audio volume) to
 * main.dat. Each profile has its own file, <name>.dat, holding a SaveDataProfile and then the
 * active level's own data. startGame links every level name in Hub.Levels and picks the first
 * screen. openGame and the proceedWith* methods then route between levels using level, crystals,
 * score and big bang stage. mMainData, mProfileData and MiscData are replaced whole on load, so
 * callers should fetch them through the getters rather than keep old references.
 */
package evvadex.jewels;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MainGame
{
    /**
     * Key under which CardinalGame is linked in Hub.Levels; it is also matched against the saved
     * view in loadCurProfile and onAfterLevelInit.
     */
    public static final String MAINGAME_NAME = "cardinal";

    /**
     * Profile name used by survival mode, so survival progress lives in its own file apart from
     * the seven named slots.
     */
    public static final String SURVIVER_PROFILE_NAME = "__SURVIVER__";

    /**
     * Score thresholds for the three big bang stages: bang goes 0 to 1 at 3000, 1 to 2 at 6000 and
     * 2 to 3 at 9000 (see isMustLunchBigBang and proceedWithBigBang).
     */
    public static final int BIG_BANG_VAL = 3000;
    public static final int BIG_BANG_EXTRA_VAL = 6000;
    public static final int BIG_BANG_SUPER_VAL = 9000;

    /**
     * loadMain assigns a newly deserialized object here, so a SaveData reference taken earlier
     * goes stale after a load.
     */
    private SaveData mMainData = new SaveData();

    /**
     * loadCurProfile assigns a new object here, and so does playSurvival, which uses a fresh empty
     * profile.
     */
    private SaveDataProfile mProfileData = new SaveDataProfile();

    /**
     * Written to main.dat right after mMainData and read back in the same order.
     */
    public SaveDataMisc MiscData = new SaveDataMisc();

    private boolean mStarted = false;



    public MainGame()
    {
        // Seeds both score tables with preset rows; a successful loadMain later replaces the whole
        // SaveData, tables included.
        mMainData.fakeScoresInit();
    }



    public boolean isStarted()
    {
        return mStarted;
    }



    public void startGame()
    {
        // Debug branch that links only the main game level and starts it at level 21 with 10000
        // points, skipping the loading and menu screens.
        if (Hub.DebugCardinalGame)
        {
            mStarted = true;
            getProfileData().score = 10000;
            getProfileData().level = 21;

            Hub.Levels.link(MAINGAME_NAME, new CardinalGame());
            startGameLevel(MAINGAME_NAME);
        }
        else
        {
            // Every name linked here is a value that startGameLevel may receive and that
            // saveProfile may store as the profile's view.
            mStarted = true;
            Hub.Levels.link("loading", new LoadingLevel());
            Hub.Levels.link("menu", new MenuLevel());
            Hub.Levels.link(MAINGAME_NAME, new CardinalGame());
            Hub.Levels.link("final", new FinalLevel());
            Hub.Levels.link("pyramid", new PyramidLevel());
            Hub.Levels.link("bonus1", new Bonus1Level());
            Hub.Levels.link("bonus2", new Bonus2Level());
            Hub.Levels.link("map", new MapLevel());
            Hub.Levels.link("help", new HelpLevel());
            Hub.Levels.link("bigbang", new BigBangLevel());

            Hub.Levels.link("test", new GraphTest());

            // Debug path: goes straight into play without the loading screen or any saved level
            // state.
            if (Hub.DebugGame)
            {
                mMainData.userExit = false;
                openGame(false);
            }
            else
            {
                // Shows the loading screen at once while the profile is read and the next screen
                // is chosen by the queued task below.
                Hub.Levels.setActiveForced("loading");

                // Captured because inside the anonymous Runnable, this refers to the Runnable,
                // while the nested task needs the MainGame as its owner.
                MainGame game = this;

                // load_data is true, so the saved level's data is restored before the queued task
                // decides whether to resume that view.
                if (mMainData.currentProfile.length() > 0)
                    loadCurProfile(true);

                // Queued on Hub.CallManager with a 0.5f argument, so the decision runs after the
                // loading screen is already active.
                Hub.CallManager.addInlineTask(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Goes to the menu if the last session ended by user exit, no profile is
                        // current, or the saved view is empty or the menu. If loadCurProfile
                        // failed, mProfileData keeps its default empty view and also leads to the
                        // menu.
                        if (mMainData.userExit || mMainData.currentProfile.length() <= 0 || getProfileData().view.length() <= 0 || getProfileData().view.equals("menu"))
                        {
                            // Cleared so the next saveProfile records the active level as the view
                            // instead of an empty one.
                            mMainData.userExit = false;
                            ((MenuLevel) (Hub.Levels.get("menu"))).resetPageNo();
                            Hub.Levels.load("menu");
                            ((LoadingLevel) (Hub.Levels.get("loading"))).setStarsVisibility(true);

                            // The menu is loaded first and made active by a second task queued
                            // with a 2.0f argument, while the loading screen shows its stars.
                            Hub.CallManager.addInlineTask(game, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Hub.Levels.setActiveForced("menu");
                                }
                            }, 2.0f);
                        }
                        else
                        {
                            openGame(true);
                        }
                    }
                }, 0.5f);
            }
        }
    }



    /**
     * state_loaded should be true only when the saved view's level data was restored, because only
     * then is resuming that view meaningful. With false, the next screen is worked out from level
     * and crystals alone.
     */
    public void openGame(boolean state_loaded)
    {
        if (Hub.DebugGame)
        {
            // Debug values; the score is changed again after the level starts, so the level begins
            // with 23565 and the profile then holds 10501.
            getProfileData().level = 22;
            getProfileData().score = 23565;
            getProfileData().crystals = 7;
            getProfileData().bang = 3;
            getMainData().currentProfile = "Player";

            startGameLevel(MAINGAME_NAME);

            getProfileData().score = 10501;
            getMainData().survMode = false;
        }
        else
        {
            // Routing order: a saved view wins, then level 0 goes to help, level 23 or higher goes
            // to final only with all 8 crystals, and the checkpoint levels go to the pyramid. Any
            // other level goes to the main game.
            if (state_loaded && getProfileData().view.length() > 0 && !getProfileData().view.equals("menu"))
                startGameLevel(getProfileData().view);
            else
                if (getProfileData().level == 0)
                    startGameLevel("help");
                else
                    if (getProfileData().level >= 23)
                    {
                        // Eight crystals are needed for the final; with fewer, a profile at level
                        // 23 is sent to help.
                        if (getProfileData().crystals < 8)
                            startGameLevel("help");
                        else
                            startGameLevel("final");
                    }
                    else
                        if ( (getProfileData().level == 3 && getProfileData().crystals == 0) ||
                                (getProfileData().level == 6 && getProfileData().crystals == 1) ||
                                (getProfileData().level == 9 && getProfileData().crystals == 2) ||
                                (getProfileData().level == 13 && getProfileData().crystals == 3) ||
                                (getProfileData().level == 16 && getProfileData().crystals == 4) ||
                                (getProfileData().level == 19 && getProfileData().crystals == 5) ||
                                (getProfileData().level == 22 && getProfileData().crystals == 6) )
                            startGameLevel("pyramid");
                        else
                            startGameLevel(MAINGAME_NAME);
        }
    }



    /**
     * Debug helper that advances one level and shows help.
     */
    public void proceedDBG()
    {
        getProfileData().level++;

        startGameLevel("help");
    }



    /**
     * Debug helper that sets a preset profile in memory and jumps to the second bonus; nothing is
     * saved here.
     */
    public void proceedDBG1()
    {
        getProfileData().level = 0;
        getProfileData().score = 1500;
        getProfileData().crystals = 7;
        getProfileData().bang = 0;
        getMainData().currentProfile = "Tertium";

        startGameLevel("bonus2");
    }



    /**
     * n must index profiles (0 to 6), or an array exception is thrown; an empty slot makes the
     * call do nothing.
     */
    public void deleteProfile(int n)
    {
        if (getMainData().profiles[n].length() > 0)
        {
            if (getMainData().currentProfile.equals(getMainData().profiles[n]))
                getMainData().currentProfile = "";

            // Errors while deleting the file are ignored; the slot is cleared and main.dat is
            // rewritten either way.
            try { Hub.MainContext.deleteFile(Hub.Game.getMainData().profiles[n] + ".dat"); } catch (Exception e) {}
            getMainData().profiles[n] = "";

            saveMain();
        }
    }



    /**
     * Returns false for an empty name or a name already held by any slot, slot n included; on
     * success it writes the slot, saves main.dat and creates a fresh profile file.
     */
    public boolean createProfile(int n, String name)
    {
        if (name.length() > 0)
        {
            boolean exist = false;

            for (int i = 0; i < getMainData().profiles.length; i++)
                if (getMainData().profiles[i].equals(name))
                    exist = true;

            if (exist)
                return false;

            getMainData().profiles[n] = name;
            saveMain();
            // The new file starts at level 0 with view help, so openGame sends a new profile to
            // help first.
            createProfileFile(name);

            return true;
        }
        else
            return false;
    }



    /**
     * Returns false for an empty slot. main.dat is saved before the profile is read, so the
     * selection persists even if reading fails.
     */
    public boolean playProfile(int n)
    {
        if (getMainData().profiles[n].length() == 0)
            return false;

        getMainData().currentProfile = getMainData().profiles[n];
        getMainData().survMode = false;
        mMainData.userExit = false;
        saveMain();

        // load_data is false, so only progress fields are read and the level's own data is not
        // restored; if the file can't be read, a fresh one is written.
        if (!loadCurProfile(false))
            createProfileFile(getMainData().currentProfile);

        // state_loaded is false, so the next screen is derived from level and crystals, not from
        // the saved view.
        openGame(false);

        return true;
    }



    /**
     * Same steps as playProfile but for the profile that is already current; does nothing when
     * none is current.
     */
    public void playCurProfile()
    {
        if (getMainData().currentProfile.length() == 0)
            return;

        getMainData().survMode = false;
        mMainData.userExit = false;
        saveMain();

        if (!loadCurProfile(false))
            createProfileFile(getMainData().currentProfile);

        openGame(false);
    }



    /**
     * Survival always starts over with an empty profile under SURVIVER_PROFILE_NAME and leaves the
     * named profile's file untouched.
     */
    public void playSurvival()
    {
        getMainData().survMode = true;
        mMainData.userExit = false;

        // Only checks whether the survival file can be read (into a throwaway object) and creates
        // it if not.
        if (!inspectProfileData(SURVIVER_PROFILE_NAME, new SaveDataProfile())) createProfileFile(SURVIVER_PROFILE_NAME);
        // Stores the 1-based slot of the profile that was current, or 0 if no slot holds that
        // name. For example, a current profile in slot 2 stores 3. If no profile or the survival
        // profile is current, the field keeps its old value.
        if ( ! (getMainData().currentProfile.length() <= 0 || getMainData().currentProfile.equals(SURVIVER_PROFILE_NAME)) )
        {
            int n = -1;
            for (int i = 0; i < getMainData().profiles.length; i++)
                if (getMainData().profiles[i].equals(getMainData().currentProfile))
                    n = i;
            if (n != -1)
                getMainData().last_survival_score = n + 1;
            else
                getMainData().last_survival_score = 0;
        }

        getMainData().currentProfile = SURVIVER_PROFILE_NAME;
        // Fresh profile: level 0, score 0, no crystals and bang stage 0.
        mProfileData = new SaveDataProfile();

        startGameLevel(MAINGAME_NAME);
    }



    /**
     * Always returns true; the result of loadMain is not checked.
     */
    public boolean loadSmart()
    {
        loadMain();

        Hub.ResetTimer();

        return true;
    }



    /**
     * Returns an empty string on success, or the message of the last exception caught while
     * opening or reading main.dat. That message may be null.
     */
    public String loadMain()
    {
        ObjectInputStream serial = null;
        String retval = "";

        try
        {
            serial = new ObjectInputStream(Hub.MainContext.openFileInput("main.dat"));
        }
        catch (Exception e)
        {
            retval = e.getMessage();
            e.printStackTrace();
        }

        if (serial != null)
        {
            boolean loaded_main = false;

            try
            {
                // If this read fails, mMainData keeps its current value, for example the preset
                // tables from the constructor.
                mMainData = (SaveData) serial.readObject();
                loaded_main = true;
            }
            catch (Exception e)
            {
                retval = e.getMessage();
                e.printStackTrace();
            }

            if (loaded_main)
            {
                // The misc record is read only after the main record loads. A failure here keeps
                // the current MiscData and is not reflected in the return value.
                boolean loaded_misc = false;

                try
                {
                    MiscData = (SaveDataMisc) serial.readObject();
                    loaded_misc = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (loaded_misc)
                {
                    // Clamps the saved volume to 0..15 before applying it; a stored 20 becomes 15
                    // and a stored -2 becomes 0.
                    if (MiscData.AudioVolume < 0) MiscData.AudioVolume = 0;
                    if (MiscData.AudioVolume > 15) MiscData.AudioVolume = 15;
                    Hub.Sound.setOverallVolume(MiscData.AudioVolume);
                    Hub.AudioVolume = MiscData.AudioVolume;
                }
            }

            try
            {
                serial.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return retval;
    }



    /**
     * Returns false when no profile is current or its file can't be opened or read. With load_data
     * true, the rest of the stream is passed to Hub.Levels.loadGameData for the saved view.
     */
    public boolean loadCurProfile(boolean load_data)
    {
        ObjectInputStream serial = null;
        boolean retval = false;

        if (mMainData.currentProfile.length() == 0)
            return false;

        try
        {
            serial = new ObjectInputStream(Hub.MainContext.openFileInput(mMainData.currentProfile + ".dat"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (serial != null)
        {
            try
            {
                mProfileData = (SaveDataProfile) serial.readObject();

                // A help view keeps level 0, and a saved level 1 there also becomes 0. Other views
                // are raised to at least level 1, so a main game view saved at level 0 loads at
                // level 1.
                if (mProfileData.view.equals("help"))
                {
                    if (mProfileData.level <= 1)
                        mProfileData.level = 0;
                }
                else
                {
                    if (mProfileData.level < 1) mProfileData.level = 1;
                }

                // A final view is capped at level 23. A main game view saved above level 22 is
                // redirected to the pyramid at level 23; for example, level 25 becomes pyramid at
                // 23.
                if (mProfileData.view.equals("final"))
                {
                    if (mProfileData.level > 23)
                        mProfileData.level = 23;
                }
                else
                {
                    if (mProfileData.level > 22 && mProfileData.view.equals(MAINGAME_NAME))
                    {
                        mProfileData.view = "pyramid";
                        mProfileData.level = 23;
                    }
                }

                // Clamps crystals to 0..8 and both bang fields to 0..3, the ranges the routing and
                // big bang code expect.
                if (mProfileData.crystals < 0) mProfileData.crystals = 0;
                if (mProfileData.crystals > 8) mProfileData.crystals = 8;
                if (mProfileData.bang < 0) mProfileData.bang = 0;
                if (mProfileData.bang > 3) mProfileData.bang = 3;
                if (mProfileData.old_bang < 0) mProfileData.old_bang = 0;
                if (mProfileData.old_bang > 3) mProfileData.old_bang = 3;

                retval = true;
            }
            catch (Exception e)
            {
                retval = false;
                e.printStackTrace();
            }

            // Level data is read only when saveProfile would have written it: not after a user
            // exit, and not for an empty or menu view.
            if (retval && load_data)
            {
                if (mMainData.userExit || mProfileData.view.length() <= 0 || mProfileData.view.equals("menu"))
                {
                }
                else
                {
                    Hub.Levels.loadGameData(mProfileData.view, serial);
                }
            }

            try
            {
                serial.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return retval;
    }



    /**
     * Reads another profile's file into the caller's object without touching mProfileData. Returns
     * false for a null or empty name, a null target, or an unreadable file. The copied fields are
     * not clamped as in loadCurProfile.
     */
    public boolean inspectProfileData(String name, SaveDataProfile oProfileData)
    {
        if (name == null || name.length() == 0 || oProfileData == null) return false;

        ObjectInputStream serial = null;
        boolean retval = false;

        try
        {
            serial = new ObjectInputStream(Hub.MainContext.openFileInput(name + ".dat"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (serial != null)
        {
            try
            {
                SaveDataProfile pd = (SaveDataProfile) serial.readObject();

                oProfileData.level = pd.level;
                oProfileData.crystals = pd.crystals;
                oProfileData.bang = pd.bang;
                oProfileData.old_bang = pd.old_bang;
                oProfileData.score = pd.score;
                oProfileData.view = pd.view;

                retval = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                serial.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return retval;
    }



    /**
     * Writes nothing while all seven slots are empty and no profile is current, so a first run
     * with no profiles leaves no files. The timer is reset either way.
     */
    public void saveAll()
    {
        boolean all_empty = true;
        // The bound 7 matches the seven entries in SaveData.profiles.
        for (int i = 0; i < 7; i++)
            if (mMainData.profiles[i].length() > 0)
                all_empty = false;

        if (!all_empty || mMainData.currentProfile.length() != 0)
        {
            saveMain();
            saveProfile();
        }

        Hub.ResetTimer();
    }



    /**
     * Overwrites main.dat with the main record and then the misc record, the order loadMain reads
     * them in. Each object is written in its own try, so a failure on the first still attempts the
     * second.
     */
    public void saveMain()
    {
        FileOutputStream fs = null;
        ObjectOutputStream serial = null;

        try
        {
            fs = Hub.MainContext.openFileOutput("main.dat", Context.MODE_PRIVATE);
            serial = new ObjectOutputStream(fs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (serial != null)
        {
            try
            {
                serial.writeObject(mMainData);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // Copies the live volume in first, so the file always holds the volume in use at
                // save time.
                MiscData.AudioVolume = Hub.AudioVolume;
                serial.writeObject(MiscData);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                serial.close();
                fs.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }



    /**
     * Writes the current profile to <name>.dat: first the SaveDataProfile, then, unless the user
     * exited, the active level's own data. With no current profile nothing is written.
     */
    public void saveProfile()
    {
        FileOutputStream fs = null;
        ObjectOutputStream serial = null;

        if (mMainData.currentProfile.length() > 0)
        {
            // After a user exit the view is stored empty, so the next start goes to the menu
            // instead of resuming.
            if (mMainData.userExit)
                mProfileData.view = "";
            else
                mProfileData.view = Hub.Levels.getActiveGameName();

            // When the menu is active, nothing is written and the file keeps its previous
            // contents.
            if (mProfileData.view.equals("menu"))
            {
            }
            else
            {
                try
                {
                    fs = Hub.MainContext.openFileOutput(mMainData.currentProfile + ".dat", Context.MODE_PRIVATE);
                    serial = new ObjectOutputStream(fs);
                }
                catch (Exception e)
                {
                    Log.v(Hub.LOGTAG, "Objects serialization error!");
                    e.printStackTrace();
                }

                if (serial != null)
                {
                    try
                    {
                        serial.writeObject(mProfileData);

                        if (!mMainData.userExit)
                            Hub.Levels.saveGameData(Hub.Levels.getActiveGameName(), serial);

                        serial.close();
                        fs.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }



    /**
     * Writes a default profile (level 0, view help) under the given name and overwrites any
     * existing file; an empty name is ignored.
     */
    public void createProfileFile(String name)
    {
        FileOutputStream fs = null;
        ObjectOutputStream serial = null;

        if (name.length() > 0)
        {
            try
            {
                fs = Hub.MainContext.openFileOutput(name + ".dat", Context.MODE_PRIVATE);
                serial = new ObjectOutputStream(fs);
            }
            catch (Exception e)
            {
                Log.v(Hub.LOGTAG, "Objects serialization error!");
                e.printStackTrace();
            }

            if (serial != null)
            {
                try
                {
                    SaveDataProfile profileData = new SaveDataProfile();
                    profileData.view = "help";

                    serial.writeObject(profileData);

                    serial.close();
                    fs.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }



    public SaveData getMainData()
    {
        return mMainData;
    }



    public SaveDataProfile getProfileData()
    {
        return mProfileData;
    }



    /**
     * Adds the level's score and advances the level, capped at 23: 22 becomes 23, and 23 stays 23.
     */
    public void mainGameLevelPassed(int score)
    {
        getProfileData().score += score;

        if (getProfileData().level < 23)
            getProfileData().level++;
    }



    /**
     * Survival replaces the score instead of adding to it, then goes straight to the final screen.
     */
    public void survivalPassed(int score)
    {
        getProfileData().score = score;

        startGameLevel("final");
    }



    public void proceedWithMainGameLevel()
    {
        startGameLevel("pyramid");
    }



    /**
     * Switches on level - 1. Level 0 moves to level 1 and plays; level 2 plays. Checkpoint levels
     * 3, 6, 9, 13, 16, 19 and 22 go to bonus1 only when crystals equal that checkpoint's index 0
     * to 6, for example level 13 with 3 crystals. Level 23 goes to bonus2, and any other level
     * starts nothing.
     */
    public void proceedWithHelp()
    {
        switch (getProfileData().level - 1)
        {
            case -1:
            {
                getProfileData().level++;
                startGameLevel(MAINGAME_NAME);
            }
            break;

            case 1:
            {
                startGameLevel(MAINGAME_NAME);
            }
            break;

            case 2:
            {
                if (getProfileData().crystals == 0)
                    startGameLevel("bonus1");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;

            case 5:
            {
                if (getProfileData().crystals == 1)
                    startGameLevel("bonus1");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;

            case 8:
            {
                if (getProfileData().crystals == 2)
                    startGameLevel("bonus1");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;

            case 12:
            {
                if (getProfileData().crystals == 3)
                    startGameLevel("bonus1");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;

            case 15:
            {
                if (getProfileData().crystals == 4)
                    startGameLevel("bonus1");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;

            case 18:
            {
                if (getProfileData().crystals == 5)
                    startGameLevel("bonus1");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;

            case 21:
            {
                if (getProfileData().crystals == 6)
                    startGameLevel("bonus1");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;

            case 22:
            {
                startGameLevel("bonus2");
            }
            break;
        }
    }



    /**
     * Level 1 goes straight to the main game; every other level shows help first.
     */
    public void proceedWithMap()
    {
        if (getProfileData().level - 1 == 0)
            startGameLevel(MAINGAME_NAME);
        else
            startGameLevel("help");
    }



    /**
     * The three checks run in sequence, so one call can pass several stages. With bang 0 and score
     * 9500, bang ends at 3 and old_bang at 2. After that, isMustLunchBigBang is false, so
     * proceedWithPyramnid does not return here.
     */
    public void proceedWithBigBang()
    {
        if (getProfileData().bang == 0 && getProfileData().score >= BIG_BANG_VAL)
        {
            getProfileData().old_bang = getProfileData().bang;
            getProfileData().bang = 1;
        }
        if (getProfileData().bang == 1 && getProfileData().score >= BIG_BANG_EXTRA_VAL)
        {
            getProfileData().old_bang = getProfileData().bang;
            getProfileData().bang = 2;
        }
        if (getProfileData().bang == 2 && getProfileData().score >= BIG_BANG_SUPER_VAL)
        {
            getProfileData().old_bang = getProfileData().bang;
            getProfileData().bang = 3;
        }

        proceedWithPyramnid();
    }



    /**
     * The crystal count stops at 7 here; only bonus2 sets the eighth. Level 22 goes on to the
     * pyramid, and any other level to the map.
     */
    public void proceedWithBonus1()
    {
        if (getProfileData().crystals < 7) getProfileData().crystals++;

        if (getProfileData().level - 1 == 21)
            startGameLevel("pyramid");
        else
            startGameLevel("map");
    }



    public void proceedWithBonus2()
    {
        getProfileData().crystals = 8;

        startGameLevel("final");
    }



    /**
     * Picks the survival or normal table, and the name from FinalLevel or the current profile,
     * then inserts the score into that table. The table is kept with the highest score first.
     */
    public void proceedWithFinal()
    {
        SaveData.Score[] scores_arr;
        String nm;
        if (Hub.Game.getMainData().survMode)
        {
            scores_arr = Hub.Game.getMainData().scoresTableSurvival;
            nm = ((FinalLevel) Hub.Levels.get("final")).LastSurvivalName;
        }
        else
        {
            scores_arr = Hub.Game.getMainData().scoresTable;
            nm = Hub.Game.getMainData().currentProfile;
        }

        // Scanning from the end leaves k at the first row whose value the score reaches. For
        // example, 9200 against 13000, 11500, 10000, 9000 gives k = 3. A score equal to a row goes
        // above it, and a score below every row changes nothing.
        int k = -1;
        for (int i = scores_arr.length-1; i >= 0; i--)
            if (Hub.Game.getProfileData().score >= scores_arr[i].val)
                k = i;

        if (k != -1)
        {
            // Shifts rows k onward down by one and drops the last row, so the table keeps its
            // length.
            for (int i = scores_arr.length-1; i > k; i--)
            {
                scores_arr[i].val = scores_arr[i-1].val;
                scores_arr[i].name = scores_arr[i-1].name;
            }
            scores_arr[k].val = Hub.Game.getProfileData().score;
            scores_arr[k].name = nm;
        }

        // Marks a user exit so saveProfile stores an empty view and no level data, and the next
        // start opens the menu.
        Hub.Game.getMainData().userExit = true;
        Hub.Game.saveAll();
        startGameLevel("menu");
    }



    /**
     * A pending big bang comes first. Otherwise it switches on level - 1: levels 2, 3, 6, 9, 13,
     * 16, 19 and 23 show help, and levels 4 to 21 otherwise play. Level 22 shows help only with 6
     * crystals, and level 1 starts nothing.
     */
    public void proceedWithPyramnid()
    {
        if (isMustLunchBigBang())
        {
            startGameLevel("bigbang");
            return;
        }

        switch (getProfileData().level - 1)
        {
            case 1:
            case 2:
            case 5:
            case 8:
            case 12:
            case 15:
            case 18:
            case 22:
            {
                startGameLevel("help");
            }
            break;

            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 16:
            case 17:
            case 19:
            case 20:
            {
                startGameLevel(MAINGAME_NAME);
            }
            break;

            case 21:
            {
                if (getProfileData().crystals == 6)
                    startGameLevel("help");
                else
                    startGameLevel(MAINGAME_NAME);
            }
            break;
        }
    }



    public void startGameLevel(String name)
    {
        Hub.Levels.setActive(name);
    }



    /**
     * Saves the profile once a final, pyramid, main game or map level has initialized; other level
     * names are not saved here.
     */
    public void onAfterLevelInit(String nm)
    {
        if (nm.equals("final") || nm.equals("pyramid") || nm.equals(MAINGAME_NAME) || nm.equals("map"))
            saveProfile();
    }



    /**
     * True when the score has reached the threshold for the next stage. For example, bang 1 with
     * score 6200 is true, and bang 3 never is.
     */
    public boolean isMustLunchBigBang()
    {
        return ( (getProfileData().bang == 0 && getProfileData().score >= BIG_BANG_VAL) ||
                 (getProfileData().bang == 1 && getProfileData().score >= BIG_BANG_EXTRA_VAL) ||
                 (getProfileData().bang == 2 && getProfileData().score >= BIG_BANG_SUPER_VAL) );
    }



    /**
     * Second object in main.dat. The fixed serialVersionUID lets Java serialization keep reading
     * old files while the field layout stays compatible.
     */
    public static class SaveDataMisc implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public int AudioVolume;


        public SaveDataMisc()
        {
            AudioVolume = 0;
        }
    }



    /**
     * First object in main.dat: profile slots, current profile, mode flags and both score tables.
     */
    public static class SaveData implements Serializable
    {
        private static final long serialVersionUID = 1L;


        public static class Score implements Serializable
        {
            private static final long serialVersionUID = 1L;


            public String name;
            public int val;

            public Score(String name, int val)
            {
                this.name = name;
                this.val = val;
            }
        }


        /**
         * An empty string means no profile is current; otherwise it is also the base name of the
         * profile's save file.
         */
        public String currentProfile = "";
        public boolean survMode = false;
        /**
         * playSurvival stores the 1-based slot index of the profile that was current when survival
         * began, or 0.
         */
        public int last_survival_score = 0;
        /**
         * Defaults to true, so a SaveData that has never been loaded sends startGame to the menu.
         */
        public boolean userExit = true;

        /**
         * Seven slots, where an empty string marks a free one; saveAll's loop bound relies on this
         * count.
         */
        public String[] profiles = {"", "", "", "", "", "", ""};

        /**
         * Seven rows each, highest score first as maintained by proceedWithFinal; MainGame's
         * constructor replaces these blank rows with preset ones.
         */
        public Score[] scoresTable = { new Score("", 0),
                                       new Score("", 0),
                                       new Score("", 0),
                                       new Score("", 0),
                                       new Score("", 0),
                                       new Score("", 0),
                                       new Score("", 0)
                                     };

        public Score[] scoresTableSurvival = { new Score("", 0),
                                               new Score("", 0),
                                               new Score("", 0),
                                               new Score("", 0),
                                               new Score("", 0),
                                               new Score("", 0),
                                               new Score("", 0)
                                             };



        public SaveData()
        {
        }



        /**
         * Replaces both tables with seven preset rows in descending score order, so the insertion
         * scan in proceedWithFinal works from the start.
         */
        public void fakeScoresInit()
        {
            scoresTable = new Score[]{ new Score("Hufu", 13000),
                                       new Score("Tutankhamun", 11500),
                                       new Score("Sekhemhet", 10000),
                                       new Score("Khafra", 9000),
                                       new Score("Nefertiti", 8500),
                                       new Score("Akhenaten", 8000),
                                       new Score("Userkaf", 7500) };

            scoresTableSurvival = new Score[]{ new Score("Tutankhamun", 8000),
                                               new Score("Hufu", 7200),
                                               new Score("Khafra", 6500),
                                               new Score("Nefertiti", 5800),
                                               new Score("Amenemhet", 5100),
                                               new Score("Sekhemhet", 4500),
                                               new Score("Sakhur", 4000) };
        }
    }



    /**
     * First object in each profile file. view is the Hub.Levels name to resume, bang is the stage
     * reached (0 to 3) and old_bang the stage before the last advance.
     */
    public static class SaveDataProfile implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public String view = "";

        public int level = 0;
        public int crystals = 0;
        public int score = 0;
        public int bang = 0;
        public int old_bang = 0;


        public SaveDataProfile()
        {
        }
    }
}
