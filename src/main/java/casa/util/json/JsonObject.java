/*
 * Typed read access to a string-keyed map of parsed JSON values: each getter looks up a name and
 * casts the value to the requested type. A missing key and a key mapped to null both give the
 * default: null, false or -1. A value of another type throws ClassCastException.
 */
package casa.util.json;

import java.util.HashMap;

/**
 * Extends HashMap<String, Object> and provides convenience methods for accessing 
 * members of the object according to their actual types.
 */
public class JsonObject extends HashMap<String, Object> {

    public String getString(String name) {
	Object obj = get(name);
	if(obj == null)
	    return null;

	return (String)obj;
    }

    public JsonObject getJsonObject(String name) {
	Object obj = get(name);
	if(obj == null)
	    return null;

	return (JsonObject)obj;
    }

    public JsonArray getJsonArray(String name) {
	Object obj = get(name);
	if(obj == null)
	    return null;

	return (JsonArray)obj;
    }

    /**
     * A missing key and a stored false both give false, so this getter cannot tell them apart.
     */
    public boolean getBoolean(String name) {
	Object obj = get(name);
	if(obj == null)
	    return false;

	return (Boolean)obj;
    }

    public int getInt(String name) {
	Object obj = get(name);
	if(obj == null)
	    return -1;

	return ((Number)obj).intValue();
    }

    public long getLong(String name) {
	Object obj = get(name);
	if(obj == null)
	    return -1;

	return ((Number)obj).longValue();
    }

    public float getFloat(String name) {
	Object obj = get(name);
	if(obj == null)
	    return -1;

	return ((Number)obj).floatValue();
    }

    public double getDouble(String name) {
	Object obj = get(name);
	if(obj == null)
	    return -1;

	return ((Number)obj).doubleValue();
    }

}
