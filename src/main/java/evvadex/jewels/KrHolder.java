package evvadex.jewels;

import java.io.Serializable;

/**
 * Класс, осуществляющий управление камнями - перемещение, проверка на комбинации.
 * @see GameLogic
 */
public class KrHolder {
	// ---- Константы ---
	/** Количество камней. Это именно количество, а не размер массива */
	public static final int KR_CNT = 49;
	/** Высота камня в пикселях. */
	public static final int KR_HEIGHT = 44;
	// -------
	
	// --- Константы ---
	/** Перечисление возможных событий для игровой логики.
	 *  Каждый бит, по которому оно возвращается, == одному событию
	 */
	public static class EEvents
	{
		/**
		 * Events are bit values, so several can be combined with OR in one int.
		 */
		public static final int NO_EVENT = 0;
		/** Сработали комбинации камней */
		public static final int GROUPS_FOUNDED = 1;
		/** Произошла анимация дозагрузки */
		public static final int REFILLED = 2;
	}
	
	/** Возможные состояния камня */
	public static class EKrMode
	{
		public static final int NORMAL = 0;
		public static final int EXCHANGING = 1;
		public static final int DYING = 3;
	}
	
	// ---- Описание ----
	/**
	 * Описание камня. Здесь будет храниться никакая бизнес-логика, только визуализация.
	 */
	public static class Kr implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/** Вертикальный и горизонтальный смещения в пикселях */
		public float vbias = 0, hbias = 0;
		/** Cостояние камня */
		public int mode = EKrMode.NORMAL;
		/** Битовые флаги гибели камня. */
		public int dyingFlags = 0;
		/** Время гибели камня. */
		public float dyingTime = 0;
		/** скрепка: указывает на id бонуса, который нужно активировать, когда камень разобьётся. */
		public int afterDeathBkr = 0;
		/** Помечен камень или нет */
		public boolean marked = false;
		/** Наложившийся бонус на камень. 0 - обычный. */
		public int bonusOverlay = 0;
		/** Заблокирован ли камень */
		public boolean locked = false;
		/** Невидимость для заблокированных камней. Постепенно растёт. */
		public float lockInvisible = 0;
		/** Текущий кадр анимации камня */
		public float frameIndex = 0;
		/**
		 * Frames per second for the stone animation; 0 stops the animation.
		 */
		public float animSpeed = 0;
		/**
		 * Seconds of animation left. process() counts it down.
		 */
		public float animTime = 0;
		/** Тип камня(граунда). До 100 - это камни, больше - граунды(лёд, вода, камень и т.п.) */
		public int id;
		/** Текущая обрабатываемая скорость камня */
		private float speedV = 0;
		
