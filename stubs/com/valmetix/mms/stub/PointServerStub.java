/*
 * 포인트(마일리지) 결제 서버의 대역(stand-in). 실제 서버는 포인트 운영사의 것이라 여기서 구할 수 없으므로,
 * 테스트와 예제가 PointPaymentClient 를 끝까지 돌려볼 수 있도록 127.0.0.1 에서 같은 전문으로 응답한다.
 * 사용자 아이디별 포인트 원장을 메모리에 두고 적립, 결제, 취소, 환불, 적립 회수와 잔액 조회를 실제로 처리한다.
 */
package com.valmetix.mms.stub;

import com.valmetix.mms.client.PointPaymentClient;
import com.valmetix.mms.protocol.PointPaymentRequest;
import com.valmetix.mms.protocol.PointPaymentResponse;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 포인트 결제 서버 대역. 요청 전문은 헤더의 키 번호로 고른 서버 개인키로 복호화하고,
 * 응답 전문은 가맹점 공개키와 그 키 번호로 암호화한다.
 * </p>
 */
public class PointServerStub {

    /** 요청 전문을 해독할 수 없음 */
    public static final String RESULT_UNREADABLE_REQUEST = "0101";

    /** 지원하지 않는 요청구분 */
    public static final String RESULT_UNKNOWN_TYPE = "0102";

    /** 포인트 잔액 부족 */
    public static final String RESULT_NOT_ENOUGH_POINTS = "0201";

    /** 원거래 승인번호를 찾을 수 없음 */
    public static final String RESULT_UNKNOWN_APPROVAL = "0202";

    /** 이미 처리가 끝난 원거래 승인번호 */
    public static final String RESULT_SPENT_APPROVAL = "0203";

    /**
     * <p>
     * 원거래(결제 또는 적립) 한 건, 남은 금액은 취소, 환불, 회수로 줄어든다.
     * </p>
     */
    private static class Transaction {
        private final String type;
        private final String userId;
        private long left;

        private Transaction(String type, String userId, long amount) {
            this.type = type;
            this.userId = userId;
            this.left = amount;
        }
    }

    /**
     * <p>
     * 결과코드를 "MV" 접두어 없이 전문에 쓰는 응답(setResultCode 는 접두어를 붙인다).
     * </p>
     */
    private static class WireResponse extends PointPaymentResponse {
        private String wireResultCode = RESULT_CODE_SUCCESS;

        @Override
        public String getResultCode() {
            return wireResultCode;
        }

        private WireResponse fail(String resultCode, String resultMessage) {
            wireResultCode = resultCode;
            setResultMessage(resultMessage);
            return this;
        }
    }

    private final Map<Integer, PrivateKey> privateKeys;
    private final int shopKeyNo;
    private final PublicKey shopPublicKey;
    private final byte[] salt;

    private final Map<String, Long> balances = new HashMap<String, Long>();
    private final Map<Long, Transaction> transactions = new HashMap<Long, Transaction>();
    private long lastApprovalNo;

    /**
     * @param privateKeys 키 번호별 서버 개인키
     * @param shopKeyNo 응답 암호화에 쓰는 가맹점 공개키의 번호
     * @param shopPublicKey 가맹점 공개키
     * @param salt 가맹점과 공유하는 hmac 생성키
     */
    public PointServerStub(Map<Integer, PrivateKey> privateKeys, int shopKeyNo, PublicKey shopPublicKey, byte[] salt) {
        this.privateKeys = privateKeys;
        this.shopKeyNo = shopKeyNo;
        this.shopPublicKey = shopPublicKey;
        this.salt = salt;
    }

