package com.valmetix.mms.protocol;

import com.valmetix.mms.util.ArgumentUtils;
import com.valmetix.mms.util.StringUtils;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * 전문의 암복호화 및 전송형식을 위한 클래스
 * </p>
 * 
 */
public abstract class PointPaymentProtocol {

    /**
     * <p>
     * 정상처리를 의미하는 오류코드
     * </p>
     */
    public static final int ERROR_SUCCESS = 0;

    /**
     * <p>
     * 전문의 프로토콜 속성값이 적합하지 않을 경우에 대한 에러코드
     * </p>
     */
    public static final int ERROR_PROTOCOL_NOT_SUPPORTED = -1000;

    /**
     * <p>
     * 전문의 버전 속성값이 적합하지 않을 경우에 대한 에러코드
     * </p>
     */
    public static final int ERROR_VERSION_NOT_SUPPORTED = -1001;

    /**
     * <p>
     * 전문의 길이가 비정상일 경우에 대한 에러코드
     * </p>
     */
    public static final int ERROR_INCORRECT_LENGTH = -1002;

    /**
     * <p>
     * 키 번호가 공개키의 유효 영역에서 벗어났을 경우에 대한 에러코드
     * </p>
     */
    public static final int ERROR_INVALID_KEY_NUMBER = -1003;

    /**
     * <p>
     * mac 생성 키가 서로 일치하지 않을 경우에 대한 에러코드
     * </p>
     */
    public static final int ERROR_MAC_MISMATCH = -1004; 

    /**
     * <p>
     * 필드값의 길이 혹은 길이 속성값들이 비정상일 경우에 대한 에러코드
     * </p>
     */
    public static final int ERROR_INVALID_FIELD_DATA = -1101; 
    
    /**
     * <p>
     * 빈 문자열
     * </p>
     */
    public static final String EMPTY_STRING = "";

    /**
     * <p>
     * 전송되는 전문의 시작 문자를 나타내는 문자열
     * </p>
     */
    public static final String STX = "\u0002";

    /**
     * <p>
     * 전송되는 전문의 종료 문자를 나태는 문자열
     * </p>
     */
    public static final String ETX = "\u0003";

    /**
     * <p>
     * 전송되는 전문의 필드 구분 문자열
     * </p>
     */
    public static final String FIELD_SEPARATOR = "\u001c";

    /**
     * <p>
     * 요청값 중 필드 구분 문자열 중복을 막기 위한 문자 처리
     * </p>
     */
    public static final String FIELD_SPLIT_GUARD = "\u001c ";
    
    /**
     * <p>
     * 전송되는 전문 규격에 대한 버전 문자열
     * </p>
     */
    public static final String VERSION = "0200";

    /**
     * <p>
     * 한글 문자열 등 String 객체 제어시 기본 처리 인코딩
     * </p>
     */
    public static final String DEFAULT_ENCODING = "euc-kr";

    /**
     * <p>
     * 전송되는 전문의 시작 문자의 byte 크기
     * </p>
     */
    public static final byte STX_SIZE = 1;

    /**
     * <p>
     * 전송되는 전문의 종료 문자의 byte 크기
     * </p>
     */
    public static final byte ETX_SIZE = 1;

    /**
     * <p>
     * 전송되는 전문의 헤더부 byte 크기
     * </p>
     */
    public static final int HEADER_SIZE = 20;

    /**
     * <p>
     * 전송되는 전문의 푸터부 byte 크기
     * </p>
     */
    public static final int FOOTER_SIZE = 28;

    /**
     * <p>
     * 지원되는 통신용 키길이(2048bit)에 대하여 최대 블럭크기 기준 byte 크기
     * </p>
     */
    public static final int PLAIN_BLOCK_SIZE = 245;

    /**
     * <p>
     * 지원되는 통신용 키길이(2048bit)에 대하여 최대 블럭크기 기준 일때 encrypt 처리후 byte 크기
     * </p>
     */
    public static final int CIPHER_BLOCK_SIZE = 256;

    /**
     * <p>
     * mac 생성 전용 알고리즘 명(HMAC-SHA1)
     * </p>
     */
    private static final String MAC_ALGORITHM = "HmacSHA1";

    /**
     * <p>
     * 암복호화 키 알고리즘 명(RSA/ECB/PKCS1 Padding)
     * </p>
     */
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * <p>
     * 전문 암호화기 처리에 대한 공개키별 활용을 위해 ThreadLocal 객체를 이용한다.
     * </p>
     */
    private static ThreadLocal<Cipher> encryptor = new ThreadLocal<Cipher>();

    /**
     * <p>
     * 전문 복호화기 처리에 대한 개인키별 활용을 위해 ThreadLocal 객체를 이용한다.
     * </p>
     */
    private static ThreadLocal<Cipher> decryptor = new ThreadLocal<Cipher>();
    
    /**
     * <p>
     * 그밖에 전문 관련 추가 처리를 위해 ThreadLocal 객체를 이용한다.
     * </p>
     */
    private static ThreadLocal<Mac> macAlgorithm = new ThreadLocal<Mac>();
    
    /** 
     * <p>
     * 필드 문자열 인코딩 관련 설정값, 생성자를 통해 초기화하면 됨.
     * </p>
     */
    private String encoding = DEFAULT_ENCODING;

    /** 
     * <p>
     * 기본 생성자
     * </p>
     */
    public PointPaymentProtocol() {
    }
    
