// Stand-in for the app's backend server (http://app.example/api/<Method>) and the map service's trace entity/add.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the app's API methods from in-memory state loaded from the seed file
 * (system property "server.seed", default stubs/server/seed.txt). Requests come through the
 * JVM's http proxy settings, so only the path of the absolute URI matters.
 */
public class ApiServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
    private static final DateTimeFormatter TIME_DAY = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    private final HttpServer http;
    private final Map<String, String> config = new HashMap<>();
    private final List<Map<String, String>> prices = new ArrayList<>();
    private final List<Map<String, String>> drivers = new ArrayList<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final List<Map<String, String>> money = new ArrayList<>();
    private final Set<String> entities = new HashSet<>();

    /** A request the server turns down: Code 0 with the reason as Message. */
    static class Refusal extends RuntimeException {
        Refusal(String why) {
            super(why);
        }
    }

    public ApiServer(int port) throws IOException {
        load(System.getProperty("server.seed", "stubs/server/seed.txt"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start();
        System.out.println("ApiServer listening on 127.0.0.1:" + server.port());
    }

    // ---- seed

    private void load(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            Map<String, String> row = new HashMap<>();
            for (String kv : line.substring(sp + 1).split("\\|")) {
                int eq = kv.indexOf('=');
                row.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
            if (row.containsKey("Time")) {
                row.put("Time", seedTime(row.get("Time")));
            }
            String kind = line.substring(0, sp);
            if (kind.equals("config")) {
                config.putAll(row);
            } else if (kind.equals("price")) {
                prices.add(row);
            } else if (kind.equals("driver")) {
                drivers.add(row);
            } else if (kind.equals("order")) {
                orders.add(row);
            } else if (kind.equals("money")) {
                money.add(row);
            }
        }
        // Seeded paid orders were paid when placed; each cash one has had its fee booked.
        for (Map<String, String> o : orders) {
            if (num(o, "State") >= 9) {
                o.put("TotalMoney", fmt(num(o, "PayMoney") + num(o, "WaitMoney")));
            }
            if (num(o, "State") == 10) {
                o.put("PayTime", o.get("Time"));
                if (num(o, "PayPlat") == 2) {
                    money.add(row("DrivingId", o.get("DrivingId"), "CostName", feeName(o),
                            "Time", o.get("Time"), "Money", fmt(-fee(o))));
                }
            }
        }
        // Balances run through the records in time order.
        money.sort((a, b) -> a.get("Time").compareTo(b.get("Time")));
        for (Map<String, String> m : money) {
            Map<String, String> d = find(drivers, "ID", m.get("DrivingId"));
            d.put("Balance", fmt(num(d, "Balance") + num(m, "Money")));
            m.put("Balance", d.get("Balance"));
        }
    }

    private static String seedTime(String s) {
        if (s.equals("N")) {
            return now();
        }
        String[] a = s.split(" ");
        LocalDate today = LocalDate.now();
        LocalDate day = a[0].equals("T") ? today
                : a[0].equals("M") ? today.withDayOfMonth(1) : today.plusDays(Integer.parseInt(a[0]));
        return day.atTime(LocalTime.parse(a[1])).format(TIME);
    }

    // ---- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            body.write(buf, 0, n);
        }
        form(new String(body.toByteArray(), StandardCharsets.UTF_8), p);

        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object reply;
        if (path.equals("/trace/v2/entity/add")) {
            reply = entityAdd(p);
        } else if (path.startsWith("/api/")) {
            try {
                reply = obj("Code", 1, "Message", "成功", "Data", call(path.substring(5), p));
            } catch (Refusal r) {
                reply = obj("Code", 0, "Message", r.getMessage(), "Data", null);
            }
        } else {
            status = 404;
            reply = obj("message", "没有这个地址：" + path);
        }
        byte[] out = json(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Trace entity/add: status 0 for a new entity, 3005 when the service already has it. */
    private Object entityAdd(Map<String, String> p) {
        // Only presence is checked; the trace service also rejects an invalid ak.
        if (empty(p.get("ak"))) {
            return obj("status", 101, "message", "AK参数不存在");
        }
        if (empty(p.get("entity_name"))) {
            return obj("status", 2, "message", "参数错误：缺少entity_name");
        }
        // service_id is not checked, so a missing one is keyed as "null"; the trace service
        // requires it.
        if (!entities.add(p.get("service_id") + "/" + p.get("entity_name"))) {
            return obj("status", 3005, "message", "entity已存在：" + p.get("entity_name"));
        }
        return obj("status", 0, "message", "成功");
    }

    // ---- API methods

    private Object call(String method, Map<String, String> p) {
        Map<String, String> d;
        Map<String, String> o;
        switch (method) {
            case "Login": {
                String account = need(p, "Account");
                String password = need(p, "Password");
                d = find(drivers, "Account", account);
                if (d == null) {
                    throw new Refusal("账号" + account + "不存在");
                }
                if (!d.get("Password").equals(password)) {
                    throw new Refusal("密码错误");
                }
                d.put("Push", p.containsKey("TokenID") ? p.get("TokenID") : "");
                d.put("Safety", UUID.randomUUID().toString().replace("-", ""));
                return obj("ID", (int) num(d, "ID"), "Safety", d.get("Safety"), "Img1", d.get("Img1"),
                        "RealNmae", d.get("RealName"), "NickName", d.get("NickName"), "LinkTel1", d.get("Tel"),
                        "LoginUser", d.get("Account"), "DrivingLicense", d.get("DrivingLicense"),
                        "DrivingAge", (int) num(d, "DrivingAge"), "AccountDriverValue", paid(d, "").size(),
                        "RegistrTime", d.get("RegistrTime"));
            }
            case "GetFocusTime": {
                d = driver(p, "DrivingId");
                o = openOrder(d);
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> r : prices) {
                    rows.add(obj("StartTime", r.get("StartTime"), "EndTime", r.get("EndTime"),
                            "Price", (int) num(r, "Price")));
                }
                return obj("DrivingMenu", obj("UpTime", (int) num(config, "UpTime"),
                        "FocusTime", (int) num(config, "FocusTime"), "NoticMoney", num(config, "NoticMoney"),
                        "DownMoney", num(config, "DownMoney"), "DriverMoney", num(d, "Balance"),
                        "CurrentState", o == null ? 0 : (int) num(o, "State"),
                        "OrderNum", o == null ? "" : o.get("OrderNo"), "DriverState", "1".equals(d.get("OnDuty"))),
                        "DrivingList", rows);
            }
            case "StartWork":
            case "CloseWork":
                d = driver(p, "DrivingId");
                moveTo(d, p.get("Lng"), p.get("Lat"));
                d.put("OnDuty", method.equals("StartWork") ? "1" : "0");
                return null;
            case "ExitApp":
                driver(p, "DrivingId").put("Push", "");
                return null;
            case "GetDayMoney": {
                List<Map<String, String>> day = paid(driver(p, "DrivingId"), LocalDate.now().format(TIME_DAY));
                return obj("OrderCount", day.size(), "DayGetMoney", sum(day));
            }
            case "GetMonthMoney": {
                d = driver(p, "DrivingId");
                List<Map<String, String>> month = paid(d, LocalDate.now().format(TIME_DAY).substring(0, 7));
                List<Map<String, String>> all = paid(d, "");
                return obj("OrderCount", month.size(), "MonthGetMoney", sum(month),
                        "AccountDriverValue", all.size(), "AccountMoney", sum(all));
            }
            case "GetRoundDriver":
                return roundDrivers(dbl(p, "lng"), dbl(p, "lat"));
            case "GetDriverDetail":
                d = driver(p, "DrivingId");
                return obj("NickName", d.get("NickName"), "LoginUser", d.get("Account"),
                        "AssessValue", num(d, "AssessValue"), "AccountDriverValue", paid(d, "").size(),
                        "DrivingAge", (int) num(d, "DrivingAge"), "Img1", d.get("Img1"), "LinkTel1", d.get("Tel"));
            case "CreateOrder": {
                d = driver(p, "DrivingId");
                String phone = need(p, "UserMobile");
                double lng = dbl(p, "sLng");
                double lat = dbl(p, "sLat");
                noOpenOrder(d);
                String address = p.containsKey("sAddress") ? p.get("sAddress") : "";
                // A driver-opened order starts accepted and arrived.
                o = row("OrderNo", nextOrderNo(), "DrivingId", d.get("ID"),
                        "TypeID", p.containsKey("TypeId") ? p.get("TypeId") : "1", "State", "7",
                        "UserTell", phone, "UserStartAddress", address, "StartLat", plain(lat), "StartLng", plain(lng),
                        "UserEndAddress", "", "Time", now());
                orders.add(o);
                moveTo(d, plain(lng), plain(lat));
                return obj("OrderNo", o.get("OrderNo"), "StartLat", lat, "StartLng", lng, "UserStartAddress", address);
            }
            case "ReceiveWork":
                d = driver(p, "DrivingId");
                o = order(p, d, 3);
                noOpenOrder(d);
                o.put("State", "5");
                moveTo(d, p.get("Lng"), p.get("Lat"));
                return obj("OrderNo", o.get("OrderNo"), "UserTell", o.get("UserTell"),
                        "UserStartAddress", o.get("UserStartAddress"), "StartLat", num(o, "StartLat"),
                        "StartLng", num(o, "StartLng"),
                        "Remark2", "您的代驾司机" + d.get("NickName") + "已接单，电话" + d.get("Tel")
                                + "，正赶往" + o.get("UserStartAddress"));
            case "RefuseOrder":
                d = driver(p, "DrivingId");
                o = order(p, d, 3);
                // Back to the pool (state 1) with no driver.
                o.put("State", "1");
                o.put("DrivingId", "0");
                moveTo(d, p.get("Lng"), p.get("Lat"));
                return null;
            case "ArriveAddress":
                d = driver(p, "DrivingId");
                o = order(p, d, 5);
                o.put("State", "7");
                moveTo(d, p.get("Lng"), p.get("Lat"));
                return "您的代驾司机" + d.get("NickName") + "已到达" + o.get("UserStartAddress") + "，电话" + d.get("Tel");
            case "StartDrive":
                d = driver(p, "DrivingId");
                o = order(p, d, 7);
                o.put("State", "8");
                o.put("DriveStart", now());
                moveTo(d, p.get("Lng"), p.get("Lat"));
                return "订单" + o.get("OrderNo") + "已于" + o.get("DriveStart").substring(11, 16) + "开始代驾，司机"
                        + d.get("NickName") + "，电话" + d.get("Tel");
            case "CancelOrder":
                d = driver(p, "DrivingId");
                o = order(p, d, 3, 5, 7);
                o.put("State", "-1");
                moveTo(d, p.get("Lng"), p.get("Lat"));
                return null;
            case "SubmitOrder": {
                d = driver(p, "DrivingId");
                o = order(p, d, 8);
                double pay = dbl(p, "PayMoney");
                double wait = p.containsKey("WaitMoney") ? dbl(p, "WaitMoney") : 0;
                o.put("PayMoney", fmt(pay));
                o.put("WaitMoney", fmt(wait));
                o.put("WaitLong", String.valueOf(p.containsKey("WaitLong") ? (int) dbl(p, "WaitLong") : 0));
                o.put("Distance", p.containsKey("AccountDistance") ? fmt(dbl(p, "AccountDistance")) : "0");
                o.put("TotalMoney", fmt(pay + wait));
                if (!empty(p.get("eAddress"))) {
                    o.put("UserEndAddress", p.get("eAddress"));
                }
                moveTo(d, p.get("eLng"), p.get("eLat"));
                o.put("State", "9");
                return obj("UserOrder", obj("OrderNo", o.get("OrderNo"), "TotalMoney", num(o, "TotalMoney")),
                        "UserOrderDetail", feeRows(o, "Value"));
            }
            case "PayOrder": {
                d = driver(p, "DrivingId");
                o = order(p, d, 9);
                String plat = need(p, "PayPlat");
                String total = o.get("TotalMoney");
                if (plat.equals("2")) {
                    o.put("PayPlat", "2");
                    o.put("PayTime", now());
                    o.put("State", "10");
                    // The information fee is taken from the driver's balance.
                    d.put("Balance", fmt(num(d, "Balance") - fee(o)));
                    money.add(row("DrivingId", d.get("ID"), "CostName", feeName(o), "Time", o.get("PayTime"),
                            "Money", fmt(-fee(o)), "Balance", d.get("Balance")));
                    return "您的代驾订单" + o.get("OrderNo") + "已完成，现金支付" + total + "元，司机"
                            + d.get("NickName") + "。感谢使用！";
                }
                if (plat.equals("1")) {
                    o.put("PayPlat", "1");
                    return "您的代驾订单" + o.get("OrderNo") + "共" + total + "元，请在线支付。";
                }
                throw new Refusal("不支持的支付方式" + plat);
            }
            case "SubmitOrderMessage":
                d = driver(p, "DrivingId");
                o = order(p, d, 9, 10);
                o.put("CardNumber", need(p, "CardNumber"));
                o.put("CardLine", need(p, "CardLine"));
                o.put("DistanceRight", need(p, "DistanceRight"));
                o.put("OrderCloseDesc", p.containsKey("OrderCloseDesc") ? p.get("OrderCloseDesc") : "");
                return null;
            case "GetOrderDetail2":
                d = driver(p, "DrivingId");
                o = order(p, d);
                return obj("UserTell", o.get("UserTell"),
                        "DeliveryTime", o.containsKey("DriveStart") ? o.get("DriveStart") : o.get("Time"),
                        "TypeID", (int) num(o, "TypeID"), "WaitLong", (int) num(o, "WaitLong"));
            case "GetOrderDetail": {
                d = driver(p, "DrivingId");
                o = order(p, d);
                String plat = o.containsKey("PayPlat") ? o.get("PayPlat") : "";
                return obj("UserOrder", obj("UserTell", o.get("UserTell"), "OrderStatusDesc", stateName(o),
                        "TotalMoney", o.containsKey("TotalMoney") ? num(o, "TotalMoney") : null,
                        "PayTypeDesc", plat.equals("2") ? "现金支付" : plat.equals("1") ? "在线支付" : "未支付",
                        "TypeID", (int) num(o, "TypeID")), "UserOrderDetail", feeRows(o, "Total"));
            }
            case "GetDriverOrderList": {
                d = driver(p, "DriverId");
                boolean open = dbl(p, "OrderType") == 0;
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> r : orders) {
                    double s = num(r, "State");
                    if (r.get("DrivingId").equals(d.get("ID")) && (open ? s >= 3 && s <= 9 : s == 10)) {
                        list.add(r);
                    }
                }
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> r : page(list, p)) {
                    rows.add(obj("OrderStatus", (int) num(r, "State"), "OrderNo", r.get("OrderNo"),
                            "DeliveryTime", r.get("Time"), "UserStartAddress", r.get("UserStartAddress"),
                            "UserEndAddress", r.get("UserEndAddress"),
                            "TotalMoney", r.containsKey("TotalMoney") ? num(r, "TotalMoney") : null));
                }
                return obj("list", rows);
            }
            case "GetUserMoneyList": {
                d = driver(p, "DriverId");
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> m : money) {
                    if (m.get("DrivingId").equals(d.get("ID"))) {
                        list.add(m);
                    }
                }
                List<Object> rows = new ArrayList<>();
                for (Map<String, String> m : page(list, p)) {
                    rows.add(obj("CostName", m.get("CostName"), "CostDate", m.get("Time"),
                            "Money", num(m, "Money"), "Balance", num(m, "Balance")));
                }
                return obj("list", rows, "DriverUser", obj("AvailableFees", num(d, "Balance"),
                        "AssureFees", num(d, "Assure"), "WaitCheckFees", num(d, "WaitCheck")));
            }
            default:
                throw new Refusal("没有这个接口：" + method);
        }
    }

    /** Drivers on duty within Radius km of the point, nearest first; none is a null Data. */
    private Object roundDrivers(double lng, double lat) {
        List<Map<String, String>> near = new ArrayList<>();
        final Map<Map<String, String>, Double> km = new HashMap<>();
        for (Map<String, String> d : drivers) {
            double k = km(lat, lng, num(d, "Lat"), num(d, "Lng"));
            if ("1".equals(d.get("OnDuty")) && k <= num(config, "Radius")) {
                near.add(d);
                km.put(d, k);
            }
        }
        near.sort((a, b) -> Double.compare(km.get(a), km.get(b)));
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> d : near) {
            rows.add(obj("ID", (int) num(d, "ID"), "NickName", d.get("NickName"), "Img1", d.get("Img1"),
                    "AssessValue", num(d, "AssessValue"), "DriveState", openOrder(d) == null ? 1 : 3,
                    "Distance", String.format(Locale.ROOT, "%.2f", km.get(d)),
                    "AccountDriverValue", paid(d, "").size(), "DrivingAge", (int) num(d, "DrivingAge"),
                    "Latitude", num(d, "Lat"), "Longitude", num(d, "Lng"),
                    "LogUser", d.get("NickName"), "LogUserTel", d.get("Tel")));
        }
        return rows.isEmpty() ? null : rows;
    }

    /** Great-circle distance in km (haversine). */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- state helpers

    private Map<String, String> driver(Map<String, String> p, String key) {
        Map<String, String> d = find(drivers, "ID", need(p, key));
        if (d == null) {
            throw new Refusal("司机" + p.get(key) + "不存在");
        }
        return d;
    }

    /** The driver's order named by OrderNum, in one of the given states (any state when none given). */
    private Map<String, String> order(Map<String, String> p, Map<String, String> d, int... states) {
        String no = need(p, "OrderNum");
        Map<String, String> o = find(orders, "OrderNo", no);
        if (o == null || !o.get("DrivingId").equals(d.get("ID"))) {
            throw new Refusal("订单" + no + "不是您的订单");
        }
        for (int s : states) {
            if (num(o, "State") == s) {
                return o;
            }
        }
        if (states.length > 0) {
            throw new Refusal("订单" + no + stateName(o) + "，不能进行此操作");
        }
        return o;
    }

    /** The driver's order in progress (accepted to waiting for payment), or null. */
    private Map<String, String> openOrder(Map<String, String> d) {
        for (Map<String, String> o : orders) {
            double s = num(o, "State");
            if (o.get("DrivingId").equals(d.get("ID")) && s >= 5 && s <= 9) {
                return o;
            }
        }
        return null;
    }

    private void noOpenOrder(Map<String, String> d) {
        Map<String, String> o = openOrder(d);
        if (o != null) {
            throw new Refusal("您还有未完成的订单" + o.get("OrderNo"));
        }
    }

    /** The driver's paid orders whose payment time starts with the prefix ("" for all). */
    private List<Map<String, String>> paid(Map<String, String> d, String prefix) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> o : orders) {
            if (o.get("DrivingId").equals(d.get("ID")) && num(o, "State") == 10 && o.get("PayTime").startsWith(prefix)) {
                list.add(o);
            }
        }
        return list;
    }

    private String nextOrderNo() {
        long max = 0;
        for (Map<String, String> o : orders) {
            max = Math.max(max, Long.parseLong(o.get("OrderNo")));
        }
        return String.valueOf(max + 1);
    }

    private static void moveTo(Map<String, String> d, String lng, String lat) {
        try {
            double x = Double.parseDouble(lng);
            double y = Double.parseDouble(lat);
            if (x != 0 || y != 0) {
                d.put("Lng", plain(x));
                d.put("Lat", plain(y));
            }
        } catch (RuntimeException e) {
            // No usable position: the last one stays.
        }
    }

    private double fee(Map<String, String> o) {
        return round(num(o, "TotalMoney") * num(config, "FeeShare"));
    }

    private static String feeName(Map<String, String> o) {
        return "信息费（订单" + o.get("OrderNo") + "）";
    }

    private static List<Object> feeRows(Map<String, String> o, String valueKey) {
        List<Object> rows = new ArrayList<>();
        rows.add(obj("Name", "代驾费", valueKey, fmt(num(o, "PayMoney")) + "元"));
        rows.add(obj("Name", "等候费", valueKey, fmt(num(o, "WaitMoney")) + "元"));
        rows.add(obj("Name", "行驶里程", valueKey, fmt(num(o, "Distance")) + "公里"));
        rows.add(obj("Name", "等候时间", valueKey, (int) num(o, "WaitLong") / 60 + "分钟"));
        return rows;
    }

    private static String stateName(Map<String, String> o) {
        switch ((int) num(o, "State")) {
            case 3: return "待接单";
            case 5: return "已接单";
            case 7: return "已到达，等候中";
            case 8: return "代驾中";
            case 9: return "待支付";
            case 10: return "已支付";
            case -1: return "已取消";
            default: return "待派单";
        }
    }

    /** Newest first, then page PageIndex (from 1) of PageSize rows. */
    private static List<Map<String, String>> page(List<Map<String, String>> list, Map<String, String> p) {
        list.sort((a, b) -> b.get("Time").compareTo(a.get("Time")));
        int index = p.containsKey("PageIndex") ? (int) dbl(p, "PageIndex") : 1;
        int size = p.containsKey("PageSize") ? (int) dbl(p, "PageSize") : 10;
        int from = Math.max(0, (index - 1) * size);
        return from >= list.size() ? Collections.<Map<String, String>>emptyList()
                : list.subList(from, Math.min(list.size(), from + size));
    }

    private static double sum(List<Map<String, String>> paid) {
        double s = 0;
        for (Map<String, String> o : paid) {
            s += num(o, "TotalMoney");
        }
        return round(s);
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> r : rows) {
            if (value.equals(r.get(key))) {
                return r;
            }
        }
        return null;
    }

    private static String need(Map<String, String> p, String key) {
        if (empty(p.get(key))) {
            throw new Refusal("缺少参数" + key);
        }
        return p.get(key).trim();
    }

    private static double dbl(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(need(p, key));
        } catch (NumberFormatException e) {
            throw new Refusal("参数" + key + "不是数字：" + p.get(key));
        }
    }

    private static double num(Map<String, String> row, String key) {
        String v = row.get(key);
        return empty(v) ? 0 : Double.parseDouble(v);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** Money text: two decimals at most, no trailing zeros. */
    private static String fmt(double v) {
        return plain(round(v));
    }

    private static String plain(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- JSON

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else if (v instanceof Double) {
            sb.append(plain((Double) v));
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) v) {
                sb.append(first ? "" : ",");
                first = false;
                write(sb, item);
            }
            sb.append(']');
        } else {
            write(sb, String.valueOf(v));
        }
    }
}
