/*
 * Static helpers for the SDK: hex encoding, quote stripping, MD5 digests of files or streams,
 * object-key validation and ISO date parsing, with failures surfacing as AmazonClientException at
 * its default status.
 */
package com.pingan.radosgw.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

import bralalix.com.amazonaws.AmazonClientException;

/**
 * 常用的工具方法
 * 
 */
public class CommonUtil {

	/**
	 * Chunk size per read while digesting; it changes how much is read per call, not the resulting
	 * digest.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * OBS文件夹的合法名称的正则表达式
	 */
	final private static String dirRex = "^([A-Za-z0-9\\u4e00-\\u9fa5a]+[\\.A-Za-z0-9\\u4e00-\\u9fa5a_-]*\\/?)+$"; 

	/**
	 * Turn bytes into hex
	 */
	public static String toHexString(byte[] byteArray) {
		char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		int len = byteArray.length;
		char[] hexChars = new char[len * 2];
		int index = 0;
		for (int i = 0; i < len; i++) {
			byte b = byteArray[i];
			// The byte is sign-extended to int, so the mask after the unsigned shift keeps only
			// the high nibble; for example 0xAB (-85) yields 'a' then 'b'.
			hexChars[index++] = hexDigits[b >>> 4 & 0xf];
			hexChars[index++] = hexDigits[b & 0xf];
		}

		return new String(hexChars);
	}

	/**
	 * 去掉字符串左右的引号
	 * 
	 * @param str
	 *            需要处理的字符串
	 * @return 处理后的字符串
	 */
	public static String removeFrontBackQuotes(String str) {
		if (str == null) {
			return str;
		}
		// Quotes are removed only in pairs: a value wrapped in double quotes loses both, one with
		// just a leading quote is returned as is, and a lone pair of quotes becomes the empty
		// string.
		if (str.length() > 1 && str.indexOf("\"") == 0) {
			if (str.lastIndexOf("\"") == (str.length() - 1)) {
				str = str.substring(1, str.length());
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}
	/**
	 * 获取文件的MD5值比较内存消耗大的话，文件也很大
	 * 
	 * @param file
	 *            需要计算的文件
	 * @param bufSize
	 *            未使用
	 */
	public static String getFileMD5(File file , int bufSize) throws AmazonClientException {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new AmazonClientException("File not found!", e);
		}
		// The stream opened here is closed by getFileMD5Bytes, on success and on failure alike.
		return getFileMD5(inputStream);
	}

	public static String getFileMD5(InputStream inputStream) throws AmazonClientException {
		return toHexString(getFileMD5Bytes(inputStream));
	}
	
	public static byte[] getFileMD5Bytes(InputStream inputStream) throws AmazonClientException {
		byte[] byteArray = new byte[BUFFER_SIZE];
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// 计算md5sum
			DigestInputStream digestInputStream = new DigestInputStream(
					inputStream, messageDigest);
			while (digestInputStream.read(byteArray) > -1);
			// Reading the stream to its end fed every byte through the digest, which yields 16
			// bytes; the finally block closes the caller's stream, so it cannot be reused
			// afterwards.
			messageDigest = digestInputStream.getMessageDigest();
			return messageDigest.digest();
		} catch (Exception e) {
			throw new AmazonClientException("Get File MD5 Error !", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Manual demo printing the URL encoding and the UTF-8 hex of one character.
	 */
	public static void main(String... args) throws UnsupportedEncodingException {
		String foo = "汉";
		byte bar[] =foo.getBytes("UTF-8");  
		System.out.println(URLEncoder.encode(foo,"UTF-8")); 
		System.out.println(Hex.encodeHex(bar));
	}

	/**
	 * 校验key的合法性
	 */
	public static void validateKey(String key) throws AmazonClientException {
		// Rules are checked in order: non-empty, no surrounding whitespace, no leading or trailing
		// slash, no double slash, at most 1023 characters, every directory segment matching
		// dirRex, no CR or LF in the final name, directory part at most 512 characters.
		if (null != key && key.length() > 0) {
			if (key.trim().length() != key.length()) { // blank
				throw new AmazonClientException("invalid blank character in key");
			}
			if (key.startsWith("/") || key.endsWith("/")) {
				throw new AmazonClientException("invalid character in key");
			}
			if (key.contains("//")) {
				throw new AmazonClientException("invalid character in key");
			}
			if (key.length() > 1023) { // key total length
				throw new AmazonClientException("invalid length of key");
			}
			String[] paths = key.split("/");
			if (paths.length > 1) {
				for (int i = 0; i < paths.length - 1; i++) {
					if (paths[i].length() != paths[i].trim().length()
							|| !paths[i].matches(dirRex)) {
						throw new AmazonClientException(
								"invalid directory in key");
					}
				}

			}
			String objectKey = paths[paths.length - 1];
			if (objectKey.startsWith("/") || objectKey.endsWith("/")
					|| objectKey.contains("\r") || objectKey.contains("\n")) {
				throw new AmazonClientException("invalid character in key");
			}
			if (key.length() - objectKey.length() - 1 > 512) { // dir total
																// length
				throw new AmazonClientException(
						"invalid length of directory in key");
			}
		} else {
			throw new AmazonClientException( "empty key");
			
		}

	}

	/**
	 * 解析iso日期
	 * @param dateStr
	 * @return Date
	 */
	public static Date parseIsoDateTime(final String dateStr)  {
		// Accepts the XML Schema dateTime form; a string that does not conform makes
		// DatatypeConverter throw IllegalArgumentException.
		return DatatypeConverter.parseDateTime(dateStr).getTime();
	}
}
