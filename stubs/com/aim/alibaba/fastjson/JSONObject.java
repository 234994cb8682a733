// Stand-in for the maker's relocated copy of fastjson (com.aim.alibaba.fastjson), which cannot be
// had. It replaces com.aim.alibaba.fastjson.JSONObject on top of com.alibaba:fastjson.
package com.aim.alibaba.fastjson;

import java.util.Map;

public class JSONObject extends com.alibaba.fastjson.JSONObject {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	public JSONObject(Map<String, Object> map) {
		super(map);
	}

}
