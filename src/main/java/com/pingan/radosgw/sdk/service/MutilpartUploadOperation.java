/*
 * Uploads a local file to a bucket in parts through the gateway client, and resumes from a
 * serialized checkpoint when it still matches the file. upload loads or rebuilds an
 * UploadCheckPoint holding the part list from splitFile and the upload id from initiateMultipart.
 * It then sends each unfinished part, stores the checkpoint after every part, and finally sends
 * the completion request with every part's number and ETag. CustomFileInputStream exposes one
 * part's byte range of a shared RandomAccessFile, so a part can be read again for MD5 and for
 * retries; the static initiate, single-part, complete and abort helpers can also be called on
 * their own.
 */
package com.pingan.radosgw.sdk.service;

import com.pingan.radosgw.sdk.common.RGWClient;
import com.pingan.radosgw.sdk.common.http.HttpMethod;
import com.pingan.radosgw.sdk.common.util.MimeTypes;
import com.pingan.radosgw.sdk.service.request.AbortMutilpartUploadRequest;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadFileRequest;
import com.pingan.radosgw.sdk.service.request.MutilpartUploadNotifier;
import com.pingan.radosgw.sdk.service.request.ServiceRequest;
import com.pingan.radosgw.sdk.service.response.AbortMultiUploadResponseHandler;
import com.pingan.radosgw.sdk.service.response.CommonXmlParseResult;
import com.pingan.radosgw.sdk.service.response.CommonXmlResponseHandler;
import com.pingan.radosgw.sdk.service.response.PutObjectMultiPartResponseHandler;
import com.pingan.radosgw.sdk.util.CommonUtil;
import com.pingan.radosgw.sdk.util.SdkHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;

import bralalix.com.amazonaws.AmazonClientException;
import bralalix.com.amazonaws.services.s3.model.ObjectMetadata;
import bralalix.com.amazonaws.services.s3.model.UploadPartRequest;
import bralalix.com.amazonaws.services.s3.model.UploadPartResult;

public class MutilpartUploadOperation {

    
    /**
     * Lower bound applied to the requested part size in splitFile: 5 × 1024 × 1024 = 5,242,880
     * bytes.
     */
    private static final long MIN_SIZE_PER_PART = 5 * 1024 * 1024L;// 5M
    /**
     * 2048 × 1024 fits in an int, and the final × 1024L is done in long, so the 2,147,483,648-byte
     * bound does not overflow.
     */
    private static final long MAX_SIZE_PER_PART = 2048 * 1024 * 1024L;// 2G 
    /**
     * Part-count cap; with 2 GiB parts, splitFile rejects files larger than 10000 × 2 GiB.
     */
    private static final int MAX_PARTS = 10000;
    
    /**
     * Supplies a Content-Type from the upload file's name when the request metadata has none.
     */
    private MimeTypes mimeTypes;
    private RGWClient rgw;

    public MutilpartUploadOperation(RGWClient rgw) throws AmazonClientException {
        this.rgw = rgw;
        mimeTypes = new MimeTypes();
    }

    public static void assertParameterNotNull(Object param, String paramName) {
        if (param == null) {
            throw new NullPointerException(paramName + " is null.");
        }
    }

    /**
     * Resume state saved with Java serialization; md5 holds hashCode() as of the last store, so
     * isValid can reject a loaded checkpoint whose fields no longer hash to the saved value.
     */
    static class UploadCheckPoint implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Set by prepareMutilpartUpload; a loaded checkpoint without this exact value fails
         * isValid.
         */
        private static final String MAGIC = "f69f21c15c897d3a21121b44956aa517";

        // 内部属性
        public int md5;
        public String magic;
        public String uploadFile;
        public FileInfo uploadFileInfo;

        public String key;
        public String uploadId;
        /**
         * Kept in part-number order, because splitFile appends parts with numbers 1, 2, 3 and so
         * on.
         */
        public List<UploadPart> uploadParts;

