/*
 * Holds the rules for a 7×7 jewel field: per-level tables, the choice of each new jewel when a
 * column refills, match detection, the search for swaps that would match, and the timing of mosaic
 * pieces and bonuses. The field lives in the KrHolder set through setKrHolder. mRowsCols lets one
 * scanner walk rows (virtual indexes 0..48) and columns (49..97) in the same way. Initialize,
 * setSurvmode, setLevelIndex and startNewGame must run in that order, because each later call
 * reads state an earlier one stores. After that, generateKr supplies jewels, analyzeField marks
 * matches in analyzedKrs and analyzedLinks, and findReplacements fills mRepArray, while the mosaic
 * and bonus counters stay in SaveData for setData/getData.
 */
package evvadex.jewels;

import java.io.Serializable;

public class GameLogic {
  private static final long serialVersionUID = 1L;

  public final static float SCORES_PER_KR = 1.0f;
  // gamefield height/width
  public final static int GF_W = 7, GF_H = 7;
  /**
   * Mosaic piece ids sit above this base: generateMosaicPiece returns MOSAIC_KR plus the pieces
   * still left, so ids above 100 are never plain jewels or bonuses.
   */
  public final static int MOSAIC_KR = 100;
  /**
   * Bonus ids run 8..14. BKR_4 (11) acts as a wildcard: krEqual and analyzeLine let it join any
   * jewel's run.
   */
  public final static int BKR_1 = 8, BKR_2 = 9, BKR_3 = 10, BKR_4 = 11,
                          BKR_5 = 12, BKR_6 = 13, BKR_7 = 14; // bonus kr

  public final static int LEVELS_COUNT = 22;
  
  /**
   * Jewel ids in draw order; generateKr picks only from the first mMaxKrIndex entries, so with 4
   * kinds only ids 1, 3, 4 and 5 appear.
   */
  private static int[] mJewelsArray = { 1, 3, 4, 5, 6, 2, 7 };
  /**
   * Inverse of mJewelsArray, indexed by id-1: id 2 gives 5, and mJewelsArray[5] is 2; id 1 keeps
   * the default index 0.
   */
  private static int[] mJewIndArray;
  /**
   * Per-level tables, all indexed by level-1.
   */
  private static int[] mMosaicPerLevel, mosaicOnGfPerLevel, mFiltersPerLevel, mLockedCellsPerLevel,
                       mMaxKrArray, mBonusAccess, mRowsCols;
  /**
   * Indexed by mMaxKrIndex-4, so in survival mode the kind count must be 4..7, giving filters 2,
   * 1, -1, -2.
   */
  private static final int[] SURV_KRFILT = new int[]{ 2, 1, -1, -2 };



