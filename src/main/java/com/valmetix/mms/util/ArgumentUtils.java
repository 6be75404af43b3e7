package com.valmetix.mms.util;

/**
 * <p>
 * 메소드 인자값 검증을 위한 유틸리티
 * </p>
 * 
 */
public class ArgumentUtils {

    /**
     * <p>
     * 인자값이 null 이면 IllegalArgumentException 을 발생시킨다.
     * </p>
     * 
     * @param value 검증할 인자값
     * @param name 오류메시지에 표시할 인자명
     */
    public static void validateNotNull(Object value, String name) {
        // Only null is refused; empty strings and empty arrays pass.
        if (value == null) {
            throw new IllegalArgumentException(name + " is null");
        }
    }
}
