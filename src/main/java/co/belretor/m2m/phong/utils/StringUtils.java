package co.belretor.m2m.phong.utils;

public class StringUtils {

    public static long convertToLong(String str) {
        return Long.parseLong(str.trim());
    }
}