  /**
   * Each row holds two (row, column) offsets from the new cell. With the new cell at (r,c),
   * {1,1,2,0} needs the same jewel at (r+1,c+1) and (r+2,c), so swapping (r+1,c+1) with (r+1,c)
   * lines up three in column c.
   */
  private static final int[][] PUP_PAT; 
  /**
   * Offset pairs that would complete three at once: left and right, two to the right, two to the
   * left, and the two cells at rows r+1 and r+2.
   */
  private static final int[][] PUPROW_PAT;
  static{
    mJewIndArray = new int[7]; 
    mJewIndArray[1] = 5;
    mJewIndArray[2] = 1;
    mJewIndArray[3] = 2;
    mJewIndArray[4] = 3;
    mJewIndArray[5] = 4;
    mJewIndArray[6] = 6;
    mMosaicPerLevel = new int[]{ 4, 7, 7, 9, 10, 7, 9, 11, 7, 9, 10, 14, 7, 9, 10, 9, 11, 14, 9,10,13,14 };
    mosaicOnGfPerLevel = new int[]{1,2,2,2,2,1,2,2,1,2,2,2,1,2,2,1,1,2,1,1,2,1};
    // Filter strength for generateKr: 0 draws freely, 1..4 avoid ready-made lines more and more,
    // and negative values favour jewels one swap from a match; levels 17 and 18 stay 0.
    mFiltersPerLevel = new int[LEVELS_COUNT];
    mFiltersPerLevel[0] = 4;
    mFiltersPerLevel[1] = 4;
    mFiltersPerLevel[2] = 3;
    mFiltersPerLevel[3] = 2;
    mFiltersPerLevel[4] = -1;
    mFiltersPerLevel[5] = 1;
    mFiltersPerLevel[6] = 2; 
    mFiltersPerLevel[7] = 1;
    mFiltersPerLevel[8] = 1;
    mFiltersPerLevel[9] = 1;
    mFiltersPerLevel[10] =1;
    mFiltersPerLevel[11] =1;
    mFiltersPerLevel[12] =1;
    mFiltersPerLevel[13] =1;
    mFiltersPerLevel[14] =1;
    mFiltersPerLevel[15] =1;
    mFiltersPerLevel[18] =-1;
    mFiltersPerLevel[19] =-2;
    mFiltersPerLevel[20] =-1;
    mFiltersPerLevel[21] =-2;
    // Number of bonus kinds a level may hand out; level 1 keeps 0, so it gets no bonuses.
    mBonusAccess = new int[LEVELS_COUNT];
    mBonusAccess[1]=1;
    mBonusAccess[2]=2;
    mBonusAccess[3]=2;
    mBonusAccess[4]=2;
    mBonusAccess[5]=3;
    mBonusAccess[6]=3;
    mBonusAccess[7]=3;
    mBonusAccess[8]=4;
    mBonusAccess[9]=4;
    mBonusAccess[10]=4;
    mBonusAccess[11]=4;
    mBonusAccess[12]=5;
    mBonusAccess[13]=5;
    mBonusAccess[14]=5;
    mBonusAccess[15]=6;
    mBonusAccess[16]=6;
    mBonusAccess[17]=6;
    mBonusAccess[18]=7;
    mBonusAccess[19]=7;
    mBonusAccess[20]=7;
    mBonusAccess[21]=7;

    // Number of jewel kinds drawn per level, copied into mMaxKrIndex by setLevelIndex.
    mMaxKrArray = new int[]{4,4,4,4,5,5,5,5,5,5,5,5,6,6,6,6,6,6,7,7,7,7};
    mLockedCellsPerLevel = new int[LEVELS_COUNT];
    mLockedCellsPerLevel[2]=1;
    mLockedCellsPerLevel[3]=2;
    mLockedCellsPerLevel[4]=2;
    mLockedCellsPerLevel[5]=1;
    mLockedCellsPerLevel[6]=2;
    mLockedCellsPerLevel[7]=3;
    mLockedCellsPerLevel[8]=2;
    mLockedCellsPerLevel[9]=3; 
    mLockedCellsPerLevel[10]=4;
    mLockedCellsPerLevel[11]=5; 
    mLockedCellsPerLevel[12]=1; 
   
    mLockedCellsPerLevel[13]=2; 
    mLockedCellsPerLevel[14]=3; 
    mLockedCellsPerLevel[15]=2; 
    mLockedCellsPerLevel[16]=3; 
    mLockedCellsPerLevel[17]=4; 
    mLockedCellsPerLevel[18]=3; 
    mLockedCellsPerLevel[19]=5;
    mLockedCellsPerLevel[20]=7;
    mLockedCellsPerLevel[21]=10;
    // Filled by Initialize; static, so every instance shares it.
    mRowsCols = new int[GF_W*GF_H*2];
    PUP_PAT = new int[][]
    {
        {1,1,2,0}, {1,-1,2,0}, {-1,1,1,1},{-1,-1,1,-1},
        {-2,0,-1,1},{-2,0,-1,-1},{-2,1,-1,1},{2,1,1,1},
        {-2,-1,-1,-1},{2,-1,1,-1},{1,-1,1,1},{-1,-1,-1,1},
        {1,-1,0,1},{-1,-1,0,1},{0,-1,-1,1},{0,-1,1,1},

        {2,0,3,0},{1,0,3,0},{0,2,0,3},{0,-3,0,-2},{0,1,0,3},{0,-3,0,-1},{0,-2,0,1},{0,-1,0,2}
    };
    PUPROW_PAT = new int[][]
    {
        {0,-1,0,1},{0,1,0,2},{0,-1,0,-2},{1,0,2,0}
    };
 }
  
  
  /**
   * One run of at least three found by analyzeLine: jewel id 1..7, start as a virtual index into
   * mRowsCols, and length.
   */
  private class KrGrp implements Serializable
  {
    private static final long serialVersionUID = 1L;    
    int id = 0, start = 0, cnt = 0;    
  }

  /**
   * Counters that must survive a save and restore, handed out by getData and replaced by setData.
   */
  public static class SaveData implements Serializable
  {
    private static final long serialVersionUID = 1L;
    
    /**
     * 0 means no bonus is pending; otherwise a bonus id 8..14 that the next run of four or more
     * will leave.
     */
    int nextBonus = 0; 
    boolean bonusChangeable = false;
    
    int mosaicPiecesLeft = 0, // mosaic pieces not falled yet
        krUntilNextPiece = 0, // when zero next falling kr will be mosaic piece
        mosaicOnGf = 0; // mosaic piece currently on gamefield
  }
  
  SaveData mData = new SaveData(); // persistent data
 
  /**
   * mMaxKrIndex is the number of jewel kinds in play. mHammerPointsMax is set by setLevelIndex.
   */
  private int mMaxKrIndex = 4, 
              mBigBangType = 0,
              mHammerPointsMax = 0;
  
  // associated with field for replacements pre-processing
  private KrHolder krh = null;
    
