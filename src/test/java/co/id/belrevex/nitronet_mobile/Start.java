package co.id.belrevex.nitronet_mobile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity and plays the Dart side with the calls in the JSON file that
 * the system property "calls" names, printing one line a call. A string argument "$N" stands for
 * the answer of call N (from 1), "$N.k1.k2" for a part of it (a map key or a list index).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Host.launch();
        JSONArray calls = new JSONArray(new String(
                Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        List<Object> answers = new ArrayList<>();
        for (int index = 0; index < calls.length(); index++) {
            JSONObject call = calls.getJSONObject(index);
            String method = call.getString("method");
            Host.Answer answer = Host.call(activity, method, toJava(call.opt("arguments"), answers));
            answers.add(answer.value);
            System.out.println((index + 1) + " " + method + ": " + answer);
        }
    }

    private static Object toJava(Object value, List<Object> answers) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key), answers));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) list.add(toJava(array.get(index), answers));
            return list;
        }
        if (value instanceof String && ((String) value).matches("\\$\\d+(\\.[^.]+)*")) {
            String[] parts = ((String) value).substring(1).split("\\.");
            Object part = answers.get(Integer.parseInt(parts[0]) - 1);
            for (int index = 1; index < parts.length; index++) {
                part = part instanceof List
                        ? ((List<?>) part).get(Integer.parseInt(parts[index]))
                        : ((Map<?, ?>) part).get(parts[index]);
            }
            return part;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
