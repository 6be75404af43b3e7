package com.valmetix.mms.client;

import com.valmetix.mms.protocol.PointPaymentProtocol;
import com.valmetix.mms.protocol.PointPaymentRequest;
import com.valmetix.mms.protocol.PointPaymentResponse;
import com.valmetix.mms.util.LogUtils;
import com.valmetix.mms.util.MessageUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class PointPaymentClient {
 
    /**
     * <p>
     * 기본 전문 서버 IP
     * </p>
     */
    private static final String DEFAULT_SERVER_ADDRESS = "203.0.113.10";

    /**
     * <p>
     * 기본 포인트 결제 서버 PORT
     * </p>
     */
    private static final int DEFAULT_SERVER_PORT = 12112;

    /**
     * <p>
     * 기본 전문 전송시 \uc751\ub2f5 제한 시간(밀리초)
     * </p>
     */
    private static final int DEFAULT_TIME_OUT = 10000;
    
    /**
     * <p>
     * 로그 타입 - 절약(거의 안 남김)
     * </p>
     */
    public static final int LOG_TYPE_LOW  = 0;
    
    /**
     * <p>
     * 로그 타입 - 매우 자세히
     * </p>
     */
    public static final int LOG_TYPE_HIGH = 1;
    
    /**
     * <p>
     * 커넥션 에러 \uc751\ub2f5 코드
     * </p>
     */
    private static final int ERROR_CONNECTION_FAIL = -1;
    
    /**
     * <p>
     * 타임 아웃 에러 \uc751\ub2f5 코드
     * </p>
     */
    private static final int ERROR_TIMEOUT = -2;
    
    /**
     * <p>
     * 공개키가 미 등록된 에러 \uc751\ub2f5 코드
     * </p>
     */
    private static final int ERROR_NOT_EXIST_PUBLIC_KEY = -3;

    /**
     * <p>
     * 비밀키가 미 등록된 에러 \uc751\ub2f5 코드
     * </p>
     */
    private static final int ERROR_NOT_EXIST_PRIVATE_KEY = -4;

    /**
     * <p>
     * 알 수 없는 에러 \uc751\ub2f5 코드
     * </p>
     */
    private static final int ERROR_UNKNOWN = -9999;
    
    /**
     * <p>
     * 포인트 결제를 위한 서버 IP 및 PORT, 그리고 키 기반 솔트값 설정
     * </p>
     * 
     * @param serverAddress
     *            포인트 결제 진행을 위한 서버 IP 주소
     * 
     * @param serverPort
     *            포인트 결제 진행을 위한 서버 포트
     * 
     * @param salt
     *            키 기반 솔트값
     */
    public PointPaymentClient(String serverAddress, int serverPort, byte[] salt) {
        // The setters replace the default address and port, so the defaults only apply if a
        // subclass or later code changes these fields.
        setServerAddress(serverAddress);
        setServerPort(serverPort);
        setSalt(salt);
    }

    /**
     * <p>
     * 서버 IP
     * </p>
     */
    private String serverAddress=DEFAULT_SERVER_ADDRESS;

    /**
     * <p>
     * 서버 포트
     * </p>
     */
    private int serverPort=DEFAULT_SERVER_PORT;

    
    /**
     * <p>
     * 키 기반 솔트값
     * </p>
     */
    private byte[] salt;
    /**
     * <p>
     * Socket객체
     * </p>
     */    
    private Socket socket;

    /**
     * <p>
     * 타임아웃
     * </p>
     */
    private int timeout=DEFAULT_TIME_OUT;
    
    /**
     * <p>
     * 로그패스(LOG_TYPE_LOW로 설정할 경우 반드시 설정해주셔야 합니다.)
     * </p>
     */
    private String logPath;
	
    /**
     * <p>
     * 로그 타입(기본적으로 LOG_TYPE_LOW로 설정됩니다)
     * </p>
     */
	private int logType = LOG_TYPE_LOW;

    /**
     * <p>
     * 로그패스 얻기
     * </p>
     * 
     * @return 로그패스
     */
	public String getLogPath() {
		return logPath;
	}


    /**
     * <p>
     * 로그패스 설정하기(LOG_TYPE_LOW로 설정할 경우 반드시 설정해주셔야 합니다.)
     * </p>
     * 
     * @param logPath 로그패스
     */
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}


    /**
     * <p>
     * 키 기반 솔트값 얻기
     * </p>
     * 
     * @return 키 기반 솔트값
     */
    public byte[] getSalt() {
        return salt;
    }


    /**
     * <p>
     * 키 기반 솔트값 설정하기
     * </p>
     * 
     * @param salt 키 기반 솔트값
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }


    /**
     * <p>
     * 포인트 결제를 위한 서버 IP 주소 얻기
     * </p>
     * 
     * @return 포인트 결제를 위한 서버 IP 주소
     */
    public String getServerAddress() {
        return serverAddress;
    }


    /**
     * <p>
     * 포인트 결제를 위한 서버 IP 주소 설정 하기
     * </p>
     * 
     * @param serverAddress 포인트 결제를 위한 서버 IP 주소
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }


    /**
     * <p>
     * 포인트 결제를 위한 서버 포트 번호 얻기
     * </p>
     * 
     * @return 포인트 결제를 위한 서버 포트 번호
     */
    public int getServerPort() {
        return serverPort;
    }


    /**
     * <p>
     * 포인트 결제를 위한 서버 포트 번호 설정하기
     * </p>
     * 
     * @param serverPort 포인트 결제를 위한 서버 포트 번호
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }


    /**
     * <p>
     * 전문 전송 요청 후, 응답 제한 시간(밀리초) 얻기
     * </p>
     * 
     * @return 전문 전송 요청 후, 응답 제한 시간(밀리초)
     */
    public int getTimeout() {
        return timeout;
    }


    /**
     * <p>
     * 전문 전송 요청 후, 응답 제한 시간(밀리초) 설정하기
     * </p>
     * 
     * @param timeout 전문 전송 요청 후, 응답 제한 시간(밀리초)
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    
    /**
     * <p>
     * 로그 타입 얻기
     * </p>
     * 
     * @return 로그 타입
     */
    public int getLogType() {
        return logType;
    }


    /**
     * <p>
     * 로그 타입 설정하기
     * </p>
     * 
     * @param logType 로그 타입
     */
    public void setLogType(int logType) {
        this.logType = logType;
    }


    /**
     * <p>
     * 공개키 정보 보유 엔트리 유틸리티
     * </p>
     *
     * @param <I> KEY 일련번호 형식
     * @param <V> 공개키/외부대칭키  정보 클래스 형식
     */
    private static class KeyEntry <I,V>
    {
        /**
         * <p>
         * 생성자
         * </p>
         * 
         * @param no 키 일련번호
         * @param key 공개키/외부대칭키 정보 객체
         */
        public KeyEntry(I no, V key)
        {
            this.no = no;
            this.key = key;
        }        
        
        /**
         * <p>
         * 키별 일련번호
         * </p>
         */
        public I no;
        
        
        /**
         * <p>
         * 공개키 / 외부대칭키 정보
         * </p>
         */
        public V key;


        /**
         * <p>
         * 객체비교
         * </p>
         *      
         * @param o 비교대상 객체
         * @return true 두 객체가 동일 키번호로 등록되었을 경우
         */
        public boolean equals(KeyEntry<I, V> o) {
            // Equality looks only at the key number and ignores the key object. This is what lets
            // setPublicKey replace or delete an entry by number alone.
            if(o!=null
                &&(no != null || o.no==null)
                &&(no.equals(o.no)))
            {
                return true;
            }
            
            return false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean equals(Object o) {
            // Only other KeyEntry instances can be equal, and the comparison is delegated to the
            // typed overload.
            return o instanceof KeyEntry && equals((KeyEntry<I, V>) o);
        }

        @Override
        public int hashCode() {
            // The hash uses the key number only, matching equals. A null number hashes to 0.
            return no == null ? 0 : no.hashCode();
        }
    }
    
    /**
     * <p>
     * 사용할 공개키를 임의로 선택하기 위한 난수 생성기
     * </p>
     */
    private final static Random random = new Random();
    
    /**
     * <p>
     * 적용할 개인키 적재 전용 객체, Hashtable 객체를 이용하여 Key, Value 구조를 쉽게 활용할수 있다.
     * 동기화를 개발자가 하셔야 된다. 키 추가시에만 동기화 하면 된다. privateKeys.put(keyNo,
     * privateKey)
     * </p>
     */
    private final static Hashtable<Integer, PrivateKey> privateKeys = new Hashtable<Integer, PrivateKey>();
    
    /**
     * <p>
     * 적용할 공개키 적재 전용 객체, 동시 호출에 대한 동기화는 적재할때만 적용하면 가능하다.
     * 대신에, 동기화를 위해 Vector 객체를 사용하였다.
     * </p>
     */
    private final static Vector<KeyEntry<Integer, PublicKey>> publicKeys = new Vector<KeyEntry<Integer, PublicKey>>();
    
    
    /**
     * <p>
     * 통신을 위해 사용될 공개키 설정/삭제
     * </p>
     * 
     * @param keyNo 키번호(PDU로 전달되는 4byte 헤더 정보를 참고하시면 된다)
     * @param publicKey 공개키 인스턴스(설정이 아니라 삭제시에 대해서는 null을 설정하면 된다)
     */
    public static void setPublicKey(int keyNo, PublicKey publicKey) {
        // 동기화를 위해 공개키 정보에 java.util.Vector객체를 사용함
        KeyEntry<Integer, PublicKey> keyEntry = new KeyEntry<Integer, PublicKey>(keyNo, publicKey);
        // Entries compare by key number only, so this removes any earlier key registered under the
        // same number. Passing null therefore deletes that key number.
        publicKeys.remove(keyEntry);
        if (publicKey != null) {
            // Re-adding after the removal keeps at most one public key per key number.
            publicKeys.add(keyEntry);
        }
    }

    /**
     * <p>
     * 통신을 위해 사용될 개인키 설정/삭제
     * </p>
     * 
     * @param keyNo 키번호(PDU로 전달되는 4byte 헤더 정보를 참고하시면 된다)
     * @param privateKey 개인키 인스턴스(설정이 아니라 삭제시에 대해서는 null을 설정하면 된다)
     */
    public static void setPrivateKey(int keyNo, PrivateKey privateKey) {

        // A null private key removes the entry, because Hashtable does not accept null values.
        if (privateKey == null) {
            privateKeys.remove(keyNo);
            return;
        }
        // Registering the same key number again replaces the earlier private key.
        privateKeys.put(keyNo, privateKey);
    }

    /**
     * <p>
     * 서버에 요청 전문을 전송하고, 응답 전문을 받는다.
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청에 대한 데이터 객체
     * 
     * @return 포인트 결제 요청에 대한 응답 데이터 객체
     */
    private PointPaymentResponse sendRequest(PointPaymentRequest pointPaymentRequest) {

        PointPaymentResponse pointPaymentResponse = new PointPaymentResponse();

        byte tempPDU[] = null;
        byte responsePDU[] = null;
        
        // Variable for indicating cause of error.
        // If you set the value as less than 0, then the error code
        // and association error message will be returned.
        int resultCode = ERROR_UNKNOWN;
        
        try {
        	if (publicKeys.size() == 0) {
        		resultCode = ERROR_NOT_EXIST_PUBLIC_KEY;
                pointPaymentResponse.setResultCode(String.format("%04d", Math.abs(resultCode)));
                pointPaymentResponse.setResultMessage(getErrorMessage(resultCode));
        		return pointPaymentResponse;
        	}
        	
        	if (privateKeys.size() == 0) {
        		resultCode = ERROR_NOT_EXIST_PRIVATE_KEY;
                pointPaymentResponse.setResultCode(String.format("%04d", Math.abs(resultCode)));
                pointPaymentResponse.setResultMessage(getErrorMessage(resultCode));
        		return pointPaymentResponse;
        	}
        	
            // The server may close the kept socket between calls, and isConnected stays true after
            // that. A read of at most 1 millisecond finds the end of stream, and such a socket is
            // closed and dropped.
            if (socket != null) {
                socket.setSoTimeout(1);
                try {
                    if (socket.getInputStream().read() == -1) {
                        socket.close();
                        socket = null;
                    }
                } catch (SocketTimeoutException e) {
                    // Nothing to read: the connection is still open.
                }
                if (socket != null) {
                    socket.setSoTimeout(getTimeout());
                }
            }

            // The connection is kept on this instance and reused across calls. A new socket is
            // opened only when none exists or it reports not connected, and this field is not
            // synchronized.
            if (socket == null || socket.isConnected() == false) {
                socket = new Socket();
                // The timeout bounds each read on the socket. The same value is passed to connect
                // below, so the connection attempt and the wait for a response each get up to this
                // many milliseconds.
                socket.setSoTimeout(getTimeout());
                // Disabling Nagle sends each request as soon as it is written instead of holding
                // small writes back.
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(getServerAddress(), getServerPort()), getTimeout());
            }
            
            // Requests are spread across the registered public keys by picking one at random. The
            // chosen key's number is sent so the server can pick its matching key.
            // The size and the pick are taken under the vector's lock, so that a key removed by
            // another thread in between cannot leave the index out of range.
            KeyEntry<Integer, PublicKey> keyEntry;
            synchronized (publicKeys) {
                keyEntry = publicKeys.get(random.nextInt(publicKeys.size()));
            }
            
            // Send request.
            socket.getOutputStream().write(pointPaymentRequest.encrypt(keyEntry.no, keyEntry.key, getSalt()));

            // Temporary array for receiving packet from server.
            tempPDU = new byte[1024];

            // A response may come in several pieces or be longer than this buffer, so reading goes
            // on, with the buffer grown as needed, until the last byte read is the ETX that ends
            // every response or the server closes the stream.
            int readed = socket.getInputStream().read(tempPDU);
            while (readed > 0 && tempPDU[readed - 1] != PointPaymentProtocol.ETX.charAt(0)) {
                if (readed == tempPDU.length) {
                    tempPDU = Arrays.copyOf(tempPDU, readed * 2);
                }
                int count = socket.getInputStream().read(tempPDU, readed, tempPDU.length - readed);
                if (count == -1) {
                    break;
                }
                readed += count;
            }

            // A return of -1 means the peer closed the stream. It is reported as a connection
            // failure, and the socket is dropped, by the ConnectException handler below.
            if (readed == -1) {
                throw new ConnectException("connection closed by the server");
            }
            if (readed > -1) {
                // Data received : decrypt with the private key named in the header.
                responsePDU = new byte[readed];
                System.arraycopy(tempPDU, 0, responsePDU, 0, readed);
                
                // The response header carries the 4-character key number at offsets 9 to 12.
                // Anything shorter than 13 bytes cannot hold it and is reported as a length error.
                if (responsePDU.length < 9 + 4) {
                    resultCode = PointPaymentProtocol.ERROR_INCORRECT_LENGTH;
                } else {
                    PrivateKey privateKey = null;
                    try {
                        // The digits are read with the platform default charset. For example,
                        // "0003" selects private key 3. A non-numeric value falls through to the
                        // invalid key number error.
                        int keyNo = Integer.parseInt(new String(responsePDU, 9, 4));
                        privateKey = privateKeys.get(keyNo);
                    } catch (NumberFormatException e) {
                        privateKey = null;
                    }

                    if (privateKey == null) {
                        resultCode = PointPaymentProtocol.ERROR_INVALID_KEY_NUMBER;
                    } else {
                        resultCode = pointPaymentResponse.decrypt(responsePDU, privateKey, getSalt());
                    }
                }
                
                // Negative codes are reported as their absolute value padded to 4 digits. For
                // example, -1002 becomes "1002" and -2 becomes "0002". A non-negative result from
                // decrypt is left for the response object to carry.
                if (resultCode < 0) {
                    pointPaymentResponse.setResultCode(String.format("%04d", Math.abs(resultCode)));
                    pointPaymentResponse.setResultMessage(getErrorMessage(resultCode));
                }

            }

        } catch (SocketTimeoutException ex) {

            resultCode = ERROR_TIMEOUT;
            pointPaymentResponse.setResultCode(String.format("%04d", Math.abs(resultCode)));
            pointPaymentResponse.setResultMessage(getErrorMessage(resultCode));

            try {
                socket.close();
            } catch (IOException e) {
            }

            // The socket is dropped after a failure so that the next call builds and connects a
            // fresh one.
            socket = null;
        } catch (ConnectException ex) {

            resultCode = ERROR_CONNECTION_FAIL;
            pointPaymentResponse.setResultCode(String.format("%04d", Math.abs(resultCode)));
            pointPaymentResponse.setResultMessage(getErrorMessage(resultCode));

            try {
                socket.close();
            } catch (IOException e) {
            }

            socket = null;
        } catch (IOException ex) {

            // A generic I/O failure keeps whatever resultCode was already set, normally
            // ERROR_UNKNOWN, which is reported as "9999".
            pointPaymentResponse.setResultCode(String.format("%04d", Math.abs(resultCode)));
            pointPaymentResponse.setResultMessage(getErrorMessage(resultCode));

            try {
                socket.close();
            } catch (IOException e) {
            }

            socket = null;
        } finally {
            // This runs in finally, so it also logs the early returns for missing keys and every
            // failure path. LOG_TYPE_LOW writes one summary line and needs the log path set.
            // LOG_TYPE_HIGH writes the full request and response.
            if(getLogType() == LOG_TYPE_LOW)
            {
	            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");           
	            StringBuffer sb = new StringBuffer();
	            sb.append("[");
	            sb.append(sdf.format(pointPaymentRequest.getOrderDate()));
	            sb.append("]");
	            sb.append("요청구분:");
	            sb.append(pointPaymentRequest.getType());
	            sb.append(", ");
	            sb.append("응답코드:");
	            sb.append(pointPaymentResponse.getResultCode());
	            sb.append(", ");
	            sb.append("응답메시지:");
	            sb.append(pointPaymentResponse.getResultMessage());
	            sb.append("\n");
	            LogUtils.writeLog(this.getLogPath(), sb.toString());

            }
            else if(getLogType() == LOG_TYPE_HIGH)
            {
	            LogUtils.writeLog(this.getLogPath(), pointPaymentRequest.toString());
	            LogUtils.writeLog(this.getLogPath(), pointPaymentResponse.toString());
            }
        }

       
        return pointPaymentResponse;
    }

    /**
     * <p>
     * 마일리지 가용 잔액 조회 타입
     * </p>
     */
    public final static String QUERY_BALANCE = "02";

	/**
     * <p>
     * 마일리지 가용 잔액 조회 요청
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청
     * 
     * @return 마일리지 가용 잔액 조회 응답
     */
    public PointPaymentResponse queryPointBalance(
            PointPaymentRequest pointPaymentRequest) {
        // The type is written into the caller's request object, so reusing that object for another
        // operation overwrites it.
        pointPaymentRequest.setType(QUERY_BALANCE);
        return sendRequest(pointPaymentRequest);
    }

    /**
     * <p>
     * 마일리지 잔액 조회 타입
     * </p>
     */
    public final static String QUERY_BALANCE2 = "06";

	/**
     * <p>
     * 마일리지 잔액 조회 요청
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청
     * 
     * @return 마일리지 잔액 조회 응답
     */    
    public PointPaymentResponse queryPointBalance2(
            PointPaymentRequest pointPaymentRequest) {
        pointPaymentRequest.setType(QUERY_BALANCE2);
        return sendRequest(pointPaymentRequest);
    }

    /**
     * <p>
     * 마일리지 결제 타입
     * </p>
     */
    public final static String MAKE_PAYMENT = "00";
    
    /**
     * <p>
     * 마일리지 결제 요청
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청
     * 
     * @return 마일리지 결제 요청 응답
     */
    public PointPaymentResponse makePointPayment(
            PointPaymentRequest pointPaymentRequest) {
        pointPaymentRequest.setType(MAKE_PAYMENT);
        return sendRequest(pointPaymentRequest);
    }

    /**
     * <p>
     * 마일리지 결제 취소 타입
     * </p>
     */
    public final static String CANCEL_PAYMENT = "01";
    
    /**
     * <p>
     * 마일리지 결제 취소 요청
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청
     * 
     * @return 마일리지 결제 취소 응답
     */    
    public PointPaymentResponse cancelPointPayment(
            PointPaymentRequest pointPaymentRequest) {
        pointPaymentRequest.setType(CANCEL_PAYMENT);
        return sendRequest(pointPaymentRequest);
    }

    /**
     * <p>
     * 마일리지 결제 환불 타입
     * </p>
     */
    public final static String UNDO_PAYMENT = "03";

	/**
     * <p>
     * 마일리지 결제 환불 요청
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청
     * 
     * @return 마일리지 결제 환불 응답
     */    
    public PointPaymentResponse undoPointPayment(
            PointPaymentRequest pointPaymentRequest) {
        pointPaymentRequest.setType(UNDO_PAYMENT);
        return sendRequest(pointPaymentRequest);
    }
    
    /**
     * <p>
     * 마일리지 적립 타입
     * </p>
     */
    public final static String ACQUIRE_PAYMENT = "04";
    
    /**
     * <p>
     * 마일리지 적립 요청
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청
     * 
     * @return 마일리지 적립 요청 응답
     */    
    public PointPaymentResponse acquirePointPayment(
			PointPaymentRequest pointPaymentRequest) {
        pointPaymentRequest.setType(ACQUIRE_PAYMENT);
        return sendRequest(pointPaymentRequest);
    }
    
    /**
     * <p>
     * 마일리지 적립 회수 타입
     * </p>
     */
    public final static String WITHDRAW_PAYMENT = "05";
    
    /**
     * <p>
     * 마일리지 적립 회수 요청
     * </p>
     * 
     * @param pointPaymentRequest 포인트 결제 요청
     * 
     * @return 마일리지 적립 회수 응답
     */    
    public PointPaymentResponse withdrawPointPayment(
			PointPaymentRequest pointPaymentRequest) {
        pointPaymentRequest.setType(WITHDRAW_PAYMENT);
        return sendRequest(pointPaymentRequest);
    }

    /**
     * <p>
     * 에러메시지 얻기
     * </p>
     * 
     * @param errorCode 에러코드
     * 
     * @return 에러메시지
     */
    private String getErrorMessage(int errorCode) {
        // The exact message for the code is tried first. For example, -1003 looks up
        // "error.-1003".
        String errorMessage = MessageUtils.getMessage(PointPaymentClient.class.getName(), "error." + String.format("%04d", errorCode));
        if(errorMessage != null)
            return errorMessage;
        
        // The fallback uses the group code, which is the code minus its remainder by 100, and
        // passes the last two digits as a message argument. For -1003 the key is "error.-1000"
        // with argument 3. For -2 it is "error.0000" with argument 2. If neither key exists, the
        // built-in message is used.
        errorMessage = MessageUtils.getMessage(PointPaymentClient.class.getName(),
                            "error." 
                            + String.format("%04d", errorCode - (errorCode % 100)) /* 100으로 나눈 나머지를 빼주면 그룹에러코드가 된다 */
                            , "해당 번호의 오류메시지를 찾을 수 없습니다.", Locale.getDefault(), (-errorCode) % 100);
       
        return errorMessage;
    }

}