  /**
   * Fixed room for 32 groups per analyzeField pass; entries are created in Initialize and reused.
   */
  KrGrp[] mGrpList = new KrGrp[32];
  
  /**
   * Real row-major cell the player acted on; analyzeField puts a new bonus there when that cell
   * lies in the group.
   */
  private int mUserCell = 0;
  
  private float mGameTime = 0;
  private int mSurvBonusAccess = 0;
  /**
   * After analyzeField, analyzedKrs holds ids, with matched jewels negated and a pending bonus
   * subtracted as hundreds; in analyzedLinks, bit 1 links a cell to its right neighbour in a
   * matched row and bit 2 to its next-row neighbour in a matched column.
   */
  public int[] analyzedKrs = new int[GF_W*GF_H], analyzedLinks = new int[GF_W*GF_H];
  
  // survive mode related members
  private boolean mIsSurvMode = false;  
  private int mLevelIndex = 0; // score mode related
    
  GameLogic()
  {
  }

  public void setSurvmode(boolean sm)
  {
    mIsSurvMode = sm;
  }
      
  public void setUserCell(int userCell)
  {
    mUserCell = userCell;
  }
  
  public void setData(SaveData data)
  {
    mData = data;
  }
  
  public SaveData getData()
  {
    return mData;
  }
    
  public void Initialize()
  {
    int len = GF_W*GF_H, i,j;
    for (i=0;i<len;i++)
    {
      mRowsCols[i] = i;
      mRowsCols[i+len] = (i%GF_W) * GF_W + (i / GF_W);
    }
    
    for (j=0;j<mGrpList.length;j++)
      mGrpList[j] = new KrGrp();            
    
    mRepCnt = -1;
  }
  
  public float getTotalGameTime()
  {
    
    return mGameTime;
  }
  
  /**
   * Compares the profile score with three MainGame thresholds from highest down, giving 3, 2, 1 or
   * 0.
   */
  public int defineBbangType()
  {
    return Hub.Game.getProfileData().score >= MainGame.BIG_BANG_SUPER_VAL ? 3 : (Hub.Game.getProfileData().score >= MainGame.BIG_BANG_EXTRA_VAL ? 2 : (Hub.Game.getProfileData().score >= MainGame.BIG_BANG_VAL ? 1 : 0));        
  }
  
  public int getBigBangType()
  {
    return mBigBangType; 
  }
  
  public void setBigBangType(int bbt)
  {
    mBigBangType = bbt;
  }
  
  /**
   * Outside survival mode this reads mLevelIndex-1, so setLevelIndex must have run first.
   */
  public int getKrFilter()
  {
    return mIsSurvMode ? SURV_KRFILT[mMaxKrIndex-4] : mFiltersPerLevel[mLevelIndex-1];
  }
  
  public void setKrHolder(KrHolder holder)
  {
    krh = holder;
  }
    
  /**
   * Clamps the level to 1..22. Survival mode, or level 8 and up, gets hammer points 80 - level/3
   * in integer math: level 9 gives 77 and level 22 gives 73. Because mIsSurvMode is read here,
   * setSurvmode must come first.
   */
  public void setLevelIndex(int levelIndex)
  {
    if (levelIndex<1)
      levelIndex = 1;
    if (levelIndex > LEVELS_COUNT)
      levelIndex = LEVELS_COUNT;
    mLevelIndex = levelIndex;
    
    mMaxKrIndex = mMaxKrArray[mLevelIndex-1];
    mHammerPointsMax = mLevelIndex<8 && !mIsSurvMode ? 0 : 80-(mLevelIndex/3);
  }
  
  public int getLevelIndex()
  {
    return mLevelIndex;
  }
  
  public void setMaxKrIndex(int maxKi)
  {
    mMaxKrIndex = maxKi;
  }
  
  public int getMaxKrIndex()
  {
    return mMaxKrIndex;
  }
  
  public boolean isBonusChangeable()
  {
    return mData.bonusChangeable;
  }
  
  public void setBonusChangeable()
  {
    mData.bonusChangeable = true;
  }
  
  public int getNextBonus()
  {
    return mData.nextBonus;
  }
      
  public int getHammerPointsMax()
  {
    return mHammerPointsMax;
  }
  
  public int getLockedCellsCount()
  {
    return mIsSurvMode ? 7 : mLockedCellsPerLevel[mLevelIndex-1];
  }
  
