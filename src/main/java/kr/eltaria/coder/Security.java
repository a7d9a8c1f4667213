/*
 * Checks an RSA signature: verify decodes a Base64 X.509 public key, then verifySignature checks a
 * Base64 SHA1withRSA signature over the bytes of signedData. Empty input and verification errors
 * give false, while a key that cannot be decoded throws out of verify.
 */
package kr.eltaria.coder;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	private static final String TAG = "mmmyIABUtil/Security";

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	public static boolean verify(String base64PublicKey, String signedData,
			String signature) {
		// TextUtils.isEmpty is true for null and for "", so either fails before any decoding.
		if ((TextUtils.isEmpty(signedData))
				|| (TextUtils.isEmpty(base64PublicKey))
				|| (TextUtils.isEmpty(signature))) {
			return false;
		}

		PublicKey key = decodePublicKey(base64PublicKey);
		boolean vresult = verifySignature(key, signedData, signature);

		return vresult;
	}

	/**
	 * Bad Base64 or key bytes raise IllegalArgumentException and a missing RSA provider a
	 * RuntimeException; verify catches neither.
	 */
	private static PublicKey decodePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(
					decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static boolean verifySignature(PublicKey publicKey,
			String signedData, String signature) {
		byte[] signatureBytes;

		boolean vresult = false;
		try {
			Signature signatureAlgorithm = Signature
					.getInstance(SIGNATURE_ALGORITHM);
			signatureAlgorithm.initVerify(publicKey);
			// getBytes uses the platform default charset, so signedData must encode to exactly the
			// bytes that were signed.
			signatureAlgorithm.update(signedData.getBytes());

			signatureBytes = Base64.decode(signature);

			// Each caught failure, including a signature that is not valid Base64, leaves vresult
			// false.
			vresult = signatureAlgorithm.verify(signatureBytes);
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (SignatureException e) {
		} catch (Base64DecoderException e) {
		}

		return vresult;
	}
}
