package com.sky.and.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * SkyDataMap : String-keyed record used for every server call, push payload, intent extra and stored document.
 *
 * Trans string (toTransString / parseFromTransSt), the one wire format of the app:
 *   map    := '{' [ entry { ',' entry } ] '}'
 *   entry  := string ':' value
 *   value  := string | map | list
 *   list   := '[' [ map { ',' map } ] ']'                      (SkyDataList; a null row is written as {})
 *   string := '"' { any char but '"' and '\' | '\"' | '\\' } '"'   (any other char, newlines included, is written as is)
 * Values that are not SkyDataMap/SkyDataList are written as their String form (toString()); null values are left out.
 * Blanks between tokens are skipped when parsing; a text that does not follow the grammar throws IllegalArgumentException.
 * e.g. {"ResultCode":"0","NICK":"하늘 \"1\"","LIST":[{"SEQ":"3"},{}],"SUB":{}}
 */
public class SkyDataMap {
	private LinkedHashMap<String, Object> data=new LinkedHashMap<String, Object>();

	public SkyDataMap() {}
	public SkyDataMap(SkyDataMap src) { putAll(src); }
	public SkyDataMap(String key, Object value) { put(key, value); }

	public void put(String key, Object value) {
		if(value==null) data.remove(key);
		else data.put(key, value);
	}
	public Object get(String key) { return data.get(key); }
	public void remove(String key) { data.remove(key); }
	public void clear() { data.clear(); }

	public String getAsString(String key) {
		Object v=data.get(key);
		if(v==null) return null;
		return String.valueOf(v);
	}
	public int getAsInt(String key) {
		Object v=data.get(key);
		if(v==null) return -1;
		if(v instanceof Number) return ((Number)v).intValue();
		String st=String.valueOf(v).trim();
		try { return Integer.parseInt(st); } catch(Exception e) {}
		try { return (int)Double.parseDouble(st); } catch(Exception e) {}
		return -1;
	}
	public SkyDataMap getAsSkyMap(String key) {
		Object v=data.get(key);
		return (v instanceof SkyDataMap)?(SkyDataMap)v:null;
	}
	public SkyDataList getAsSkyList(String key) {
		Object v=data.get(key);
		return (v instanceof SkyDataList)?(SkyDataList)v:null;
	}
	public boolean checkSt(String key) {
		String st=getAsString(key);
		return st!=null && st.length()>0;
	}
	public boolean isEqual(String key, String value) {
		String st=getAsString(key);
		if(st==null) return value==null;
		return st.equals(value);
	}

	public void copyField(String from, String to) { put(to, get(from)); }
	public void putAll(SkyDataMap src) { data.putAll(src.data); }
	// adds the entries of src whose keys this map does not have yet
	public void putAllExceptMe(SkyDataMap src) {
		for(Map.Entry<String, Object> e : src.data.entrySet()) {
			if(data.containsKey(e.getKey())==false) data.put(e.getKey(), e.getValue());
		}
	}

	// objects become SkyDataMap, arrays SkyDataList (their object rows), other values are kept as they are
	public void fromJson(JSONObject json) {
		Iterator<String> keys=json.keys();
		while(keys.hasNext()) {
			String key=keys.next();
			Object v=json.opt(key);
			if(v instanceof JSONObject) {
				SkyDataMap map=new SkyDataMap();
				map.fromJson((JSONObject)v);
				v=map;
			} else if(v instanceof JSONArray) {
				JSONArray arr=(JSONArray)v;
				SkyDataList list=new SkyDataList();
				for(int i=0; i<arr.length(); i++) {
					SkyDataMap map=new SkyDataMap();
					JSONObject one=arr.optJSONObject(i);
					if(one!=null) map.fromJson(one);
					list.add(map);
				}
				v=list;
			} else if(v==JSONObject.NULL) v=null;
			put(key, v);
		}
	}

	public String toTransString() {
		StringBuilder sb=new StringBuilder();
		writeTrans(sb);
		return sb.toString();
	}
	// replaces the content of this map by the map written in st (null or blank: left empty)
	public void parseFromTransSt(String st) {
		clear();
		if(st==null || st.trim().length()==0) return;
		Parser p=new Parser(st);
		p.readMap(this);
		p.end();
	}

	void writeTrans(StringBuilder sb) {
		sb.append('{');
		boolean first=true;
		for(Map.Entry<String, Object> e : data.entrySet()) {
			if(first==false) sb.append(',');
			first=false;
			writeString(sb, e.getKey());
			sb.append(':');
			Object v=e.getValue();
			if(v instanceof SkyDataMap) ((SkyDataMap)v).writeTrans(sb);
			else if(v instanceof SkyDataList) writeList(sb, (SkyDataList)v);
			else writeString(sb, String.valueOf(v));
		}
		sb.append('}');
	}
	static void writeList(StringBuilder sb, SkyDataList list) {
		sb.append('[');
		for(int i=0; i<list.size(); i++) {
			if(i>0) sb.append(',');
			SkyDataMap one=list.get(i);
			if(one==null) sb.append("{}");
			else one.writeTrans(sb);
		}
		sb.append(']');
	}
	static void writeString(StringBuilder sb, String st) {
		sb.append('"');
		for(int i=0; i<st.length(); i++) {
			char c=st.charAt(i);
			if(c=='"' || c=='\\') sb.append('\\');
			sb.append(c);
		}
		sb.append('"');
	}

	static class Parser {
		private String st;
		private int pos=0;

		Parser(String st) { this.st=st; }

		void readMap(SkyDataMap map) {
			expect('{');
			if(peek()=='}') { pos++; return; }
			while(true) {
				String key=readString();
				expect(':');
				char c=peek();
				if(c=='{') {
					SkyDataMap sub=new SkyDataMap();
					readMap(sub);
					map.data.put(key, sub);
				} else if(c=='[') {
					SkyDataList sub=new SkyDataList();
					readList(sub);
					map.data.put(key, sub);
				} else map.data.put(key, readString());
				if(peek()==',') { pos++; continue; }
				expect('}');
				return;
			}
		}
		void readList(SkyDataList list) {
			expect('[');
			if(peek()==']') { pos++; return; }
			while(true) {
				SkyDataMap one=new SkyDataMap();
				readMap(one);
				list.add(one);
				if(peek()==',') { pos++; continue; }
				expect(']');
				return;
			}
		}
		String readString() {
			expect('"');
			StringBuilder sb=new StringBuilder();
			while(true) {
				if(pos>=st.length()) throw error();
				char c=st.charAt(pos++);
				if(c=='"') return sb.toString();
				if(c=='\\') {
					if(pos>=st.length()) throw error();
					c=st.charAt(pos++);
				}
				sb.append(c);
			}
		}
		// next char that is not blank (0 at the end)
		char peek() {
			while(pos<st.length() && Character.isWhitespace(st.charAt(pos))) pos++;
			return (pos<st.length())?st.charAt(pos):0;
		}
		void expect(char c) {
			if(peek()!=c) throw error();
			pos++;
		}
		void end() {
			if(peek()!=0) throw error();
		}
		IllegalArgumentException error() {
			return new IllegalArgumentException("bad trans string at "+pos);
		}
	}

	@Override
	public String toString() { return data.toString(); }
}