  /**
   * Reads mLevelIndex-1 in both modes, so the level must be set first. Survival mode replaces the
   * time and the first countdown after the shared calculation.
   */
  public void startNewGame()
  {
    mData.mosaicPiecesLeft = getMosaicCount();
    // The first countdown is 0..29 plus 25/(level+4) in integer division: 5 at level 1 and 0 from
    // level 9 on.
    mData.krUntilNextPiece = (int)(Math.random()*30)+25/(mLevelIndex+4);
    defineBonus(); 
    
    mData.mosaicOnGf = 0;
    
    // game time calculation
    // =============================
    float mpl = mosaicOnGfPerLevel[mLevelIndex-1];
    // Counts the kinds above three, damped by the power 0.9.
    float krpl = mMaxKrArray[mLevelIndex-1] - 3;
    krpl = (float)Math.pow(krpl,0.9);
    
    float levMult = (float)Math.pow(mLevelIndex,0.12)*(krpl)*0.15f*mData.mosaicPiecesLeft;
    levMult /= (float)Math.pow(mpl,0.7);
    if (mHammerPointsMax > 0)
      levMult *=0.85f;
    
    // Worked for level 1: mpl=1, krpl=1, levMult = 1·1·0.15·4 = 0.6, hammer 0, so
    // (3.6+0.678)·60·0.95 ≈ 243.8.
    mGameTime = 3.6f+levMult*1.13f;
    mGameTime*=60;
    mGameTime*=0.95f;
    
    if (mIsSurvMode)
    {
      mGameTime = 600;
      mData.krUntilNextPiece = 13;
    }
    else
    {
      mBigBangType = defineBbangType();
    }      
  }
  
  public int getMosaicCount()
  {
    return mIsSurvMode ? 14 : mMosaicPerLevel[mLevelIndex-1]; 
  }
  
  /**
   * Counts down krUntilNextPiece once per call only while pieces remain and fewer than the allowed
   * number (2 in survival mode) are on the field; at zero it releases one piece and starts a new
   * countdown of 0..24 plus 25/(level+4).
   */
  private int generateMosaicPiece() // returns mosaic piece id or 0
  {
    int retPiece = 0,
        mosOnGf = mosaicOnGfPerLevel[mLevelIndex-1];
    
    if (mIsSurvMode)
    {
      mosOnGf = 2;
    }
    
    if (mData.mosaicPiecesLeft != 0 && mosOnGf>mData.mosaicOnGf)
    {
      if (mData.krUntilNextPiece>0)      
        mData.krUntilNextPiece--;  
      else
      {
        // Pieces are numbered down from the total: with 4 left the id is 104, then 103.
        retPiece = MOSAIC_KR + mData.mosaicPiecesLeft;
        mData.mosaicPiecesLeft--;
        mData.mosaicOnGf++;
        mData.krUntilNextPiece = (int)(Math.random()*25)+25/(mLevelIndex+4);
      }
    }
    return retPiece;
  }
  
  public void mosaicCollected()
  {
    mData.mosaicOnGf--;
  }
  
  /**
   * Pieces still on the field go back into the pool to be dropped again.
   */
  public void resetOnRefill()
  {
    mData.mosaicPiecesLeft += mData.mosaicOnGf;
    mData.mosaicOnGf = 0;
  }
  
