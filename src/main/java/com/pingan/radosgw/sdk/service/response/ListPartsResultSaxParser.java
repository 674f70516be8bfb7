/*
 * Configures the inherited parser for list-parts XML, using the top-level field names, the
 * repeated element "Part" and its four child fields.
 */
package com.pingan.radosgw.sdk.service.response;

import java.util.Arrays;

public class ListPartsResultSaxParser extends ListMultipartUploadsSaxParser {

    public ListPartsResultSaxParser() {
        super(Arrays.asList("Bucket", "Key", "NextPartNumberMarker", "IsTruncated"),
                "Part", Arrays.asList("PartNumber", "LastModified", "ETag", "Size"));
    }
}
