/*
 * Holds the eight fields of a point-payment request and turns them into an encrypted frame and
 * back. encrypt joins the fields with the separator, RSA-encrypts the bytes block by block,
 * Base64-encodes the result, and frames it as STX, header, body, HMAC footer and ETX. decrypt
 * checks the frame markers, version and length, decrypts the blocks, compares the HMAC and only
 * then splits and parses the fields. It returns negative codes for refusals and throws only for
 * null keys or unexpected exceptions. Encoding, frame constants and cipher/MAC setup come from
 * PointPaymentProtocol.
 */
package com.valmetix.mms.protocol;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * <p>
 * 포인트 결제 요청 전문. 가맹점은 서버의 공개키로 암호화하여 보내고(encrypt),
 * 서버는 자신의 개인키로 복호화한다(decrypt).
 * </p>
 * 
 */
public class PointPaymentRequest extends PointPaymentProtocol {

	/**
	 * The field array size and the index constants 0 to 7 must stay in step, because both encrypt
	 * and decrypt address fields by these indexes.
	 */
	public static final int     REQUEST_FIELD_COUNT = 8;

	public static final int FIELD_INDEX_TYPE             = 0;
	public static final int FIELD_INDEX_USER_ID          = 1;
	public static final int FIELD_INDEX_ORDER_DATE       = 2;
	public static final int FIELD_INDEX_AMOUNT           = 3;
	public static final int FIELD_INDEX_APPROVAL_NO      = 4;
	public static final int FIELD_INDEX_SERVICE_LOCATION = 5;
	public static final int FIELD_INDEX_STORE_DATA       = 6;
	public static final int FIELD_INDEX_RESERVED_DATA    = 7;

	/**
	 * The format has seconds precision, so milliseconds of orderDate are lost in a round trip.
	 */
	public static final String ORDER_DATE_FORMAT = "yyyyMMddHHmmss";

	private String     type;
	private String     userId;
	/**
	 * Defaults to the construction time. decrypt keeps this default when the received date field
	 * is empty.
	 */
	private Timestamp  orderDate = new Timestamp(System.currentTimeMillis());
	private long       amount;
	/**
	 * encrypt sends this only when it is greater than 0, so 0 or a negative value arrives at the
	 * other side as the default 0.
	 */
	private long       approvalNo;
	private String     serviceLocation;
	private String     storeData;
	private String     reservedData;


	public PointPaymentRequest(){
	}

	/**
	 * The encoding given here is what getEncoding returns, and it is used for every string-to-byte
	 * conversion in both directions.
	 */
	public PointPaymentRequest(String encoding){
		super(encoding);
	}

	/**
	 * @return 요청구분(2자리 업무코드, PointPaymentClient 의 타입 상수)
	 */
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return 포인트가 움직이는 사용자 아이디
	 */
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return 주문일시(기본값은 요청 객체 생성 시각)
	 */
	public Timestamp getOrderDate() {
		return orderDate;
	}
	public void setOrderDate(Timestamp orderDate) {
		this.orderDate = orderDate;
	}

	/**
	 * @return 거래금액
	 */
	public long getAmount() {
		return amount;
	}
	public void setAmount(long amount) {
		this.amount = amount;
	}

	/**
	 * @return 원거래 승인번호(취소, 환불, 적립 회수)
	 */
	public long getApprovalNo() {
		return approvalNo;
	}
	public void setApprovalNo(long approvalNo) {
		this.approvalNo = approvalNo;
	}

	public String getServiceLocation() {
		return serviceLocation;
	}
	public void setServiceLocation(String serviceLocation) {
		this.serviceLocation = serviceLocation;
	}

	public String getStoreData() {
		return storeData;
	}
	public void setStoreData(String storeData) {
		this.storeData = storeData;
	}

	public String getReservedData() {
		return reservedData;
	}
	public void setReservedData(String reservedData) {
		this.reservedData = reservedData;
	}

