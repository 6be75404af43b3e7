package com.valmetix.mms.util;

/**
 * <p>
 * 문자열 처리를 위한 유틸리티
 * </p>
 * 
 */
public class StringUtils {

    /**
     * <p>
     * 문자열 앞뒤의 공백을 제거한다. null 은 그대로 null 을 돌려준다.
     * </p>
     * 
     * @param value 문자열
     * 
     * @return 앞뒤 공백이 제거된 문자열
     */
    public static String trim(String value) {
        // String.trim strips every character up to U+0020, not only spaces.
        return value == null ? null : value.trim();
    }
}
