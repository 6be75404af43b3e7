package com.valmetix.mms.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * ResourceBundle 기반 메시지 조회를 위한 유틸리티
 * </p>
 * 
 */
public class MessageUtils {

    /**
     * <p>
     * 기본 로케일의 리소스 번들에서 키에 해당하는 메시지를 얻는다.
     * </p>
     * 
     * @param baseName 리소스 번들 이름
     * @param key 메시지 키
     * 
     * @return 메시지(번들이나 키가 없으면 null)
     */
    public static String getMessage(String baseName, String key) {
        try {
            // Any missing bundle or key gives null instead of an exception.
            return ResourceBundle.getBundle(baseName).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * <p>
     * 지정된 로케일의 리소스 번들에서 키에 해당하는 메시지를 얻어 인자값으로 포맷한다.
     * </p>
     * 
     * @param baseName 리소스 번들 이름
     * @param key 메시지 키
     * @param defaultMessage 번들이나 키가 없을 때 쓸 메시지
     * @param locale 로케일
     * @param args 메시지 인자값
     * 
     * @return 포맷된 메시지
     */
    public static String getMessage(String baseName, String key, String defaultMessage, Locale locale, Object... args) {
        String message;
        try {
            message = ResourceBundle.getBundle(baseName, locale).getString(key);
        } catch (MissingResourceException e) {
            message = defaultMessage;
        }
        // Bundle text and defaultMessage are both MessageFormat patterns. A literal single quote
        // must be doubled, and {0} takes args[0].
        return new MessageFormat(message, locale).format(args);
    }
}