        /**
         * Copies the deserialized fields into this instance instead of returning a new object, so
         * the caller's reference sees them; a missing or unreadable file throws, and upload
         * catches that.
         */
        public synchronized void load(String cpFile) throws IOException,
                ClassNotFoundException {
            FileInputStream fileIn = new FileInputStream(cpFile);
            try {
                ObjectInputStream in = new ObjectInputStream(fileIn);
                UploadCheckPoint ucp = (UploadCheckPoint) in.readObject();
                assign(ucp);
                in.close();
            } finally {
                fileIn.close();
            }
        }

        /**
         * 将断点信息序列化到文件中
         */
        public synchronized void store(String cpFile) throws IOException {
            // hashCode covers every field except md5, so the stored value can be recomputed after
            // load and compared in isValid.
            md5 = hashCode();
            FileOutputStream fileOut = new FileOutputStream(cpFile);
            try {
                ObjectOutputStream outStream = new ObjectOutputStream(fileOut);
                outStream.writeObject(this);
                outStream.close();
            } finally {
                fileOut.close();
            }
        }

        /**
         * 判断断点文件是否有效，如果该断点对应的Object已经上传过或者上传文件发生过变化，则认为该断点无效
         */
        public synchronized boolean isValid(String uploadFile) {
            // Checks run in order: marker, self-hash, file existence, then path, length and
            // modification time of the file on disk.
            if (magic == null || !magic.equals(MAGIC)
                    || md5 != hashCode()) {
                return false;
            }

            File upload = new File(uploadFile);
            if (!upload.exists()) {
                return false;
            }
            // The path must match as the same string, so a different spelling of the same file
            // counts as a change and forces a new upload.
            if (!this.uploadFile.equals(uploadFile)
                    || uploadFileInfo.size != upload.length()
                    || uploadFileInfo.lastModified != upload.lastModified()) {
                return false;
            }

            return true;
        }

