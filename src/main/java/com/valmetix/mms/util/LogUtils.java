package com.valmetix.mms.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * 로그 기록을 위한 유틸리티
 * </p>
 * 
 */
public class LogUtils {

    /**
     * <p>
     * 메시지를 주어진 그대로 로그 파일 끝에 덧붙인다(파일이 없으면 만든다).
     * 로그패스가 null 이면 표준출력에 쓴다. 기록에 실패하면 표준오류에 알리고 돌아간다.
     * </p>
     * 
     * @param logPath 로그 파일 경로
     * @param message 기록할 메시지
     */
    public static void writeLog(String logPath, String message) {
        if (logPath == null) {
            System.out.print(message);
            return;
        }

        // The file is opened in append mode. No newline is added, so callers supply line ends.
        try (OutputStream out = new FileOutputStream(logPath, true)) {
            // The log is always written as UTF-8, whatever encoding the protocol uses.
            out.write(message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("로그 기록 실패(" + logPath + "): " + e);
        }
    }
}
