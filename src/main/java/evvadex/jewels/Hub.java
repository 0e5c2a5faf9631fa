package evvadex.jewels;

import evvadex.enginea.DelayedCaller;
import evvadex.enginea.GameProcessor;
import evvadex.enginea.LevelManager;
import evvadex.enginea.ResourceManager;
import evvadex.enginea.SoundManager;

import android.media.AudioManager;
import android.util.Log;

public class Hub
{
	/**
	 * Hub holds process-wide static state. Init() and DeInit() reset every field, so any new field
	 * must be reset in both.
	 */
	public final static String LOGTAG = "JEWELLUST";			// Тэг для отладки
	public static MainGame Game = null;							// Общая игра
	public static SoundManager Sound = null;					// Саунд-Менеджер
	public static LevelManager Levels = null;					// Управление уровнями
	public static DelayedCaller CallManager = null;			// Управление временем
	public static main MainContext = null;						// Основное приложение, игра и окружение
	public static GameProcessor Processor = null;				// Игровой процессор
	public static float TimeQuantum = 0;						// Изменение времени 
	public static float TimerInertness = 0.2f;					// Инертность таймера
	public static long LastTime = 0, CurTime = 0;				// Текущее и прошлое(последнее) время
	public static int BaseFps = 0;								// Основной кадровый лимит
	public static boolean ShowInfo = false;						// Cредняя скорость рисования?
	public static ResourceManager ResManager = null;
	public static boolean DebugGame = false;
	public static boolean DebugCardinalGame = false;
	public static boolean DebugKeysAvailable = true;
	public static boolean ThreadRun = false;
	public static AudioManager Audio = null;
	public static int AudioMaxVolume = 0, AudioVolume = 0;
	public static boolean DontSaveData = false;					// Не сохранять данные - если был краш
	public static boolean Orientation = false;					// Текущая ориентация экрана (true - горизонтальная)
	public static boolean DialogShown = false;					// Показав в данный момент диалог
	public static boolean FadeShown = false;					// Происходит затухание, ничего больше не делать
	
	/**
	 * Pauses the game thread and its looping sound together. If there is no processor or thread,
	 * nothing is paused, including sound.
	 */
	public static void PauseGame()
	{
		if (Processor != null && Processor.getThread() != null)
		{
			Processor.getThread().pause();
			if (Sound!=null)
				Sound.pauseLoopSound();
		}
	}
	
	/**
	 * Mirrors PauseGame: the looping sound resumes only when a game thread exists to resume.
	 */
	public static void ResumeGame()
	{
		if (Processor != null && Processor.getThread() != null)
		{
			Processor.getThread().unpause();
			if (Sound!=null)
				Sound.resumeLoopSound();
		}
	}	
	
	/**
	 * Order matters: the userExit flag is set before the thread is killed, and the activity is
	 * finished last.
	 */
	public static void ExitGame()
	{
			if (Game != null)
				Game.getMainData().userExit = true;
			if (Processor != null)
				Processor.killThread();
			if (MainContext != null)
				MainContext.finish();
		
	}	
	
	/**
	 * Sets both timestamps to the same value with a zero quantum, so the next frame does not
	 * receive the time spent paused or loading.
	 */
	public static void ResetTimer()
	{
		LastTime = System.currentTimeMillis();
		CurTime = LastTime;
		TimeQuantum = 0;
	}
	
	/**
	 * Unlike DeInit, this sets ThreadRun to true and TimerInertness to 0.2f. It does not call the
	 * manager DeInit methods.
	 */
	public static void Init()
	{
		ThreadRun = true;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		MainContext = null;
		Processor = null;
		Audio = null;
		TimeQuantum = 0;
		TimerInertness = 0.2f;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		ResManager = null;
		Orientation = false;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		AudioMaxVolume = 0;
		AudioVolume = 0;
		ShowInfo = false;
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;
	}
	
	/**
	 * DeInit leaves TimerInertness at 0.9f, not 0.2f, so Init() must run again before the timer is
	 * used.
	 */
	public static void DeInit()
	{
		ThreadRun = false;
		Game = null;
		Sound = null;
		Levels = null;
		CallManager = null;
		MainContext = null;
		Processor = null;
		TimeQuantum = 0;
		TimerInertness = 0.9f;
		LastTime = 0;
		CurTime = 0;
		BaseFps = 0;
		ShowInfo = false;
		ResManager = null;
		DebugGame = false;
		DebugCardinalGame = false;
		DebugKeysAvailable = false;
		Orientation = false;
		DialogShown = false;
		FadeShown = false;
		DontSaveData = false;
		Audio = null;	// Кеширование AudioManager в Hub
		AudioMaxVolume = 0;
		AudioVolume = 0;
		// Static managers are released after Hub's own references are cleared.
		LevelManager.DeInit();
		ResourceManager.DeInit();
		SoundManager.DeInit();
	}
	
	/**
	 * Производит запись ошибки в лог
	 * @param e Искючение, которое вызвало ошибку
	 */
	public static void Log(Throwable e)
	{
		Log.v(LOGTAG, "Caught an exception:");
		// String.valueOf keeps a null message from failing the log call; it logs as "null".
		Log.v(LOGTAG, String.valueOf(e.getMessage()));
		e.printStackTrace();
	}
	
	/**
	 * Производит запись в лог
	 * @param s Сообщение лога
	 */
	public static void Log(String s)
	{
		Log.v(LOGTAG, s);
	}
	
	/**
	 * Производит запись в лог ошибки(не исключения)
	 * @param s Сообщение лога
	 */
	public static void LogError(String s)
	{
		Log.e(LOGTAG, s);
	}	
}
