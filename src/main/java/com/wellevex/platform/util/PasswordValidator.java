/*
 * Accepts a password only if it is non-null and at least six characters long.
 */
package com.wellevex.platform.util;

public class PasswordValidator {


    public static boolean isValidPassword(String password){
        return password != null && !"".equals(password) && password.length() >= 6;
    }
}