        /**
         * The part list's hash folds in each UploadPart.hashCode, which includes isCompleted, so
         * marking a part done changes this value; store therefore recomputes md5 on every call.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((magic == null) ? 0 : magic.hashCode());
            result = prime * result
                    + ((uploadFile == null) ? 0 : uploadFile.hashCode());
            result = prime
                    * result
                    + ((uploadFileInfo == null) ? 0 : uploadFileInfo.hashCode());
            result = prime * result
                    + ((uploadId == null) ? 0 : uploadId.hashCode());
            result = prime
                    * result
                    + ((uploadParts == null) ? 0 : uploadParts.hashCode());
            return result;
        }

        /**
         * Shallow copy: the loaded FileInfo and parts list are taken over as they are.
         */
        private void assign(UploadCheckPoint ucp) {
            this.md5 = ucp.md5;
            this.magic = ucp.magic;
            this.uploadFile = ucp.uploadFile;
            this.uploadFileInfo = ucp.uploadFileInfo;
            this.key = ucp.key;
            this.uploadId = ucp.uploadId;
            this.uploadParts = ucp.uploadParts;
        }
    }

    /**
     * One byte range of the file; number is 1-based and isCompleted becomes true only after the
     * server returned an ETag for it.
     */
    static class UploadPart implements Serializable {
        private static final long serialVersionUID = 1L;

        public int number;
        public long offset;
        public long size;
        public String eTag;
        public boolean isCompleted;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (isCompleted ? 1231 : 1237);
            result = prime * result + number;
            // Folds the 64-bit offset into an int by XOR of its high and low halves, the same way
            // Long.hashCode does.
            result = prime * result + (int) (offset ^ (offset >>> 32));
            result = prime * result + (int) (size ^ (size >>> 32));
            return result;
        }

    }

    /**
     * Snapshot of the file's length and modification time, compared against the disk in isValid to
     * detect edits.
     */
    static class FileInfo implements Serializable {
        private static final long serialVersionUID = -1223810339796425415L;
        public long size;
        public long lastModified;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + (int) (lastModified ^ (lastModified >>> 32));
            result = prime * result + (int) (size ^ (size >>> 32));
            return result;
        }

        /**
         * File.length and File.lastModified return 0 for a missing file, so no exception is thrown
         * here.
         */
        public static FileInfo getFileInfo(String uploadFile) {
            FileInfo fileStat = new FileInfo();
            File file = new File(uploadFile);
            fileStat.size = file.length();
            fileStat.lastModified = file.lastModified();
            return fileStat;
        }
    }

    /**
     * Reads at most length bytes starting at offset from a RandomAccessFile that all parts share.
     * Because the file pointer is shared, only one such stream can be read at a time.
     */
    static class CustomFileInputStream extends InputStream {
        private RandomAccessFile randomAccessFile;
        private long offset;
        private long length;
        private long readBytes;

        public CustomFileInputStream(RandomAccessFile randomAccessFile,
                long offset, long length) throws IOException {
            this.randomAccessFile = randomAccessFile;
            this.offset = offset;
            this.length = length;
            // Positions the shared file at the part start at construction time, so creating the
            // stream moves any other reader.
            this.randomAccessFile.seek(offset);
            this.readBytes = 0;
        }

        @Override
        public int read() throws IOException {
            if (this.readBytes >= this.length) {
                return -1;
            }
            this.readBytes++;
            return this.randomAccessFile.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Clamps the read to the bytes left in the part; for example, length 10, readBytes 8
            // and len 4 give a 2-byte read.
            long remains = this.length - this.readBytes;
            if (remains <= 0) {
                return -1;
            }
            if (remains < len) {
                len = (int) remains;
            }
            this.readBytes += len;

            return this.randomAccessFile.read(b, off, len);
        }

        @Override
        public synchronized void reset() throws IOException {
            // Ignores marks and always returns to the part's first byte, which lets the MD5 pass
            // and each retry start over.
            this.randomAccessFile.seek(this.offset);
            this.readBytes = 0;
        }
    }
    
    /**
     * 断点上传
     * @param uploadFileRequest
     * @throws Exception 
     */
    public void upload(MutilpartUploadFileRequest uploadFileRequest) throws Exception {
        // 参数检查
        assertParameterNotNull(uploadFileRequest.getBucket(), "bucket");
        assertParameterNotNull(uploadFileRequest.getKey(), "key");
        assertParameterNotNull(uploadFileRequest.getUploadFile(), "upload file");
        // Default checkpoint path is the upload path plus ".ucp", e.g. "/data/a.bin" becomes
        // "/data/a.bin.ucp".
        if (uploadFileRequest.getCheckpointFile() == null) {
            uploadFileRequest.setCheckpointFile(uploadFileRequest.getUploadFile() + ".ucp");
        }

        // Starts empty; if loading fails or is disabled, key and uploadId stay null.
        UploadCheckPoint uploadCheckPoint = new UploadCheckPoint();
        if (uploadFileRequest.isEnableCheckpoint()) {
            try {
                uploadCheckPoint.load(uploadFileRequest.getCheckpointFile());
            } catch (Exception ex) {
                // An unreadable checkpoint is deleted; the empty checkpoint then fails the key
                // check below, so a new upload is started.
                removeFile(uploadFileRequest.getCheckpointFile());
            }
        }

        // 准备断点数据和上传ID
        if (!uploadFileRequest.isEnableCheckpoint()) {
            // With checkpoints disabled, a new server upload is always started, yet the state is
            // still written to the checkpoint path.
            prepareMutilpartUpload(uploadCheckPoint, uploadFileRequest);
            uploadCheckPoint.store(uploadFileRequest.getCheckpointFile());
        } else if (!uploadFileRequest.getKey().equals(uploadCheckPoint.key)
                || !uploadCheckPoint.isValid(uploadFileRequest.getUploadFile())) {
        	
            // Stale checkpoint: delete it, try to abort the old server upload under the old key,
            // then start over; an abort failure is only printed.
            removeFile(uploadFileRequest.getCheckpointFile());
            if (uploadCheckPoint.uploadId != null) {
                AbortMutilpartUploadRequest abortRequest = new AbortMutilpartUploadRequest(uploadFileRequest.getBucket(), uploadCheckPoint.key, uploadCheckPoint.uploadId);
                try {
                    abortUpload(rgw, abortRequest);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            prepareMutilpartUpload(uploadCheckPoint, uploadFileRequest);
            uploadCheckPoint.store(uploadFileRequest.getCheckpointFile());
        }

        // Parts are sent before the completion request because completion lists every part's ETag.
        notifyUpload(MutilpartUploadNotifier.STAGE.inited, uploadCheckPoint, uploadFileRequest);
        uploadMutilparts(uploadCheckPoint, uploadFileRequest);
        completeMultipart(uploadCheckPoint, uploadFileRequest);
    }

    
    /**
     * 中断上传
     * @param rgw
     * @param abortRequest
     * @throws AmazonClientException
     */
    public static void abortUpload(RGWClient rgw, AbortMutilpartUploadRequest abortRequest) throws AmazonClientException {
        // 参数检查
        assertParameterNotNull(abortRequest.getBucket(), "bucket");
        assertParameterNotNull(abortRequest.getKey(), "key");
        assertParameterNotNull(abortRequest.getUploadId(), "uploadId");

        // DELETE on "/<key>?uploadId=<id>", with both values URL-encoded.
        ServiceRequest request = new ServiceRequest(HttpMethod.DELETE.name(), 
        		abortRequest.getBucket(), String.format("/%s?uploadId=%s", SdkHttpUtils.urlEncode(abortRequest.getKey(), false), SdkHttpUtils.urlEncode(abortRequest.getUploadId(), false)), abortRequest.getHeaders());
        rgw.execRequest(request, new AbortMultiUploadResponseHandler());
    }

    /**
     * Counts completed parts for the notifier; it is called only after uploadParts was filled by
     * prepareMutilpartUpload or by load.
     */
    private void notifyUpload(MutilpartUploadNotifier.STAGE stage, UploadCheckPoint uploadCheckPoint,MutilpartUploadFileRequest uploadFileRequest) {
        if (uploadFileRequest.getUploadNotifier() == null) {
            return;
        }

        int fininshParts = 0;
        for (UploadPart part : uploadCheckPoint.uploadParts) {
            if (part.isCompleted) {
                fininshParts++;
            }
        }

        uploadFileRequest.getUploadNotifier().notifyUpload(uploadCheckPoint.uploadId, stage,
        												   uploadCheckPoint.uploadParts.size(), fininshParts);
    }
    
    /**
     * The checkpoint file is removed only after the server call returns, because an exception from
     * the request skips removeFile.
     */
    private void completeMultipart(UploadCheckPoint uploadCheckPoint, MutilpartUploadFileRequest uploadFileRequest) throws AmazonClientException{
        List<UploadPartResult> uploadPartResults = new ArrayList<UploadPartResult>();
        for(UploadPart part : uploadCheckPoint.uploadParts){
        	UploadPartResult ur = new UploadPartResult();
        	ur.setPartNumber(part.number);
        	ur.seteTag(part.eTag);
        	uploadPartResults.add(ur);
        }
        completeMultipart(rgw, uploadCheckPoint.uploadId, uploadPartResults, uploadFileRequest);
        removeFile(uploadFileRequest.getCheckpointFile());

        notifyUpload(MutilpartUploadNotifier.STAGE.completed, uploadCheckPoint, uploadFileRequest);
    }
    
    /**
     * Builds a body such as
     * <CompleteMultipartUpload><Part><PartNumber>1</PartNumber><ETag>abc</ETag></Part></CompleteMultipartUpload>
     * in list order; the key comes from uploadFileRequest, not from a parameter.
     */
    public static void completeMultipart(RGWClient rgw, String uploadId, List<UploadPartResult> uploadPartResults, MutilpartUploadFileRequest uploadFileRequest) throws AmazonClientException{
        StringBuilder sb = new StringBuilder();
        sb.append("<CompleteMultipartUpload>");
        for(UploadPartResult part : uploadPartResults){
        	sb.append("<Part>");
        	sb.append("<PartNumber>"+part.getPartNumber()+"</PartNumber>");
        	sb.append("<ETag>"+part.geteTag()+"</ETag>");
        	sb.append("</Part>");
        }
        sb.append("</CompleteMultipartUpload>");

    	// getBytes() without a charset uses the platform default encoding, and Content-Length is
    	// taken from this byte count.
    	byte[] xmlBytes = sb.toString().getBytes();
        ByteArrayInputStream bis = new ByteArrayInputStream(xmlBytes);

        Map<String, String> headers = new HashMap<String, String>(); 
        headers.put("Content-Length", "" + xmlBytes.length);
        headers.put("Content-Type", "application/octet-stream");
        
        ServiceRequest request = new ServiceRequest(HttpMethod.POST.name(), uploadFileRequest.getBucket(), 
        		String.format("/%s?uploadId=%s", SdkHttpUtils.urlEncode(uploadFileRequest.getKey(), false), SdkHttpUtils.urlEncode(uploadId, false)), 
        		headers);
        request.setInputStream(bis);
        // The handler accepts either root element; a reply whose root is not
        // CompleteMultipartUploadResult becomes an AmazonClientException with code 500 and the
        // parsed Message text.
        CommonXmlParseResult result = rgw.execRequest(request, 
        				  new CommonXmlResponseHandler(Arrays.asList("CompleteMultipartUploadResult", "Error"),  
        						  					   Arrays.asList("Location", "Bucket", "Key", "Etag", "Message")));
        if(!"CompleteMultipartUploadResult".equals(result.getRootElementName())){
        	throw new AmazonClientException(500, result.getElements().get("Message"));
        }
    }

    /**
     * Sends parts one after another over a single read-only handle, which is closed even when a
     * part finally fails.
     */
    private void uploadMutilparts(UploadCheckPoint uploadCheckPoint, MutilpartUploadFileRequest uploadFileRequest) throws Exception {
        RandomAccessFile uploadFile = new RandomAccessFile(new File(uploadFileRequest.getUploadFile()), "r");
        try {
            for (UploadPart part : uploadCheckPoint.uploadParts) {
                if (part.isCompleted) {
                    continue;
                }

                uploadMutilpart(uploadFileRequest.getBucket(), uploadFileRequest.getKey(),
                        uploadCheckPoint.uploadId, part,
                        uploadFileRequest.getRetryTimes(), uploadFile, uploadFileRequest.isEnableMD5());
                // Storing after every part means a rerun skips all parts already recorded as
                // completed.
                uploadCheckPoint.store(uploadFileRequest.getCheckpointFile());

                notifyUpload(MutilpartUploadNotifier.STAGE.partUploaded, uploadCheckPoint, uploadFileRequest);
            }
        } finally {
            uploadFile.close();
        }
    }

    /**
     * Tries each part up to retryTimes + 1 times and rethrows the last failure if every attempt
     * fails.
     */
    private void uploadMutilpart(String bucket, String key, String uploadId, UploadPart part,
            int retryTimes, RandomAccessFile uploadFile, boolean enableMD5) throws Exception {
        int retried = 0;
        Exception lastException = null;
        CustomFileInputStream partStream = new CustomFileInputStream(uploadFile, part.offset, part.size);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.addMetaData("Content-Length", "" + part.size);
        if(enableMD5){
        	// Computing the MD5 reads the whole part, so the stream is reset to the part offset
        	// before it is sent.
        	String md5 = Base64.encodeBase64String(CommonUtil.getFileMD5Bytes(partStream));
        	metadata.addMetaData("Content-MD5", md5);
        	partStream.reset();
        }
        // retried is checked before it is incremented, so retryTimes 2 allows attempts with
        // retried 0, 1 and 2, three in total; a success stops the loop early.
        while (retried++ < retryTimes + 1 && !part.isCompleted) {
            try {
                String eTag = uploadObjectPart(rgw, bucket, key, uploadId, partStream, part.size, part.number, metadata);
                part.eTag = eTag;
                part.isCompleted = true;
            } catch (Exception ex) {
            	// Rewinds so the next attempt sends the part from its first byte.
            	partStream.reset();
            	ex.printStackTrace();
            	lastException = ex;
            }
            // CustomFileInputStream does not override close, so this is the no-op
            // InputStream.close and the shared RandomAccessFile stays open for later parts.
            partStream.close();
        }

        if (!part.isCompleted) {
            throw lastException;
        }
    }
    
    /**
     * The part split runs before initiateMultipart, so a file that is too large throws before any
     * request reaches the server.
     */
    private void prepareMutilpartUpload(UploadCheckPoint uploadCheckPoint, MutilpartUploadFileRequest uploadFileRequest) throws AmazonClientException {
        uploadCheckPoint.magic = UploadCheckPoint.MAGIC;
        uploadCheckPoint.uploadFile = uploadFileRequest.getUploadFile();
        uploadCheckPoint.key = uploadFileRequest.getKey();
        uploadCheckPoint.uploadFileInfo = FileInfo.getFileInfo(uploadCheckPoint.uploadFile);
        uploadCheckPoint.uploadParts = splitFile(uploadCheckPoint.uploadFileInfo.size, uploadFileRequest.getPartSize());
        if (uploadFileRequest.getObjectMetadata() == null) {
            uploadFileRequest.setObjectMetadata(new ObjectMetadata());
        }
        if (uploadFileRequest.getObjectMetadata().getContentType() == null) {
            // Content-Type is set only when missing, and it is chosen from the file name, not from
            // the file contents.
            uploadFileRequest.getObjectMetadata().setContentType(mimeTypes.get(new File(uploadCheckPoint.uploadFile).getName()));
        }
        uploadCheckPoint.uploadId = initiateMultipart(rgw, uploadFileRequest);
    }
    
    /**
     * POST on "/<key>?uploads" with the object metadata as headers; returns whatever the handler
     * parsed as the UploadId element.
     */
    public static String initiateMultipart(RGWClient rgw, MutilpartUploadFileRequest uploadFileRequest) throws AmazonClientException {
        Map<String, String> headers = makeHeaders(uploadFileRequest.getObjectMetadata());
        
        ServiceRequest request = new ServiceRequest(HttpMethod.POST.name(), uploadFileRequest.getBucket(), 
        			String.format("/%s?uploads", SdkHttpUtils.urlEncode(uploadFileRequest.getKey(), false)), headers);
        CommonXmlParseResult result = rgw.execRequest(request, 
        				new CommonXmlResponseHandler(Arrays.asList("InitiateMultipartUploadResult"), 
        											 Arrays.asList("Bucket", "Key", "UploadId")));
        return result.getElements().get("UploadId");
    }
    
    /**
     * PUT on "/<key>?partNumber=<n>&uploadId=<id>"; Content-Length is forced to partLength after
     * the metadata headers are copied.
     */
    private static String uploadObjectPart(RGWClient rgw, String bucket, String key, String uploadId, InputStream inputStream, long partLength, int partNumber, ObjectMetadata metadata) throws AmazonClientException {
    	
        Map<String, String> headers = makeHeaders(metadata);
		ServiceRequest request = new ServiceRequest(
				HttpMethod.PUT.name(), bucket, String.format("/%s?partNumber=%s&uploadId=%s",SdkHttpUtils.urlEncode(key, false), partNumber,SdkHttpUtils.urlEncode(uploadId, false)), headers);
		request.setInputStream(inputStream);
		request.getHeaders().put("Content-Length", "" + partLength);
		Map<String, String> result = rgw.execRequest(request,new PutObjectMultiPartResponseHandler());
		// The ETag header is looked up as "ETag" first and then as "Etag" when the first is
		// missing or empty.
		String etag = result.get("ETag");
		if (etag == null || etag.length() <= 0) {
			etag = result.get("Etag");
		}
		return trimETag(etag);
    }
    
    /**
     * Standalone single-part upload: it validates the request, forwards an optional Content-MD5
     * digest, and wraps the returned ETag with the part number.
     */
    public static UploadPartResult uploadObjectPart(RGWClient rgw, UploadPartRequest uploadPartRequest)throws AmazonClientException {
    	
		// 参数检查
		assertParameterNotNull(uploadPartRequest.getBucketName(), "bucket");
		assertParameterNotNull(uploadPartRequest.getKey(), "key");
		assertParameterNotNull(uploadPartRequest.getUploadId(), "uploadid");
		assertParameterNotNull(uploadPartRequest.getInputStream(), "inputStream");
		assertParameterNotNull(uploadPartRequest.getPartSize(), "partsize");
		assertParameterNotNull(uploadPartRequest.getPartNumber(), "partnumber");
		
		ObjectMetadata metadata = new ObjectMetadata();
		if(uploadPartRequest.getMd5Digest() != null){
			//rgw use header Content-MD5
			metadata.addMetaData("Content-MD5", uploadPartRequest.getMd5Digest());
		}
		
		String eTag = uploadObjectPart(rgw, uploadPartRequest.getBucketName(),
				                       uploadPartRequest.getKey(), 
				                       uploadPartRequest.getUploadId(), 
				                       uploadPartRequest.getInputStream(), 
				                       uploadPartRequest.getPartSize(), 
				                       uploadPartRequest.getPartNumber(), 
				                       metadata);
		UploadPartResult result = new UploadPartResult();
		result.setPartNumber(uploadPartRequest.getPartNumber());
		result.seteTag(eTag);
		return result;
    }
    
    
    /**
     * Strips at most one leading and one trailing double quote, e.g. "\"abc\"" becomes "abc"; null
     * passes through unchanged.
     */
    private static String trimETag(String eTag) {
        if (eTag == null) {
            return null;
        }
        if (eTag.startsWith("\"")) {
            eTag = eTag.substring(1);
        }
        if (eTag.endsWith("\"")) {
            eTag = eTag.substring(0, eTag.length() - 1);
        }
        return eTag;
    }
    
    /**
     * A TreeMap keeps header names sorted; user metadata is added second, so it wins on a clash
     * with a plain metadata name.
     */
    private static Map<String, String> makeHeaders(ObjectMetadata metadata) {
        Map<String, String> sortedHeaders = new TreeMap<String, String>();
        if (metadata == null) {
            metadata = new ObjectMetadata();
        }

        sortedHeaders.putAll(metadata.getMetadata());
        sortedHeaders.putAll(makeUserMetaHeaders(metadata.getUserMetadata()));
        return sortedHeaders;
    }
    
    private static Map<String, String> makeUserMetaHeaders(Map<String, String> userMeta) {
        Map<String, String> result = new HashMap<String, String>();
        for (String key : userMeta.keySet()) {
            // Each user key gets the x-amz-meta- prefix, e.g. "owner" becomes "x-amz-meta-owner".
            result.put("x-amz-meta-" + key, userMeta.get(key));
        }
        return result;
    }

    
    /**
     * The requested size is clamped to the 5 MiB to 2 GiB range, and then full parts and one
     * remainder part are created. Example: 12 MiB with 5 MiB parts gives parts at 0 and 5 MiB,
     * plus a 2 MiB part at 10 MiB. A zero-byte file gives an empty list.
     */
    private List<UploadPart> splitFile(long fileSize, long partSize) {
        List<UploadPart> parts = new ArrayList<UploadPart>();

        if (partSize < MIN_SIZE_PER_PART) {
            partSize = MIN_SIZE_PER_PART;
        }
        
        if (partSize > MAX_SIZE_PER_PART) {
            partSize = MAX_SIZE_PER_PART;
        }

        // 文件超过最大分块数所能容纳的大小
        if (partSize * MAX_PARTS < fileSize) {
            // Thrown when even MAX_PARTS parts of the clamped size cannot hold the file.
            throw new RuntimeException("file is too large.");
        }

        // 分块数越界
        long partNum = fileSize / partSize;
        
        // After the check above, this holds only when fileSize is exactly partSize × 10000. For
        // example, 10000 × 5 MiB gives a new size of fileSize / 9999, then 9999 full parts and a
        // 3404-byte remainder, 10000 parts in total.
        if (partNum >= MAX_PARTS) {
            // 重新调整分块大小,使块数在范围内
            partSize = fileSize / (MAX_PARTS - 1);
            partNum = fileSize / partSize;
        }
        
        for (long i = 0; i < partNum; i++) {
            UploadPart part = new UploadPart();
            part.number = (int) (i + 1);
            part.offset = i * partSize;
            part.size = partSize;
            part.isCompleted = false;
            parts.add(part);
        }

        // 最后一块
        if (fileSize % partSize > 0) {
            // The remainder part starts right after the last full part, at parts.size() ×
            // partSize.
            UploadPart part = new UploadPart();
            part.number = parts.size() + 1;
            part.offset = parts.size() * partSize;
            part.size = fileSize % partSize;
            part.isCompleted = false;
            parts.add(part);
        }

        return parts;
    }

    /**
     * Deletes only an existing regular file; the result of delete is not checked and any exception
     * is swallowed.
     */
    private void removeFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            // ignore it
        }
    }

}
