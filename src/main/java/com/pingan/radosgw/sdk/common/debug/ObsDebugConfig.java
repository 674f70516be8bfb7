/*
 * Reads the obs-debug.properties classpath resource and says whether debug output is on. When
 * asked, it reloads the file at most once every five seconds. A missing or unreadable file means
 * debugging is off.
 */
package com.pingan.radosgw.sdk.common.debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ObsDebugConfig {
	private static final int CONFIG_UPDATE_INTERVAL = 5*1000;
	private static final String OBS_DEBUG_CONFIG_FILE = "obs-debug.properties";
	//上次配置更新的时间
	private long updatedTime = System.currentTimeMillis();
	//配置信息的内容
	private Properties props;
	public ObsDebugConfig(){
		props = loadProperties();
	}
	
	public boolean debugEnabled(){
		tryToUpdateConf();
		if(props == null){
			return false;
		}
		// Only the value "on", in any letter case, turns debugging on. A missing key gives null,
		// which equalsIgnoreCase treats as no match.
		return "on".equalsIgnoreCase(props.getProperty("debug"));
	}

	private void tryToUpdateConf() {
		//时间太短不更新配置
		if(System.currentTimeMillis() - updatedTime < CONFIG_UPDATE_INTERVAL){
			return;
		}
		updatedTime = System.currentTimeMillis();
		props = loadProperties();
	}
	private Properties loadProperties(){
		InputStream ins = this.getClass().getClassLoader().getResourceAsStream(OBS_DEBUG_CONFIG_FILE);
		Properties props = new Properties(); 
		try {
			props.load(ins);
			return props;
		} catch (Exception e) {
			// When the resource is absent, load receives a null stream and throws; the exception
			// is caught here and the method returns null.
			return null;
		}finally{
			try {
				if(ins != null){
					ins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
}
