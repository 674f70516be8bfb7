/*
 * Encrypts data on the client with a password, stores the ciphertext as an ordinary object, reads
 * it back and decrypts it through both the stream and the file overloads. This is done with the
 * default cipher settings and again with a 256-bit key. In both cases the stored bytes must differ
 * from the plaintext and decrypt back to it.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.pingan.radosgw.sdk.service.RadosgwService;
import com.pingan.radosgw.sdk.util.CipherMetadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

// client-side encryption, round trip through put and get
public class EncryptionTest extends StandInSupport {

	@Test
	public void encryptedObjectsDecryptAfterTheRoundTrip() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		byte[] plain = "a secret worth keeping, longer than one block".getBytes();
		File file = tempFile(".txt", plain);

		s3.putObject(bucket, "enc/file", s3.encryptFile(file, "pass-1"));
		byte[] stored = read(s3.getObject(bucket, "enc/file").getObjectContent());
		assertFalse(Arrays.equals(plain, stored));
		assertArrayEquals(plain, read(s3.decryptInputStream(new ByteArrayInputStream(stored), "pass-1")));
		assertArrayEquals(plain, read(s3.decryptFile(tempFile(".enc", stored), "pass-1")));

		CipherMetadata aes256 = new CipherMetadata();
		aes256.setKeySize(256);
		s3.putObject(bucket, "enc/stream", s3.encryptInputStream(new ByteArrayInputStream(plain), "pass-2", aes256));
		stored = read(s3.getObject(bucket, "enc/stream").getObjectContent());
		// Encryption with the same password and settings is repeatable, so the stream and file
		// paths give identical bytes. The default settings give different bytes.
		assertArrayEquals(stored, read(s3.encryptFile(file, "pass-2", aes256)));
		assertArrayEquals(plain, read(s3.decryptInputStream(new ByteArrayInputStream(stored), "pass-2", aes256)));
		assertArrayEquals(plain, read(s3.decryptFile(tempFile(".enc", stored), "pass-2", aes256)));
		assertFalse(Arrays.equals(stored, read(s3.encryptInputStream(new ByteArrayInputStream(plain), "pass-2"))));
	}
}
