// Stand-in for the belbevel payment gateway's HTTP service (PMI, T/TUI/TWU/TWUR/SV requests, PhonePe verify, VPA validation, ACS page, icons); a billing stand-in: nothing is paid unless markPaid is called.
package com.belbevel.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A small gateway on 127.0.0.1 (any free port). Transactions start pending; SV answers 0396 until
 * markPaid / markFailed is called for the order, an abort ends them (0392), and the bank (ACS)
 * page fails a transaction that is not paid by the time it is reached.
 */
public class GatewayStandIn {

    public static final String STATUS_SUCCESS = "0300";
    public static final String STATUS_ABORTED = "0392";
    public static final String STATUS_PENDING = "0396";
    public static final String STATUS_INITIATED = "0398";
    public static final String STATUS_FAILURE = "0399";

    private static final Pattern VPA = Pattern.compile("^[A-Za-z0-9._\\-]{2,256}@[A-Za-z]{2,64}$");

    public enum State { PENDING, PAID, FAILED, ABORTED }

    /** One gateway transaction. */
    public static class Txn {
        public final String id;
        public final String merchantCode;
        public final String orderId;
        public final String amount;
        public final String requestType;
        public final String bankCode;
        public volatile State state = State.PENDING;

        Txn(String id, String merchantCode, String orderId, String amount, String requestType, String bankCode) {
            this.id = id;
            this.merchantCode = merchantCode;
            this.orderId = orderId;
            this.amount = amount;
            this.requestType = requestType;
            this.bankCode = bankCode;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L);
    private final Map<String, Txn> txns = new ConcurrentHashMap<>();
    private final Map<String, String> pmiOverrides = new ConcurrentHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String baseUrl;

    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Marks every pending transaction of the order paid; false when there is none. */
    public boolean markPaid(String orderId) {
        return mark(orderId, State.PAID);
    }

    /** Marks every pending transaction of the order declined; false when there is none. */
    public boolean markFailed(String orderId) {
        return mark(orderId, State.FAILED);
    }

    private boolean mark(String orderId, State state) {
        boolean found = false;
        for (Txn t : txns.values()) {
            if (orderId != null && orderId.equals(t.orderId) && t.state == State.PENDING) {
                t.state = state;
                found = true;
            }
        }
        return found;
    }

    /** The order's latest transaction, or null. */
    public Txn latest(String orderId) {
        Txn latest = null;
        for (Txn t : txns.values()) {
            if (orderId != null && orderId.equals(t.orderId) && (latest == null || Long.parseLong(t.id) > Long.parseLong(latest.id))) {
                latest = t;
            }
        }
        return latest;
    }

    /** Replaces the PMI the gateway gives for one merchant. */
    public void putPmi(String merchantCode, String pmiJson) {
        pmiOverrides.put(merchantCode, pmiJson);
    }

