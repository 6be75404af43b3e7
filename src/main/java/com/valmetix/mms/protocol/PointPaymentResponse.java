package com.valmetix.mms.protocol;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import java.util.Base64;

public class PointPaymentResponse extends PointPaymentProtocol {
	
	public static final String  PREFIX_OCP = "MV";
	public static final int     RESPONSE_FIELD_COUNT = 11;

	public static final int FIELD_INDEX_RESULT_CODE     = 0;
	public static final int FIELD_INDEX_RESULT_MESSAGE  = 1;
	public static final int FIELD_INDEX_APPROVAL_NO     = 2;
	public static final int FIELD_INDEX_APPROVAL_DATE   = 3;
	public static final int FIELD_INDEX_AMOUNT          = 4;
	public static final int FIELD_INDEX_BALANCE         = 5;
	public static final int FIELD_INDEX_AVAILABLE_BALANCE = 6;
	public static final int FIELD_INDEX_CLIENT_FEE = 7;
	public static final int FIELD_INDEX_DISCOUNT_AMOUNT = 8;
	public static final int FIELD_INDEX_SERVICE_LOCATION= 9;
	public static final int FIELD_INDEX_STORE_DATA      = 10;
	public static final int FIELD_INDEX_RESERVED_DATA = 11;
	
	public static final String RESULT_CODE_SUCCESS = "0000";
	public static final String APPROVAL_DATE_FORMAT = "yyyyMMddHHmmss";

	private String  resultCode = RESULT_CODE_SUCCESS;
	private String  resultMessage;
	private long    approvalNo;
	private Timestamp  approvalDate;
	private long    amount;
	private long    balance;
	private long availableBalance;
	private long clientFee;
	private long discountAmount;
	private String  serviceLocation;
	private String  storeData;
	private String  reservedData;


	public PointPaymentResponse(){
	}
	
	public PointPaymentResponse(String encoding){
		super(encoding);
	}

	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = PREFIX_OCP + resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public long getApprovalNo() {
		return approvalNo;
	}
	public void setApprovalNo(long approvalNo) {
		this.approvalNo = approvalNo;
	}
	
	public Timestamp getApprovalDate() {
		return approvalDate;
	}
	public void setApprovalDate(Timestamp approvalDate) {
		this.approvalDate = approvalDate;
	}

	public long getAmount() {
		return amount;
	}
	public void setAmount(long amount) {
		this.amount = amount;
	}

	public long getBalance() {
		return balance;
	}
	public void setBalance(long balance) {
		this.balance = balance;
	}
	
	public long getAvailableBalance() {
		return availableBalance;
	}	
	public void setAvailableBalance (long availableBalance) {
		this.availableBalance = availableBalance;
	}

	public long getClientFee() {
		return clientFee;
	}
	public void setClientFee(long clientFee) {
		this.clientFee = clientFee;
	}
	