  /**
   * Returns the id for the next jewel entering the column. The column fills from row GF_H-1 toward
   * row 0, and filter decides how hard the choice avoids or seeks lines around the landing cell.
   */
  public int generateKr(int columnIndex, int filter)
  {
    int mosP = 0;
    // A mosaic piece is only tried when row GF_H-1 of the column is occupied; otherwise a plain
    // jewel is drawn.
    if (krh.gamefield[(GF_H-1)*GF_W+columnIndex]!=null)
      mosP = generateMosaicPiece();
    
    if (mosP<=0)
    {
      double rv = Math.random();
      int iv = (int)(mMaxKrIndex*rv);
      iv = iv % mMaxKrIndex;
      int newKr = mJewelsArray[iv];         
      if (filter != 0)
      {
        KrHolder.Kr krCol = null;
        int i=0, curRow = 0, newInd;
        
        // Counts filled cells from row GF_H-1 upward in index order; krCol ends as the last filled
        // cell, just next to the landing row.
        while(krh.gamefield[(GF_H-i-1)*GF_W+columnIndex] != null)
        {         
           krCol = krh.gamefield[(GF_H-i-1)*GF_W+columnIndex];
           i++;
         }
        
         curRow = GF_H-i-1;
         newInd = columnIndex + curRow*GF_W;
        
         // With filter 3 or more, 80% of draws avoid matching side neighbours in inner columns;
         // the other 20% fall back to filter 2.
         if (filter>=3)
         {
           if (Math.random() < 0.8)
           {
             if (columnIndex>=1 && columnIndex<GF_W-1)
             {          
               // The cell below is checked too with probability 0.3·(filter-2): 0.3 at filter 3
               // and 0.6 at filter 4.
               boolean affectRow = Math.random()<0.3*(filter-2) && curRow<GF_H-1;
               
               while(krh.gamefield[newInd-1]!=null && krh.gamefield[newInd-1].id == newKr ||
                     krh.gamefield[newInd+1]!=null && krh.gamefield[newInd+1].id == newKr ||
                     affectRow && krh.gamefield[newInd+GF_W] != null && krh.gamefield[newInd+GF_W].id==newKr)
               {
                 iv = (iv+1)%mMaxKrIndex;
                 newKr = mJewelsArray[iv];
               }
             }
           }
           else
             filter = 2;
         }
         
         
         int prevkrInCol = 0, illegalKr=0;
         // Two equal jewels just left of the landing cell would make three, so the next kind is
         // taken and the blocked id is kept in illegalKr.
         if (filter==2 && columnIndex>=2 && krh.gamefield[newInd-1]!=null && krh.gamefield[newInd-1].id==newKr && 
            krh.gamefield[newInd-2]!=null && krh.gamefield[newInd-2].id==newKr)
         {     // two matches behind - take the next jewel
               illegalKr = krh.gamefield[newInd-1].id;
              iv = (iv+1)%mMaxKrIndex;
              newKr = mJewelsArray[iv]; 
         }
     
        
         // With two filled cells below, steps through kinds while the new jewel would make three
         // in the column or equals illegalKr.
         if (filter>=1 && i>=2 && krCol!=null && krCol.id==newKr)
         {
           prevkrInCol = 0;
           if (krh.gamefield[newInd+2*GF_W]!=null)
             prevkrInCol = krh.gamefield[newInd+2*GF_W].id;
          
           
           while(prevkrInCol == newKr && newKr==krCol.id || illegalKr == newKr)
           {
             iv = (iv+1)%mMaxKrIndex;
             newKr = mJewelsArray[iv];             
           }
         }
         
         // Negative filters try a one-swap pattern with probability -0.12·filter (0.12 or 0.24),
         // reusing rv; the pattern is also tried whenever the last swap search found only 0 or 1
         // moves.
         if (filter<0 && rv<-0.12*filter || (mRepCnt>=0 && mRepCnt<2) )  
         {
           int fltKr = filterPlayUpKr(PUP_PAT,newInd,newKr,filter);
           if (fltKr!=0)  
             iv = mJewIndArray[fltKr-1];          
         }
      }
      mosP = mJewelsArray[iv];
    }
    
    return mosP;
  }
  
  /**
   * Returns a jewel id that would form one of patArray's patterns at newInd, or 0. The first pass
   * tests newKr itself; if no pattern fits, newKr becomes 0 and the second pass takes the id from
   * the first offset cell (only ids below 7).
   */
  public int filterPlayUpKr(int[][] patArray, int newInd, int newKr, int filter)
  {    
    int anKr = newKr, ri = newInd / GF_W, ci = newInd % GF_W;
    boolean patFailed = true, isMatch = false;
    
    for (int s=0;s<2 && patFailed;s++)
    {
      for (int p=0;p<patArray.length && patFailed;p++)
      {
        int[] cPat = patArray[p];
        int i=0, pri, pci;
        
        anKr = newKr;
        patFailed = false;
               
        for (i=0; i<cPat.length/2 && !patFailed; i++)
        {
          pri = cPat[i*2]+ri;
          pci = cPat[i*2+1]+ci;
          
          if (pri<0 || pri>GF_H-1 || pci<0 || pci>GF_W-1)
          {
            patFailed = true;
            continue;
          }
            
          KrHolder.Kr curKr = krh.gamefield[pri*GF_W+pci];
          
          if (curKr == null)
          {
            patFailed = true;
            continue;
          }
          
          if (anKr == 0)
          {
            if (curKr.id<7)
              anKr = curKr.id;
            else
              patFailed=true;
          }
          else if (anKr != curKr.id)
          {              
            patFailed = true;              
          }
          else
            patFailed = false;
        }
        
        // Only in the second pass: a chosen id that would already complete a PUPROW_PAT line is
        // dropped and the search goes on.
        if (!patFailed && patArray!=PUPROW_PAT && newKr== 0) // reject if the jewel would already complete a row pattern
        {
          isMatch = false;          
          for (int hp=0;hp<PUPROW_PAT.length && !isMatch;hp++)
          {
            int[] hPat = PUPROW_PAT[hp];
            isMatch = true;
            for (int j=0; j<hPat.length/2 && isMatch; j++)
            {
              pri = hPat[j*2]+ri;
              pci = hPat[j*2+1]+ci;
              if (pri>=0 && pri<=GF_H-1 && pci>=0 && pci<=GF_W-1)
              {
                KrHolder.Kr curKr = krh.gamefield[pri*GF_W+pci];
                isMatch &= (curKr!=null && curKr.id == anKr); 
              }
              else
                isMatch = false;
            }
          }
          if (isMatch)
            patFailed = true;
        }   
      }
      if (patFailed)
        newKr = 0;
    }
    
    // On success anKr equals newKr in the first pass or the field id in the second; on failure
    // newKr is 0 by then.
    return patFailed ? newKr : anKr;
  }

