/*
 * Turns JSON decoder settings into line-based option files, one "-key value" line per
 * string-valued key, with the values of hmm and dict placed after the data path. initDecodeConf
 * writes one whole JSON object to a given file. setTestDecodeConf reads a template from the test
 * JSON folder, takes the first entry in its Tests array whose TestId matches, and writes that
 * entry's Config and Config_Keyword objects to the decode config file and the keyword config file.
 */
package com.d4d.anelbee.controllers;

import com.d4d.anelbee.misc.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecodeConf
{
	private static String TAG_CONFIG = "Config";
	private static String TAG_CONFIG_KEYWORD = "Config_Keyword";
	private static String TAG_TEST = "Tests";
	private static String TAG_TESTID = "TestId";

	/**
	 * Returns false only when params is not valid JSON; an IOException from writing reaches the
	 * caller.
	 */
	public static boolean initDecodeConf(String params, File file) throws IOException
	{
		boolean status = true;
		try{
			writeDecodeConf(new JSONObject(params), file);
		}catch(JSONException e)
		{
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * Config is written before Config_Keyword is read, so if only Config_Keyword is missing, the
	 * first file is already rewritten when false is returned. If no TestId matches, nothing is
	 * written and true is still returned.
	 */
	private static boolean testDecodeConf(String params, String testId, File file, File keywordFile) throws IOException
	{
		boolean status = true;

		try{
			JSONObject json = new JSONObject(params);

			JSONArray tests = json.getJSONArray(TAG_TEST);

			for(int i = 0 ; i < tests.length(); i++)
			{
				JSONObject config = tests.getJSONObject(i);

				if(config.getString(TAG_TESTID).compareTo(testId) == 0)
				{
					writeDecodeConf(config.getJSONObject(TAG_CONFIG), file);
					writeDecodeConf(config.getJSONObject(TAG_CONFIG_KEYWORD),keywordFile);
					status = true;
					break;
				}
				
			}

		}catch(JSONException e)
		{
			e.printStackTrace();
			status = false;
		}
		return status;
	}

    public static void setTestDecodeConf(String testTemplate, String id)
    {
        File jsonTest = new File(Assets.TEST_JSON_PATH, testTemplate);
        File confFile = new File(Assets.DECODE_CONFIG);
        File keywordConfFile = new File(Assets.DECODE_KEYWORD_CONFIG);

        try{
            String data = Utils.parseFile(jsonTest);
            DecodeConf.testDecodeConf(data, id, confFile, keywordConfFile);
        }catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument form, with the template fixed to configs.json; its boolean result
     * is dropped.
     */
    public static void setTestDecodeConf(String id)
    {
        File jsonTest = new File(Assets.TEST_JSON_PATH, "configs.json");
        File confFile = new File(Assets.DECODE_CONFIG);
        File keywordConfFile = new File(Assets.DECODE_KEYWORD_CONFIG);

        try{
            String data = Utils.parseFile(jsonTest);
            DecodeConf.testDecodeConf(data, id, confFile, keywordConfFile);
        }catch(IOException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * The FileWriter truncates the file, so the new option lines replace what was there. Lines
	 * follow the JSONObject key iteration order, and keys whose getString throws are skipped.
	 * Example: {"hmm":"en","lw":"7"} gives "-hmm " + DATA_PATH + "en" and "-lw 7".
	 */
	private static void writeDecodeConf(JSONObject json, File file) throws IOException
	{
		FileWriter fileWriter = new FileWriter(file);
    	Iterator<String> keys= json.keys(); 

    	while(keys.hasNext())
    	{   
        	String key = keys.next();   
    
        	try 
        	{   
            	String value = json.getString(key); 
            	
            	// No separator is added between Assets.DATA_PATH and the value.
            	boolean isHmm = key.compareTo("hmm") == 0;
            	if(isHmm | (key.compareTo("dict")==0))
            	{
                	fileWriter.write("-" + key + " "+ Assets.DATA_PATH + value+"\n");
            	}else{
                	fileWriter.write("-" + key + " "+ value+"\n");
            	}
        	}catch (JSONException e) 
        	{
        	} 
    	}
    	fileWriter.close();
	}

}