    /** 
     * <p>
     * 객체 생성과 동시에 필드 문자열 처리를 위한 인코딩 설정값
     * </p>
     * 
     * @param encoding 필드 처리를 위한 문자열 인코딩값
     */
    public PointPaymentProtocol(String encoding) {
        this.encoding = encoding;
    }

    
    /**
     * <p>
     * 전송 전문을 위한 암호화기 제공
     * ThreadLocal 객체를 이용하기 때문에 스레드간 동기화 처리가 된다.
     * </p>
     * 
     * @param publicKey 전문 암호화를 위한 특정 스레드에 대한 공개키
     * 
     * @return 암호화기
     */
    public static Cipher getEncryptor(PublicKey publicKey) {
        Cipher cipher = encryptor.get();
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                encryptor.set(cipher);
            }
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher;
        } catch (Exception ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }

            throw new RuntimeException(ex);
        }
    }

    /**
     * <p>
     * 수신 전문을 위한 복호화기 제공
     * ThreadLocal 객체를 이용하기 때문에 스레드간 동기화 처리가 된다.
     * </p>
     * 
     * @param privateKey 전문 복호화를 위한 특정 스레드에 대한 개인키
     * 
     * @return 복호화기
     */
    public static Cipher getDecryptor(PrivateKey privateKey) {
        Cipher cipher = decryptor.get();
        try {
            if (cipher == null) {
                cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                decryptor.set(cipher);
            }
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher;
        } catch (Exception ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }

            throw new RuntimeException(ex);
        }
    }

    /**
     * <p>
     * 그룹 전문 mac 생성을 위한 인스턴스 제공(HMAC-SHA1), 스레드간 동기화 처리가 된다.
     * ThreadLocal 객체를 이용하므로 MacAlgorithm는 스레드별로 보유할수 있다.
     * </p>
     * 
     * @param salt 그룹 전문 mac 생성을 위한 특정 스레드에 대한 솔트값
     * 
     * @return 스레드별로 고유의 솔트값에 대한 mac 생성기의 제공 
     */
    public static Mac getMacInstance(byte[] salt) {
        ArgumentUtils.validateNotNull(salt, "salt");

        Mac mac = macAlgorithm.get();
        SecretKeySpec keySpec = new SecretKeySpec(salt, MAC_ALGORITHM);

        try {
            if (mac == null) {
                mac = Mac.getInstance(MAC_ALGORITHM);
                macAlgorithm.set(mac);
            }

            mac.init(keySpec);
            return mac;
        } catch (Exception ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }

            throw new RuntimeException(ex);
        }
    }
    
    /** 
     * <p>
     * 필드 문자열 처리를 위한 인코딩 설정값 
     * </p>
     * 
     * @return 인코딩 설정값
     */
    public String getEncoding() {
        return encoding;
    }

    /** 
     * <p>
     * 필드 문자열 처리를 위한 인코딩 설정값
     * </p>
     * 
     * @param encoding 문자열 인코딩값
     */
    public void setEncoding(String encoding) {
        this.encoding = StringUtils.trim(encoding);
    }
    
    /** 
     * <p>
     * 지정된 공개키 별로 dataBlock 전문 전체를 hmac 생성키까지 포함된 방식으로
     * 암호화하여 byte 배열을 제공한다.
     * </p>
     * 
     * @param keyNo 공개키의 일련번호
     * @param publicKey 공개키
     * @param salt hmac 생성키
     * 
     * @return 전체 전문에 대한 byte 배열 값
     */
    public abstract byte[] encrypt(int keyNo, PublicKey publicKey, byte[] salt);
    
    /**
     * <p>
     * 지정된 개인키 별로 전문에 대한 hmac 생성이 가능한지 여부에 따라 dataBlock에 대한
     * 값을 내포한 전문을 복호화시킨다.
     * </p>
     * 
     * @param dataBlock 전문 전체에 대한 byte 배열 값
     * @param privateKey 개인키
     * @param salt hmac 생성키
     * 
     * @return 복호화 성공유무에 따라 복호화 처리에 대한 결과 
     * (적합하지 않을 경우에는 음수 오류코드)
     */
    public abstract int decrypt(byte[] dataBlock, PrivateKey privateKey, byte[] salt);
    
    /** 
     * <p>
     * 지정된 공개키 별로 dataBlock 전문 전체를 hmac 생성키까지 포함된 방식으로
     * 암호화하여 byte 배열을 제공한다.
     * </p>
     * 
     * @param keyNo 공개키의 일련번호
     * @param publicKey 공개키
     * @param salt hmac 생성키
     * @param encoding 문자열 인코딩
     * 
     * @return 전체 전문에 대한 byte 배열 값
     */
    public byte[] encrypt(int keyNo, PublicKey publicKey, byte[] salt, String encoding) {
        this.setEncoding(encoding);
        return encrypt(keyNo, publicKey, salt);
    }
    
    /**
     * <p>
     * 지정된 개인키 별로 전문에 대한 hmac 생성이 가능한지 여부에 따라 dataBlock에 대한
     * 값을 내포한 전문을 복호화시킨다.
     * </p>
     * 
     * @param dataBlock 전문 전체에 대한 byte 배열 값
     * @param privateKey 개인키
     * @param salt hmac 생성키
     * @param encoding 문자열 인코딩
     * 
     * @return 복호화 성공유무에 따라 복호화 처리에 대한 결과 
     * (적합하지 않을 경우에는 음수 오류코드)
     */
    public int decrypt(byte[] dataBlock, PrivateKey privateKey, byte[] salt, String encoding) {
        this.setEncoding(encoding);
        return decrypt(dataBlock, privateKey, salt);
    }
    
}