	public long getDiscountAmount() {
		return discountAmount;
	}	
	public void setDiscountAmount (long discountAmount) {
		this.discountAmount = discountAmount;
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
	 * @param  PublicKey    OCP 공개키 - 인증서에서 생성
	 * @param  byte[]       HMAC키
	 * @return byte[]       STX가 포함된 byte전문 리턴
	 */
	@Override
	public byte[] encrypt(int keyNo, PublicKey publicKey, byte[] hmacKey) {
		
		if(publicKey == null){
			throw new IllegalArgumentException("publicKey is null");
		}
		
		// 공개키로 RSA 암호화 알고리즘을 가진 암화화 객체를 생성한다.
		Cipher cipher = getEncryptor(publicKey);

		// HMAC 생성객체를 생성한다.
		Mac mac = getMacInstance(hmacKey);

		// 암호화된 body와 HMAC은 base64로 인코딩한다.
		Base64.Encoder base64 = Base64.getMimeEncoder();

		try {
			StringBuffer rawBody = new StringBuffer();
			
			String field = "";
			
			// 결과코드
			if((field = getResultCode()) != null){
				rawBody.append(field);
			}
			
			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 결과메시지
			if((field = getResultMessage()) != null){
				rawBody.append(field);
			}
			
			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 승인번호
			long    temp = 0;
			if((temp = getApprovalNo()) > 0){
				rawBody.append(temp);
			}

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 승인일시
			Timestamp approvalDate = null;
			if((approvalDate = getApprovalDate()) != null){
				SimpleDateFormat formatter
					= new SimpleDateFormat(APPROVAL_DATE_FORMAT);
				rawBody.append(formatter.format(approvalDate));
			}

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 거래금액
			rawBody.append(getAmount());

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 거래후잔액
			rawBody.append(getBalance());

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 잔액
			rawBody.append(getAvailableBalance());

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 수수료
			rawBody.append(getClientFee());

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 할인금액
			rawBody.append(getDiscountAmount());

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 위치정보
			if ((field = getServiceLocation()) != null) {
				rawBody.append(field);
			}

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 가맹점DATA
			if ((field = getStoreData()) != null) {
				rawBody.append(field);
			}

			// 구분자
			rawBody.append(FIELD_SEPARATOR);

			// 예약DATA
			if ((field = getReservedData()) != null) {
				rawBody.append(field);
			}

			byte[] rawBytes = rawBody.toString().getBytes(getEncoding());
			
			// 평문을 245Byte 단위로 나누어 블록마다 256Byte로 암호화한다.
			int blockCount = ((rawBytes.length - rawBytes.length % PLAIN_BLOCK_SIZE) / PLAIN_BLOCK_SIZE) + ((rawBytes.length % PLAIN_BLOCK_SIZE > 0) ? 1 : 0);
			byte[] encryptedBody = new byte[blockCount * CIPHER_BLOCK_SIZE];
			
			for (int i = 0; i < blockCount; i++) {
				int inLen = Math.min(rawBytes.length - i * PLAIN_BLOCK_SIZE, PLAIN_BLOCK_SIZE);
				cipher.doFinal(rawBytes, i * PLAIN_BLOCK_SIZE, inLen, encryptedBody, i * CIPHER_BLOCK_SIZE);
			}
			
			// body를 base64로 Encoding, CR/LF 가 준재한다.
			String strBody = base64.encodeToString(encryptedBody);
			
			// header에 전달정보를 담는다.
			// header format
			/*
			   STX            1Byte  아스키 0x02
			   업무구분       4Byte  “0200”
			   전문길이       4Byte  STX부터 ETX까지 전체 전문 길이
			   공개키Index    4Byte  0~9999
			   HMAC사용여부   8Byte
			 */
			StringBuffer message = new StringBuffer();

			message.append(STX);
			message.append(VERSION);

			// 전문길이: body 앞의 STX와 header, body, HMAC, ETX 길이의 합
			message.append(String.format("%04d", STX_SIZE + HEADER_SIZE + strBody.length() + FOOTER_SIZE + ETX_SIZE)); // 4BYTE
			message.append(String.format("%04d", keyNo)); // 4BYTE
			message.append(String.format("%08d", 1)); // 8BYTE

			// HEAD와 BODY를 결합하여 전문을 완성한다.
			message.append(strBody);

			// header+body 뒤에 HMAC을 붙인다.
			byte[] result = mac.doFinal(encryptedBody);
			message.append(base64.encodeToString(result));

			message.append(ETX);

			return message.toString().getBytes(getEncoding());
		} catch (Exception e) {
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new RuntimeException(e);
		}
	}

	/**
	 * 전문을 암호화하여 byte배열의 데이터를 리턴한다.
	 * 
	 * @param  Certificate  OCP 공개키를 포함하고 있는 인증서
	 * @param  byte[]       HMAC키
	 * @return byte[]       STX가 포함된 byte전문 리턴
	 */
	public byte[] encrypt(int keyNo, Certificate certificate, byte[] hmacKey) {
		
		if(certificate == null){
			throw new IllegalArgumentException("certificate is null");
		}
		
		return encrypt(keyNo, certificate.getPublicKey(), hmacKey);
	}

	
	@Override
	public int decrypt(byte[] responsePDU, PrivateKey privateKey, byte[] hmacKey){
		
		if(responsePDU.length < 306){
			throw new IllegalArgumentException("responsePDU length is too short");
		}

		if(privateKey == null){
			throw new IllegalArgumentException("privateKey is null");
		}

		byte[] plainText = null;
		
		// 개인키로 RSA 암호화 알고리즘을 가진 복호화 객체를 생성한다.
		Cipher cipher = getDecryptor(privateKey);

		// HMAC  생성객체를  생성한다.
		Mac mac = getMacInstance(hmacKey);
		
		Base64.Encoder base64 = Base64.getMimeEncoder();
		Base64.Decoder base64Decoder = Base64.getMimeDecoder();
		

		try {
			// STX
			String stx = new String(responsePDU, 0, 1, getEncoding());
			if(!STX.equals(stx))
				return ERROR_PROTOCOL_NOT_SUPPORTED;

			// ETX
			String etx = new String(responsePDU, responsePDU.length - 1, 1, getEncoding());
			if(!ETX.equals(etx))
				return ERROR_PROTOCOL_NOT_SUPPORTED;
			
			// 업무구분 프로토콜 추출
			String commandCode = new String(responsePDU, 1, 4, getEncoding());
			if (!VERSION.equals(commandCode)) {
				return ERROR_VERSION_NOT_SUPPORTED;
			}

			//전문길이
			String msgLength = new String(responsePDU,5, 4, getEncoding());
			int nMsgLength = Integer.parseInt(msgLength);

			// 전체길이와 전문길이 필드가 일치하는지 확인
			if (nMsgLength != (responsePDU.length)) {
				return ERROR_INCORRECT_LENGTH;
			}
			
			// header 21Byte = STX 1Byte + 업무구분 4Byte + 전문길이 4Byte + 공개키Index 4Byte + HMAC사용여부 8Byte
			int bodyStartPos = STX_SIZE + commandCode.length() + msgLength.length() + 4 + 8;
			int bodyLength = nMsgLength - STX_SIZE - commandCode.length() - msgLength.length() - 4 - 8 - ETX_SIZE - FOOTER_SIZE;
			int hmacStartPos = bodyStartPos + bodyLength;
			int hmacLength = FOOTER_SIZE;
			
			String sBody = new String(responsePDU, bodyStartPos, bodyLength, getEncoding());
			
			String sHmac = new String(responsePDU, hmacStartPos, hmacLength, getEncoding());

			// 암호화된 데이터를 평문으로 복호화
			byte[] baEncryptedDatas = base64Decoder.decode(sBody);

			// 블록 경계에 걸친 한글이 깨지지 않도록 복호화한 byte를 모두 모은 뒤에 문자열로 바꾼다.
			ByteArrayOutputStream decryptedDatas = new ByteArrayOutputStream();
			// 256 Block으로 Split하여 복호화 한다.
			for(int offset = 0; offset < baEncryptedDatas.length; offset += CIPHER_BLOCK_SIZE)
			{
				try {
					plainText = cipher.doFinal(baEncryptedDatas, offset, CIPHER_BLOCK_SIZE);
				} catch (Exception e) {
					e.printStackTrace();
					return ERROR_INVALID_KEY_NUMBER;
				}

				if (plainText != null) {
					decryptedDatas.write(plainText, 0, plainText.length);
					plainText = null;
				}
			}
			
			byte[] result = mac.doFinal(baEncryptedDatas);
			String sACHmac = base64.encodeToString(result);  // sACHmac: 확인용 hmac

			if (!sACHmac.equals(sHmac)) { // response header에 있는 hmac과 이 data로 직접 hmac 해본것과 match여부 확인
				return ERROR_MAC_MISMATCH;
			}

			String extractedData = new String(decryptedDatas.toByteArray(), getEncoding()) + FIELD_SPLIT_GUARD;

			String[] fields = extractedData.split(FIELD_SEPARATOR);

			if (fields.length < RESPONSE_FIELD_COUNT + 1) {
				// 수신 필드카운트가 정상적이지 않는가?
				return ERROR_INVALID_FIELD_DATA - fields.length + 1;
			}

			// 0. 결과코드
			setResultCode(fields[FIELD_INDEX_RESULT_CODE]);
			
			// 1. 결과메시지
			setResultMessage(fields[FIELD_INDEX_RESULT_MESSAGE]);

			// 2. 승인번호
			if(fields[FIELD_INDEX_APPROVAL_NO].length() > 0){
				try {
					setApprovalNo(Long.parseLong(fields[FIELD_INDEX_APPROVAL_NO]));
				}
				catch(NumberFormatException e){
					return -1103;
				}
			}

			// 3. 승인일시
			if(fields[FIELD_INDEX_APPROVAL_DATE].length() > 0){
				SimpleDateFormat formatter = new SimpleDateFormat(APPROVAL_DATE_FORMAT);
				try {
					Date date = formatter.parse(fields[FIELD_INDEX_APPROVAL_DATE]);
					setApprovalDate(new Timestamp(date.getTime()));
					
				} catch (ParseException e) {
					return -1104;
				}
			}

			// 4. 거래금액
			if(fields[FIELD_INDEX_AMOUNT].length() > 0){
				try {
					setAmount(Long.parseLong(fields[FIELD_INDEX_AMOUNT]));
				}
				catch(NumberFormatException e){
					return -1105;
				}
			}

			// 5. 거래후잔액
			if(fields[FIELD_INDEX_BALANCE].length() > 0){
				try {
					setBalance(Long.parseLong(fields[FIELD_INDEX_BALANCE]));
				}
				catch(NumberFormatException e){
					return -1106;
				}
			}
			
			// 6. 잔액
			if(fields[FIELD_INDEX_AVAILABLE_BALANCE].length() > 0) {
				try {
					setAvailableBalance(Long.parseLong(fields[FIELD_INDEX_AVAILABLE_BALANCE]));
				} catch (NumberFormatException e) {
					return -1107;
				}
			}
		
			// 7. 수수료
			if(fields[FIELD_INDEX_CLIENT_FEE].length() > 0) {
				try {
					setClientFee(Long.parseLong(fields[FIELD_INDEX_CLIENT_FEE]));
				} catch (NumberFormatException e) {
					return -1108;
				}
			}

			// 8. 할인금액
			if(fields[FIELD_INDEX_DISCOUNT_AMOUNT].length() > 0) {
				try {
					setDiscountAmount(Long.parseLong(fields[FIELD_INDEX_DISCOUNT_AMOUNT]));
				} catch (NumberFormatException e) {
					return -1109;
				}
			}

			// 9. 위치정보
			setServiceLocation(fields[FIELD_INDEX_SERVICE_LOCATION]);

			// 10. 가맹점DATA
			setStoreData(fields[FIELD_INDEX_STORE_DATA]);

			// 11. 예약DATA
			setReservedData(fields[FIELD_INDEX_RESERVED_DATA]);

			// 성공

			return ERROR_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString(){
		
		StringBuffer sb = new StringBuffer();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		sb.append("================= Point Payment Response Start =================\n");
		sb.append("[" + (getApprovalDate() == null ? "" : formatter.format(getApprovalDate())) + "]\n");
		sb.append("resultCode         = [" + getResultCode() + "]\n");
		sb.append("resultMessage      = [" + getResultMessage() + "]\n");
		sb.append("approvalNo         = [" + getApprovalNo() + "]\n");
		sb.append("approvalDate       = [" + getApprovalDate() + "]\n");
		sb.append("amount             = [" + getAmount() + "]\n");
		sb.append("balance            = [" + getBalance() + "]\n");
		sb.append("storeData          = [" + getStoreData() + "]\n");
		sb.append("additionalData     = [" + getReservedData() + "]\n");
		sb.append("================= Point Payment Response End =================\n");
		
		return sb.toString();
	}
}
