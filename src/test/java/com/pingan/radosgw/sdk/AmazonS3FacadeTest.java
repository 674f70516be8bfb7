/*
 * Drives the AmazonS3 facade over one bucket. It covers the string, file and stream put overloads,
 * metadata and object reads, and presigned URLs that work, set a Content-Disposition or have
 * already expired. It then covers deletion, followed by the image and media calls. The URL checks
 * reuse the package-level HTTP helpers of ObjectsTest.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.common.util.json.JSONObject;
import com.pingan.radosgw.sdk.service.AmazonS3;
import com.pingan.radosgw.sdk.service.AmazonS3Factory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;

// the AmazonS3 facade
public class AmazonS3FacadeTest extends StandInSupport {

	@Test
	public void facadeHandsOnToTheService() throws Exception {
		AmazonS3 s3 = AmazonS3Factory.getFromConfigObject(config(endpoint, ACCESS_KEY, SECRET_KEY, false));
		String bucket = newBucket();
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.getUserMetadata().put("via", "facade");
		s3.putObject(bucket, "s.txt", "from a string", metadata);
		s3.putObject(bucket, "f.txt", tempFile(".txt", "from a file".getBytes()), new ObjectMetadata());
		s3.putObject(bucket, "i.txt", new ByteArrayInputStream("from a stream".getBytes()), new ObjectMetadata());

		assertEquals("facade", s3.getObjectMetadata(bucket, "s.txt").getUserMetadata().get("via"));
		assertEquals("from a file", readString(s3.getObject(bucket, "f.txt").getObjectContent()));

		// One hour ahead in milliseconds. The third URL below expired five seconds ago and must be
		// refused with 403.
		Date inOneHour = new Date(System.currentTimeMillis() + 3600 * 1000);
		assertEquals("from a string", ObjectsTest.get(s3.generatePresignedUrl(bucket, "s.txt", inOneHour)));
		assertEquals("inline", ObjectsTest.open(s3.generatePresignedUrl(bucket, "i.txt", "inline", inOneHour)).getHeaderField("Content-Disposition"));
		assertEquals(403, ObjectsTest.open(s3.generatePresignedUrl(bucket, "s.txt", new Date(System.currentTimeMillis() - 5000))).getResponseCode());

		s3.deleteObject(bucket, "i.txt");
		try {
			s3.getObjectMetadata(bucket, "i.txt");
			fail();
		} catch (AmazonClientException e) {
			assertEquals(404, e.getStatusCode());
		}

		// A blank 30 by 30 PNG made in memory gives known dimensions. Info reports width 30, the
		// view asked for at 15 by 15 is 15 wide, and the 5 by 5 cut is 5 high.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		s3.putObject(bucket, "p.png", new ByteArrayInputStream(png.toByteArray()), new ObjectMetadata());
		assertEquals(30, new JSONObject(s3.getImageInfo(bucket, "p.png")).getLong("width"));
		assertTrue(ImageIO.read(s3.getImageView(bucket, "p.png", "2", 15, 15, "png").getObjectContent()).getWidth() == 15);
		assertTrue(ImageIO.read(s3.getCutImage(bucket, "p.png", 5, 5).getObjectContent()).getHeight() == 5);

		// The media calls run on the text object f.txt. The key of the transcoding result is the
		// ck used to query and then delete it. The asserts check only what the endpoint returns,
		// such as the frame request giving back the file's own bytes.
		String ck = s3.transCodingMedia(bucket, "f.txt", "avthumb/mp4", null).getKey();
		assertTrue(s3.queryMediaByCKs(bucket, Collections.singletonList(ck)).contains("true"));
		s3.deleteMediaByCK(bucket, ck);
		assertTrue(s3.getMediaInfo(bucket, "f.txt").contains("format"));
		assertEquals("from a file", readString(s3.getVedioFrame(bucket, "f.txt", "vframe/jpg/offset/0").getObjectContent()));
	}
}
