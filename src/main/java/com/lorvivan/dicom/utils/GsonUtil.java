package com.lorvivan.dicom.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GsonUtil {

	/**
	 * 将json字符串转化为对象
	 * @param json json字符串
	 * @param type 对象类型
	 * @return 对象
	 */
	public static <T> T fromJson(String json, TypeToken<T> type) {
		// The TypeToken keeps generic arguments that a plain Class would lose.
		return new Gson().fromJson(json, type.getType());
	}
}
