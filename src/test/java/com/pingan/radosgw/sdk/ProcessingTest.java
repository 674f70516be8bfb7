/*
 * Runs the SDK's compression, image, media and persistent-op calls against the shared ObsStandIn
 * server and checks what comes back. Each test gets a fresh RadosgwService and a new bucket from
 * StandInSupport, uploads a source object, then reads the results back through the same client.
 * The expected values follow from Extras, which compresses with java.util.zip, resizes with
 * javax.imageio and stores each media result as a copy of its source.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pingan.radosgw.sdk.common.CompressMode;
import com.pingan.radosgw.sdk.common.util.json.JSONObject;
import com.pingan.radosgw.sdk.service.Pfop;
import com.pingan.radosgw.sdk.service.RadosgwService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.S3Object;

// compression, images, media, persistent ops
public class ProcessingTest extends StandInSupport {

	@Test
	public void compressedUploadsComeBackUncompressedInEveryMode() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		byte[] data = new byte[20000];
		// Seed 1 makes the first 5000 bytes random but repeatable, and the 15000 'z' bytes after
		// them add a highly compressible run, so each round trip must handle both kinds of input.
		new Random(1).nextBytes(data);
		Arrays.fill(data, 5000, 20000, (byte) 'z');
		File file = tempFile(".dat", data);
		for (CompressMode mode : CompressMode.values()) {
			// Each mode gets its own key, c/ plus the mode's value, and that value is also the
			// assertion message, so a failure names the mode.
			s3.putAndCompressObject(bucket, "c/" + mode.value, file, new ObjectMetadata(), mode);
			assertArrayEquals(mode.value, data, read(s3.getAndUncompressObject(bucket, "c/" + mode.value).getObjectContent()));
		}
	}

	@Test
	public void imageViewCutAndInfo() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40 x 20 PNG; only its dimensions matter to the checks below.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		s3.putObject(bucket, "pic.png", tempFile(".png", png.toByteArray()));

		// The expected sizes match the arithmetic in Extras.imageView and Extras.cut. Fitting 40 x
		// 20 into 20 x 20 scales by min(20/40, 20/20) = 0.5, giving 20 x 10. Mode 1 scales by
		// max(10/40, 10/20) = 0.5 to 20 x 10 and crops the middle onto a 10 x 10 canvas. Cut keeps
		// min(8, 40) x min(6, 20) = 8 x 6.
		assertSize(s3.getImageView(bucket, "pic.png", "2", 20, 20, "jpg"), 20, 10);
		assertSize(s3.getImageView(bucket, "pic.png", "1", 10, 10, null), 10, 10);
		assertSize(s3.getCutImage(bucket, "pic.png", 8, 6), 8, 6);
		JSONObject info = new JSONObject(s3.getImageInfo(bucket, "pic.png"));
		assertEquals(40, info.getLong("width"));
		assertEquals(20, info.getLong("height"));

		// Extras.decode finds no image reader for these bytes and answers 400 InvalidImage.
		s3.putObject(bucket, "not-an-image.png", new ByteArrayInputStream("text".getBytes()));
		try {
			s3.getImageInfo(bucket, "not-an-image.png");
			fail();
		} catch (AmazonClientException e) {
			assertEquals(400, e.getStatusCode());
		}
	}

	private static void assertSize(S3Object image, int width, int height) throws Exception {
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(read(image.getObjectContent())));
		assertEquals(width, decoded.getWidth());
		assertEquals(height, decoded.getHeight());
	}

	@Test
	public void mediaTranscodeFrameInfoQueryAndDelete() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		s3.putObject(bucket, "clip.mp4", new ByteArrayInputStream("not really a video".getBytes()));

		S3Object converted = s3.transCodingMedia(bucket, "clip.mp4", "avthumb/mp3", null);
		String ck = converted.getKey();
		// The converted object is a copy of the source, so it reads back as the same text. Its
		// key, taken from the result, is the converted key that the query and delete calls below
		// use.
		assertEquals("not really a video", readString(converted.getObjectContent()));
		assertTrue(read(s3.getVedioFrame(bucket, "clip.mp4", "vframe/jpg/offset/1").getObjectContent()).length > 0);
		// 18 is the byte length of "not really a video".
		assertEquals(18, new JSONObject(s3.getMediaInfo(bucket, "clip.mp4")).getJSONObject("format").getLong("size"));

		JSONArray found = new JSONArray(s3.queryMediaByCKs(bucket, Arrays.asList(ck, "nothing")));
		assertEquals(ck, found.getJSONObject(0).getString("convertedKey"));
		assertTrue(found.getJSONObject(0).getBoolean("exists"));
		// The second entry, for the key "nothing", reports exists false rather than failing the
		// whole query.
		assertFalse(found.getJSONObject(1).getBoolean("exists"));
		s3.deleteMediaByCK(bucket, ck);
		try {
			// After the first delete the key is no longer among the bucket's converted keys, so
			// Extras.deleteByCK answers with status FAIL, and the client is expected to raise that
			// as an exception.
			s3.deleteMediaByCK(bucket, ck);
			fail();
		} catch (AmazonClientException expected) {
		}
	}

	@Test
	public void persistentOpsSaveTheirResults() throws Exception {
		RadosgwService s3 = service();
		String bucket = newBucket();
		s3.putObject(bucket, "src.mp4", new ByteArrayInputStream("movie".getBytes()));
		Pfop pfop = Pfop.create("media").setSrcBucket(bucket).setSrcKey("src.mp4").setForce(true)
				.setNotifyUrl("http://127.0.0.1/notify").addOp("avthumb/mp4", bucket, "out/a.mp4").addOp("vframe/jpg/offset/1", bucket, "out/f.jpg");
		// The returned persistent id is trimmed before use. Each op's saveas target receives a
		// copy of the "movie" source, and prefop reads back the stored job record, which lists the
		// target keys.
		String persistentId = s3.pfop(pfop).trim();
		assertEquals("movie", readString(s3.getObject(bucket, "out/a.mp4").getObjectContent()));
		assertEquals("movie", readString(s3.getObject(bucket, "out/f.jpg").getObjectContent()));
		String record = s3.prefop(bucket, persistentId);
		assertTrue(record, record.contains(persistentId) && record.contains("out/f.jpg"));
	}
}