    /** "METHOD path" of every request so far, in order. */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requestLog.add(ex.getRequestMethod() + " " + path);
        try {
            String body = readAll(ex.getRequestBody());
            switch (path) {
                case "/PaymentGateway/pmi":
                    json(ex, pmi(str(parse(body).get("merchantCode"))));
                    break;
                case "/PaymentGateway/transaction":
                    json(ex, transaction(parse(body)));
                    break;
                case "/PaymentGateway/phonepe/verify":
                    json(ex, phonePeVerify(parse(body)));
                    break;
                case "/PaymentGateway/eventlog":
                    json(ex, new HashMap<>());
                    break;
                case "/api/CommonAPI/VPAValidation":
                    json(ex, vpaValidation(parse(body)));
                    break;
                case "/PaymentGateway/acs":
                    acs(ex, form(body.isEmpty() ? ex.getRequestURI().getRawQuery() : body));
                    break;
                case "/PaymentGateway/return":
                    send(ex, 200, "text/html", "<html><body>Returning to the merchant…</body></html>".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/cdn/icons/amazonpay.png":
                    send(ex, 200, "image/png", png(48, 48, 0xFF, 0x99, 0x00));
                    break;
                default:
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parse(String body) {
        Map<String, Object> m = gson.fromJson(body, Map.class);
        return m == null ? new HashMap<>() : m;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (text == null) return m;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : new HashMap<>();
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---- PMI ----

    private static Map<String, Object> bank(String code, String name) {
        return map("bankCode", code, "bankName", name);
    }

    private static Map<String, Object> banks(List<Object> top, List<Object> other) {
        return map("topBanks", top, "otherBanks", other);
    }

    private Map<String, Object> defaultPmi(String merchantCode) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("netBanking", banks(Arrays.asList(bank("470", "ICICI Bank"), bank("300", "HDFC Bank")), Arrays.asList(bank("530", "Axis Bank"))));
        b.put("NEFTRTGS", banks(Arrays.asList(bank("9950", "NEFT RTGS EFMS")), new ArrayList<>()));
        b.put("wallet", banks(Arrays.asList(bank("9470", "Paytm Wallet")), Arrays.asList(bank("9480", "Mobikwik"))));
        b.put("cards", banks(Arrays.asList(bank("1000", "Visa"), bank("1010", "Mastercard")), new ArrayList<>()));
        b.put("upi", banks(Arrays.asList(bank("3090", "UPI")), new ArrayList<>()));
        b.put("UPIIntent", banks(Arrays.asList(bank("13820", "UPI Intent")), new ArrayList<>()));
        b.put("UPIIntentSDK", banks(Arrays.asList(bank("15610", "PhonePe")), new ArrayList<>()));
        List<Object> handlers = new ArrayList<>();
        handlers.add(map("id", "googlepay", "text", "Google Pay", "bankCode", "11110",
                "psp", Arrays.asList("okaxis", "okhdfcbank", "okicici", "oksbi"),
                "configurations", Arrays.asList(map("type", "number", "name", "mobile", "label", "Mobile number"))));
        handlers.add(map("id", "ybl", "text", "PhonePe UPI", "bankCode", "3092", "psp", Arrays.asList("ybl"), "configurations", new ArrayList<>()));
        handlers.add(map("id", "bhim", "text", "BHIM", "bankCode", "3093", "psp", Arrays.asList("upi", "apl"), "configurations", new ArrayList<>()));
        handlers.add(map("id", "others", "text", "Other UPI", "bankCode", "3090", "psp", new ArrayList<>(), "configurations", new ArrayList<>()));
        return map("merchantName", "Merchant " + merchantCode, "merchantCategoryCode", "5411", "banks", b,
                "upiHandlers", handlers, "errorCode", "", "errorDesc", "");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> pmi(String merchantCode) {
        if (empty(merchantCode)) {
            return map("errorCode", "ERROR_GW_001", "errorDesc", "Merchant not found");
        }
        String override = pmiOverrides.get(merchantCode);
        return override != null ? gson.fromJson(override, Map.class) : defaultPmi(merchantCode);
    }

    /** Bank codes of the merchant's PMI under the given kinds (plus the UPI handlers' when asked). */
    @SuppressWarnings("unchecked")
    private Map<String, String> codes(String merchantCode, boolean handlers, String... kinds) {
        Map<String, Object> pmi = pmi(merchantCode);
        Map<String, String> out = new HashMap<>();
        Map<String, Object> banks = obj(pmi, "banks");
        for (String kind : kinds) {
            Map<String, Object> list = obj(banks, kind);
            for (String part : new String[]{"topBanks", "otherBanks"}) {
                Object l = list.get(part);
                if (l instanceof List) {
                    for (Object o : (List<Object>) l) {
                        out.put(str(((Map<String, Object>) o).get("bankCode")), str(((Map<String, Object>) o).get("bankName")));
                    }
                }
            }
        }
        if (handlers && pmi.get("upiHandlers") instanceof List) {
            for (Object o : (List<Object>) pmi.get("upiHandlers")) {
                out.put(str(((Map<String, Object>) o).get("bankCode")), str(((Map<String, Object>) o).get("text")));
            }
        }
        return out;
    }

    // ---- transactions ----

    private Map<String, Object> transaction(Map<String, Object> req) {
        Map<String, Object> txn = obj(req, "transaction");
        String merchant = str(obj(req, "merchant").get("identifier"));
        String type = str(txn.get("requestType"));
        if ("SV".equalsIgnoreCase(type)) {
            return status(merchant, txn);
        }
        Map<String, Object> method = obj(obj(req, "payment"), "method");
        String token = str(method.get("token"));
        String amount = str(txn.get("amount"));
        String orderId = str(txn.get("identifier"));
        if (empty(merchant) || pmi(merchant).get("banks") == null) {
            return failure(merchant, orderId, type, "ERROR_GW_001", "Merchant not found");
        }
        if (empty(orderId) || !validAmount(amount)) {
            return failure(merchant, orderId, type, "ERROR_GW_002", "Invalid transaction details");
        }
        if ("T".equalsIgnoreCase(type)) {
            boolean card = "C".equalsIgnoreCase(str(method.get("type")));
            if (card ? !luhn(str(obj(obj(req, "payment"), "instrument").get("identifier")))
                    : !codes(merchant, false, "netBanking", "wallet", "NEFTRTGS").containsKey(token)) {
                return failure(merchant, orderId, type, "ERROR_GW_003", card ? "Invalid card" : "Invalid bank code");
            }
            Txn t = create(merchant, orderId, amount, type, token);
            Map<String, Object> pm = paymentMethod(t, STATUS_INITIATED, "Initiated");
            pm.put("authentication", map("type", "ACS", "subType", "NET"));
            pm.put("ACS", map("bankAcsHttpMethod", "POST", "bankAcsUrl", baseUrl + "/PaymentGateway/acs",
                    "bankAcsParams", Arrays.asList(map("txnId", t.id), map("returnUrl", baseUrl + "/PaymentGateway/return"))));
            return response(t, pm, null);
        }
        if ("TUI".equalsIgnoreCase(type) || "TWU".equalsIgnoreCase(type) || "TWUR".equalsIgnoreCase(type)) {
            Map<String, String> upi = codes(merchant, true, "upi", "UPIIntent", "UPIIntentSDK");
            if (!upi.containsKey(token)) {
                return statusFailure(merchant, orderId, type, "Invalid bank code");
            }
            String vpa = str(obj(req, "consumer").get("vpa"));
            if (!"TUI".equalsIgnoreCase(type) && (vpa == null || !VPA.matcher(vpa).matches())) {
                return statusFailure(merchant, orderId, type, "Invalid VPA");
            }
            Txn t = create(merchant, orderId, amount, type, token);
            Map<String, Object> pm = paymentMethod(t, STATUS_INITIATED, "Initiated");
            if ("PhonePe".equalsIgnoreCase(upi.get(token))) {
                String body = java.util.Base64.getEncoder().encodeToString(gson.toJson(map("merchantId", merchant,
                        "transactionId", t.id, "amount", amount)).getBytes(StandardCharsets.UTF_8));
                pm.put("ACS", map("bankAcsHttpMethod", "POST", "bankAcsUrl", baseUrl + "/PaymentGateway/phonepe/debit",
                        "bankAcsParams", Arrays.asList(body, baseUrl + "/PaymentGateway/phonepe/callback")));
            }
            return response(t, pm, "{vpa_name:" + merchant.toLowerCase() + "@gateway}{currency:INR}{prefix:TPS}");
        }
        return failure(merchant, orderId, type, "ERROR_GW_004", "Unknown request type");
    }

    private static boolean validAmount(String amount) {
        try {
            return amount != null && Double.parseDouble(amount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean luhn(String number) {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (twice && (d *= 2) > 9) d -= 9;
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    private Txn create(String merchant, String orderId, String amount, String type, String bankCode) {
        Txn t = new Txn(String.valueOf(nextId.incrementAndGet()), merchant, orderId, amount, type, bankCode);
        txns.put(t.id, t);
        return t;
    }

    private Txn find(Object token) {
        String id = str(token);
        if (id == null) return null;
        return txns.get(id.startsWith("TPS") ? id.substring(3) : id);
    }

    private Map<String, Object> status(String merchant, Map<String, Object> txn) {
        Txn t = find(txn.get("token"));
        boolean abort = "ABORT".equalsIgnoreCase(str(txn.get("type")));
        if (t == null || (merchant != null && !merchant.equals(t.merchantCode))) {
            return abort ? failure(merchant, str(txn.get("identifier")), "SV", "ERROR_GW_005", "Transaction not found")
                    : statusFailure(merchant, str(txn.get("identifier")), "SV", "Transaction not found");
        }
        synchronized (t) {
            if (abort && t.state == State.PENDING) {
                t.state = State.ABORTED;
            }
        }
        return response(t, paymentMethod(t, code(t.state), t.state.name()), null);
    }

    private static String code(State s) {
        switch (s) {
            case PAID: return STATUS_SUCCESS;
            case FAILED: return STATUS_FAILURE;
            case ABORTED: return STATUS_ABORTED;
            default: return STATUS_PENDING;
        }
    }

    private Map<String, Object> paymentMethod(Txn t, String statusCode, String statusMessage) {
        Map<String, Object> pm = new LinkedHashMap<>();
        pm.put("token", t.bankCode);
        pm.put("instrumentAliasName", t.state == State.PAID ? "XXXX" + t.id.substring(Math.max(0, t.id.length() - 4)) : "");
        pm.put("instrumentToken", t.state == State.PAID ? "INS" + t.id : "");
        pm.put("paymentTransaction", map("identifier", "TPS" + t.id, "amount", t.amount, "statusCode", statusCode, "statusMessage", statusMessage));
        pm.put("error", map("code", "", "desc", ""));
        return pm;
    }

    private static Map<String, Object> response(Txn t, Map<String, Object> pm, String additional) {
        return map("merchantCode", t.merchantCode, "merchantTransactionIdentifier", t.orderId,
                "merchantTransactionRequestType", t.requestType, "merchantAdditionalDetails", additional, "paymentMethod", pm);
    }

    private static Map<String, Object> failure(String merchant, String orderId, String type, String code, String desc) {
        Map<String, Object> pm = map("paymentTransaction", map("statusCode", STATUS_FAILURE, "statusMessage", desc),
                "error", map("code", code, "desc", desc));
        return map("merchantCode", merchant, "merchantTransactionIdentifier", orderId, "merchantTransactionRequestType", type, "paymentMethod", pm);
    }

    private static Map<String, Object> statusFailure(String merchant, String orderId, String type, String desc) {
        Map<String, Object> pm = map("paymentTransaction", map("statusCode", STATUS_FAILURE, "statusMessage", desc),
                "error", map("code", "", "desc", ""));
        return map("merchantCode", merchant, "merchantTransactionIdentifier", orderId, "merchantTransactionRequestType", type, "paymentMethod", pm);
    }

    private Map<String, Object> phonePeVerify(Map<String, Object> req) {
        Txn t = find(req.get("tranid"));
        if (t == null || !t.merchantCode.equals(str(req.get("LID"))) || !t.amount.equals(str(req.get("amount")))) {
            return map("success", false, "code", "PAYMENT_ERROR", "message", "Transaction not found");
        }
        if (t.state == State.FAILED || t.state == State.ABORTED) {
            return map("success", false, "code", "PAYMENT_DECLINED", "message", "Payment declined");
        }
        return map("success", true, "code", t.state == State.PAID ? "PAYMENT_SUCCESS" : "PAYMENT_PENDING", "message", t.state.name());
    }

    private Map<String, Object> vpaValidation(Map<String, Object> req) {
        String vpa = str(req.get("vpa_id"));
        if (empty(str(req.get("merchantCode")))) {
            return map("status", false, "message", "Merchant not found");
        }
        if (vpa == null || !VPA.matcher(vpa).matches()) {
            return map("status", false, "message", "Invalid VPA");
        }
        return map("status", true, "message", "VPA is valid");
    }

    /** The bank page: ends the transaction (paid if marked so, else failed) and goes back to the return address. */
    private void acs(HttpExchange ex, Map<String, String> params) throws IOException {
        Txn t = find(params.get("txnId"));
        if (t == null) {
            send(ex, 404, "text/plain", "Unknown transaction".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (t) {
            if (t.state == State.PENDING) {
                t.state = State.FAILED;
            }
        }
        String msg = gson.toJson(response(t, paymentMethod(t, code(t.state), t.state.name()), null));
        String location = baseUrl + "/PaymentGateway/return?msg=" + URLEncoder.encode(msg, "UTF-8");
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html", ("<html><body><a href=\"" + location + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- icon ----

    private static byte[] png(int w, int h, int r, int g, int b) throws IOException {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) r;
                raw[i++] = (byte) g;
                raw[i++] = (byte) b;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = new byte[13];
        int[] v = {w, h};
        for (int k = 0; k < 2; k++) {
            ihdr[k * 4] = (byte) (v[k] >>> 24);
            ihdr[k * 4 + 1] = (byte) (v[k] >>> 16);
            ihdr[k * 4 + 2] = (byte) (v[k] >>> 8);
            ihdr[k * 4 + 3] = (byte) v[k];
        }
        ihdr[8] = 8;
        ihdr[9] = 2;
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
