/*
 * Encrypts and decrypts strings with AES under one static key set by setKey, converting ciphertext
 * to and from lowercase hex, and offers SHA-256 hex hashing. Both encrypt and decrypt build the
 * key spec from that static field on each call, so until setKey runs the key is null and they
 * return their error strings. A static lock serialises encrypt and decrypt across all instances.
 * Failures do not throw: encrypt returns "encryption error" and decrypt returns "decryption
 * error".
 */
package kr.eltaria.coder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Aes {

    private static String key;
    
    // This function is for key make or get
	public static void setKey(String pw)
    {     
        // Keeps the first 32 characters; a shorter pw throws StringIndexOutOfBoundsException and
        // leaves the old key in place.
        key = pw.substring(0, 32);
    }    
	private static String getKey()
    {     
        return key;
    }
   /**
    * Static, so one lock guards every Aes instance.
    */
   private static ReentrantLock lock = new ReentrantLock();
   
    /**
     * AES 암호화.
     * @param str 암호화할 String 값
     * @return result 암호화된 값
     * @throws Exception
     */
    public final String encrypt(String str) throws Exception {
    	
    	lock.lock();
      String result = "encryption error";

	      try {
	        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
	
	        // 128비트 , 192비트, 256비트 중 현재 256비트로 구현.
	        Cipher cipher = Cipher.getInstance("AES");
         
	        // IV 값이 없는 경우 (ECB Mode)
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
	        // Uses the platform default charset; decrypt's new String(...) relies on the same
	        // charset for the round trip.
	        byte[] data = str.getBytes();
	        byte[] encrypted = cipher.doFinal(data);
	        result = bytesToHex(encrypted);
	        
	        lock.unlock();
	
	      } catch (Exception e) {
	        e.printStackTrace();
	        lock.unlock();
	      }
	
	      return result;
    }
 
    /**
     * AES 복호화
     * @param str 복호화 할 String 값
     * @return result 복호화된 값
     * @throws Exception
     */
    public final String decrypt(String str) throws Exception {
    	
    	lock.lock();
      		String result = "decryption error";
	      
	      try 
	      {
	        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
	        
	        Cipher cipher = Cipher.getInstance("AES");
	 
	        // IV 값이 없는 경우 (ECB)
	        cipher.init(Cipher.DECRYPT_MODE, keySpec);
	
	        try {
	        	byte[] decodeByte = hexToBytes(str);
	        	// Bad hex, null input or a wrong key is swallowed here, leaving result as
	        	// "decryption error".
	        	result = new String(cipher.doFinal(decodeByte));
	        } catch (Exception e) {
	        	
	        }
	
	        try {
	            lock.unlock();
	          } catch (Exception e) {
	            e.printStackTrace();
	            lock.unlock();
	          }
	
	      } catch (Exception e) {
	        e.printStackTrace();
	        lock.unlock();
	      }
	
	      return result;
    }
  
 
    public static byte[] hexToBytes( String hex ) {
        byte[] bytes = null;
        int j = 0, k = 0;
        if (hex == null || hex.length() == 0) {
          return null;
        }
  
        // Two hex digits per byte; an odd trailing digit is dropped. Example: "0aff" gives {0x0A,
        // (byte)0xFF}, that is {10, -1}.
        bytes = new byte[hex.length()/2];
        for( int i = 0; i < bytes.length; i++ ) {
          j = i * 2;
          k = Integer.parseInt(hex.substring(j, j+2), 16);
          bytes[i] = (byte)k;
        }
  
        return bytes;
    }
  
    public static String bytesToHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
          // Pads values below 16 so each byte is exactly two digits: 0x0A becomes "0a", keeping
          // hexToBytes's pairing right.
          if ((bytes[i] & 0xFF) < 16) hex.append("0");
          hex.append(Long.toString(bytes[i] & 0xFF, 16));
        }
  
        return hex.toString(); 
    }
    
    public static String sha256Hex(String str){
        String hex = null;
        byte[] data = str.getBytes();
        byte[] digest = null;
        MessageDigest md = null;
        try {
          md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
        // md is null only when SHA-256 is unavailable, and then the method returns null.
        if(md != null) {
          md.reset();
          md.update(data);
          digest = md.digest();
          StringBuffer hexString = new StringBuffer();
          for (int i = 0; i < digest.length; i++) {
            // Unlike bytesToHex, no zero padding: a byte 0x05 adds just "5", so results can be
            // shorter than 64 characters.
            hexString.append(Integer.toHexString(0xFF & digest[i]));
          }
          
          hex = hexString.toString();
          
        }
        
        return hex;

      }
    private static byte[] sha256(byte[] data){

        byte[] digest = null;
        MessageDigest md = null;
        try {
          md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
        if(md != null) {
          md.reset();
          md.update(data);
          digest = md.digest();
        }
        return digest;

      }
  }
