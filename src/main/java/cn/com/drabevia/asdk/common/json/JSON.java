/*
 * Parses a narrow JSON-like text, an object whose values are arrays, into a map from each key to a
 * list of raw token strings. parse splits the input on the structural characters, which it keeps
 * as tokens, and hands the tokenizer to parseMap at an opening brace; parseMap calls parseArray at
 * each bracket. All three share one tokenizer, so each consumes only the tokens it reads, and
 * quotes and spaces stay inside keys and values.
 */
package cn.com.drabevia.asdk.common.json;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class JSON {
	public final static char LBRACE = '{';
	public final static char RBRACE = '}';
	public final static char LSQUARE = '[';
	public final static char RSQUARE = ']';
	public final static char COMMA = ',';
	public final static char COLON = ':';
	public final static char QUOTE = '\"';
	public final static String NULL = "null";
	
	private JSON() {
	}
	
	/**
	 * Demo: Properties.load removes the backslash escapes before each value is parsed and printed.
	 */
	public static void main(String[] args) throws Exception {
		String str = "test1={aaa\\:[\"Hello\",\\\"Hello\\\"], bbb\\:[\"Hello\",\\\"Hello\\\"]}";
		Properties pro = new Properties();
		ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
		pro.load(is);
		for(java.util.Map.Entry<Object,Object> entry: pro.entrySet()){
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if(key == null){
				continue;
			}
			Object obj = parse(value);
			System.out.println(obj);
		}
	}
	
	public static Object parse(String json) throws ParseException {
		// E.g. {a:["x",y]} yields the tokens {, a, :, [, "x", ",", y, ], }.
		StringTokenizer reader = new StringTokenizer(json, "{[:,]}", true);
		try {
			Object obj = null;
			while (reader.hasMoreTokens()) {
				String token = reader.nextToken();
				if ("{".equals(token)) {
					// A later top-level brace replaces the result, so only the last object is
					// returned; input with no brace returns null.
					obj = parseMap(reader);
				}
			}
			return obj;
		} catch (Exception e) {
			// Runtime failures, such as NoSuchElementException on truncated input, surface as
			// ParseException with the same message.
			throw new ParseException(e.getMessage());
		}
	}

	
	
	public static Map<String, List<String>> parseMap(StringTokenizer reader) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		while (reader.hasMoreTokens()) {
			String key = reader.nextToken();
			if(",".equals(key)){
				continue;
			}
			if("}".equals(key)){
				break;
			}
			// Assumes the key is followed by a colon and then a value; a value that does not start
			// with a bracket is consumed and dropped.
			String token = reader.nextToken();//:
			token = reader.nextToken();//[
			
			if ("[".equals(token)) {
				List<String> list = parseArray(reader);
				result.put(key, list);
			}
		}
		return result;
	}
	
	public static List<String> parseArray(StringTokenizer reader){
		List<String> list = new ArrayList<String>();
		while (reader.hasMoreTokens()) {
			String value = reader.nextToken();
			if(value.equals(",")){
				continue;
			}
			// The first closing bracket ends the list, so nested arrays are not supported.
			if(value.equals("]")){
				break;
			}
			list.add(value);
		}
		return list;
	}
	
}
