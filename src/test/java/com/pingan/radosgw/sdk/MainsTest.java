/*
 * Runs the main methods of five SDK classes inside printed and checks that the combined output
 * holds five expected fragments. These include a fops string, a list of common prefixes,
 * percent-encoded text, parsed upload parameters and an encoded object path.
 */
package com.pingan.radosgw.sdk;

import static org.junit.Assert.assertTrue;

import com.pingan.radosgw.sdk.common.auth.RequestSignerHelper;
import com.pingan.radosgw.sdk.common.auth.UriRegxEntityHelper;
import com.pingan.radosgw.sdk.service.Pfop;
import com.pingan.radosgw.sdk.service.response.DefaultSaxParser;
import com.pingan.radosgw.sdk.util.CommonUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

// the developer entry points run and print
public class MainsTest {

	@Test
	public void mainsRunAndPrint() throws Exception {
		String printed = StandInSupport.printed(new Callable<Object>() {
			public Object call() throws Exception {
				Pfop.main();
				DefaultSaxParser.main();
				CommonUtil.main();
				UriRegxEntityHelper.main();
				RequestSignerHelper.main();
				return null;
			}
		});
		assertTrue(printed, printed.contains("fops=vframe/png/offset/12000/w/200/h/200;saveas/"));
		assertTrue(printed, printed.contains("CommonPrefixes=[{Prefix=photos/}]"));
		assertTrue(printed, printed.contains("%E6%B1%89"));
		assertTrue(printed, printed.contains("[uploads, partNumber= 1 , uploadId=2~bZZILi7QkXlh-v9bSi7UUso2TYPJGwd]"));
		assertTrue(printed, printed.contains("/demo-bucket-0009/19a6080f06f140a19ebba4d7ace85d4a%24002"));
	}
}