	/**
	 * 전문을 암호화하여 byte배열의 데이터를 리턴한다.
	 * 
	 * @param  keyNo        서버 공개키의 일련번호
	 * @param  publicKey    서버 공개키
	 * @param  hmacKey      HMAC키
	 * @return byte[]       STX가 포함된 byte전문 리턴
	 */
	@Override
	public byte[] encrypt(int keyNo, PublicKey publicKey, byte[] hmacKey) {

		if(publicKey == null){
			throw new IllegalArgumentException("publicKey is null");
		}

		Cipher cipher = getEncryptor(publicKey);
		Mac mac = getMacInstance(hmacKey);
		// The MIME encoder inserts line breaks every 76 characters. These count toward the frame
		// length, and the MIME decoder in decrypt skips them.
		Base64.Encoder base64 = Base64.getMimeEncoder();

		try {
			// body: 필드들을 정해진 순서로 구분자로 잇는다.
			String[] fields = new String[REQUEST_FIELD_COUNT];
			fields[FIELD_INDEX_TYPE] = getType();
			fields[FIELD_INDEX_USER_ID] = getUserId();
			// A null date becomes an empty field. The receiver then keeps its own
			// construction-time default.
			if (getOrderDate() != null) {
				fields[FIELD_INDEX_ORDER_DATE] = new SimpleDateFormat(ORDER_DATE_FORMAT).format(getOrderDate());
			}
			fields[FIELD_INDEX_AMOUNT] = String.valueOf(getAmount());
			if (getApprovalNo() > 0) {
				fields[FIELD_INDEX_APPROVAL_NO] = String.valueOf(getApprovalNo());
			}
			fields[FIELD_INDEX_SERVICE_LOCATION] = getServiceLocation();
			fields[FIELD_INDEX_STORE_DATA] = getStoreData();
			fields[FIELD_INDEX_RESERVED_DATA] = getReservedData();

			StringBuffer rawBody = new StringBuffer();
			// A separator goes before every field except the first, and nulls become empty text.
			// The body therefore always has eight fields. The amount field is never empty (at
			// least "0"), so the byte array is never empty.
			for (int i = 0; i < fields.length; i++) {
				rawBody.append(i == 0 ? EMPTY_STRING : FIELD_SEPARATOR);
				rawBody.append(fields[i] == null ? EMPTY_STRING : fields[i]);
			}
			byte[] rawBytes = rawBody.toString().getBytes(getEncoding());

			// 평문을 245Byte 단위로 나누어 블록마다 256Byte로 암호화한다.
			int blockCount = (rawBytes.length + PLAIN_BLOCK_SIZE - 1) / PLAIN_BLOCK_SIZE;
			byte[] encryptedBody = new byte[blockCount * CIPHER_BLOCK_SIZE];
			for (int i = 0; i < blockCount; i++) {
				int inLen = Math.min(rawBytes.length - i * PLAIN_BLOCK_SIZE, PLAIN_BLOCK_SIZE);
				cipher.doFinal(rawBytes, i * PLAIN_BLOCK_SIZE, inLen, encryptedBody, i * CIPHER_BLOCK_SIZE);
			}
			String body = base64.encodeToString(encryptedBody);

			// header: STX, 업무구분 4Byte, 전문길이 4Byte, 공개키Index 4Byte, HMAC사용여부 8Byte
			StringBuffer message = new StringBuffer(STX);
			message.append(VERSION);
			// The length is counted in characters before encoding. decrypt compares it with the
			// received byte count, so the two agree only while every character in the frame
			// encodes to one byte.
			message.append(String.format("%04d", STX_SIZE + HEADER_SIZE + body.length() + FOOTER_SIZE + ETX_SIZE));
			message.append(String.format("%04d", keyNo));
			// The HMAC-use flag is always written as 1; decrypt never reads it.
			message.append(String.format("%08d", 1));
			message.append(body);
			// footer: 암호화된 body의 HMAC, ETX
			message.append(base64.encodeToString(mac.doFinal(encryptedBody)));
			message.append(ETX);

			return message.toString().getBytes(getEncoding());
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged. Checked ones, such as cipher or encoding
			// failures, are wrapped so the method needs no throws clause.
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new RuntimeException(e);
		}
	}

