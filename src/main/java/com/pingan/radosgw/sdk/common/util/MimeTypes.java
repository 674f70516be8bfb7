/*
 * Maps file extensions to MIME types loaded from a mime.types classpath resource. Each non-comment
 * line names a type followed by its extensions, and every extension becomes a key pointing to that
 * type. Lookups lower-case the name and keep only the text after the last dot.
 */
package com.pingan.radosgw.sdk.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bralalix.com.amazonaws.AmazonClientException;

public class MimeTypes {

	private Map<String,String> typesMapping = new HashMap<String, String>();
	
	public MimeTypes() throws AmazonClientException{
		InputStream ins = this.getClass().getClassLoader().getResourceAsStream("mime.types");
		BufferedReader br = new BufferedReader(new InputStreamReader(ins));
		
		try {
			String line = null;
			while((line = br.readLine())!=null){
				// Only lines whose first character is '#' are skipped; an indented '#' line is
				// parsed as data.
				if(line.startsWith("#")){
					continue;
				}
				
				List<String> typeTokens = getTypeTokens(line);
				appendMimeTypes(typeTokens);
			}
		} catch (IOException e) {
			throw new AmazonClientException("read file mime.types failed",e);
		} finally {
			IOUtils.closeRequestInputStream(ins);
		}
	}
	
	private void appendMimeTypes(List<String> typeTokens){
		// A line with a type but no extensions adds nothing.
		if(typeTokens.size() < 2){
			return;
		}
		
		String mimeType = typeTokens.get(0);
		
		for(int i = 1; i < typeTokens.size(); ++i){
			String fileExtName = typeTokens.get(i);
			// If an extension appears on several lines, the last line read wins.
			typesMapping.put(fileExtName, mimeType);
		}
	}
	
	/**
	 * 从行（一行的内容：MIME类型后跟典型和该类型相关的扩展名）获取mime编码tokens
	 * @param line
	 * @return
	 */
	private List<String> getTypeTokens(String line) {
		List<String> typeTokens = new ArrayList<String>();
		// The reluctant quantifier matches one whitespace character at a time, so runs of spaces
		// or tabs leave empty tokens, which the loop drops. A blank line or a lone token has
		// length 1 and yields an empty list.
		String [] tokens = line.split("\\s+?");
		
		if(tokens!=null && tokens.length > 1){
			for(String token : tokens){
				if(token !=null && !token.isEmpty()){
					typeTokens.add(token.trim());
				}
			}
		}
		
		return typeTokens;
	}

	/**
	 * 根据文件名（或扩展名）获取到mime类型
	 * @param fileName
	 * @return
	 */
	public String get(String fileName){
		
		if(fileName == null){
			return null;
		}
		
		fileName = fileName.toLowerCase();
		// "Photo.JPG" becomes "jpg", "png" is used as is, and "archive." is looked up whole
		// because it ends with a dot.
		if(fileName.contains(".") && !fileName.endsWith(".")){
			fileName = fileName.substring(fileName.lastIndexOf(".")+1);
		}
	
		return typesMapping.get(fileName);
	}
}