    /**
     * <p>
     * 127.0.0.1 의 지정된 포트(0 이면 빈 포트)에서 데몬 스레드로 접속을 받기 시작한다.
     * </p>
     * 
     * @return 실제로 열린 포트
     */
    public int start(int port) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startDaemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        startDaemon(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // 서버 소켓이 닫히면 끝난다.
                }
            }
        });
        return serverSocket.getLocalPort();
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "point-server-stub");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * <p>
     * 한 접속에서 클라이언트가 닫을 때까지 요청을 하나씩 읽어 응답한다.
     * 요청은 헤더의 전문길이(5번째 byte부터 4자리)만큼 통째로 읽는다.
     * </p>
     */
    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[9];
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    break;
                }
                int length = Integer.parseInt(new String(header, 5, 4, StandardCharsets.US_ASCII));
                byte[] requestPDU = Arrays.copyOf(header, length);
                in.readFully(requestPDU, header.length, length - header.length);

                out.write(answer(requestPDU));
                out.flush();
            }
        } catch (Exception e) {
            // 읽을 수 없는 접속은 닫는다.
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * <p>
     * 요청 전문 하나를 복호화하여 처리하고 응답 전문을 만든다.
     * </p>
     */
    private byte[] answer(byte[] requestPDU) {
        PointPaymentRequest request = new PointPaymentRequest();
        WireResponse response = new WireResponse();

        int result;
        try {
            PrivateKey privateKey = privateKeys.get(Integer.parseInt(new String(requestPDU, 9, 4, StandardCharsets.US_ASCII)));
            result = privateKey == null ? PointPaymentRequest.ERROR_INVALID_KEY_NUMBER : request.decrypt(requestPDU, privateKey, salt);
        } catch (RuntimeException e) {
            result = PointPaymentRequest.ERROR_INVALID_FIELD_DATA;
        }

        if (result != PointPaymentRequest.ERROR_SUCCESS) {
            response.fail(RESULT_UNREADABLE_REQUEST, "요청 전문을 해독할 수 없습니다.(" + result + ")");
        } else {
            process(request, response);
            response.setServiceLocation(request.getServiceLocation());
            response.setStoreData(request.getStoreData());
            response.setReservedData(request.getReservedData());
        }
        return response.encrypt(shopKeyNo, shopPublicKey, salt);
    }

    /**
     * <p>
     * 원장에 요청을 반영한다. 포인트가 움직이면 새 승인번호와 승인일시를 준다.
     * </p>
     */
    private synchronized void process(PointPaymentRequest request, WireResponse response) {
        String userId = request.getUserId();
        long balance = balances.containsKey(userId) ? balances.get(userId) : 0;
        long amount = request.getAmount();

        // 취소, 환불, 회수는 같은 사용자의 원거래를 승인번호로 찾는다.
        Transaction original = transactions.get(request.getApprovalNo());
        if (original != null && !original.userId.equals(userId)) {
            original = null;
        }

        String type = request.getType();
        boolean change = true;
        switch (type) {
        case PointPaymentClient.QUERY_BALANCE:
        case PointPaymentClient.QUERY_BALANCE2:
            amount = 0;
            change = false;
            break;
        case PointPaymentClient.ACQUIRE_PAYMENT:
            balance += amount;
            break;
        case PointPaymentClient.MAKE_PAYMENT:
            if (balance < amount) {
                response.fail(RESULT_NOT_ENOUGH_POINTS, "포인트 잔액이 부족합니다.");
                return;
            }
            balance -= amount;
            break;
        case PointPaymentClient.CANCEL_PAYMENT:
        case PointPaymentClient.UNDO_PAYMENT:
        case PointPaymentClient.WITHDRAW_PAYMENT:
            String originalType = PointPaymentClient.WITHDRAW_PAYMENT.equals(type)
                    ? PointPaymentClient.ACQUIRE_PAYMENT : PointPaymentClient.MAKE_PAYMENT;
            if (original == null || !original.type.equals(originalType)) {
                response.fail(RESULT_UNKNOWN_APPROVAL, "원거래 승인번호를 찾을 수 없습니다.");
                return;
            }
            if (original.left == 0) {
                response.fail(RESULT_SPENT_APPROVAL, "이미 처리된 승인번호입니다.");
                return;
            }
            if (PointPaymentClient.WITHDRAW_PAYMENT.equals(type)) {
                amount = original.left;
                if (balance < amount) {
                    response.fail(RESULT_NOT_ENOUGH_POINTS, "회수할 포인트가 잔액보다 많습니다.");
                    return;
                }
                balance -= amount;
            } else {
                // 취소는 남은 금액 전부, 환불은 요청 금액을 남은 금액 안에서 돌려준다.
                amount = PointPaymentClient.CANCEL_PAYMENT.equals(type) ? original.left : Math.min(amount, original.left);
                balance += amount;
            }
            original.left -= amount;
            break;
        default:
            response.fail(RESULT_UNKNOWN_TYPE, "지원하지 않는 요청구분입니다.");
            return;
        }

        if (change) {
            long approvalNo = ++lastApprovalNo;
            response.setApprovalNo(approvalNo);
            response.setApprovalDate(new Timestamp(System.currentTimeMillis()));
            if (PointPaymentClient.MAKE_PAYMENT.equals(type) || PointPaymentClient.ACQUIRE_PAYMENT.equals(type)) {
                transactions.put(approvalNo, new Transaction(type, userId, amount));
            }
        }
        balances.put(userId, balance);
        response.setResultMessage("정상 처리되었습니다.");
        response.setAmount(amount);
        response.setBalance(balance);
        response.setAvailableBalance(balance);
    }
}
