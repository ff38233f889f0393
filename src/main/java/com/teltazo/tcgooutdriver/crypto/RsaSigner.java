/*
 * Signs text with SHA1withRSA using a Base64 PKCS#8 RSA private key loaded through the provider
 * registered as "BC", and returns the signature as Base64.
 */
package com.teltazo.tcgooutdriver.crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64Codec.decode(privateKey));
			KeyFactory keyf = KeyFactory.getInstance("RSA", "BC");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			Signature signet = Signature.getInstance("SHA1WithRSA");
			signet.initSign(priKey);
			signet.update(content.getBytes("UTF-8"));
			byte[] signed = signet.sign();

			return Base64Codec.encode(signed);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
