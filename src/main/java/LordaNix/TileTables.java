/*
 * Holds fixed grids of tile numbers as static int arrays, indexed by row and then column, and
 * returns them by reference. getFirstTable and getLevelEndTable each return one fixed grid.
 * randomGroupA, randomTableB and randomTableC each pick one grid from their group using a shared
 * Random that is seeded from the clock when the class loads. Every call returns the same static
 * array objects, so writing into a returned grid changes it for every later caller.
 */
package LordaNix;

import java.util.Random;

public class TileTables {
        /**
         * A 2x2 grid returned by getFirstTable.
         */
        private static int[][] firstBlock = {
            { 1,2 },
            { 17, 18 }
        };
    
        private static int[][] secondBlock = {
            { 3, 4 },
            { 19, 20 }
        };
        
        private static int[][] thirdBlock = {
            { 5, 6 },
            { 21, 22 }
        };
        /**
         * A 2x2 grid that randomTableB returns for three of its nine cases.
         */
        private static int[][] fourthBlock = {
            { 7, 8 },
            { 23, 24 }
        };
        
        /**
         * The three group A grids are each three rows by two columns, so randomGroupA always
         * returns a 3x2 grid.
         */
        private static int[][] groupAFirst = {
            { 169, 170 },
            { 185, 186 },
            { 201, 202 }
        };
        
    private static int[][] groupASecond = {
            { 163, 164 },
            { 179, 180 },
            { 195, 196 }
        };
    
        private static int[][] groupAThird = {
            { 165, 166 },
            { 181, 182 },
            { 197, 198 }
        };
    
        private static int[][] groupCSeventh = {
            { 167, 168 },
            { 183, 184 },
            { 199, 200 }
        };
        
        private static int[][] groupCSixth = {
            { 171, 172 },
            { 187, 188 },
            { 203, 204 }
        };        
     /**
      * Group C grids vary in shape, from the 1x1 groupCTwelfth to the 10x7 groupCFourth and
      * groupCThirteenth. A caller must therefore read the returned grid's lengths rather than
      * assume a size.
      */
     private static int[][] groupCTenth = {
            { 111, 112 },
            { 127, 128 }
        };        
        
         private static int[][] groupCFifth = {
            { 123, 124, 125 },
            { 139, 140, 141 },
            { 155, 156, 157 }
        };        
  
         private static int[][] groupCThird = {
            { 118, 119, 120 },
            { 134, 135, 136 },
            { 150, 151, 152 }
        };  
         private static int[][] groupCSecond = {
            { 175, 176 },
            { 191, 192 }
        };       
         /**
          * The first two rows hold the 2x2 tiles of groupCSecond in columns 0 and 1, and the last
          * two rows hold the same tiles in columns 1 and 2.
          */
         private static int[][] groupCFourteenth = {
            { 175, 176, 133 },
            { 191, 192, 0 },
             {0, 175, 176 },
            {0, 191, 192 }
        };        
         private static int[][] groupCFirst = {
            { 173, 174 },
            { 189, 190 },
            { 205, 206 }
        };        
         /**
          * Group B grids range from three rows by six columns up to groupBSecond's four rows by
          * fourteen columns. Together with fourthBlock, randomTableB can return anything from 2x2
          * to 4x14.
          */
         private static int[][] groupBSixth = {
            { 0,13,9,0,0,13,10,11,10,11,0 },
            { 61, 29,25,10,11,29,26,27,26,27,12 },
            { 0,45,44,26,27,28,44,44,28,144,0 },
            { 0,0,59,28,44,28,44,28,43,0,0 },
            { 0,0,0,59,60,41,42,43,0,0,0 }
        };        
     private static int[][] groupBFifth = {
            { 61, 10, 11, 9, 0, 0},
            { 0, 59, 27, 25, 10, 0 },
            { 0, 0, 45, 42, 60, 12 }
        };        
         private static int[][] groupBThird = {
            { 0, 0, 0, 0, 13, 0 },
            { 0, 13, 11, 10,29,12},
            { 61, 29, 27, 44, 43 ,0},
            { 0,102,28,144,0,0},
            {0,45,43,0,0,0}
        };        
         private static int[][] groupBSecond = {
            { 0,13,9,0,0,13,11,9,13,9,0,0,0,0},
            { 61, 29,25,10,11,29,27,25,29,25,10,10,11,0 },
            { 0,59,44,26,27,28,44,42,28,44,26,26,27,12 },
            {0,0,45,42,144,45,43,0,59,42,60,42,43,0}
        };          
         private static int[][] groupBFourth = {
            { 0,13,10,9,0,0 },
            { 61, 29,26,25,10, 11},
            { 0,228,15,15,16,27 },
            {0, 236,31,32,32,144 },
            {0,46,47,62,47,0}
        }; 
     /**
      * 3 rows by 7 columns, returned by getLevelEndTable.
      */
     private static int[][] levelEndTable = {
            { 209,210,211 ,212, 213, 214, 215},
            { 216 , 217,218, 219,220,221,222}, 
                    {207,0,0,0,0,0, 208}
          
        };     
       
