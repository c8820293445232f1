package com.ixdaro;

import com.torsavo.pass.common.PassUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The text form of the maps passed between the game and the channel: a JSON object.
 */
public class SDKUtil {

	public static String mapToStr(HashMap<String, String> map) {
		// Every value stays a string, so a nested Order_Ext given as JSON text goes in as a quoted
		// string, not as an object.
		return new JSONObject(map).toString();
	}

	/**
	 * Each key to its value as text; a nested object (Order_Ext) is given as its JSON text.
	 */
	public static HashMap<String, String> strToMap(String str) {
		return PassUtils.parseJsonToMap(str);
	}
}
