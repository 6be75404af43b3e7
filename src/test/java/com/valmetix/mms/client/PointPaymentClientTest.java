/*
 * Exercises PointPaymentClient against a PointServerStub on loopback and against plain
 * ServerSockets that accept, stay silent or close. Keys, the stub and one client are created once
 * per class, so the stub's ledger persists from test to test. Each test therefore works on a fresh
 * user id. The client's key registry is static and some tests clear it, so it is re-registered
 * before every test. Results are checked through the client's MV-prefixed result codes and
 * messages.
 */
package com.valmetix.mms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmetix.mms.protocol.PointPaymentRequest;
import com.valmetix.mms.protocol.PointPaymentResponse;
import com.valmetix.mms.stub.PointServerStub;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PointPaymentClientTest {

    /**
     * This is the HMAC key shared by the client and the stub. The salt-mismatch test starts a stub
     * with a different one.
     */
    private static final byte[] SALT = "client-salt".getBytes(StandardCharsets.US_ASCII);
    /**
     * Requests carry this number, and the stub decrypts them with the private key mapped to it.
     */
    private static final int SERVER_KEY_NO = 1;
    /**
     * The stub labels its responses with this number, and the client decrypts them with the
     * private key registered under it.
     */
    private static final int SHOP_KEY_NO = 2;

    private static KeyPair serverKeys;
    private static KeyPair shopKeys;
    private static PointPaymentClient client;
    /**
     * This counter is static, so user ids stay unique across all tests sharing the stub's ledger.
     */
    private static int users;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKeys = generator.generateKeyPair();
        shopKeys = generator.generateKeyPair();
        client = new PointPaymentClient("127.0.0.1", startStub(SHOP_KEY_NO, SALT), SALT);
    }

    /**
     * The key number is a parameter so a test can make the stub label responses with a number the
     * client has no key for.
     */
    private static int startStub(int shopKeyNo, byte[] salt) throws Exception {
        return new PointServerStub(Collections.singletonMap(SERVER_KEY_NO, serverKeys.getPrivate()),
                shopKeyNo, shopKeys.getPublic(), salt).start(0);
    }

    /**
     * missingKeysAreReported removes registered keys, so both keys are restored before every test.
     */
    @Before
    public void registerKeys() {
        PointPaymentClient.setPublicKey(SERVER_KEY_NO, serverKeys.getPublic());
        PointPaymentClient.setPrivateKey(SHOP_KEY_NO, shopKeys.getPrivate());
    }

    private static PointPaymentRequest request(String userId, long amount, long approvalNo) {
        PointPaymentRequest request = new PointPaymentRequest();
        request.setUserId(userId);
        request.setAmount(amount);
        request.setApprovalNo(approvalNo);
        request.setStoreData("주문번호 가-1");
        return request;
    }

    private static String newUser() {
        return "user" + (++users);
    }

    /**
     * A failure shows the result message, and the expected code MV0000 is compared with the actual
     * one.
     */
    private static PointPaymentResponse succeeded(PointPaymentResponse response) {
        assertEquals(response.getResultMessage(), "MV0000", response.getResultCode());
        return response;
    }

    private static long earn(String userId, long amount) {
        return succeeded(client.acquirePointPayment(request(userId, amount, 0))).getApprovalNo();
    }

    private static long pay(String userId, long amount) {
        return succeeded(client.makePointPayment(request(userId, amount, 0))).getApprovalNo();
    }

    private static long balance(String userId) {
        return succeeded(client.queryPointBalance2(request(userId, 0, 0))).getBalance();
    }

    @Test
    public void queryPointBalanceReportsAvailableBalance() {
        String user = newUser();
        earn(user, 700);
        PointPaymentResponse response = succeeded(client.queryPointBalance(request(user, 0, 0)));
        assertEquals(700, response.getAvailableBalance());
        assertEquals("주문번호 가-1", response.getStoreData());

        // 1024 byte를 넘는 응답도 끝(ETX)까지 읽는다.
        PointPaymentRequest longRequest = request(user, 0, 0);
        // 600 Hangul characters make at least 600 plain bytes, so the response spans several
        // 256-byte RSA blocks. The test checks that the client reads all of it up to ETX.
        longRequest.setStoreData("가".repeat(600));
        assertEquals(longRequest.getStoreData(), succeeded(client.queryPointBalance(longRequest)).getStoreData());
    }

    @Test
    public void queryPointBalance2ReportsBalance() {
        String user = newUser();
        earn(user, 700);
        assertEquals(700, balance(user));
    }

    @Test
    public void acquirePointPaymentAddsPoints() {
        String user = newUser();
        earn(user, 1000);
        // Starting from 1000, earning 500 more should leave a balance of 1500.
        PointPaymentResponse response = succeeded(client.acquirePointPayment(request(user, 500, 0)));
        assertEquals(500, response.getAmount());
        assertTrue(response.getApprovalNo() > 0);
        assertEquals(1500, balance(user));
    }

    @Test
    public void makePointPaymentTakesPoints() {
        String user = newUser();
        earn(user, 1000);
        pay(user, 300);
        assertEquals(700, balance(user));
    }

    @Test
    public void cancelPointPaymentGivesPaymentBack() {
        String user = newUser();
        earn(user, 1000);
        long approvalNo = pay(user, 300);
        // Cancelling returns everything left of the 300 payment, which takes the balance back from
        // 700 to 1000.
        assertEquals(300, succeeded(client.cancelPointPayment(request(user, 0, approvalNo))).getAmount());
        assertEquals(1000, balance(user));
    }

    @Test
    public void undoPointPaymentRefundsAmount() {
        String user = newUser();
        earn(user, 1000);
        long approvalNo = pay(user, 300);
        succeeded(client.undoPointPayment(request(user, 100, approvalNo)));
        // The balance is 1000 - 300 + 100 = 800, and 200 of the payment stays refundable.
        assertEquals(800, balance(user));
    }

    @Test
    public void withdrawPointPaymentRemovesEarning() {
        String user = newUser();
        earn(user, 200);
        long approvalNo = earn(user, 1000);
        succeeded(client.withdrawPointPayment(request(user, 0, approvalNo)));
        // Withdrawing takes back the whole second earning of 1000, leaving only the first 200.
        assertEquals(200, balance(user));
    }

    @Test
    public void missingKeysAreReported() {
        // Without a public key for the request's key number, the client answers with MV0003 and
        // this message.
        PointPaymentClient.setPublicKey(SERVER_KEY_NO, null);
        PointPaymentResponse response = client.makePointPayment(request(newUser(), 100, 0));
        assertEquals("MV0003", response.getResultCode());
        assertEquals("등록된 공개키가 없습니다.", response.getResultMessage());

        // The public key is restored first so that only the missing private key, reported as
        // MV0004, is tested.
        registerKeys();
        PointPaymentClient.setPrivateKey(SHOP_KEY_NO, null);
        assertEquals("MV0004", client.makePointPayment(request(newUser(), 100, 0)).getResultCode());
    }

    @Test
    public void connectionFailuresAreReported() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        // 연결 거부
        ServerSocket closed = new ServerSocket(0, 1, loopback);
        closed.close();
        PointPaymentResponse response = new PointPaymentClient("127.0.0.1", closed.getLocalPort(), SALT)
                .queryPointBalance(request(newUser(), 0, 0));
        assertEquals("MV0001", response.getResultCode());
        assertEquals("포인트 결제 서버에 연결할 수 없습니다.", response.getResultMessage());

        // 접속은 되지만 응답이 없음
        try (ServerSocket silent = new ServerSocket(0, 1, loopback)) {
            PointPaymentClient waiting = new PointPaymentClient("127.0.0.1", silent.getLocalPort(), SALT);
            waiting.setTimeout(300);
            assertEquals("MV0002", waiting.queryPointBalance(request(newUser(), 0, 0)).getResultCode());
        }

        // 서버가 요청을 읽고 접속을 닫음
        try (ServerSocket closing = new ServerSocket(0, 1, loopback)) {
            // With no answer, the helper reads the request and closes the socket. The client
            // reports this with the same code and message as a refused connection.
            Thread server = serveOnce(closing, null);
            response = new PointPaymentClient("127.0.0.1", closing.getLocalPort(), SALT)
                    .makePointPayment(request(newUser(), 100, 0));
            server.join();
            assertEquals("MV0001", response.getResultCode());
            assertEquals("포인트 결제 서버에 연결할 수 없습니다.", response.getResultMessage());
        }
    }

    @Test
    public void connectionClosedBetweenCallsIsOpenedAgain() throws Exception {
        // The helper closes the connection after each reply, so the second call succeeds only if
        // the client notices the closed connection and connects again.
        try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PointPaymentClient kept = new PointPaymentClient("127.0.0.1", closing.getLocalPort(), SALT);
            for (int call = 0; call < 2; call++) {
                // A fresh response is expected to decode as MV0000, so succeeded passes when the
                // client reconnects.
                Thread server = serveOnce(closing, new PointPaymentResponse());
                succeeded(kept.queryPointBalance(request(newUser(), 0, 0)));
                server.join();
            }
        }
    }

    /**
     * 접속 하나를 받아 요청 하나를 읽고, 응답이 있으면 보낸 뒤 접속을 닫는다.
     */
    private static Thread serveOnce(ServerSocket serverSocket, PointPaymentResponse answer) {
        Thread server = new Thread(() -> {
            try (Socket socket = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The first 9 bytes are STX, the 4-byte version and the 4-digit total length. The
                // length covers the whole frame, so length - 9 bytes remain to be read.
                byte[] header = new byte[9];
                in.readFully(header);
                in.readFully(new byte[Integer.parseInt(new String(header, 5, 4, StandardCharsets.US_ASCII)) - 9]);
                if (answer != null) {
                    // The reply is encrypted for the shop key number with the shop public key, as
                    // the stub does.
                    socket.getOutputStream().write(answer.encrypt(SHOP_KEY_NO, shopKeys.getPublic(), SALT));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void responsesThatDoNotDecodeAreRefused() throws Exception {
        // The stub labels responses with key number 9, which has no registered private key, and
        // the client reports MV1003.
        PointPaymentClient unknownKey = new PointPaymentClient("127.0.0.1", startStub(9, SALT), SALT);
        assertEquals("MV1003", unknownKey.queryPointBalance(request(newUser(), 0, 0)).getResultCode());

        byte[] otherSalt = "other-salt".getBytes(StandardCharsets.US_ASCII);
        // The stub's HMAC key differs, so the client's MAC check fails and it reports MV1004.
        PointPaymentClient saltMismatch = new PointPaymentClient("127.0.0.1", startStub(SHOP_KEY_NO, otherSalt), SALT);
        assertEquals("MV1004", saltMismatch.queryPointBalance(request(newUser(), 0, 0)).getResultCode());
    }

    @Test
    public void lowLogWritesOneLine() throws Exception {
        File log = folder.newFile("point.log");
        // The client is shared, so the log path is reset in finally to keep later tests from
        // writing to this file.
        client.setLogPath(log.getPath());
        try {
            client.queryPointBalance(request(newUser(), 0, 0));
        } finally {
            client.setLogPath(null);
        }
        String line = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // With no log type set on the client, one call writes exactly one line: a bracketed
        // timestamp, the request type (02), the result code and the message.
        assertTrue(line, line.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]요청구분:02, 응답코드:MV0000, 응답메시지:정상 처리되었습니다.\n"));
    }
}
