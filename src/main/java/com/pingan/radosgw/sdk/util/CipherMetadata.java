/*
 * Holds mutable cipher settings whose defaults are algorithm AES, transformation
 * AES/ECB/PKCS5Padding and key size 128; the setters replace each value without checking that the
 * three still agree.
 */
package com.pingan.radosgw.sdk.util;

/**
 * 加密解密元数据
 */
public class CipherMetadata {
	private String algorithm = "AES";
	private String model = "AES/ECB/PKCS5Padding";
	private int keySize = 128;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}
}
