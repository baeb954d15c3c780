/*
 * Keeps a map from section names to integer flags as JSON in configFilename under gamePath. Every
 * read re-parses the file and every setConfig rewrites it whole. In dynamic mode the constructor
 * adds each section missing from the map with value 0, which getExcludeGames then reports as
 * excluded.
 */
package com.evtalix.h5qp;

import com.alibaba.fastjson.JSONObject;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Config {
	private BaseWebViewActivity mActivity;

	public Config(BaseWebViewActivity ba) {
		this.mActivity = ba;
		if(mActivity.bDynamic){
			setConfigWithSection();
		}
	}

	private void setConfigWithSection() {
		String[] sections = getSection();
		JSONObject config = getConfigJSON();
		if((sections != null) && (config != null)){
			for(int i = 0; i < sections.length; i++){
				String s = sections[i];
				if(!config.containsKey(s)){
					setConfig(s, 0);
				}
			}
		}
	}

	/**
	 * On the first read this creates the folder and writes "{}", so callers get an empty JSON
	 * object rather than nothing.
	 */
	public String getConfig() {
		String gameConfigPath=mActivity.gamePath+mActivity.configFilename;
		File configFile=new File(gameConfigPath);
		if(configFile.exists()){
			return ComFunc.readMethod(gameConfigPath);
		}else{
			try {
				File fo=new File(mActivity.gamePath);
				if(!fo.exists()){
					fo.mkdirs();
				}
				configFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			JSONObject json=new JSONObject();
			ComFunc.writeMethod(gameConfigPath, json.toString());
			return json.toString();
		}
	}
	
	public JSONObject getConfigJSON(){
		return JSONObject.parseObject(getConfig());
	}
	
	public void setConfig(String section,int value){
		JSONObject json=getConfigJSON();
		json.put(section, value);
		ComFunc.writeMethod(mActivity.gamePath+mActivity.configFilename, json.toString());
	}
	
	public List<String> getExcludeGames(){
		JSONObject json=getConfigJSON();
		List<String> games=new ArrayList<String>();
		if(json!=null){
			for(String key:json.keySet()){
				// getIntValue gives 0 for a null value, so such keys count as excluded too.
				if(json.getIntValue(key)==0){
					games.add(key);
				}
			}
		}
		return games;
	}

	public String[] getSection(){
		// The freshly downloaded section file is preferred, and the installed copy is used only
		// when it does not exist.
		String path=mActivity.downloadPath+"main/filelist/"+mActivity.sectionFilename;
		File file=new File(path);
		if(!file.exists()){
			path=mActivity.gamePath+mActivity.sectionFilename;
		}
		String section=ComFunc.readMethod(path) ;
		// Empty text or text containing "<html>" yields null. Otherwise the text is split on
		// commas, so "a,b" gives ["a","b"].
		if(!section.equals("")&&section.indexOf("<html>")==-1){
			return section.split(",");
		}else{
			return null;
		}
	}
}