  /**
   * Swaps the two cells, checks both for a run of three, then swaps back, so the field is left as
   * it was.
   */
  public boolean isReplacementValid(int idx1, int idx2)
  {
    KrHolder.Kr pTmpKr = krh.gamefield[idx1];
    
    krh.gamefield[idx1] = krh.gamefield[idx2];
    krh.gamefield[idx2] = pTmpKr;
            
    boolean canChange = false;
            
    canChange = analyzeCross(idx1); 
            
    if (!canChange)
      canChange = analyzeCross(idx2);
                    
    krh.gamefield[idx2] = krh.gamefield[idx1];
    krh.gamefield[idx1] = pTmpKr;
            
    return canChange;
  }
  
  /**
   * Scans at most two cells each side of kri in its row, then in its column. The column span uses
   * virtual line kcol+GF_H: for row 3, column 1, h1 = 1 + 8·7 = 57, and mRowsCols[57] = 1·7+...
   * wait, 57-49 = 8 gives row 1? No: mRowsCols[57] maps to row 1, column 1, the start of rows
   * 1..5.
   */
  private boolean analyzeCross(int kri)
  {
    int krow = kri / GF_W,
        kcol = kri % GF_W,          
        h1 = 0,h2=0;
    boolean canChange = false;                
    
    h1 = Math.max(kcol-2,0) + krow * GF_W;
    h2 = Math.min(kcol+2,GF_W-1) + krow * GF_W;
        
    if (analyzeLine(h1,h2,null,0) <1)
    {
      h1 = Math.max(krow-2,0) + (kcol + GF_H) * GF_W;
      h2 = Math.min(krow+2,GF_H-1) + (kcol + GF_H) * GF_W;
            
      canChange = analyzeLine(h1,h2,null,0)>0;
    }
    else
      canChange = true;
    
    return canChange;
  }
  
  /**
   * Walks virtual indexes from..to, keeping the run id in kr_ind and its length in icnt. With
   * lstGrp null it returns 1 at the first run of three or more, otherwise 0; with lstGrp it stores
   * runs from firstIndex on and returns the next free index.
   */
  private int analyzeLine(int from, int to, KrGrp[] lstGrp, int firstIndex)
  {
    KrHolder.Kr pKr;      
    int kr_ind = 0, icnt=0,i,grpIdx=firstIndex, prevId=0;
        
    for (i=from;i<=to;i++)
    {
      pKr = krh.gamefield[mRowsCols[i]];
      // Empty cells, cells offset more than 5 in vbias, and cells not in NORMAL mode reset the
      // count, so runs never cross them.
      if (pKr!=null && !(pKr.vbias > 5) && !(pKr.vbias < -5) && pKr.mode==KrHolder.EKrMode.NORMAL)
      {
        boolean chainComplite = false;
        
        // kr_ind -1 means a BKR_4 came just before. For ids 2, BKR_4, 3, 3, the wildcard restarts
        // icnt at 1 with the 3s, and the run recorded is BKR_4,3,3 with id 3. For 2, 2, BKR_4, 3
        // it closes 2,2,BKR_4 with id 2.
        if (kr_ind == -1 && pKr.id != BKR_4)
        {
          if (icnt < 3 && prevId <= 7 && prevId != pKr.id)
          {
            icnt=1;
          }
          if (prevId != pKr.id && icnt >= 3)
          {
            chainComplite = true;
            kr_ind = prevId;
          }
          else
             kr_ind = pKr.id;
          
          if (pKr.id>=MOSAIC_KR || (pKr.id>=BKR_1 && pKr.id<=BKR_7))
          {
            if (prevId<=7)
              kr_ind = prevId;
            else
              kr_ind = 1;
            chainComplite = true;
            prevId = 0;
          }          
        }
        
        if (chainComplite | ((pKr.id != kr_ind) && pKr.id!=BKR_4) || (i==to))
        {
          // A run that reaches the last cell gets i and icnt raised by one, so start = i - icnt
          // still points at its first cell.
          if (i==to && ((pKr.id == kr_ind)|| pKr.id==BKR_4))
          {
            i++;
            icnt++;
          }
                    
          if (icnt >= 3)
          {
            if (lstGrp == null)
            {
              return 1;
            }
            else
            {
              // A run counted from a wildcard or bonus id is stored as id 1.
              if( kr_ind<1 || kr_ind>7)
                kr_ind = 1;
              lstGrp[grpIdx].id = kr_ind;
              lstGrp[grpIdx].start = i - icnt;
              lstGrp[grpIdx].cnt = icnt;                                       
              grpIdx++;
            }
          }
          
          kr_ind = pKr.id;
          icnt=0;
        }
        
        if (pKr.id == BKR_4)
        {
          kr_ind = -1;
        }
        else
        {
          if ((pKr.id>=BKR_1 && pKr.id<=BKR_7) || pKr.id > MOSAIC_KR)
          {
            icnt=0;
          }
          prevId = pKr.id;          
        }
        if (pKr.id<MOSAIC_KR)
          icnt++;
        else
          prevId = 0;
          
      }              
      else
        icnt=0;
    }    
                        
    // analyzeField uses the returned index to chain groups across lines.
    return lstGrp!=null ? grpIdx : 0 ;
  }
  
