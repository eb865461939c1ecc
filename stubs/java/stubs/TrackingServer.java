// Stand-in for the tracking server, loopback only: answers the app's POST /<Method> calls with JSON; its state comes from stubs/data.json and changes with what is sent.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {
    private static final String[] DEVICE_INFO = {"DeviceId", "CellPhone", "DeviceName", "SerialNumber", "CarNum",
            "HireExpireDate", "ModelName", "Model", "ShowDW", "PhoneNum", "CarUserName"};
    private static final String[] DEVICE_ROW = {"DeviceId", "CellPhone", "DeviceName", "SerialNumber", "CarNowStatus",
            "ShowDW", "Model", "ModelName"};
    private static final String[] USER_INFO = {"UserID", "UserName", "LoginName", "HeadImg", "FirstName", "CellPhone",
            "PrimaryEmail", "Address1"};
    private static final String[] LOCATION = {"DeviceName", "DeviceUtcDate", "Latitude", "Longitude", "Course", "Speed",
            "CarNowStatus", "Status", "CarStopTime"};
    private static final String[][] PROFILE = {{"userName", "UserName"}, {"contact", "FirstName"},
            {"cellPhone", "CellPhone"}, {"primaryEmail", "PrimaryEmail"}, {"address1", "Address1"}};

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> users = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> devices = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, List<JSONObject>> sent = new HashMap<Integer, List<JSONObject>>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private int nextCommandId = 1, nextMessageId = 1, photoCount = 0;

    public TrackingServer(int port) {
        try {
            Path file = Paths.get("stubs/data.json");
            if (!Files.exists(file) && System.getProperty("stubs.data") != null)
                file = Paths.get(System.getProperty("stubs.data"));
            data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            JSONArray u = data.getJSONArray("users"), d = data.getJSONArray("devices"), m = data.getJSONArray("messages");
            for (int i = 0; i < u.length(); i++) users.add(u.getJSONObject(i));
            for (int i = 0; i < d.length(); i++) devices.put(d.getJSONObject(i).getInt("DeviceId"), d.getJSONObject(i));
            for (int i = 0; i < m.length(); i++) {
                messages.add(m.getJSONObject(i));
                nextMessageId = Math.max(nextMessageId, m.getJSONObject(i).getInt("MessageID") + 1);
            }
            for (JSONObject dev : devices.values()) seedCommands(dev);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void addMessage(int deviceId, String title, String content) {
        try {
            messages.add(new JSONObject().put("MessageID", nextMessageId++).put("DeviceID", deviceId)
                    .put("Title", title).put("Content", content));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        TrackingServer s = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        s.start();
        System.out.println("Stand-in tracking server on http://127.0.0.1:" + s.getPort());
    }

    private void seedCommands(JSONObject dev) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        sent.put(dev.getInt("DeviceId"), list);
        if (!dev.has("CommandValues")) dev.put("CommandValues", new JSONObject());
        List<String> names = new ArrayList<String>();
        JSONArray set = formatOf(dev);
        for (int i = 0; set != null && i < set.length(); i++)
            if (set.getJSONObject(i).getInt("type") > 0) names.add(set.getJSONObject(i).getString("name"));
        int count = dev.optInt("SentCount");
        long now = System.currentTimeMillis();
        for (int i = 1; i <= count; i++)
            record(dev, names.isEmpty() ? "CR" : names.get(i % names.size()), new Date(now - (count - i + 1) * 600000L));
    }

    private void record(JSONObject dev, String name, Date time) throws JSONException {
        String t = format("yyyy-MM-dd HH:mm:ss", time, true);
        sent.get(dev.getInt("DeviceId")).add(new JSONObject().put("CommandID", nextCommandId++).put("CommandName", name)
                .put("SendResult", "Sent to device").put("SendTime", t).put("ResponseTime", t).put("ResultState", "Success"));
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] out;
        if (photos.containsKey(path)) {
            out = photos.get(path);
            type = "image/png";
        } else {
            Map<String, String> p = new HashMap<String, String>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            JSONObject reply;
            try {
                synchronized (this) {
                    reply = answer(path.substring(path.lastIndexOf('/') + 1), p);
                }
            } catch (Exception e) {
                reply = null;
                status = 500;
            }
            if (reply == null && status == 200) status = 404;
            out = (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject answer(String method, Map<String, String> p) throws JSONException {
        if (method.equals("SaveShareURL"))
            return new JSONObject().put("state", 0).put("url", base() + "/share/" + p.get("DeviceID"));
        if (method.equals("ClearShareURL"))
            return new JSONObject().put("state", 0);
        JSONObject acc = account(p);
        boolean ok = acc != null && acc.getString("Password").equals(p.get("password"));
        if (method.equals("Login"))
            return ok ? code(1).put("warnMsg", "") : code(acc == null ? 4 : 3);
        if (!ok) return code(0);
        boolean user = acc.has("UserID");
        JSONObject dev = user ? owned(acc, num(p.get("deviceId"), 0)) : acc;
        switch (method) {
            case "GetDeviceInfo":
                return dev == null ? code(0) : flags(copy(dev, code(1), DEVICE_INFO));
            case "GetUserInfo":
                return user ? flags(copy(acc, code(1), USER_INFO)) : code(0);
            case "GetDeviceList": {
                if (!user) return code(0);
                JSONArray list = new JSONArray();
                String chosen = "," + p.get("devices") + ",";
                for (JSONObject d : devicesOf(acc))
                    list.put(copy(d, new JSONObject(), DEVICE_ROW).put("ParentId", String.valueOf(acc.getInt("UserID")))
                            .put("IsSelected", chosen.contains("," + d.getInt("DeviceId") + ",") ? "1" : "0"));
                // Chosen ids that are no longer this user's devices come back to be dropped.
                String removed = "";
                for (String id : String.valueOf(p.get("devices")).split(","))
                    if (id.matches("\\d+") && owned(acc, num(id, 0)) == null) removed += (removed.isEmpty() ? "" : ",") + id;
                return code(1).put("DeviceCode", 1).put("DeviceList", list).put("UserCode", 0).put("RemoveDevices", removed);
            }
            case "GetDeviceSetFormat": {
                JSONArray list = new JSONArray();
                JSONObject formats = data.getJSONObject("formats");
                for (Iterator<String> it = formats.keys(); it.hasNext(); ) {
                    String model = it.next();
                    list.put(new JSONObject().put("model", model).put("set", formats.getJSONArray(model)));
                }
                return code(1).put("list", list);
            }
            case "ChangePassword":
                if (!acc.getString("Password").equals(p.get("oldPassword")) || empty(p.get("newPassword"))) return code(0);
                acc.put("Password", p.get("newPassword"));
                return code(1);
            case "UpdateUserInfo":
                if (!user) return code(0);
                for (String[] f : PROFILE)
                    if (p.containsKey(f[0])) acc.put(f[1], p.get(f[0]));
                return code(1);
            case "UpdateUserHeadPhoto": {
                if (!user) return code(0);
                String hex = p.containsKey("photo") ? p.get("photo") : "";
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                String photo = "/photo/" + (++photoCount) + ".png";
                photos.put(photo, bytes);
                acc.put("HeadImg", base() + photo);
                return code(1).put("PhotoUrl", base() + photo);
            }
            case "GetNewMessages": {
                List<Integer> ids = new ArrayList<Integer>();
                for (JSONObject d : devicesOf(acc)) ids.add(d.getInt("DeviceId"));
                int last = num(p.get("lastMessageId"), 0);
                JSONArray list = new JSONArray();
                for (JSONObject m : messages)
                    if (ids.contains(m.getInt("DeviceID")) && m.getInt("MessageID") > last) list.put(m);
                return code(1).put("UnRead", list.length()).put("List", list);
            }
        }
        if (dev == null) return code(0);
        // Reports take the device's zone as [-]H:MM.
        if (p.containsKey("GMT") && !p.get("GMT").matches("-?\\d+:\\d\\d")) return code(0);
        switch (method) {
            case "GetLocation": {
                if (dev.getString("CarNowStatus").equals("Move")) {
                    double a = Math.toRadians(dev.optDouble("Course", 0));
                    dev.put("Latitude", round(dev.getDouble("Latitude") + 0.0003 * Math.cos(a)));
                    dev.put("Longitude", round(dev.getDouble("Longitude") + 0.0003 * Math.sin(a)));
                    dev.put("DeviceUtcDate", format("yyyy-MM-dd HH:mm:ss", new Date(), true));
                }
                return copy(dev, code(1), LOCATION).put("DeviceID", dev.getInt("DeviceId"))
                        .put("OLat", dev.getDouble("Latitude")).put("OLng", dev.getDouble("Longitude"));
            }
            case "GetAddress":
                return code(1).put("Address", dev.optString("Address"));
            case "SendCommand": {
                String type = p.containsKey("commandType") ? p.get("commandType") : "";
                JSONObject item = null;
                JSONArray set = formatOf(dev);
                for (int i = 0; set != null && i < set.length(); i++)
                    if (set.getJSONObject(i).getString("command").equals(type)) item = set.getJSONObject(i);
                if (type.equals("CR") ? dev.optInt("ShowDW") != 1 : item == null) return code(13);
                record(dev, item == null ? type : item.getString("name"), new Date());
                if (item != null) dev.getJSONObject("CommandValues").put(type, p.containsKey("commandParam") ? p.get("commandParam") : "");
                return code(1);
            }
            case "GetCommandSet": {
                JSONArray list = new JSONArray();
                JSONObject values = dev.getJSONObject("CommandValues");
                for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                    String c = it.next();
                    list.put(new JSONObject().put("Command", c).put("Value", values.getString(c)));
                }
                return code(1).put("List", list);
            }
            case "GetSendCommands": {
                List<JSONObject> all = sent.get(dev.getInt("DeviceId"));
                int max = num(p.get("maxCommandId"), 0), size = num(p.get("pageSize"), 30);
                int skip = (Math.max(num(p.get("pageNo"), 1), 1) - 1) * size, n = 0;
                JSONArray rows = new JSONArray();
                for (int i = all.size() - 1; i >= 0; i--) {
                    JSONObject c = all.get(i);
                    if (max > 0) {
                        if (c.getInt("CommandID") > max) rows.put(c);
                    } else if (n++ >= skip && rows.length() < size) rows.put(c);
                }
                return rows.length() == 0 ? code(2) : code(1).put("CmdQueueList", rows);
            }
            case "GetOBDNewData":
                return dev.has("obdData") ? code(1).put("obdData", dev.getString("obdData")).put("obdType", dev.getInt("obdType")) : code(0);
            case "GetOBDReport": {
                Object figures = dated(dev.optJSONObject(num(p.get("typeID"), 1) == 2 ? "month" : "day"), p.get("StartDates"));
                return figures instanceof JSONObject ? copy((JSONObject) figures, code(1), null) : code(0);
            }
            case "GetOBDHistory": {
                Object trips = dated(dev.optJSONObject("trips"), p.get("StartDates"));
                return trips instanceof JSONArray && ((JSONArray) trips).length() > 0 ? code(1).put("arr", trips) : code(0);
            }
        }
        return null;
    }

    private JSONObject account(Map<String, String> p) throws JSONException {
        String name = p.get("loginName"), type = p.containsKey("loginType") ? p.get("loginType") : "2";
        if (empty(name)) return null;
        if (type.equals("2")) {
            for (JSONObject u : users)
                if (u.getString("LoginName").equals(name)) return u;
            return null;
        }
        for (JSONObject d : devices.values())
            if (d.getString(type.equals("3") ? "CarNum" : "SerialNumber").equals(name)) return d;
        return null;
    }

    private List<JSONObject> devicesOf(JSONObject acc) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (!acc.has("UserID")) {
            list.add(acc);
            return list;
        }
        JSONArray ids = acc.getJSONArray("Devices");
        for (int i = 0; i < ids.length(); i++)
            if (devices.containsKey(ids.getInt(i))) list.add(devices.get(ids.getInt(i)));
        return list;
    }

    private JSONObject owned(JSONObject user, int deviceId) throws JSONException {
        for (JSONObject d : devicesOf(user))
            if (d.getInt("DeviceId") == deviceId) return d;
        return null;
    }

    private JSONArray formatOf(JSONObject dev) throws JSONException {
        return data.getJSONObject("formats").optJSONArray(String.valueOf(dev.getInt("Model")));
    }

    // A key "today" / "thismonth" in the file stands for the server's current local date / month.
    private Object dated(JSONObject byDate, String date) {
        if (byDate == null || date == null) return null;
        date = date.replace('-', '/');
        Object v = byDate.opt(date);
        if (v == null && date.equals(format("yyyy/MM/dd", new Date(), false))) v = byDate.opt("today");
        if (v == null && date.equals(format("yyyy/MM", new Date(), false))) v = byDate.opt("thismonth");
        return v;
    }

    private JSONObject flags(JSONObject r) throws JSONException {
        return copy(data.getJSONObject("flags"), r, null);
    }

    private static JSONObject copy(JSONObject from, JSONObject to, String[] keys) throws JSONException {
        if (keys == null) {
            for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                String k = it.next();
                to.put(k, from.get(k));
            }
        } else {
            for (String k : keys) to.put(k, from.opt(k));
        }
        return to;
    }

    private static JSONObject code(int c) throws JSONException {
        return new JSONObject().put("Code", c);
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private static String format(String pattern, Date date, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        if (utc) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (empty(form)) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