        private static int[][] groupCEighth = {
            { 116},
            { 132}
        };       
     private static int[][] groupCNinth = {
            { 137,138},
            { 153,154}
        };          
     private static int[][] groupCSeventeenth = {
            { 142,143},
            { 158,159}
        };      
     private static int[][] groupCSixteenth = {
         { 133,142,143},
         { 0,158,159},
         {0,133,0}
        };
     private static int[][] groupCTwelfth = {
         { 133}
        };
     private static int[][] groupCFifteenth = {
            { 133, 0},
         {0,133},
            { 133,133}
        };  
     private static int[][] groupCEleventh = {
         {0,0,117,0,0},
         {113,148, 33,149,114},
            { 129,49,51,52,130},
         {145,65,48,69,146},
         {161,81,56,85,162},
         {177,99,98,101,178},
             {193,88,87,90,194}
        };  
    private static int[][] groupCFourth = {
         {0,0,108,109,110,0,0},
         {113, 148,34,51,53, 149,114},
         {129, 49,49,51,52,53,130 },
         {145,50,49,51,52,53,130},
         {223,49,49,51,52,52,130},
         {145,65,66,67,68,69,146},
        {161,81,82,83,84,85,162},
         {80,75,79,75,78,79,131},
           {64,97,97,98,100,99,115},
         {193, 86,90,87,89,88,194}
        };  
  private static int[][] groupCThirteenth = {
            {0,0,108,109,110,0,0},
            {113, 148,34,51,52, 149,114},
            {129, 49,50,51,52,52,146 },
             {223,49,49,51,53,53,130},
             {223,49,50,51,52,53,130},
            {145,65,66,67,68,69,146},
            {161,81,82, 58, 84,85,162},
            {80,93,79,95,78,79,131},
           {64,160, 74, 224 , 73, 72,115},
            {193, 86,90,87,89,88,194}
        };  
   private static int[][] groupCEighteenth = {
            {0,0,117,0,0},
            {113, 148,33, 149,114},
            {129,50,51,52,146},
             {223, 65,48,69,146},
             {161,81,56,85,162},
             {96,92,94,93,147},
            { 193,87,89,88,194}
        };
    /**
     * These numbers match groupBFifth exactly, but the two are separate arrays and separate cases,
     * so this layout is picked about two times in nine.
     */
    private static int[][] groupBFirst = {
            { 61, 10, 11, 9, 0,0},
            { 0, 59, 27, 25, 10,0},
            { 0, 0, 45, 42,60, 12}
        }; 
    /**
     * Seeded once from the clock when the class loads and shared by all three random pickers, so
     * the sequence of picks differs between runs.
     */
    private static Random random = new Random( System.currentTimeMillis() );
	/**
	 * Returns the shared array itself and not a copy.
	 */
	public static int[][] getFirstTable(){
		return  firstBlock;
	}
        public static int[][] getLevelEndTable(){
		return  levelEndTable;
	}
        public static int[][] randomGroupA(){
            int[][] temp = null;
            // nextInt() % 3 lies between -2 and 2, and Math.abs maps it to 0 to 2. Every outcome
            // has a case, so temp is never left null, and each grid comes up about a third of the
            // time.
            switch(Math.abs(random.nextInt() % 3)){
                case 0: temp = groupAFirst;break;
                case 1: temp = groupASecond;break;
                case 2: temp = groupAThird;break;
            }
            return temp;
        }
        public static int[][] randomTableB(){
            int[][] temp = null;
            // Cases 0 to 2 all return fourthBlock, so it is picked about one time in three, and
            // each group B case about one time in nine.
            switch(Math.abs(random.nextInt() % 9)){
                case 0: temp = fourthBlock;break;
                case 1: temp = fourthBlock;break;
                case 2: temp = fourthBlock;break;
                case 3:temp = groupBFirst;break;
                case 4: temp = groupBSecond;break;
                case 5: temp = groupBThird;break;
                case 6: temp = groupBFourth;break;
                case 7: temp = groupBFifth; break;
                case 8: temp = groupBSixth;break;
            }
            return temp;
         }
         public static int[][] randomTableC(){
            int[][] temp = null;
            // There are eighteen cases, one for each group C grid, so each is picked about one
            // time in eighteen. Taking the remainder before Math.abs keeps the value within 0 to
            // 17 even when nextInt returns Integer.MIN_VALUE.
            switch(Math.abs(random.nextInt() % 18)){
                case 0: temp = groupCFirst;break;
                case 1:temp = groupCSecond;break;
                case 2: temp = groupCThird;break;
                case 3: temp = groupCFourth;break;
                case 4: temp = groupCFifth;break;
                case 5: temp = groupCSixth; break;
                case 6: temp = groupCSeventh;break;
                case 7: temp = groupCEighth;break;
                case 8: temp = groupCNinth; break;
                case 9: temp = groupCTenth;break;
                case 10: temp = groupCEleventh;break;
                case 11: temp = groupCTwelfth;break;
                case 12: temp = groupCThirteenth; break;
                case 13: temp = groupCFourteenth; break;
                case 14: temp = groupCFifteenth; break;
                case 15: temp = groupCSixteenth; break;
                case 16: temp = groupCSeventeenth; break;
                case 17: temp = groupCEighteenth; break;
            }
            return temp;
         }
}
