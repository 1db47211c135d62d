/*
 * Converts between JSON text and Java objects using org.json and reflection. toJson picks a
 * converter by the value's kind (list, map, array or bean), and listToJsonArray, arrayToJsonArray,
 * mapToJson, beanToJson and putField call one another to handle nested values. fromJson parses one
 * JSON object either into a HashMap of plain Java values or into a new instance whose fields are
 * filled by setField. Beans are written only through fields marked with Column, but are read
 * through all declared fields. Failures are caught and end as a null result or a skipped value,
 * not an exception.
 */
package com.netease.leihuo.tracker.json;

import com.netease.leihuo.tracker.annotation.Column;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
	private static final String TAG = "JsonUtil";

	private static <T> List<T> emptyList() {
		return null;
	}

	public static <T> T fromJson(String json, Class<T> tc) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			// The test passes when tc is Map or one of its supertypes such as Object, so
			// fromJson(json, Object.class) also returns a HashMap. Each value goes through
			// toJavaObject, so nested arrays and objects become Lists and Maps.
			if (tc.isAssignableFrom(Map.class)) {
				Map<String, Object> map = new HashMap<String, Object>();
				@SuppressWarnings("unchecked")
				Iterator<String> keys = o.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = o.get(key);
					map.put(key, toJavaObject(value));
				}
				return (T) map;
			}
			// The target needs an accessible no-argument constructor; if creating it or parsing
			// the text throws, the catch below turns the failure into a null result.
			T t = tc.newInstance();
			Field[] fields = tc.getDeclaredFields();
			for (Field f : fields) {
				Column column = f
						.getAnnotation(Column.class);
				// Reading uses every declared field, annotated or not. A missing or empty Column
				// name falls back to the field name, so a field annotated with name "n" reads key
				// n.
				String name = column == null ? "" : column.name();
				f.setAccessible(true);
				if (name.length() == 0) {
					name = f.getName();
				}
				// setField catches its own exceptions, so one field that fails to convert is
				// reported and skipped while the rest are still filled.
				setField(t, f, o, name);
			}
			return t;
		} catch (Exception e) {
			return null;
		}
	}

	private static List<?> parseList(String jsonstr) {
		return fromJson(jsonstr, List.class);
	}

	/**
	 * An empty list returns null, because listToJsonArray gives null for it, while an empty array
	 * gives "[]". Any exception from a converter also ends as null.
	 */
	public static String toJson(Object params) {
		if (params == null) {
			return null;
		}
		try {
			if (params instanceof List) {
				List<?> paramlist = (List<?>) params;
				JSONArray sub = listToJsonArray(paramlist);
				if (sub == null) {
					return null;
				}
				return sub.toString();
			} else if (params instanceof Map) {
				JSONObject sub = mapToJson(params);
				if (sub == null) {
					return null;
				}
				return sub.toString();
			} else if (params instanceof Object[]) {
				JSONArray sub = arrayToJsonArray((Object[]) params);
				if (sub == null) {
					return null;
				}
				return sub.toString();
			} else {
				JSONObject o = beanToJson(params);
				if (o == null) {
					return null;
				}
				return o.toString();
			}
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	/**
	 * @param list elements to convert; null elements and those that cannot be converted are skipped
	 * @return the JSON array, or null if {@code list} is null or empty
	 */
	private static JSONArray listToJsonArray(List<?> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		try {
			JSONArray sub = new JSONArray();
			for (Object valobj : list) {
				if (valobj == null) {
					continue;
				}
				Object jb;
				// Nested lists, maps and arrays recurse through the matching helpers, and any that
				// convert to null are left out rather than stored as JSON null.
				if (valobj instanceof List) {
					List<?> p = (List<?>) valobj;
					jb = listToJsonArray(p);
					if (jb == null) {
						continue;
					}
				} else if (valobj instanceof Map) {
					jb = mapToJson(valobj);
					if (jb == null) {
						continue;
					}
				} else if (valobj instanceof Object[]) {
					jb = arrayToJsonArray((Object[]) valobj);
					if (jb == null) {
						continue;
					}
				} else {
					jb = beanToJson(valobj);
					if (jb == null) {
						continue;
					}
				}
				sub.put(jb);
			}
			return sub;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	/**
	 * An empty array yields an empty JSONArray, and boxed primitives and strings are kept as they
	 * are. A null element reaches beanToJson, fails there and is skipped, so {1, "a", null}
	 * becomes [1,"a"].
	 */
	private static JSONArray arrayToJsonArray(Object[] params) {
		if (params == null) {
			return null;
		}
		try {
			JSONArray sub = new JSONArray();
			for (Object valobj : params) {
				Object jb;
				if (valobj instanceof List) {
					List<?> p = (List<?>) valobj;
					jb = listToJsonArray(p);
					if (jb == null) {
						continue;
					}
				} else if (valobj instanceof Map) {
					jb = mapToJson(valobj);
					if (jb == null) {
						continue;
					}
				} else if (isPrimitive(valobj)) {
					jb = valobj;
				} else if (valobj instanceof Object[]) {
					jb = arrayToJsonArray((Object[]) valobj);
					if (jb == null) {
						continue;
					}
				} else {
					jb = beanToJson(valobj);
					if (jb == null) {
						continue;
					}
				}
				sub.put(jb);
			}
			return sub;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	/**
	 * Sets {@code field} of {@code object} from the value stored under {@code name} in {@code o}.
	 *
	 * @param object instance whose field is set
	 * @param field field to set
	 * @param o source JSON object
	 * @param name key of the value in {@code o}
	 */
	private static void setField(Object object, Field field, JSONObject o,
			String name) {
		if (field == null) {
			return;
		}
		field.setAccessible(true);
		// Each branch tests whether the field type accepts the given class, so a field typed
		// Number also takes the int branch. Missing keys give 0 for numbers and the empty string
		// for strings, as the org.json opt methods do.
		Class<?> type = field.getType();
		try {
			if (type.isAssignableFrom(Integer.class)
					|| type.isAssignableFrom(int.class)) {
				field.set(object, o.optInt(name, 0));
			} else if (type.isAssignableFrom(Float.class)
					|| type.isAssignableFrom(float.class)) {
				// optDouble is narrowed to float, so digits beyond float precision are lost.
				field.set(object, (float)o.optDouble(name, 0));
			} else  if (type.isAssignableFrom(Long.class)
					|| type.isAssignableFrom(long.class)) {
				field.set(object, o.optLong(name, 0));
			} else if (type.isAssignableFrom(Double.class)
					|| type.isAssignableFrom(double.class)) {
				field.set(object, o.optDouble(name, 0));
			} else if (type.isAssignableFrom(String.class)
					|| type.isAssignableFrom(String.class)) {
				field.set(object, o.optString(name));
			} else if (type.isAssignableFrom(List.class)) {
				// List elements are stored as JSONArray.get returns them, so nested arrays and
				// objects stay org.json types here, unlike in toJavaObject.
				JSONArray a = o.optJSONArray(name);
				if (a == null) {
					field.set(object, null);
					return;
				}
				int len = a.length();
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < len; i++) {
					list.add(a.get(i));
				}
				field.set(object, list);
			} else if (type.isAssignableFrom(Map.class)) {
				JSONObject j = o.optJSONObject(name);
				if (j == null) {
					field.set(object, null);
					return;
				}
				@SuppressWarnings({ "rawtypes", "unchecked" })
				Map<String, Object> map = new HashMap();
				@SuppressWarnings("unchecked")
				Iterator<String> it = j.keys();
				// Entries whose key or value is null are dropped, and nested values are stored
				// without conversion.
				while (it.hasNext()) {
					String k = it.next();
					if (k == null) {
						continue;
					}
					Object val = j.opt(k);
					if (val == null) {
						continue;
					}
					map.put(k, val);
				}
				field.set(object, map);
			} else if (type.isArray()) {
				JSONArray a = o.optJSONArray(name);
				if (a == null) {
					field.set(object, null);
					return;
				}
				int len = a.length();
				// Array.newInstance builds an array of the field's component type. An element of a
				// mismatched type makes the store throw, which the catch reports while the field
				// keeps its previous value.
				Object[] arr = (Object[]) Array.newInstance(
						type.getComponentType(), len);
				for (int i = 0; i < len; i++) {
					arr[i] = a.get(i);
				}
				field.set(object, arr);
			}
		} catch (Exception e) {
			// A failure is printed and not rethrown, leaving this field as it was. Fields whose
			// type matches no branch above, such as boolean or a nested bean, are never touched.
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty name writes nothing. A null value is written as the empty string, while a
	 * map, list or array that converts to null is omitted instead.
	 */
	private static void putField(JSONObject o, String name, Object object) {
		if (name == null || name.length() == 0) {
			return;
		}
		try {
			if (object == null) {
				o.put(name, "");
				return;
			}
			if (object instanceof Map) {
				JSONObject j = mapToJson(object);
				if (j == null) {
					return;
				}
				o.put(name, j);
				return;
			} else if (object instanceof List) {
				List<?> list = (List<?>) object;
				JSONArray arr = listToJsonArray(list);
				if (arr == null) {
					return;
				}
				o.put(name, arr);
				return;
			} else if (object instanceof Object[]) {
				Object[] arr = (Object[]) object;
				JSONArray j = arrayToJsonArray(arr);
				if (j == null) {
					return;
				}
				o.put(name, j);
				return;
			} else if (isPrimitive(object)) {
				o.put(name, object);
				return;
			}
			JSONObject j = beanToJson(object);
			if (j == null) {
				return;
			}
			o.put(name, j);
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Recursively turns a JSONArray into an ArrayList and a JSONObject into a HashMap. Other
	 * values, such as strings and numbers, pass through unchanged, and an element that fails to
	 * read is printed and left out.
	 */
	private static Object toJavaObject(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof JSONArray) {
			JSONArray j = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			int len = j.length();
			for (int i = 0; i < len; i++) {
				try {
					list.add(toJavaObject(j.get(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return list;
		} else if (value instanceof JSONObject) {
			JSONObject j = (JSONObject) value;
			Map<String, Object> map = new HashMap<String, Object>();
			@SuppressWarnings("unchecked")
			Iterator<String> keys = j.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					Object v = j.get(key);
					map.put(key, toJavaObject(v));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return map;
		}
		return value;
	}

	/**
	 * Returns null for primitives and strings so callers can skip them. A null object fails on
	 * getClass and is also reported as null.
	 */
	private static JSONObject beanToJson(Object object) {
		if (isPrimitive(object)) {
			return null;
		}
		try {
			JSONObject o = new JSONObject();

			Class<?> type = object.getClass();
			// getDeclaredFields covers only the class's own fields, not inherited ones. Only
			// Column fields are written and primary-key columns are left out, so the output can
			// hold fewer keys than fromJson reads.
			Field[] fields = type.getDeclaredFields();
			for (Field f : fields) {
				Column column = f.getAnnotation(Column.class);
				if (column == null) {
					continue;
				}
				if (column.primaryKey()) {
					continue;
				}
				String name = column.name();
				f.setAccessible(true);
				if (name.length() == 0) {
					name = f.getName();
				}

				Object val = f.get(object);
				putField(o, name, val);
			}
			return o;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	private static JSONObject mapToJson(Object params) {
		if (params == null) {
			return null;
		}
		if (!(params instanceof Map)) {
			return null;
		}
		try {
			Map<?, ?> map = (Map<?, ?>) params;
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// Unlike putField, which writes the empty string for null, entries with a null key
				// or value are skipped. Keys are turned to text by concatenation, so an Integer
				// key 7 becomes "7", and two keys with the same text keep the one written later.
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				putField(o, "" +entry.getKey(), entry.getValue());
			}
			return o;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	/**
	 * Null is not primitive, so callers route it to their other branches.
	 */
	private static boolean isPrimitive(Object params) {
		if (params == null) {
			return false;
		}
		try {
			// These classes are final, so this matches exactly Integer, Float, Double, Long,
			// Character, String, Boolean, Short and Byte.
			return params.getClass().isAssignableFrom(Integer.class)
					|| params.getClass().isAssignableFrom(int.class)
					|| params.getClass().isAssignableFrom(Float.class)
					|| params.getClass().isAssignableFrom(float.class)
					|| params.getClass().isAssignableFrom(Double.class)
					|| params.getClass().isAssignableFrom(double.class)
					|| params.getClass().isAssignableFrom(long.class)
					|| params.getClass().isAssignableFrom(Long.class)
					|| params.getClass().isAssignableFrom(char.class)
					|| params.getClass().isAssignableFrom(Character.class)
					|| params.getClass().isAssignableFrom(String.class)
					|| params.getClass().isAssignableFrom(Boolean.class)
					|| params.getClass().isAssignableFrom(Short.class)
					|| params.getClass().isAssignableFrom(Byte.class);
		} catch (Exception e) {
			return false;
		}
	}
}
