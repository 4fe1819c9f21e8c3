/*
 * A string-to-string map that writes itself as a flat JSON object and parses one back with
 * JsonReader; toString returns the JSON form.
 */
package casa.util.pdu;

import casa.util.json.JsonObject;
import casa.util.json.JsonReader;

import java.util.HashMap;
import java.util.Map;

public class Attributes extends HashMap<String, String> {

  @Override
  public String toString() {
    return this.toJson();
  }

  public String toJson() {
    StringBuilder builder = new StringBuilder("{");
    boolean first_elt = true;
    for(Map.Entry<String, String> entry : entrySet()) {
      if (first_elt) first_elt = false;
      else builder.append(",");
      builder.append(JsonPduSerializer.quote(entry.getKey())).append(":")
              .append(JsonPduSerializer.quote(entry.getValue()));
    }
    builder.append("}");
    return builder.toString();
  }

  /**
   * After trimming, the input must start with { and end with }. Each value is read with getString,
   * so a number or a nested value throws ClassCastException, while JSON null stays null.
   */
  public static Attributes fromJson(String json_str) throws Exception {
    String s = json_str.trim();
    if (!s.startsWith("{") || !s.endsWith("}"))
      throw new Exception("Invalid JSON attributes: " + s);

    Attributes att = new Attributes();
    JsonObject obj = new JsonReader(s).readObject();
    for (String key : obj.keySet())
      att.put(key, obj.getString(key));

    return att;
  }
}