  /**
   * Returns the total cells over all groups; a cell in both a row group and a column group counts
   * twice.
   */
  public int analyzeField()
  {
    int retv = 0, i, ii, cri=0, ri, gi, grpFounded = 0;
    KrHolder.Kr pKr;
    
    KrGrp grp;
    
    for (int icnt=0;icnt<GF_W*GF_H;icnt++)
    {  
      pKr = krh.gamefield[icnt];
      if (pKr!=null)
        analyzedKrs[icnt] = pKr.id;
      else
        analyzedKrs[icnt] = 0;
      
      analyzedLinks[icnt] = 0;
    }
    
    // Fourteen virtual lines: 0..6 are rows and 7..13 are columns, since GF_W equals GF_H.
    while (cri<GF_H*2)            
    {
      ri = cri * GF_W;
      grpFounded = analyzeLine(ri,ri+GF_W-1, mGrpList, grpFounded);
      cri++;
    }

    for (gi=0;gi<grpFounded;gi++)
    {
      grp = mGrpList[gi];
      for (i=0;i<grp.cnt;i++)
      {
        // All cells except a group's last are linked forward, with bit 1 for row groups (start
        // below 49) and bit 2 for column groups.
        ii = mRowsCols[grp.start + i];
        if (i<grp.cnt-1)
        {
          if (grp.start < GF_W*GF_H)
            analyzedLinks[ii] |= 1;
          else
            analyzedLinks[ii] |= 2;
        }
        
        if (analyzedKrs[ii] == BKR_4)
          analyzedKrs[ii] = grp.id;
        
        // The first group to reach a jewel negates it; the range check keeps a cell in two groups
        // from flipping back.
        if (analyzedKrs[ii]>=1 && analyzedKrs[ii]<=7)
          analyzedKrs[ii] = -analyzedKrs[ii];
        
        retv++;
      }
      
            
      if (grp.cnt>=4 && mData.nextBonus!=0)
      {
        int userCell = this.mUserCell,
            bkrCell;
        if (grp.start>=GF_W*GF_H)
          userCell = (this.mUserCell%GF_W)*GF_W + (this.mUserCell / GF_W) + GF_W*GF_H;
        
        if (userCell>=grp.start && userCell < grp.start+grp.cnt)
          bkrCell = userCell;
        else
          bkrCell = grp.start + 1 + ((int)(2*Math.random()))%2; 
        
        // A cell already at -100 or below keeps its one bonus. Otherwise jewel 3 with nextBonus 8
        // becomes -3 - 800 = -803.
        if (analyzedKrs[mRowsCols[bkrCell]]>-100)          
          analyzedKrs[mRowsCols[bkrCell]] -= mData.nextBonus  * 100;
        
        defineBonus();
      }
    }
      
    return retv;
  }

  
  public void setSurvBonusAccess(int sba)
  {
    mSurvBonusAccess = sba;
    defineBonus();
  }
  
  
  /**
   * Bit 1 marks a cell whose swap with its right neighbour makes a line; bit 2 its swap with the
   * cell in the next row.
   */
  private int[] mRepArray = new int[GF_W*GF_H];  
  /**
   * Number of marks set by the last findReplacements, or -1 before any run; one swap can be
   * counted more than once.
   */
  public int mRepCnt = -1;
  
  public int[] getRepArray()
  {
    return mRepArray; 
  }
  
  /**
   * BKR_4 matches every id, including another BKR_4.
   */
  private boolean krEqual(int id1, int id2)
  {
    return id1==id2 || id1==BKR_4 || id2==BKR_4;
  }
  
