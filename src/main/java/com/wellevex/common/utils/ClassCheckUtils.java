/*
 * Reports whether Class.forName can load the named class, returning false after printing the stack
 * trace when the class is missing.
 */
package com.wellevex.common.utils;

/**
 * Description:检查Class是否存在
 */

public class ClassCheckUtils {
    public static boolean classIsExist(String className) {
        boolean isExist;
        try {
            Class.forName(className);
            isExist = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            isExist = false;
        }
        return isExist;
    }
}
