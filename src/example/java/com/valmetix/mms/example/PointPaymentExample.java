/*
 * Runs one point-payment session end to end in a single process. It makes fresh RSA keys for the
 * shop and the server, starts a PointServerStub on a free loopback port and registers the matching
 * keys with PointPaymentClient. It then sends seven requests in a fixed order for one user, and
 * later calls reuse approval numbers returned by earlier ones. Each response is printed as a
 * single line.
 */
package com.valmetix.mms.example;

import com.valmetix.mms.client.PointPaymentClient;
import com.valmetix.mms.protocol.PointPaymentRequest;
import com.valmetix.mms.protocol.PointPaymentResponse;
import com.valmetix.mms.stub.PointServerStub;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

/**
 * <p>
 * 사용 예제: 127.0.0.1 의 포인트 서버 대역을 띄우고 한 사용자에 대해 일곱 가지 요청을 한 번씩 보낸다.
 * </p>
 */
public class PointPaymentExample {

    private static final String USER_ID = "user0001";

    public static void main(String[] args) throws Exception {
        // 가맹점과 서버의 RSA 2048 키 쌍
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair shopKeys = generator.generateKeyPair();
        KeyPair serverKeys = generator.generateKeyPair();
        // The same salt goes to the stub and to the client as the HMAC key. With different salts,
        // each side would refuse the other's frames.
        byte[] salt = "example-salt".getBytes(StandardCharsets.US_ASCII);

        // The stub decrypts requests that carry key number 1 with the server private key and
        // encrypts its replies for key number 2 with the shop public key. Port 0 lets the system
        // pick a free port, and start returns the port it chose.
        int port = new PointServerStub(Collections.singletonMap(1, serverKeys.getPrivate()),
                2, shopKeys.getPublic(), salt).start(0);

        // 요청은 서버 공개키(1번)로 암호화하고, 응답은 가맹점 개인키(2번)로 복호화한다.
        PointPaymentClient.setPublicKey(1, serverKeys.getPublic());
        // These registrations are static, so they must be in place before the first call. Their
        // numbers must match the ones given to the stub above.
        PointPaymentClient.setPrivateKey(2, shopKeys.getPrivate());

        PointPaymentClient client = new PointPaymentClient("127.0.0.1", port, salt);
        client.setLogType(PointPaymentClient.LOG_TYPE_HIGH);

        PointPaymentResponse earned = client.acquirePointPayment(request(1000, 0));
        print("적립 1000", earned);
        print("가용 잔액 조회", client.queryPointBalance(request(0, 0)));
        PointPaymentResponse paid = client.makePointPayment(request(300, 0));
        print("결제 300", paid);
        // Tracing the stub's ledger: earning 1000 gives a balance of 1000, and paying 300 leaves
        // 700. The refund returns 100 of the payment, giving 800 with 200 of the payment left. The
        // cancel then returns that remaining 200, bringing the balance back to 1000.
        print("환불 100", client.undoPointPayment(request(100, paid.getApprovalNo())));
        print("결제 취소", client.cancelPointPayment(request(0, paid.getApprovalNo())));
        print("잔액 조회", client.queryPointBalance2(request(0, 0)));
        // Withdrawing the 1000 earned in the first call takes the balance from 1000 to 0.
        print("적립 회수", client.withdrawPointPayment(request(0, earned.getApprovalNo())));
    }

    /**
     * An approvalNo of 0 means no original transaction; encrypt leaves that field empty in the
     * frame.
     */
    private static PointPaymentRequest request(long amount, long approvalNo) {
        PointPaymentRequest request = new PointPaymentRequest();
        request.setUserId(USER_ID);
        request.setAmount(amount);
        request.setApprovalNo(approvalNo);
        request.setServiceLocation("서울 본점");
        request.setStoreData("주문번호 A-1");
        return request;
    }

    private static void print(String title, PointPaymentResponse response) {
        System.out.println(">> " + title + ": " + response.getResultCode() + " " + response.getResultMessage()
                + ", 승인번호 " + response.getApprovalNo() + ", 금액 " + response.getAmount()
                + ", 잔액 " + response.getBalance() + ", 가용 잔액 " + response.getAvailableBalance());
    }
}
