/*
 * Converts values between JSON objects and Android Intent extras in both directions, and adds
 * small helpers for exception text, HTML escaping and finding a local IP address. applyJsonExtra
 * walks a JSONObject's keys and chooses a putExtra overload either from the Java type the JSON
 * parser produced or from an explicit {"type", "value" or "values"} descriptor, using the
 * get*Value coercers and getExtra* builders. createJsonExtra goes the other way, reading an
 * Intent's Bundle and building arrays with the getJson* helpers. Every method is static and no
 * fields exist, so there is no shared state and no required call order.
 */
package de.talmera.tvx.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVXTools {
	/**
	 * Non-String input goes through String.valueOf, so the JSON number 5 becomes "5".
	 */
	private static String getStringValue(Object o) {
		return o instanceof String ? (String)o : String.valueOf(o);
	}

	/**
	 * Boolean.parseBoolean gives true only for the text "true" in any letter case, so "yes" or "1"
	 * quietly become false instead of failing.
	 */
	private static boolean getBooleanValue(Object o) {
		return o instanceof Boolean ? ((Boolean)o).booleanValue() : Boolean.parseBoolean(String.valueOf(o));
	}

	/**
	 * The JSON parser produces Integer, Long or Double rather than Byte, so values normally take
	 * the parse path. A value of 7 passes through "7", while 300 or "1.5" throws
	 * NumberFormatException, which escapes from applyJsonExtra.
	 */
	private static byte getByteValue(Object o) {
		return o instanceof Byte ? ((Byte)o).byteValue() : Byte.parseByte(String.valueOf(o));
	}

	private static short getShortValue(Object o) {
		return o instanceof Short ? ((Short)o).shortValue() : Short.parseShort(String.valueOf(o));
	}

	/**
	 * An Integer passes straight through, but a Long or Double is parsed from its text, so 3.0
	 * becomes "3.0" and throws NumberFormatException.
	 */
	private static int getIntValue(Object o) {
		return o instanceof Integer ? ((Integer)o).intValue() : Integer.parseInt(String.valueOf(o));
	}

	private static long getLongValue(Object o) {
		return o instanceof Long ? ((Long)o).longValue() : Long.parseLong(String.valueOf(o));
	}

	/**
	 * A Double such as 0.1 is parsed from "0.1" and so narrows to the nearest float.
	 */
	private static float getFloatValue(Object o) {
		return o instanceof Float ? ((Float)o).floatValue() : Float.parseFloat(String.valueOf(o));
	}

	private static double getDoubleValue(Object o) {
		return o instanceof Double ? ((Double)o).doubleValue() : Double.parseDouble(String.valueOf(o));
	}

	/**
	 * Any value is first turned into text and then parsed, so a number 42 becomes the Uri "42".
	 */
	private static Uri getUriValue(Object o) {
		return Uri.parse(getStringValue(o));
	}

	/**
	 * Elements are converted in index order into an array of the same length, so an empty
	 * JSONArray yields an empty array.
	 */
	private static String[] getExtraStringArray(JSONArray a) throws JSONException {
		int l = a.length();
		String[] sa = new String[l];
		for (int i = 0; i < l; i++) sa[i] = getStringValue(a.get(i));
		return sa;
	}

	private static boolean[] getExtraBooleanArray(JSONArray a) throws JSONException {
		int l = a.length();
		boolean[] ba = new boolean[l];
		for (int i = 0; i < l; i++) ba[i] = getBooleanValue(a.get(i));
		return ba;
	}

	/**
	 * Each element is coerced one at a time, so one element out of byte range aborts the whole
	 * conversion with an exception and no partial array is returned.
	 */
	private static byte[] getExtraByteArray(JSONArray a) throws JSONException {
		int l = a.length();
		byte[] ba = new byte[l];
		for (int i = 0; i < l; i++) ba[i] = getByteValue(a.get(i));
		return ba;
	}

	private static short[] getExtraShortArray(JSONArray a) throws JSONException {
		int l = a.length();
		short[] ia = new short[l];
		for (int i = 0; i < l; i++) ia[i] = getShortValue(a.get(i));
		return ia;
	}

	private static int[] getExtraIntArray(JSONArray a) throws JSONException {
		int l = a.length();
		int[] ia = new int[l];
		for (int i = 0; i < l; i++) ia[i] = getIntValue(a.get(i));
		return ia;
	}

	private static long[] getExtraLongArray(JSONArray a) throws JSONException {
		int l = a.length();
		long[] la = new long[l];
		for (int i = 0; i < l; i++) la[i] = getLongValue(a.get(i));
		return la;
	}

	private static float[] getExtraFloatArray(JSONArray a) throws JSONException {
		int l = a.length();
		float[] fa = new float[l];
		for (int i = 0; i < l; i++) fa[i] = getFloatValue(a.get(i));
		return fa;
	}

	private static double[] getExtraDoubleArray(JSONArray a) throws JSONException {
		int l = a.length();
		double[] da = new double[l];
		for (int i = 0; i < l; i++) da[i] = getDoubleValue(a.get(i));
		return da;
	}

	private static Uri[] getExtraUriArray(JSONArray a) throws JSONException {
		int l = a.length();
		Uri[] ua = new Uri[l];
		for (int i = 0; i < l; i++) ua[i] = getUriValue(a.get(i));
		return ua;
	}

	/**
	 * The list is presized to the JSON length, and elements are appended in index order.
	 */
	private static ArrayList<String> getExtraStringArrayList(JSONArray a) throws JSONException {
		int l = a.length();
		ArrayList<String> sl = new ArrayList<String>(l);
		for (int i = 0; i < l; i++) sl.add(getStringValue(a.get(i)));
		return sl;
	}

	private static ArrayList<Integer> getExtraIntegerArrayList(JSONArray a) throws JSONException {
		int l = a.length();
		ArrayList<Integer> il = new ArrayList<Integer>(l);
		for (int i = 0; i < l; i++) il.add(Integer.valueOf(getIntValue(a.get(i))));
		return il;
	}

	/**
	 * The list is handed to putParcelableArrayListExtra, which accepts it because Uri is
	 * Parcelable.
	 */
	private static ArrayList<Uri> getExtraUriArrayList(JSONArray a) throws JSONException {
		int l = a.length();
		ArrayList<Uri> ul = new ArrayList<Uri>(l);
		for (int i = 0; i < l; i++) ul.add(getUriValue(a.get(i)));
		return ul;
	}
	
	/**
	 * Converts an ArrayList extra element by element. Nulls and types not listed below are
	 * dropped, so the result can be shorter than the input and indexes shift: ["a", null, "b"]
	 * gives ["a","b"]. Uri elements are written as their string form.
	 */
	private static JSONArray getJsonArray(@SuppressWarnings("rawtypes") ArrayList a) throws JSONException {
		int l = a.size();
		JSONArray ja = new JSONArray();
		for (int i = 0; i < l; i++) {
			Object o = a.get(i);
			if (o == null) {}
			else if (o instanceof String) ja.put(o);
			else if (o instanceof Boolean) ja.put(((Boolean)o).booleanValue());
			else if (o instanceof Byte) ja.put(((Byte)o).byteValue());
			else if (o instanceof Short) ja.put(((Short)o).shortValue());
			else if (o instanceof Integer) ja.put(((Integer)o).intValue());
			else if (o instanceof Long) ja.put(((Long)o).longValue());
			else if (o instanceof Float) ja.put(((Float)o).floatValue());
			else if (o instanceof Double) ja.put(((Double)o).doubleValue());
			else if (o instanceof Uri) ja.put(o.toString());
		}
		return ja;
	}

	private static JSONArray getJsonStringArray(String[] sa) throws JSONException {
		int l = sa.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(sa[i]);
		return a;
	}

	private static JSONArray getJsonBooleanArray(boolean[] ba) throws JSONException {
		int l = ba.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(ba[i]);
		return a;
	}

	/**
	 * Each byte widens to int for JSONArray.put(int), so the JSON holds plain numbers from -128 to
	 * 127. Reading such an array back through applyJsonExtra therefore gives an int[].
	 */
	private static JSONArray getJsonByteArray(byte[] ba) throws JSONException {
		int l = ba.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(ba[i]);
		return a;
	}

	private static JSONArray getJsonShortArray(short[] ia) throws JSONException {
		int l = ia.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(ia[i]);
		return a;
	}

	private static JSONArray getJsonIntArray(int[] ia) throws JSONException {
		int l = ia.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(ia[i]);
		return a;
	}

	private static JSONArray getJsonLongArray(long[] la) throws JSONException {
		int l = la.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(la[i]);
		return a;
	}

	/**
	 * Each float widens to double for put(double), so 0.1f is stored as 0.10000000149011612.
	 */
	private static JSONArray getJsonFloatArray(float[] fa) throws JSONException {
		int l = fa.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(fa[i]);
		return a;
	}

	private static JSONArray getJsonDoubleArray(double[] da) throws JSONException {
		int l = da.length;
		JSONArray a = new JSONArray();
		for (int i = 0; i < l; i++) a.put(da[i]);
		return a;
	}

	/**
	 * Does nothing when either argument is null. Keys whose value is JSON null are skipped, and a
	 * plain value is mapped by the Java type the parser gave it: "x" becomes a String extra and 2
	 * an int extra.
	 */
	public static void applyJsonExtra(Intent intent, JSONObject extra) throws JSONException {
		if (intent != null && extra != null) {
			Iterator<String> keys = extra.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (extra.isNull(key)) {
					continue;
				}
				Object extraValue = extra.get(key);
				if (extraValue instanceof String) {
					intent.putExtra(key, (String)extraValue);
				} else if (extraValue instanceof Boolean) {
					intent.putExtra(key, ((Boolean)extraValue).booleanValue());
				} else if (extraValue instanceof Integer) {
					intent.putExtra(key, ((Integer)extraValue).intValue());
				} else if (extraValue instanceof Long) {
					intent.putExtra(key, ((Long)extraValue).longValue());
				} else if (extraValue instanceof Double) {
					intent.putExtra(key, ((Double)extraValue).doubleValue());
				} else if (extraValue instanceof JSONArray) {
					JSONArray a = (JSONArray)extraValue;
					// The element type of the whole array is chosen from its first element only.
					// [1, "x"] picks int[] and then fails on "x". Empty arrays, and arrays whose
					// first element is null, a nested array or an object, add no extra at all.
					if (a.length() > 0) {
						Object firstValue = a.get(0);
						if (firstValue instanceof String) {
							intent.putExtra(key, getExtraStringArray(a));
						} else if (firstValue instanceof Boolean) {
							intent.putExtra(key, getExtraBooleanArray(a));
						} else if (firstValue instanceof Integer) {
							intent.putExtra(key, getExtraIntArray(a));
						} else if (firstValue instanceof Long) {
							intent.putExtra(key, getExtraLongArray(a));
						} else if (firstValue instanceof Double) {
							intent.putExtra(key, getExtraDoubleArray(a));
						}
					}
				} else if (extraValue instanceof JSONObject) {
					JSONObject o = (JSONObject)extraValue;
					// A typed descriptor such as {"type":"int","value":"5"} gives putExtra(key,
					// 5). When both "value" and "values" are present, "value" wins. A descriptor
					// with an unknown type or with neither field is ignored.
					if (o.has("type") && !o.isNull("type")) {
						String type = o.getString("type");
						if (o.has("value") && !o.isNull("value")) {
							Object value = o.get("value");
							if (type.equals("string")) {
								intent.putExtra(key, getStringValue(value));
							} else if (type.equals("boolean")) {
								intent.putExtra(key, getBooleanValue(value));
							} else if (type.equals("byte")) {
								intent.putExtra(key, getByteValue(value));
							} else if (type.equals("short")) {
								intent.putExtra(key, getShortValue(value));
							} else if (type.equals("int")) {
								intent.putExtra(key, getIntValue(value));
							} else if (type.equals("long")) {
								intent.putExtra(key, getLongValue(value));
							} else if (type.equals("float")) {
								intent.putExtra(key, getFloatValue(value));
							} else if (type.equals("double")) {
								intent.putExtra(key, getDoubleValue(value));
							} else if (type.equals("uri")) {
								intent.putExtra(key, getUriValue(value));
							}
						} else if (o.has("values") && !o.isNull("values")) {
							JSONArray a = o.getJSONArray("values");
							// An empty "values" array leaves the key absent instead of adding an
							// empty array extra.
							if (a.length() > 0) {
								if (type.equals("string")) {
									intent.putExtra(key, getExtraStringArray(a));
								} else if (type.equals("boolean")) {
									intent.putExtra(key, getExtraBooleanArray(a));
								} else if (type.equals("byte")) {
									intent.putExtra(key, getExtraByteArray(a));
								} else if (type.equals("short")) {
									intent.putExtra(key, getExtraShortArray(a));
								} else if (type.equals("int")) {
									intent.putExtra(key, getExtraIntArray(a));
								} else if (type.equals("long")) {
									intent.putExtra(key, getExtraLongArray(a));
								} else if (type.equals("float")) {
									intent.putExtra(key, getExtraFloatArray(a));
								} else if (type.equals("double")) {
									intent.putExtra(key, getExtraDoubleArray(a));
								} else if (type.equals("uri")) {
									intent.putExtra(key, getExtraUriArray(a));
								} else if (type.equals("list:string")) {
									intent.putStringArrayListExtra(key, getExtraStringArrayList(a));
								} else if (type.equals("list:int")) {
									intent.putIntegerArrayListExtra(key, getExtraIntegerArrayList(a));
								} else if (type.equals("list:uri")) {
									intent.putParcelableArrayListExtra(key, getExtraUriArrayList(a));
								}
							}
						}
					}
				}
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static JSONObject createJsonExtra(Intent intent) throws JSONException {
		Bundle extra = intent != null ? intent.getExtras() : null;
		JSONObject json = null;
		if (extra != null) {
			json = new JSONObject();
			Set<String> keys = extra.keySet();
			for (String key : keys) {
				Object extraValue = extra.get(key);
				if (extraValue == null) {}
				else if (extraValue instanceof String) json.put(key, extraValue);
				else if (extraValue instanceof Boolean) json.put(key, ((Boolean)extraValue).booleanValue());
				else if (extraValue instanceof Byte) json.put(key, ((Byte)extraValue).byteValue());
				else if (extraValue instanceof Short) json.put(key, ((Short)extraValue).shortValue());
				else if (extraValue instanceof Integer) json.put(key, ((Integer)extraValue).intValue());
				else if (extraValue instanceof Long) json.put(key, ((Long)extraValue).longValue());
				else if (extraValue instanceof Float) json.put(key, ((Float)extraValue).floatValue());
				else if (extraValue instanceof Double) json.put(key, ((Double)extraValue).doubleValue());
				else if (extraValue instanceof String[]) json.put(key, getJsonStringArray((String[])extraValue));
				else if (extraValue instanceof boolean[]) json.put(key, getJsonBooleanArray((boolean[])extraValue));
				else if (extraValue instanceof byte[]) json.put(key, getJsonByteArray((byte[])extraValue));
				else if (extraValue instanceof short[]) json.put(key, getJsonShortArray((short[])extraValue));
				else if (extraValue instanceof int[]) json.put(key, getJsonIntArray((int[])extraValue));
				else if (extraValue instanceof long[]) json.put(key, getJsonLongArray((long[])extraValue));
				else if (extraValue instanceof float[]) json.put(key, getJsonFloatArray((float[])extraValue));
				else if (extraValue instanceof double[]) json.put(key, getJsonDoubleArray((double[])extraValue));
				else if (extraValue instanceof ArrayList) json.put(key, getJsonArray((ArrayList)extraValue));
				else if (extraValue instanceof Uri) json.put(key, extraValue.toString());
			}
		}
		return json;
	}

	/**
	 * Gives "SimpleName: message", so an IllegalStateException carrying "closed" yields
	 * "IllegalStateException: closed". Without a message only the class name is returned, and null
	 * input gives null.
	 */
	public static String createExceptionMessage(Throwable t) {
		if (t == null || t.getClass() == null) return null;
		String tmessage = t.getMessage();
		if (tmessage != null) {
			return t.getClass().getSimpleName() + ": " + tmessage;
		}
		return t.getClass().getSimpleName();
	}

	/**
	 * Escapes <, > and & as named entities, and every char outside printable ASCII as a decimal
	 * entity. Quotes and other printable ASCII pass through unchanged. Null input returns null.
	 */
	public static String escapeHtml(CharSequence text) {
		String result = null;
		if (text != null) {
			StringBuilder sb = new StringBuilder();
			int textlength = text.length();
			for (int i = 0; i < textlength; i++) {
				char t = text.charAt(i);
				if (t == '<') {
					sb.append("&lt;");
				} else if (t == '>') {
					sb.append("&gt;");
				} else if (t == '&') {
					sb.append("&amp;");
				} else if (t >= 0xd800 && t <= 0xdfff) {
					if (t < 0xdc00 && i + 1 < textlength) {
						char t2 = text.charAt(i+1);
						if (t2 >= 0xdc00 && t2 <= 0xdfff) {
							// Combines the pair into one code point: 0xD83D,0xDE00 gives (0x3D <<
							// 10) = 0xF400, plus 0x10000 = 0x1F400, OR 0x200 = 0x1F600, written as
							// "&#128512;".
							int cp = (t - 0xd800) << 10;
							cp += 0x10000;
							// After adding 0x10000 the low ten bits are still zero, so OR-ing in
							// the low surrogate's ten bits is the same as adding them.
							cp |= t2 - 0xdc00;
							sb.append("&#");
							sb.append(cp);
							sb.append(";");
							// Skips the low surrogate that was just consumed.
							i++;
						}
					}
				} else if (t > '~' || t < ' ') {
					sb.append("&#");
					sb.append((int)t);
					sb.append(";");
				} else if (t == ' ') {
					// A run of n spaces becomes n-1 "&nbsp;" followed by one plain space, so "a
					// b" gives "a&nbsp;&nbsp; b". The run keeps its width and the text can still
					// wrap at its end.
					while (i + 1 < textlength && text.charAt(i+1) == ' ') {
						sb.append("&nbsp;");
						i++;
					}
					sb.append(' ');
				} else {
					sb.append(t);
				}
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Returns the first non-loopback address of the requested family, in the order the interfaces
	 * and their addresses are enumerated. A text form without ':' counts as IPv4. Any failure
	 * during enumeration returns null, the same result as when nothing matches.
	 */
	public static String getOwnAddr(boolean getIPv4Addr) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String saddr = addr.getHostAddress();
						boolean isIPv4 = saddr.indexOf(':') < 0;
						if (getIPv4Addr) {
							if (isIPv4) return saddr;
						} else if (!isIPv4) {
							// strip the IPv6 zone index
							int subidx = saddr.indexOf('%');
							// IPv6 text is uppercased, so "fe80::1%wlan0" returns "FE80::1".
							if (subidx < 0) return saddr.toUpperCase();
							return saddr.substring(0, subidx).toUpperCase();
						}
					}
				}
			}
		} catch (Throwable ignore) {}
		return null;
	}

	
}
