/*
 * Tests a password for at least one ASCII letter and one digit: "ab1" passes, "abcdef" fails.
 */
package com.fenlenia.lsplat.bitdog.utils;

public class StringUtils {

    /**
     * 密码须同时包含字母和数字
     */
    public static boolean checkPsw(String psw) {
        return psw.matches(".*[a-zA-Z].*") && psw.matches(".*[0-9].*");
    }
}