  /**
   * Every cell must be filled, because each one read is dereferenced. Non-wildcard bonuses and
   * locked cells are skipped as the centre cell.
   */
  public int findReplacements()
  {
    mRepCnt = 0;
    
    KrHolder.Kr[] gf = krh.gamefield;
    int i,ei, ri, curId, virtRightFlag, virtDownFlag;
        
    for (i=0;i<mRepArray.length;i++)
      mRepArray[i] = 0;


    for (i=0;i<mRowsCols.length;i++)
    {
      // ei is the position along the virtual line and ri the line number within its half.
      ei = i%GF_W;
      ri = (i%(GF_W*GF_H))/GF_W;
      curId = 0;
    
      // skip bonuses to compute replacements   
      if ((gf[mRowsCols[i]].id<BKR_1 || gf[mRowsCols[i]].id>BKR_7 || gf[mRowsCols[i]].id==BKR_4) 
          && !gf[mRowsCols[i]].locked) 
      {
        // In the column half, moving along a line means moving to the next row, so the two bits
        // trade places.
        virtRightFlag = 1;
        virtDownFlag=2;
        
        if (i>=GF_W*GF_H)// flipped
        {
          virtRightFlag = 2;
          virtDownFlag = 1;
        }

        // Pair at i-2, i-1 plus a matching i+1: swapping i and i+1 makes three ending at i.
        if (ei>=2 && krEqual(gf[mRowsCols[i-2]].id,gf[mRowsCols[i-1]].id))        
        {
          curId = gf[mRowsCols[i-1]].id;
          if (curId==BKR_4)
            curId = gf[mRowsCols[i-2]].id;
          
          if (ei<GF_W-1 && krEqual(gf[mRowsCols[i+1]].id, curId) && !gf[mRowsCols[i+1]].locked)
          {                   
            mRepArray[mRowsCols[i]] |= virtRightFlag;
            mRepCnt++;
          }
        }
        
        // Pair at i+1, i+2 plus a matching i-1: swapping i-1 and i makes three starting at i.
        if (ei<GF_W-2 && krEqual(gf[mRowsCols[i+1]].id, gf[mRowsCols[i+2]].id))
        {
          curId = gf[mRowsCols[i+1]].id;
          if (curId==BKR_4)
            curId = gf[mRowsCols[i+2]].id;
        
          if (ei>0 && krEqual(gf[mRowsCols[i-1]].id, curId) && !gf[mRowsCols[i-1]].locked)
          {
            mRepArray[mRowsCols[i-1]] |= virtRightFlag;
            mRepCnt++;                
          }                                            
        }
        
        // try to swap down
        if (curId!=0 || (ei>=1 && ei<GF_W-1 && krEqual(gf[mRowsCols[i-1]].id,gf[mRowsCols[i+1]].id)))
        {
          // Without a pair to either side, the gap pattern i-1 == i+1 supplies the id a neighbour
          // line must bring into cell i.
          if (curId==0)
          {
            curId = gf[mRowsCols[i+1]].id;
            if (curId==BKR_4)
              curId = gf[mRowsCols[i-1]].id;
          }
          
          // The same position on the previous line can swap into i, so the mark goes on that cell.
          if (ri>0 && krEqual(gf[mRowsCols[i-GF_W]].id,curId) && !gf[mRowsCols[i-GF_W]].locked)
          {
            mRepArray[mRowsCols[i-GF_W]] |= virtDownFlag;
            mRepCnt++;                                      
          }
          // The same position on the next line can swap into i, so the mark goes on i itself.
          if (ri<GF_H-1 && krEqual(gf[mRowsCols[i+GF_W]].id,curId) && !gf[mRowsCols[i+GF_W]].locked)
          {
            mRepArray[mRowsCols[i]] |= virtDownFlag;
            mRepCnt++;
          }
        } 
      }        
    }

    return mRepCnt;
  }
  
  public int getRepCnt()
  {
    return mRepCnt;
  }
  
  /**
   * Survival mode uses the access set by setSurvBonusAccess. A new bonus never repeats the last
   * one unless only one kind is allowed.
   */
  public void defineBonus()
  {        
    int curBonAccess =  mBonusAccess[mLevelIndex-1];
    
    if (mIsSurvMode)
      curBonAccess = mSurvBonusAccess;
    
    if (curBonAccess == 0)
    {
      mData.nextBonus = 0;
      mData.bonusChangeable = false;
    }    
    else
    {
      int nexBon = (int)(Math.random()*curBonAccess);
      // Gives 8..7+access: access 3 gives 8, 9 or 10.
      nexBon = nexBon % curBonAccess + BKR_1; // range is 8-14 depending on level
        
      // Steps on with wrap-around: with access 3, 9 becomes 10 and 10 becomes 8.
      if(nexBon == mData.nextBonus)
        nexBon = (nexBon+1-BKR_1) % curBonAccess+BKR_1;
        
      mData.nextBonus = nexBon;
           
      if (!mIsSurvMode)
      {
        if (mLevelIndex<10) // low-level
          mData.bonusChangeable = false;
        else
        {
          // From level 10 a bonus becomes changeable with probability (level+11)/60: 0.35 at level
          // 10 and 0.55 at level 22.
          float prob = (mLevelIndex + 11f)/60f;
          mData.bonusChangeable = Math.random() < prob; 
        }
      }      
    }
  }
  
  /**
   * Level 1 has bonus access 0, so the modulo would divide by zero there. The extra % 6 keeps
   * results in 8..13: with access 7, 13 wraps to 8.
   */
  public void changeBonus()
  {
     if (mLevelIndex!=1)
       mData.nextBonus  = (mData.nextBonus-BKR_1 + 1) % mBonusAccess[mLevelIndex-1]  % 6 + BKR_1;
  }
  
};