	/**
	 * 서버측에서 요청 전문을 복호화하여 필드값을 채운다.
	 * 
	 * @param  requestPDU   STX부터 ETX까지의 요청 전문
	 * @param  privateKey   서버 개인키
	 * @param  hmacKey      HMAC키
	 * @return int          성공이면 0, 아니면 음수 오류코드
	 */
	@Override
	public int decrypt(byte[] requestPDU, PrivateKey privateKey, byte[] hmacKey){

		if(privateKey == null){
			throw new IllegalArgumentException("privateKey is null");
		}

		Cipher cipher = getDecryptor(privateKey);
		Mac mac = getMacInstance(hmacKey);

		try {
			int length = requestPDU.length;
			// A frame shorter than the empty-body minimum is refused before any offset below could
			// fall outside the array.
			if (length < STX_SIZE + HEADER_SIZE + FOOTER_SIZE + ETX_SIZE) {
				return ERROR_INCORRECT_LENGTH;
			}

			// STX, ETX
			if (!STX.equals(new String(requestPDU, 0, STX_SIZE, getEncoding()))
					|| !ETX.equals(new String(requestPDU, length - ETX_SIZE, ETX_SIZE, getEncoding()))) {
				return ERROR_PROTOCOL_NOT_SUPPORTED;
			}

			// 업무구분
			if (!VERSION.equals(new String(requestPDU, STX_SIZE, 4, getEncoding()))) {
				return ERROR_VERSION_NOT_SUPPORTED;
			}

			// 전문길이
			if (!String.format("%04d", length).equals(new String(requestPDU, STX_SIZE + 4, 4, getEncoding()))) {
				return ERROR_INCORRECT_LENGTH;
			}

			int bodyStartPos = STX_SIZE + HEADER_SIZE;
			// The body lies between the fixed-size header and the fixed-size HMAC footer that sits
			// just before ETX.
			int hmacStartPos = length - ETX_SIZE - FOOTER_SIZE;
			byte[] encryptedBody = Base64.getMimeDecoder().decode(
					new String(requestPDU, bodyStartPos, hmacStartPos - bodyStartPos, getEncoding()));

			// 256Byte 블록마다 복호화한다.
			ByteArrayOutputStream plainText = new ByteArrayOutputStream();
			// The blocks are decrypted before the MAC is checked. A wrong private key fails here
			// with a security exception and is reported as an invalid key number, even if the salt
			// is also wrong.
			for (int offset = 0; offset < encryptedBody.length; offset += CIPHER_BLOCK_SIZE) {
				try {
					plainText.writeBytes(cipher.doFinal(encryptedBody, offset, CIPHER_BLOCK_SIZE));
				} catch (GeneralSecurityException e) {
					return ERROR_INVALID_KEY_NUMBER;
				}
			}

			// 전문의 hmac과 암호화된 body로 직접 만든 hmac이 일치하는지 확인
			String hmac = Base64.getMimeEncoder().encodeToString(mac.doFinal(encryptedBody));
			if (!hmac.equals(new String(requestPDU, hmacStartPos, FOOTER_SIZE, getEncoding()))) {
				return ERROR_MAC_MISMATCH;
			}

			// Text is decoded only after all blocks are joined, so a multi-byte character split
			// across a 245-byte boundary is rebuilt whole. The guard is appended because
			// String.split drops trailing empty strings, which would otherwise lose empty final
			// fields.
			String[] fields = (new String(plainText.toByteArray(), getEncoding()) + FIELD_SPLIT_GUARD).split(FIELD_SEPARATOR);
			// Splitting with the guard yields one element more than the field count. For example,
			// 5 elements gives ERROR_INVALID_FIELD_DATA - 4.
			if (fields.length < REQUEST_FIELD_COUNT + 1) {
				// 수신 필드카운트가 정상적이지 않는가?
				return ERROR_INVALID_FIELD_DATA - fields.length + 1;
			}

			// Fields are stored as they are parsed. If a later field fails, the fields set before
			// it keep their new values.
			setType(fields[FIELD_INDEX_TYPE]);
			setUserId(fields[FIELD_INDEX_USER_ID]);

			if (fields[FIELD_INDEX_ORDER_DATE].length() > 0) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat(ORDER_DATE_FORMAT);
					setOrderDate(new Timestamp(formatter.parse(fields[FIELD_INDEX_ORDER_DATE]).getTime()));
				} catch (ParseException e) {
					// The code is offset by the failing field's index; a bad date gives
					// ERROR_INVALID_FIELD_DATA - 2.
					return ERROR_INVALID_FIELD_DATA - FIELD_INDEX_ORDER_DATE;
				}
			}

			if (fields[FIELD_INDEX_AMOUNT].length() > 0) {
				try {
					setAmount(Long.parseLong(fields[FIELD_INDEX_AMOUNT]));
				} catch (NumberFormatException e) {
					return ERROR_INVALID_FIELD_DATA - FIELD_INDEX_AMOUNT;
				}
			}

			// An empty approval field leaves approvalNo unchanged, which is 0 on a fresh object.
			if (fields[FIELD_INDEX_APPROVAL_NO].length() > 0) {
				try {
					setApprovalNo(Long.parseLong(fields[FIELD_INDEX_APPROVAL_NO]));
				} catch (NumberFormatException e) {
					return ERROR_INVALID_FIELD_DATA - FIELD_INDEX_APPROVAL_NO;
				}
			}

			setServiceLocation(fields[FIELD_INDEX_SERVICE_LOCATION]);
			setStoreData(fields[FIELD_INDEX_STORE_DATA]);
			setReservedData(fields[FIELD_INDEX_RESERVED_DATA]);

			return ERROR_SUCCESS;
		} catch (Exception e) {
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tests compare whole requests through this text, so every field must appear here.
	 * reservedData is printed under the label additionalData.
	 */
	@Override
	public String toString(){

		StringBuffer sb = new StringBuffer();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		sb.append("================= Point Payment Request Start =================\n");
		sb.append("[" + (getOrderDate() == null ? "" : formatter.format(getOrderDate())) + "]\n");
		sb.append("type               = [" + getType() + "]\n");
		sb.append("userId             = [" + getUserId() + "]\n");
		sb.append("orderDate          = [" + getOrderDate() + "]\n");
		sb.append("amount             = [" + getAmount() + "]\n");
		sb.append("approvalNo         = [" + getApprovalNo() + "]\n");
		sb.append("serviceLocation    = [" + getServiceLocation() + "]\n");
		sb.append("storeData          = [" + getStoreData() + "]\n");
		sb.append("additionalData     = [" + getReservedData() + "]\n");
		sb.append("================= Point Payment Request End =================\n");

		return sb.toString();
	}
}
