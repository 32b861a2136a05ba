/*
 * Precomputes cumulative experience thresholds for levels 1 to 101 and converts between a level
 * and experience with them, through a lazily created shared instance.
 */
package ru.allaro.rlrpg.app.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculations for the next level
 */
public class Computing {

    private static final int FIRST_LEVEL_EXP = 100;

    private List<Integer> expList;

    private static Computing INSTANCE;

    public Computing(){
        expList = new ArrayList<>();
        for (int i = 0; i <= 100; i++){
            // Geometric series sum: entry i is 100 * (1.1^0 + ... + 1.1^(i-1)), so 0, 100, 210,
            // 331.
            int exp = (int) Math.round(FIRST_LEVEL_EXP * (1- Math.pow(1.1, i)) / -0.1);
            expList.add(exp);
        }
    }

    public static Computing get(){
        if (INSTANCE == null) {
            INSTANCE = new Computing();
        }
        return INSTANCE;
    }

    public int getExpForLevel(int level){
        // Level 1 needs 0 and level 2 needs 100; level must not exceed 101, the list size.
        return (level <= 0)? 0 : expList.get(level - 1);
    }

    public int getLevelForExp(int exp){
        if (exp <= 0){
            return 1;
        }

        // Returns the first index whose threshold exceeds exp, so 150 stops at 210 and gives level
        // 2.
        for (int i = 0; i <= 100; i++){
            if(expList.get(i) > exp){
                return i;
            }
        }

        return 100;
    }

}
