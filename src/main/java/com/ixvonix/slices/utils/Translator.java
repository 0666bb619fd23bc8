package com.ixvonix.slices.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the dictionary of one language from an xml resource laid out as
 * &lt;language name="es"&gt;&lt;entry key="Brand"&gt;Marca&lt;/entry&gt;...&lt;/language&gt;.
 */
public class Translator {
	private static final String TAG = "Translator";

	/**
	 * @return the entries of the language, empty when the resource has none for it
	 */
	public static Map<String, String> getLanguageDictionary(Context context, int xmlRes,
			String language) {
		Map<String, String> dictionary = new HashMap<String, String>();
		XmlResourceParser parser = context.getResources().getXml(xmlRes);
		try {
			boolean inLanguage = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
					event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("language")) {
					inLanguage = language.equals(parser.getAttributeValue(null, "name"));
				} else if (event == XmlPullParser.START_TAG && inLanguage
						&& parser.getName().equals("entry")) {
					dictionary.put(parser.getAttributeValue(null, "key"), parser.nextText());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the dictionary: " + e);
		} finally {
			parser.close();
		}
		return dictionary;
	}
}
