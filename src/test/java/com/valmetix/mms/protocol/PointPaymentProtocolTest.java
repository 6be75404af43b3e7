/*
 * Checks the encrypted frame format of PointPaymentRequest and PointPaymentResponse with real
 * 2048-bit RSA keys. Round-trip tests encrypt and decrypt with one key pair and compare all
 * fields. Refusal tests take a valid frame, overwrite single header bytes, or decrypt with the
 * other key pair or another salt, and expect a distinct negative code for each case. A request
 * frame decoded as a response shows the field-count error.
 */
package com.valmetix.mms.protocol;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

public class PointPaymentProtocolTest {

    private static final byte[] SALT = "protocol-salt".getBytes(StandardCharsets.US_ASCII);

    private static KeyPair keys;
    private static KeyPair otherKeys;

    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // This second key pair supplies a wrong private key for the -1003 case.
        otherKeys = generator.generateKeyPair();
    }

    private static PointPaymentRequest request() {
        PointPaymentRequest request = new PointPaymentRequest();
        request.setType("03");
        request.setUserId("홍길동");
        // The timestamp has whole seconds, so the seconds-precision round trip leaves it equal and
        // the two toString results match.
        request.setOrderDate(Timestamp.valueOf("2026-12-01 10:20:30"));
        request.setAmount(1500);
        // The value is above 0, so encrypt actually sends the approval field.
        request.setApprovalNo(42);
        request.setServiceLocation("서울 본점");
        request.setStoreData("주문번호 가-1");
        request.setReservedData("예약");
        return request;
    }

    private static PointPaymentResponse response() {
        PointPaymentResponse response = new PointPaymentResponse();
        response.setResultMessage("정상 처리되었습니다.");
        response.setApprovalNo(77);
        response.setApprovalDate(Timestamp.valueOf("2026-12-01 10:20:31"));
        response.setAmount(100);
        response.setBalance(900);
        response.setAvailableBalance(800);
        response.setClientFee(5);
        response.setDiscountAmount(10);
        response.setServiceLocation("부산 지점");
        response.setStoreData("가맹점 데이터");
        response.setReservedData("예약");
        return response;
    }

    @Test
    public void requestComesBackWhole() {
        // The key number only appears in the header; decrypt takes the key from its caller and
        // does not check the number.
        byte[] pdu = request().encrypt(7, keys.getPublic(), SALT);

        PointPaymentRequest decoded = new PointPaymentRequest();
        assertEquals(0, decoded.decrypt(pdu, keys.getPrivate(), SALT));
        // A new request() has identical values, so equal text means every field survived the round
        // trip.
        assertEquals(request().toString(), decoded.toString());
    }

    @Test
    public void responseComesBackWhole() {
        byte[] pdu = response().encrypt(7, keys.getPublic(), SALT);

        PointPaymentResponse decoded = new PointPaymentResponse();
        assertEquals(0, decoded.decrypt(pdu, keys.getPrivate(), SALT));
        assertEquals("MV0000", decoded.getResultCode());
        assertEquals(800, decoded.getAvailableBalance());
        assertEquals(5, decoded.getClientFee());
        assertEquals(10, decoded.getDiscountAmount());
        assertEquals("부산 지점", decoded.getServiceLocation());
        PointPaymentResponse expected = response();
        // The expected response is given "0000" so that its toString matches the decoded one,
        // whose result code reads MV0000.
        expected.setResultCode("0000");
        assertEquals(expected.toString(), decoded.toString());

        // 245 byte 블록 경계에 걸친 한글: 앞에 한 byte를 더하면 어느 한 쪽은 글자가 경계에 걸친다.
        for (String prefix : new String[] { "", "x" }) {
            PointPaymentResponse longResponse = response();
            longResponse.setStoreData(prefix + "가".repeat(200));
            decoded = new PointPaymentResponse();
            assertEquals(0, decoded.decrypt(longResponse.encrypt(7, keys.getPublic(), SALT), keys.getPrivate(), SALT));
            // For both prefixes, the long storeData must come back exactly equal.
            assertEquals(longResponse.getStoreData(), decoded.getStoreData());
        }
    }

    /**
     * This works on a copy, so the original frame stays valid for the other checks in the same
     * call.
     */
    private static byte[] replaced(byte[] pdu, int offset, String text) {
        byte[] copy = pdu.clone();
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, copy, offset, bytes.length);
        return copy;
    }

    /**
     * Offset 0 is STX and the last byte is ETX, giving -1000. Offset 1 holds the version, giving
     * -1001. Offset 5 holds the length, which no longer matches the byte count and gives -1002. A
     * wrong private key gives -1003, and another salt gives -1004.
     */
    private static void assertRefusals(PointPaymentProtocol decoder, byte[] pdu) {
        assertEquals(-1000, decoder.decrypt(replaced(pdu, 0, "X"), keys.getPrivate(), SALT));
        assertEquals(-1000, decoder.decrypt(replaced(pdu, pdu.length - 1, "X"), keys.getPrivate(), SALT));
        assertEquals(-1001, decoder.decrypt(replaced(pdu, 1, "0100"), keys.getPrivate(), SALT));
        assertEquals(-1002, decoder.decrypt(replaced(pdu, 5, "0300"), keys.getPrivate(), SALT));
        assertEquals(-1003, decoder.decrypt(pdu, otherKeys.getPrivate(), SALT));
        assertEquals(-1004, decoder.decrypt(pdu, keys.getPrivate(), "other-salt".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void decryptRefusesBrokenFrames() {
        assertRefusals(new PointPaymentRequest(), request().encrypt(1, keys.getPublic(), SALT));
        assertRefusals(new PointPaymentResponse(), response().encrypt(1, keys.getPublic(), SALT));

        // 요청의 8개 필드는 응답의 12개 필드에 모자란다.
        byte[] requestPDU = request().encrypt(1, keys.getPublic(), SALT);
        // A request frame has too few fields for a response decoder, which reports -1109.
        assertEquals(-1109, new PointPaymentResponse().decrypt(requestPDU, keys.getPrivate(), SALT));
    }
}