		/**
		 * Создаёт и инициализирует камень.
		 * @param krId Тип создаваемого камня. 100 и больше - граунд.
		 */
		Kr(int krId)
		{
			id = krId;
			mode = EKrMode.NORMAL;
			animSpeed = 0;
		}
	}
	
	/**
	 * Must be set through setGlogic before initialFill, addKr, playerChangeKrs or process is
	 * called.
	 */
	private GameLogic mGl;
	/** Текущее событие, вернувшееся после анализа поля.
	 * * @see EEvents
	 */
	private int mCurEvent = EEvents.NO_EVENT;
	/** Массив игрового поля.
	 */
	public Kr[] gamefield = null;
	/** Если с последнего анализа поля состояние менялось. */
	private boolean mAnalyzeNeeded = false;
	/**
	 * Камень, который должен быть поменян.
	 */
	public int mExcKrIdx1 = -1, mExcKrIdx2 = -1;
	/**
	 * Swap phase. The stones reach full offset at 0.5, where a valid swap is committed. An invalid
	 * swap returns to rest at 1.0.
	 */
	private double mExcTime = 0; // 0..1
	private boolean mExcValid = false;
	
	/**
	 * gamefield stays null until setGamefield provides a 49-slot array.
	 */
	KrHolder() 
	{
	}
	
	/**
	 * Returns the pending event and clears it, so each event is reported only once.
	 */
	public int popEvent() {
		int cevt = mCurEvent;
		mCurEvent = EEvents.NO_EVENT;
		return cevt;
	}
	
	public void initialize() {
		for (int i = 0; i < KR_CNT; i++) {
			gamefield[i] = null;
		}
	}
	
	/**
	 * Создаёт камни на игровом поле.
	 */
	public void initialFill() {
		int filter = mGl.getKrFilter();
		// Passes a filter of at least 2 to generateKr.
		if (filter < 2) { filter = 2; }
		mGl.mRepCnt = -1;
		
		for (int i = 0; i < KR_CNT; i++) {
			gamefield[i] = null;
		}
		for (int i = 0; i < KR_CNT; i++) {
			int kri = mGl.generateKr(i%7, filter);
			// Fills the 7x7 grid, where index = row*7 + col, from the bottom row up. For example,
			// i=0 goes to row 6, col 0, which is index 42.
			int j = (7 - (int)Math.floor(i/7) - 1) * 7 + i%7;
			gamefield[j] = new Kr(kri);
			// Places each stone above the screen by 44 px per row from its target. Row 6 starts at
			// -44 and row 0 at -308, so stones fall into place.
			gamefield[j].vbias = (7 - (int)Math.floor(j/7)) * -KR_HEIGHT;
			gamefield[j].speedV = (float)(Math.random() * 4);
		}
	}
	
	/** Добавляет камень в определённый столбец. Камень имеет анимацию появления.
	 * Алгоритм: Проверяет все камни, начиная с самого верхнего.
	 * @param colIndex Номер столбца, куда добавить камень. Начинается с 0.
	 * @param deadKr Существующий камень, который и будет добавлен. Конструктор не вызывается.
	 */
	public void addKr(int colIndex, Kr deadKr)
	{
		int filter = mGl.getKrFilter();
		int kri = mGl.generateKr(colIndex, filter);
		int ri;
		// Finds the first occupied row from the top. ri=7 means the column is empty, and ri=0
		// means it is full, in which case nothing is added.
		for (ri = 0; ri < 7 && gamefield[ri*7 + colIndex] == null; ri ++) {}
		
		if (ri != 0) {
			float addVbias = 0;
			if (ri < 7)
				addVbias = gamefield[ri*7 + colIndex].vbias + ri*KR_HEIGHT;
			// The new stone goes directly above the highest stone. For an empty column, ri=7 gives
			// index 42 and a vbias of -352.
			int krIdx = (ri - 1)*7 + colIndex;
			// The passed object is reused and all its state is reset, so no new Kr is allocated.
			deadKr.id = kri;
			deadKr.afterDeathBkr = 0;
			deadKr.animSpeed = 25;
			deadKr.animTime = 0.6f;
			deadKr.dyingFlags = 0;
			deadKr.dyingTime = 0;
			deadKr.frameIndex = 0;
			deadKr.hbias = 0;
			deadKr.marked = false;
			deadKr.mode = EKrMode.NORMAL;
			deadKr.bonusOverlay = 0;
			deadKr.locked = false;
			deadKr.lockInvisible = 0;
			
			gamefield[krIdx] = deadKr;
			gamefield[krIdx].vbias = -KR_HEIGHT*(ri + 1);
			if (addVbias < 0)
				gamefield[krIdx].vbias += addVbias;
		}
	}
	
	/**
	 * Устанавливает игровую логику для данного объекта.
	 * @param arg Игровая логика
	 */
	public void setGlogic(GameLogic arg) {
		mGl = arg;
	}
	
	/** Выполнить обмен камней.
	 * @param unconditionalReplacement Выполнить обмен, даже если он невалиден.
	 * @return Валиден ли обмен. Если камни ещё движутся, обмен не начинается и возвращается false.
	 */
	public boolean playerChangeKrs(int idx1, int idx2, boolean unconditionalReplacement)
	{
		// Swaps are refused while either stone is still falling.
		if (gamefield[idx1].vbias != 0 || gamefield[idx2].vbias != 0)
			return false;
		// An invalid swap still animates. processExchanging then moves the stones back instead of
		// committing.
		mExcValid = true;
		if (!mGl.isReplacementValid(idx1, idx2) && !unconditionalReplacement)
			mExcValid = false;

		mExcKrIdx1 = idx1;
		mExcKrIdx2 = idx2;
		gamefield[idx1].mode = EKrMode.EXCHANGING;
		gamefield[idx2].mode = EKrMode.EXCHANGING;
		gamefield[idx1].hbias = 0;
		gamefield[idx2].hbias = 0;
		mExcTime = 0;
		
		return mExcValid;
	}
	
	public void setAnalyzeNeeded() {
		mAnalyzeNeeded = true;
	}
	
	/** Производит просчёт поля виртуального камня.
	 * @param doAnalyzeField Проводить ли анализ поля и проверку зашаренных камней,
	 * или просто подождать, пока все они не будут НЕ в состоянии = 0
	 * @return Всё ли поле стоит на месте.
	 */
	public boolean process(boolean doAnalyzeField) {
		float dt = Hub.TimeQuantum;
		boolean allStill = true;
		boolean bonusesExists = false;
		
		for (int i=0; i<KR_CNT; i++) {
			// Пустая клетка - поле ещё не устоялось.
			if (gamefield[i] == null) {
				allStill = false;
				continue;
			}
			if (gamefield[i].vbias != 0 || gamefield[i].speedV != 0) {
				allStill = false;
				// --- Ускорение камня ---
				gamefield[i].speedV += 800*dt;
				if (gamefield[i].speedV > 600) gamefield[i].speedV = 600;
				// A stone at or below its slot while moving down has landed. It bounces back at 8%
				// of its speed.
				if (gamefield[i].vbias >= 0 && gamefield[i].speedV > 0)
				{ // Если камень выше 0, значит вряд ли он может дальше падать вниз, значит столкнулся.
					gamefield[i].vbias = 0;
					gamefield[i].speedV *= -.08f;
				}
				gamefield[i].vbias += gamefield[i].speedV * dt;
				// -----------------------
				
				// Два камня сверху
				boolean twoKrOnTop = i-7 > 0 && gamefield[i-7] != null && gamefield[i-7].id == gamefield[i].id
				&& Math.abs(gamefield[i-7].vbias) >= 3;
				
				// Snaps to rest once the stone is slower than 8 px/s and within 3 px of its slot.
				// Only NORMAL stones snap, so swapping stones keep their offsets.
				if (gamefield[i].speedV < 8 && Math.abs(gamefield[i].vbias) < 3 && gamefield[i].mode == EKrMode.NORMAL)
				{
					gamefield[i].speedV = 0;
					gamefield[i].vbias = 0;
					// Дополнительная проверка снизу.
					if (!twoKrOnTop || i < 7)
						mAnalyzeNeeded = true;
				}
			}
			
			// Сдвиг верхних камней, когда нижние их не подпирают.
			if (i+7 < KR_CNT && gamefield[i + 7] != null && gamefield[i + 7].vbias *0.8f < gamefield[i].vbias)
				gamefield[i].speedV = gamefield[i + 7].speedV * 0.9f;
			
			if (gamefield[i].animTime >= 0 || gamefield[i].id >= GameLogic.BKR_1 && gamefield[i].id <= GameLogic.BKR_7) {
				gamefield[i].animSpeed = 25;
				gamefield[i].animTime -= dt;
				if (gamefield[i].animTime <= 0 && gamefield[i].id <= 7)
				{
					gamefield[i].animTime = 0;
					gamefield[i].animSpeed = 0;
				}
			}
			
			// Bonus ids 8..14 except 11 block the automatic refill below.
			if (gamefield[i].id >= GameLogic.BKR_1 && gamefield[i].id <= GameLogic.BKR_7 && gamefield[i].id != GameLogic.BKR_4)
				bonusesExists = true;

			if (gamefield[i].mode != EKrMode.NORMAL)
				allStill = false;
		} // end for
		
		// Проверка обмена.
		mAnalyzeNeeded |= processExchanging();
		
		// Matches are searched only when asked and when something settled or a swap was committed.
		// The flag is cleared after the search.
		if (mAnalyzeNeeded && doAnalyzeField) {
			int anf = mGl.analyzeField();
			mAnalyzeNeeded = false;
			if (anf > 0) {
				mCurEvent = EEvents.GROUPS_FOUNDED;
			}
			// Any match found means the field is not still this frame.
			allStill &= (anf == 0);
		}
		
		// Полная остановка. Дозагрузка камней или проверка поля без результата обмена.
		if (allStill) {
			// A refill happens only on a fully still field with no available moves and no bonus
			// stones present.
			if (mGl.findReplacements() == 0 && bonusesExists == false)
				doRefill();
		}
		
		return allStill;
	}
	
	/**
	 * Производится дозагрузка игрового поля в случае отсутствия камней на обмен.
	 * При этом бонусы и граунды остаются на месте.
	 */
	public void doRefill() {
		// Наполнение массива камнями, которые должны остаться на месте.
		int[] mosMatrix = new int[KR_CNT];
		for (int i = 0; i < gamefield.length; i++) {
			// Saves the ids of grounds (>100) and bonuses 8..11 and 14 so they survive the refill.
			if (gamefield[i].id > 100 || gamefield[i].id >= GameLogic.BKR_1 && gamefield[i].id <= GameLogic.BKR_4 || gamefield[i].id == GameLogic.BKR_7)
				mosMatrix[i] = gamefield[i].id;
			else
				mosMatrix[i] = 0;
		}
		
		// initialFill replaces every stone, so the saved ids are written back afterwards.
		initialFill();
		for (int i = 0; i < gamefield.length; i++) {
			if (mosMatrix[i] != 0 && gamefield[i].id < 100)
				gamefield[i].id = mosMatrix[i];
			else
				if (gamefield[i].id > 100 && mosMatrix[i] > 100)
					gamefield[(i + 13) % gamefield.length].id = mosMatrix[i];
		}
		mCurEvent = EEvents.REFILLED;
	}
	
	private boolean processExchanging() {
		if (mExcKrIdx1 == -1) {
			return false;
		} else { // exchanging in process
			// f = 0.5*(1 - cos 2πt) gives 0 at t=0, 1 at t=0.5 and 0 again at t=1, so the offset
			// peaks at one full cell (44 px).
			double f = 0.5f * (1.0 - Math.cos(Math.PI * 2 * mExcTime));
			// An index difference of ±7 is a vertical neighbour and ±1 is a horizontal one. Other
			// pairs get no offset.
			switch (mExcKrIdx1 - mExcKrIdx2)
			{
				case -7:
					gamefield[mExcKrIdx1].vbias = (float)(KR_HEIGHT * f);
					gamefield[mExcKrIdx2].vbias = -gamefield[mExcKrIdx1].vbias;
					break;
				case 7:
					gamefield[mExcKrIdx1].vbias = (float)(-f * KR_HEIGHT);
					gamefield[mExcKrIdx2].vbias = -gamefield[mExcKrIdx1].vbias;
					break;
				case -1:
					gamefield[mExcKrIdx1].hbias = (float)(44 * f);
					gamefield[mExcKrIdx2].hbias = -gamefield[mExcKrIdx1].hbias;
					break;
				case 1:
					gamefield[mExcKrIdx1].hbias = (float)(-f * 44);
					gamefield[mExcKrIdx2].hbias = -gamefield[mExcKrIdx1].hbias;
					break;
				default:
					break;
			};
			// The phase advances at twice real time, so a full cycle takes 0.5 s and a valid swap
			// commits after 0.25 s.
			mExcTime += Hub.TimeQuantum * 2;
			if (mExcTime >= 0.5 && mExcValid) { // Камни сменились и получился ансамбль
				mExcTime = 0;
				// At the half phase the stones sit in each other's slots, so swapping the array
				// entries and zeroing their offsets does not jump visually.
				Kr tmpKr = gamefield[mExcKrIdx1];
				gamefield[mExcKrIdx1] = gamefield[mExcKrIdx2];
				gamefield[mExcKrIdx2] = tmpKr;
				gamefield[mExcKrIdx1].hbias = 0;
				gamefield[mExcKrIdx1].vbias = 0;
				gamefield[mExcKrIdx1].speedV = 0;
				gamefield[mExcKrIdx2].hbias = 0;
				gamefield[mExcKrIdx2].vbias = 0;
				gamefield[mExcKrIdx2].speedV = 0;
				gamefield[mExcKrIdx1].mode = EKrMode.NORMAL;
				gamefield[mExcKrIdx2].mode = EKrMode.NORMAL;
				mExcKrIdx1 = -1;
				mExcKrIdx2 = -1;
				return true;
			} else {
				if (mExcTime >= 1.0) { // Камни сменились и не получился ансамбль
					gamefield[mExcKrIdx1].hbias = 0;
					gamefield[mExcKrIdx1].vbias = 0;
					gamefield[mExcKrIdx1].speedV = 0;
					gamefield[mExcKrIdx2].hbias = 0;
					gamefield[mExcKrIdx2].vbias = 0;
					gamefield[mExcKrIdx2].speedV = 0;
					gamefield[mExcKrIdx1].mode = EKrMode.NORMAL;
					gamefield[mExcKrIdx2].mode = EKrMode.NORMAL;
					mExcKrIdx1 = -1;
					mExcKrIdx2 = -1;
					mExcTime = 0;
				}
			}
		} // end if - exchanging
		
		return false;
	}
	
	/**
	 * Forcing the phase to 1 ends any swap at once. A valid swap is committed and an invalid one
	 * is reset.
	 */
	public void finishExchanging()
	{
		if (mExcKrIdx1 != -1)
		{
			mExcTime = 1;
			processExchanging();
		}
	}
	
	public boolean isKrExchangingMode()
	{
		return mExcKrIdx1 != -1;
	}
	
	public void setGamefield(Kr[] gf)
	{
		gamefield = gf;
	}
}
