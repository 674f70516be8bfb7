/*
 * Derives a symmetric key from a passphrase and builds a javax.crypto Cipher from it, with the
 * algorithm, transformation and key size read from the shared CipherMetadata. The key is
 * repeatable only because SHA1PRNG seeded before its first use produces the same stream for the
 * same seed, so one passphrase gives one key for both encrypting and decrypting.
 */
package com.pingan.radosgw.sdk.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import bralalix.com.amazonaws.AmazonClientException;

/**
 * AES加密
 *
 */
public class CustomCipher {

	/**
	 * 加密解密元数据
	 */
	private CipherMetadata cipherMetadata = new CipherMetadata();

	/**
	 * Getter CipherMetadata
	 * @return 加密数据
	 */
	public CipherMetadata getCipherMetadata() {
		return cipherMetadata;
	}
	
	/**
	 * Setter cipherMetadata
	 * @param cipherMetadata 加密数据 
	 */
	public void setCipherMetadata(CipherMetadata cipherMetadata) {
		this.cipherMetadata = cipherMetadata;
	}
	
	/**
	 * 初始化AES Cipher
	 * @param keySource 密钥
	 * @param readOrWrite Cipher模式（加密或解密）
	 * @return AES Cipher
	 * @throws AmazonClientException 
	 */
	public Cipher initAESCipher(String keySource,int readOrWrite) throws AmazonClientException {
		byte[] keyByte = getSecretKey(keySource);
		byte[] keyByte1 = getSecretKey(keySource);
		byte[] keyByte2 = getSecretKey(keySource);
		// The key is derived three times and must match each time; if the seeded generator gave
		// differing output, encryption is refused rather than using a key that could not be
		// derived again.
		if(!new String(keyByte).equals(new String(keyByte1)) || 
				!new String(keyByte).equals(new String(keyByte2))){
			throw new AmazonClientException("Encryption error !");
		}
		try {
			SecretKey skey = new SecretKeySpec(keyByte, getCipherMetadata().getAlgorithm());
			Cipher cipher = Cipher.getInstance(getCipherMetadata().getModel());
			// readOrWrite is a Cipher mode constant such as Cipher.ENCRYPT_MODE or
			// Cipher.DECRYPT_MODE.
			cipher.init(readOrWrite, skey);
			return cipher;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AmazonClientException("Encryption error !", e);
		}
	}


	/**
	 * 返回密钥
	 * @param keySource 密钥
	 * @return 密钥
	 * @throws AmazonClientException 
	 */
	public byte[] getSecretKey(String keySource) throws AmazonClientException {
		try {
			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
			secureRandom.setSeed(keySource.getBytes());
			KeyGenerator kg = KeyGenerator.getInstance(getCipherMetadata().getAlgorithm());
			kg.init(getCipherMetadata().getKeySize(),secureRandom);
			SecretKey secretKey = kg.generateKey();
			return secretKey.getEncoded();
		} catch (Exception e) {
			throw new AmazonClientException("init Cipher error!", e);
		}

	}

}
