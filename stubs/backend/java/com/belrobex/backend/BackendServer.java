// Replacement of the app's backend for the tests and the local start: a small HTTP server on
// 127.0.0.1 that speaks the app's wire protocol (see VolleyUtils) and works on in-memory state
// seeded from /seed.json.
package com.belrobex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String ENTRANCE = "/finance/entrance.pk";
    private static final String EXPIRED = "登录已失效，请重新登录";
    private static final Set<String> NEEDS_USER = Set.of("verifyCodeLogin", "passwordChange",
            "phoneUpdate", "bankCardInfo", "orderPayment", "myProduct", "systemMsg");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static final class User {
        String id, phone, password, token, deviceToken;
        boolean session;
        final List<Card> cards = new ArrayList<>();
        final List<Purchase> purchases = new ArrayList<>();
        final List<Msg> messages = new ArrayList<>();
    }

    private static final class Bank {
        String id, name, logoSmall, logoLarge;
        final List<String> cardTypes = new ArrayList<>();
    }

    private static final class Card {
        String id, name, bankAccount, certificateNo, phone, cardType, validDate, cvv2;
        Bank bank;
    }

    private static final class Product {
        JSONObject base; // seeded descriptive fields
        long raisedMoney, raiseTotal, benefitStartMills;
        int raisedPeople;
        final Set<String> buyers = new HashSet<>();
    }

    private record Purchase(String id, Product product, Card card, long amount, long time) { }

    private record Msg(String title, String content, long time) { }

    private record Res(String code, String msg, JSONObject data) { }

    /** A change that a test makes to the data of one interface's successful replies. */
    public interface Edit {
        void apply(JSONObject data) throws JSONException;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Bank> banks = new LinkedHashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Edit> edits = new HashMap<>();
    private JSONObject texts, version;
    private String downloadUrl;
    private int nextId = 1000;

    private BackendServer(HttpServer http) {
        this.http = http;
    }

    public static BackendServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BackendServer s = new BackendServer(http);
        try {
            s.load(readSeed(), System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
        http.createContext("/", s::handle);
        http.start(); // default executor: one request at a time
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return base() + ENTRANCE;
    }

    public String imageUrl() {
        return base() + "/finance/";
    }

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** From now on, the data of each successful reply to inter goes through edit first. */
    public synchronized void edit(String inter, Edit edit) {
        edits.put(inter, edit);
    }

    public synchronized void expireSessions() {
        for (User u : users.values()) {
            u.session = false;
        }
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- seed ----

    private static JSONObject readSeed() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IOException("seed.json not on the class path");
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
    }

    private void load(JSONObject seed, long now) throws JSONException {
        texts = seed.getJSONObject("texts");
        version = seed.getJSONObject("version");
        downloadUrl = imageUrl() + version.optString("downloadPath");
        JSONArray a = seed.getJSONArray("banks");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Bank b = new Bank();
            b.id = o.getString("id");
            b.name = o.getString("name");
            b.logoSmall = o.optString("logoSmall");
            b.logoLarge = o.optString("logoLarge");
            JSONArray types = o.getJSONArray("cardTypes");
            for (int j = 0; j < types.length(); j++) {
                b.cardTypes.add(types.getString(j));
            }
            banks.put(b.id, b);
        }
        a = seed.getJSONArray("products");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Product p = new Product();
            p.base = o;
            p.raisedMoney = o.getLong("raisedMoneyAmt");
            p.raiseTotal = o.getLong("raiseTotalAmt");
            p.raisedPeople = o.getInt("raisedPeopleAmt");
            p.benefitStartMills = now + o.getLong("benefitStartInDays") * DAY;
            products.put(o.getString("id"), p);
        }
        a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getString("id");
            u.phone = o.getString("phone");
            u.password = o.getString("password");
            JSONArray cards = o.optJSONArray("cards");
            for (int j = 0; cards != null && j < cards.length(); j++) {
                JSONObject c = cards.getJSONObject(j);
                u.cards.add(card(c.getString("id"), c.optString("name"), c.optString("bankAccount"),
                        c.optString("certificateNo"), c.optString("phone"), c.optString("cardType"),
                        c.optString("validDate"), c.optString("cvv2"), banks.get(c.getString("bankId"))));
            }
            JSONArray buys = o.optJSONArray("purchases");
            for (int j = 0; buys != null && j < buys.length(); j++) {
                JSONObject b = buys.getJSONObject(j);
                Product p = products.get(b.getString("productId"));
                p.buyers.add(u.id); // seeded totals already include these purchases
                u.purchases.add(new Purchase(String.valueOf(nextId++), p, findCard(u, b.getString("cardId")),
                        b.getLong("amount"), now - b.getLong("daysAgo") * DAY));
            }
            JSONArray msgs = o.optJSONArray("messages");
            for (int j = 0; msgs != null && j < msgs.length(); j++) {
                JSONObject m = msgs.getJSONObject(j);
                u.messages.add(new Msg(m.getString("title"), m.getString("content"),
                        now - m.getLong("daysAgo") * DAY));
            }
            users.put(u.id, u);
        }
    }

    private static Card card(String id, String name, String account, String certNo, String phone,
            String type, String validDate, String cvv2, Bank bank) {
        Card c = new Card();
        c.id = id;
        c.name = name;
        c.bankAccount = account;
        c.certificateNo = certNo;
        c.phone = phone;
        c.cardType = type;
        c.validDate = validDate;
        c.cvv2 = cvv2;
        c.bank = bank;
        return c;
    }

    // ---- HTTP and protocol ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !ENTRANCE.equals(ex.getRequestURI().getPath())) {
                ex.sendResponseHeaders(404, -1); // images and downloads are not served
                return;
            }
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out;
            try {
                out = process(parseForm(form)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> m = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private synchronized String process(Map<String, String> f) throws Exception {
        String inter = f.getOrDefault("inter", "");
        String sign = f.getOrDefault("sign", "");
        String time = f.getOrDefault("submitTime", "");
        String userId = f.getOrDefault("userId", "");
        User user = null;
        String token = "";
        if (!userId.isEmpty()) {
            user = users.get(userId);
            if (user == null || !user.session || user.token == null) {
                return reply(new Res("2", EXPIRED, null), null);
            }
            token = user.token;
        }
        String key = md5(inter + "-" + sign + "-" + time + "-" + userId + "-" + token);
        String body;
        try {
            body = decrypt(f.getOrDefault("dataBody", ""), key);
        } catch (Exception e) {
            body = null;
        }
        if (body == null || !md5(inter + "-" + body + "-" + time + "-" + userId + "-" + token).equals(sign)) {
            return reply(new Res("2", user != null ? EXPIRED : "签名错误", null), null);
        }
        JSONObject in;
        try {
            in = new JSONObject(body);
        } catch (JSONException e) {
            return reply(fail("请求数据格式错误"), key);
        }
        Res r = dispatch(inter, user, in);
        if (edits.containsKey(inter) && r.data != null) {
            edits.get(inter).apply(r.data);
        }
        return reply(r, key);
    }

    private String reply(Res r, String key) throws Exception {
        JSONObject o = new JSONObject();
        o.put("resCode", r.code);
        o.put("resMsg", r.msg);
        o.put("pi", "");
        JSONObject data = r.data != null ? r.data : new JSONObject();
        o.put("dataBody", key == null ? "" : encrypt(data.toString(), key));
        return o.toString();
    }

    private static Res ok(String msg, JSONObject data) {
        return new Res("1", msg, data);
    }

    private static Res fail(String msg) {
        return new Res("2", msg, null);
    }

    private Res dispatch(String inter, User u, JSONObject in) throws JSONException {
        boolean known = NEEDS_USER.contains(inter) || Set.of("startup", "recommendProduct",
                "verifyCodeNotLogin", "register", "login", "passwordUpdate", "financeNotice", "aboutUs",
                "appUpdate").contains(inter);
        if (!known) {
            return fail("未知接口");
        }
        if (NEEDS_USER.contains(inter) && u == null) {
            return fail("请先登录");
        }
        switch (inter) {
            case "startup":
                return ok("", new JSONObject().put("appVersion", version.optString("androidVersion"))
                        .put("bootPage", texts.optString("bootPage")).put("recommendProducts", productList()));
            case "recommendProduct":
                return ok("", new JSONObject().put("recommendProducts", productList()));
            case "verifyCodeNotLogin":
                return codeNotLogin(in);
            case "verifyCodeLogin":
                return codeLogin(u, in);
            case "register":
                return register(in);
            case "login":
                return login(in);
            case "passwordUpdate":
                return passwordUpdate(in);
            case "passwordChange":
                return passwordChange(u, in);
            case "phoneUpdate":
                return phoneUpdate(u, in);
            case "bankCardInfo":
                return bankCardInfo(u);
            case "orderPayment":
                return orderPayment(u, in);
            case "myProduct":
                return myProduct(u);
            case "systemMsg":
                return systemMsg(u);
            case "financeNotice":
                return ok("", new JSONObject().put("financeNotice", texts.optString("financeNotice")));
            case "aboutUs":
                return ok("", new JSONObject().put("note", texts.optString("aboutNote"))
                        .put("company", texts.optString("company")));
            default: // appUpdate
                return ok("", new JSONObject().put("androidCode", version.getInt("androidCode"))
                        .put("androidVersion", version.optString("androidVersion"))
                        .put("versionData", version.optString("versionData")).put("downloadUrl", downloadUrl));
        }
    }

    // ---- verification codes ----

    private static boolean validPhone(String phone) {
        return phone.matches("1\\d{10}");
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private Res sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        System.out.println("[backend] 验证码 " + phone + ": " + code);
        return ok("验证码已发送", new JSONObject());
    }

    /** True and the code used up when it is the last one sent to phone. */
    private boolean useCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    private Res codeNotLogin(JSONObject in) {
        String phone = in.optString("phone").trim();
        if (!validPhone(phone)) {
            return fail("手机号格式不正确");
        }
        boolean registered = byPhone(phone) != null;
        if ("50".equals(in.optString("type"))) {
            if (registered) {
                return fail("该手机号已注册");
            }
        } else if (!registered) {
            return fail("该手机号未注册");
        }
        return sendCode(phone);
    }

    private Res codeLogin(User u, JSONObject in) {
        String phone = in.optString("phone").trim();
        if (!validPhone(phone)) {
            return fail("手机号格式不正确");
        }
        String type = in.optString("type");
        if ("62".equals(type)) {
            User owner = byPhone(phone);
            if (owner != null && owner != u) {
                return fail("该手机号已被其他账号绑定");
            }
        } else if (!"63".equals(type)) {
            return fail("验证码类型错误");
        }
        return sendCode(phone);
    }

    // ---- account ----

    private Res register(JSONObject in) {
        String phone = in.optString("phone").trim();
        String password = in.optString("password");
        if (!validPhone(phone)) {
            return fail("手机号格式不正确");
        }
        if (byPhone(phone) != null) {
            return fail("该手机号已注册");
        }
        if (password.isEmpty()) {
            return fail("密码不能为空");
        }
        if (!useCode(phone, in.optString("verifyCode").trim())) {
            return fail("验证码错误");
        }
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.phone = phone;
        u.password = password;
        users.put(u.id, u);
        return ok("注册成功", new JSONObject());
    }

    private Res login(JSONObject in) throws JSONException {
        if (in.optString("deviceToken").isEmpty()) {
            return fail("deviceToken不能为空");
        }
        User u = byPhone(in.optString("phone").trim());
        if (u == null || !u.password.equals(in.optString("password"))) {
            return fail("手机号或密码错误");
        }
        if (u.token == null) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            u.token = hex(b);
        }
        u.session = true;
        u.deviceToken = in.optString("deviceToken");
        long now = System.currentTimeMillis();
        long total = 0;
        BigDecimal earnings = money(BigDecimal.ZERO), yesterday = money(BigDecimal.ZERO);
        for (Purchase p : u.purchases) {
            total += p.amount;
            earnings = earnings.add(benefit(p, now));
            long days = (now - p.time) / DAY;
            if (days >= 1 && days <= period(p.product)) {
                yesterday = yesterday.add(money(daily(p.product).multiply(BigDecimal.valueOf(p.amount))));
            }
        }
        JSONObject info = new JSONObject().put("id", u.id).put("totalPurchase", String.valueOf(total))
                .put("totalEarnings", earnings.toPlainString()).put("yesterdayEarnings", yesterday.toPlainString());
        return ok("登录成功", new JSONObject().put("token", u.token).put("userId", u.id).put("userInfo", info));
    }

    private Res passwordUpdate(JSONObject in) {
        String phone = in.optString("phone").trim();
        User u = byPhone(phone);
        if (u == null) {
            return fail("该手机号未注册");
        }
        String pw = in.optString("newPassword");
        if (pw.isEmpty()) {
            return fail("新密码不能为空");
        }
        if (!useCode(phone, in.optString("verifyCode").trim())) {
            return fail("验证码错误");
        }
        u.password = pw;
        return ok("密码重置成功", new JSONObject());
    }

    private Res passwordChange(User u, JSONObject in) {
        if (!u.password.equals(in.optString("oldPassword"))) {
            return fail("原密码错误");
        }
        String pw = in.optString("newPassword");
        if (pw.isEmpty()) {
            return fail("新密码不能为空");
        }
        u.password = pw;
        return ok("修改密码成功", new JSONObject());
    }

    private Res phoneUpdate(User u, JSONObject in) {
        String phone = in.optString("phone").trim();
        if (!validPhone(phone)) {
            return fail("手机号格式不正确");
        }
        User owner = byPhone(phone);
        if (owner != null && owner != u) {
            return fail("该手机号已被其他账号绑定");
        }
        if (!useCode(phone, in.optString("verifyCode").trim())) {
            return fail("验证码错误");
        }
        u.phone = phone;
        return ok("绑定手机号成功", new JSONObject());
    }

    // ---- products, cards, payment ----

    private JSONArray productList() throws JSONException {
        JSONArray a = new JSONArray();
        for (Product p : products.values()) {
            a.put(productJson(p));
        }
        return a;
    }

    private JSONObject productJson(Product p) throws JSONException {
        JSONObject b = p.base;
        Bank bank = banks.get(b.optString("bankId"));
        long expire = p.benefitStartMills + period(p) * DAY;
        BigDecimal annual = "101".equals(b.optString("interestType"))
                ? new BigDecimal(b.optString("interest")).multiply(BigDecimal.valueOf(365)).divide(BigDecimal.valueOf(100))
                : new BigDecimal(b.optString("interest"));
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "productName", "introduction", "raiseCompany", "bankId", "raiseStatus",
                "currency", "interest", "investmentType", "interestTypeExplain", "interestType", "purchaseInfo",
                "survivorPeriod", "imgUrl"}) {
            o.put(k, b.optString(k));
        }
        o.put("raisedPeopleAmt", String.valueOf(p.raisedPeople));
        o.put("raisedMoneyAmt", String.valueOf(p.raisedMoney));
        o.put("raiseTotalAmt", String.valueOf(p.raiseTotal));
        o.put("expectedAnnualRate", annual.setScale(2, RoundingMode.HALF_UP).toPlainString());
        o.put("benefitStartMills", String.valueOf(p.benefitStartMills));
        o.put("benefitStartDate", format(DATE, p.benefitStartMills));
        o.put("expireDate", format(DATE, expire));
        if (bank != null) {
            o.put("bank", new JSONObject().put("id", bank.id).put("name", bank.name).put("logoLarge", bank.logoLarge));
        }
        return o;
    }

    private Res bankCardInfo(User u) throws JSONException {
        JSONArray cards = new JSONArray();
        for (Card c : u.cards) {
            cards.put(new JSONObject().put("id", c.id).put("name", c.name).put("bankAccount", c.bankAccount)
                    .put("certificateNo", c.certificateNo).put("phone", c.phone).put("cardType", c.cardType)
                    .put("validDate", c.validDate).put("cvv2", c.cvv2)
                    .put("bank", new JSONObject().put("id", c.bank.id).put("name", c.bank.name)
                            .put("logoSmall", c.bank.logoSmall)));
        }
        JSONArray list = new JSONArray();
        for (Bank b : banks.values()) {
            for (String type : b.cardTypes) {
                list.put(new JSONObject().put("id", b.id).put("name", b.name).put("logoSmall", b.logoSmall)
                        .put("cardType", type));
            }
        }
        return ok("", new JSONObject().put("bankCards", cards).put("bankList", list));
    }

    private static Res payRefused(String reason) throws JSONException {
        return ok(reason, new JSONObject().put("payStatus", "10").put("payResult", reason));
    }

    private Res orderPayment(User u, JSONObject in) throws JSONException {
        String phone = in.optString("phone").trim();
        String code = in.optString("verifyCode").trim();
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            return fail("验证码错误");
        }
        String amountText = in.optString("purchaseAmount").trim();
        if (!amountText.matches("[1-9]\\d{0,9}")) {
            return payRefused("购买金额须为正整数");
        }
        long amount = Long.parseLong(amountText);
        Product p = products.get(in.optString("productId"));
        if (p == null) {
            return payRefused("理财产品不存在");
        }
        if (!"21".equals(p.base.optString("raiseStatus"))) {
            return payRefused("该产品当前不在募集期，无法购买");
        }
        long left = p.raiseTotal - p.raisedMoney;
        if (amount > left) {
            return payRefused("购买金额超出剩余可购额度（剩余" + left + "元）");
        }
        Card card = null;
        String cardId = in.optString("bankCardId").trim();
        if (!cardId.isEmpty()) {
            card = findCard(u, cardId);
            if (card == null) {
                return payRefused("银行卡不存在");
            }
        } else {
            Bank bank = banks.get(in.optString("bankId"));
            String type = in.optString("cardType");
            String account = in.optString("bankAccount").trim();
            if (bank == null || !bank.cardTypes.contains(type)) {
                return payRefused("暂不支持该银行卡");
            }
            if (account.isEmpty() || in.optString("name").trim().isEmpty()) {
                return payRefused("银行卡信息不完整");
            }
            for (Card c : u.cards) {
                if (c.bankAccount.equals(account)) {
                    card = c;
                }
            }
            if (card == null) {
                card = card(String.valueOf(nextId++), in.optString("name").trim(), account,
                        in.optString("certificateNo").trim(), phone, type, in.optString("validDate"),
                        in.optString("cvv2"), bank);
                u.cards.add(card);
            }
        }
        codes.remove(phone);
        long now = System.currentTimeMillis();
        u.purchases.add(new Purchase(String.valueOf(nextId++), p, card, amount, now));
        p.raisedMoney += amount;
        if (p.buyers.add(u.id)) {
            p.raisedPeople++;
        }
        String name = p.base.optString("productName");
        u.messages.add(new Msg("购买成功", "您已成功购买「" + name + "」" + amount + "元，收益可在“我的理财”中查看。", now));
        return ok("购买成功", new JSONObject().put("payStatus", "11").put("payResult", "购买成功"));
    }

    private static Card findCard(User u, String id) {
        for (Card c : u.cards) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private Res myProduct(User u) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray a = new JSONArray();
        List<Purchase> list = new ArrayList<>(u.purchases);
        list.sort((x, y) -> Long.compare(y.time, x.time));
        for (Purchase p : list) {
            JSONObject b = p.product.base;
            Bank pb = banks.get(b.optString("bankId"));
            JSONObject pj = productJson(p.product);
            JSONObject prod = new JSONObject().put("productName", b.optString("productName"))
                    .put("imgUrl", b.optString("imgUrl")).put("expectedAnnualRate", pj.optString("expectedAnnualRate"))
                    .put("expireDate", pj.optString("expireDate")).put("survivorPeriod", b.optString("survivorPeriod"))
                    .put("bank", new JSONObject().put("logoLarge", pb == null ? "" : pb.logoLarge));
            JSONObject cardBank = new JSONObject().put("id", p.card.bank.id).put("name", p.card.bank.name);
            a.put(new JSONObject().put("id", p.id).put("purchaseAmount", String.valueOf(p.amount))
                    .put("bankAccount", p.card.bankAccount).put("benefitAmount", benefit(p, now).toPlainString())
                    .put("product", prod).put("bankCard", new JSONObject().put("bank", cardBank)));
        }
        return ok("", new JSONObject().put("myProducts", a));
    }

    private Res systemMsg(User u) throws JSONException {
        List<Msg> list = new ArrayList<>(u.messages);
        list.sort((x, y) -> Long.compare(y.time, x.time));
        JSONArray a = new JSONArray();
        for (Msg m : list) {
            a.put(new JSONObject().put("title", m.title).put("content", m.content)
                    .put("pushTime", format(MINUTE, m.time)));
        }
        return ok("", new JSONObject().put("systemMsgs", a));
    }

    // ---- earnings ----

    private static int period(Product p) {
        try {
            return Integer.parseInt(p.base.optString("survivorPeriod"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Daily rate: interest per ten thousand per day for type "101", annual percent otherwise. */
    private static BigDecimal daily(Product p) {
        BigDecimal interest = new BigDecimal(p.base.optString("interest", "0"));
        return "101".equals(p.base.optString("interestType"))
                ? interest.divide(BigDecimal.valueOf(10000))
                : interest.divide(BigDecimal.valueOf(36500), 12, RoundingMode.HALF_UP);
    }

    /** Amount x daily rate x whole days since purchase (at most the product's period). */
    private static BigDecimal benefit(Purchase p, long now) {
        long days = Math.max(0, Math.min((now - p.time) / DAY, period(p.product)));
        return money(daily(p.product).multiply(BigDecimal.valueOf(p.amount * days)));
    }

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static String format(DateTimeFormatter f, long millis) {
        return f.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    // ---- crypto (a new Cipher per call) ----

    private static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static Cipher des(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        byte[] k = key.substring(0, 8).getBytes(StandardCharsets.UTF_8);
        c.init(mode, new SecretKeySpec(k, "DES"), new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        return c;
    }

    private static String encrypt(String plain, String key) throws Exception {
        byte[] out = des(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    private static String decrypt(String b64, String key) throws Exception {
        byte[] in = Base64.getMimeDecoder().decode(b64);
        return new String(des(Cipher.DECRYPT_MODE, key).doFinal(in), StandardCharsets.UTF_8);
    }
}
