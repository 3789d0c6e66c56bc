/*
 * Holds the file-list sort orders and converts between the enum and int codes 0–5 in declaration
 * order, from NAME_ASC = 0 to SIZE_DESC = 5. getType maps an unknown code to TIME_ASC, but
 * getTypeInter falls back to 0 (NAME_ASC), so the bad code 9 becomes TIME_ASC and then 2, not 9.
 */
package com.telvelia.yunpan.model;

public enum  FileOrderType
{
    NAME_ASC, NAME_DESC, TIME_ASC, TIME_DESC, SIZE_ASC, SIZE_DESC;

    public static FileOrderType getType(int type) {
        switch (type) {
            case 0 : {
                return NAME_ASC;
            }
            case 1 : {
                return NAME_DESC;
            }
            case 2 : {
                return TIME_ASC;
            }
            case 3 : {
                return TIME_DESC;
            }
            case 4 : {
                return SIZE_ASC;
            }
            case 5 : {
                return SIZE_DESC;
            }

            default:  return TIME_ASC;
        }
    }

    /**
     * Only NAME_ASC counts here, so NAME_DESC returns false. The int overload likewise accepts
     * only code 0.
     */
    public static boolean isName(FileOrderType order){
        if(order==NAME_ASC){
            return true;
        }
        else{
            return false;
        }
    }

    public static boolean isName(int order) {
        if (order == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null argument matches no branch and reaches the final else, giving 0.
     */
    public static int getTypeInter(FileOrderType type){
        if(type==NAME_ASC){
            return 0;
        }
        else if(type==NAME_DESC){
            return 1;
        }
        else if(type==TIME_ASC){
            return 2;
        }
        else if(type==TIME_DESC){
            return 3;
        }
        else if(type==SIZE_ASC){
            return 4;
        }
        else if(type==SIZE_DESC){
            return 5;
        }
        else
            return 0;
    }
}
