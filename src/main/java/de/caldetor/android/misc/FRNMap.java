/*
 * Holds short upper-case tags mapped to string values and converts between the map and flat tag
 * text such as <ON>x</ON><ID>7</ID>. parseTagged fills the map from that text, while toXmlString
 * and serializeKeys produce it. A Parcel carries the map as one such string, which is parsed again
 * on the other side.
 */
package de.caldetor.android.misc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FRNMap extends HashMap<String, String> implements Parcelable {

	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<FRNMap> CREATOR =
            new Parcelable.Creator<FRNMap>() {
                public FRNMap createFromParcel(Parcel in) {
                    return new FRNMap(in.readString());
                }

                public FRNMap[] newArray(int size) {
                    return new FRNMap[size];
                }
            };

	/**
	 * The backreference makes each closing tag match its own opening tag. The greedy body runs to
	 * the last such closing tag, so <ON>a</ON><ON>b</ON> yields one entry, ON = a</ON><ON>b.
	 */
	public static final Pattern ENTRY_PATTERN = Pattern.compile("<([A-Z]{1,3})>(.*)</\\1>", Pattern.DOTALL);
	
	
	
	public FRNMap() {
		super();
		this.parseTagged("");
	}
	
	public FRNMap(String xmlData) {
		super();
		this.parseTagged(xmlData);
	}
	
	public String toXmlString() {
		String ret = "";
		
		for(Map.Entry<String, String> s : this.entrySet()) {
			ret += String.format("<%s>%s</%s>", s.getKey(), s.getValue(), s.getKey());
		}
		return ret;
	}

	public String serializeKeys(String... keys) {
		String ret = "";

		for(String key : keys) {
			ret += String.format("<%s>%s</%s>", key, this.get(key), key);
		}
		return ret;
	}

	public void parseTagged(String tagdata) {
		Matcher entryMatcher = ENTRY_PATTERN.matcher(tagdata);
		
		while (entryMatcher.find()) {
			this.put(entryMatcher.group(1), entryMatcher.group(2));
		}
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toXmlString());
	}

}
