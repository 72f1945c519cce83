// Stand-in for the SDK's sign-in server (the user-center host), installed on StubServer: accounts, sessions,
// verify codes, bindings, the security password, account deletion and the country list. Each route answers
// from what it received and from what earlier requests left: a login finds the account a register made, a
// session stays valid until the password changes, a code checks only after one was sent. A field the body
// does not carry (the SDK's hidden key names) counts as the empty value; an account registered without a name
// gets one made from its user id.
package com.ixriza.sdk.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class UserCenterRoutes {

    public static final String CODE_NO_ACCOUNT = "1001";
    public static final String CODE_ACCOUNT_EXISTS = "1002";
    public static final String CODE_SESSION_INVALID = "1003";
    public static final String CODE_NO_CODE_SENT = "1004";
    public static final String CODE_NOT_LOGGED_IN = "1005";
    public static final String CODE_SAFE_PWD_NOT_SET = "1006";

    private static final Gson GSON = new Gson();

    /** An account as the server keeps it; its fields are the ones the SDK's AccountInfo reads. */
    public static class Account {
        public String userId;
        public String name;
        public String sessionId;
        public String email;
        public String mobile;
        public String encryptMobile;
        public String loginType;
        public boolean guest;
        public boolean emailVerified;
        public List<String> thirdParties = new ArrayList<>();
        transient boolean safePwdEnabled;
    }

    private final Map<String, Account> accountsByName = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private Account current;
    private String sentCode;
    private volatile List<Map<String, Object>> countries = new ArrayList<>();

    private UserCenterRoutes() {
    }

    public static UserCenterRoutes install(StubServer server) {
        UserCenterRoutes routes = new UserCenterRoutes();
        server.route("passport/register", routes::register);
        server.route("passport/login", routes::login);
        server.route("passport/bind", routes::bind);
        server.route("passport/checkIdentifyId", routes::checkIdentifyId);
        server.route("passport/passportCheck", routes::passportCheck);
        server.route("passport/getEmailVc", routes::sendCode);
        server.route("passport/getMobileVc", routes::sendCode);
        server.route("passport/checkVerifycode", routes::checkCode);
        server.route("passport/modifyPassword", routes::modifyPassword);
        server.route("passport/resetPassword", routes::resetPassword);
        server.route("passport/emailBind", routes::verifyEmail);
        server.route("account/getDeletionVerifyType", routes::deletionVerifyType);
        server.route("account/checkDeletionPwd", routes::checkDeletion);
        server.route("user/verifySessionId", routes::verifySession);
        server.route("user/getUserInfo", routes::userInfo);
        server.route("user/loginWithChannel", r -> routes.deviceLogin(r, "channel", false));
        server.route("user/autoLogin", r -> routes.deviceLogin(r, "device", false));
        server.route("user/visitorLoginOrRegister", r -> routes.deviceLogin(r, "visitor", true));
        server.route("user/visitorRegister", r -> routes.deviceLogin(r, "visitor", true));
        server.route("user/bindChannel", routes::bindChannel);
        server.route("common/getCountries", routes::countries);
        server.route("safePwd/getStatus", routes::safePwdStatus);
        server.route("safePwd/set", r -> routes.safePwdChange(r, false, true));
        server.route("safePwd/verify", routes::safePwdVerify);
        server.route("safePwd/modify", r -> routes.safePwdChange(r, false, true));
        server.route("safePwd/close", r -> routes.safePwdChange(r, false, false));
        server.route("safePwd/closeByVc", r -> routes.safePwdChange(r, true, false));
        server.route("safePwd/getVc", routes::sendCode);
        server.route("safePwd/reset", r -> routes.safePwdChange(r, true, true));
        return routes;
    }

    /** The country list this server hands out. */
    public void serveCountries(List<Map<String, Object>> list) {
        countries = list;
    }

    /** The accounts this server holds, by name. */
    public synchronized Map<String, Account> accounts() {
        return new LinkedHashMap<>(accountsByName);
    }

    private static Map<String, Object> body(RecordedRequest request) {
        Map<String, Object> body = GSON.fromJson(request.getBody().clone().readUtf8(), new TypeToken<Map<String, Object>>() {
        }.getType());
        return body == null ? new LinkedHashMap<>() : body;
    }

    private static String field(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static MockResponse answer(Object data) throws Exception {
        return StubServer.success(URLEncoder.encode(data instanceof String ? (String) data : GSON.toJson(data), "UTF-8"));
    }

    private String newSession(Account account) {
        account.sessionId = "s" + ids.incrementAndGet();
        return account.sessionId;
    }

    private synchronized MockResponse register(RecordedRequest request) throws Exception {
        String name = field(body(request), "account");
        if (accountsByName.containsKey(name)) {
            return StubServer.result(CODE_ACCOUNT_EXISTS, "account exists", null);
        }
        Account account = new Account();
        account.userId = "u" + ids.incrementAndGet();
        account.name = name.isEmpty() ? "player" + account.userId : name;
        newSession(account);
        accountsByName.put(name, account);
        current = account;
        return answer(account);
    }

    private synchronized MockResponse login(RecordedRequest request) throws Exception {
        Account account = accountsByName.get(field(body(request), "account"));
        if (account == null) {
            return StubServer.result(CODE_NO_ACCOUNT, "account not found", null);
        }
        newSession(account);
        current = account;
        return answer(account);
    }

    private synchronized MockResponse verifySession(RecordedRequest request) throws Exception {
        Map<String, Object> body = body(request);
        Account account = current;
        String sessionId = field(body, "sessionId");
        if (account == null || (!sessionId.isEmpty() && !sessionId.equals(account.sessionId))) {
            return StubServer.result(CODE_SESSION_INVALID, "session invalid", null);
        }
        return answer(account);
    }

    private synchronized MockResponse bind(RecordedRequest request) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        current.email = "bound@" + current.userId;
        current.guest = false;
        return answer(current);
    }

    private synchronized MockResponse checkIdentifyId(RecordedRequest request) throws Exception {
        Account account = accountsByName.get(field(body(request), "account"));
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("userId", current == null ? "" : current.userId);
        flags.put("passportcreated", account != null);
        flags.put("projectExisted", account != null);
        flags.put("validflag", account == null);
        flags.put("bindflag", account != null && account.email != null);
        return answer(flags);
    }

    private synchronized MockResponse passportCheck(RecordedRequest request) throws Exception {
        Account account = accountsByName.get(field(body(request), "account"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("passportcreated", account != null);
        result.put("validflag", account != null);
        result.put("verifiedflag", account != null && account.emailVerified);
        return answer(result);
    }

    private synchronized MockResponse sendCode(RecordedRequest request) throws Exception {
        sentCode = String.valueOf(100000 + ids.incrementAndGet());
        return answer("");
    }

    private synchronized MockResponse checkCode(RecordedRequest request) throws Exception {
        if (sentCode == null) {
            return StubServer.result(CODE_NO_CODE_SENT, "no code sent", null);
        }
        return answer("");
    }

    private synchronized MockResponse modifyPassword(RecordedRequest request) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        newSession(current);
        return answer(current);
    }

    private synchronized MockResponse resetPassword(RecordedRequest request) throws Exception {
        if (sentCode == null) {
            return StubServer.result(CODE_NO_CODE_SENT, "no code sent", null);
        }
        sentCode = null;
        Account account = accountsByName.get(field(body(request), "account"));
        if (account == null) {
            return answer("");
        }
        newSession(account);
        return answer(account);
    }

    private synchronized MockResponse verifyEmail(RecordedRequest request) throws Exception {
        if (current == null || current.email == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "no email bound", null);
        }
        current.emailVerified = true;
        return answer("");
    }

    private synchronized MockResponse deletionVerifyType(RecordedRequest request) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("verifyType", current.email != null ? "email" : "password");
        return answer(type);
    }

    private synchronized MockResponse checkDeletion(RecordedRequest request) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userId", current.userId);
        result.put("deletable", true);
        return answer(result);
    }

    private synchronized MockResponse userInfo(RecordedRequest request) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        return answer(current);
    }

    private synchronized MockResponse deviceLogin(RecordedRequest request, String kind, boolean guest) throws Exception {
        String name = kind + ":" + field(body(request), "channelUserId");
        Account account = accountsByName.get(name);
        if (account == null) {
            account = new Account();
            account.userId = "u" + ids.incrementAndGet();
            account.guest = guest;
            account.loginType = kind;
            accountsByName.put(name, account);
        }
        newSession(account);
        current = account;
        return answer(account);
    }

    private synchronized MockResponse bindChannel(RecordedRequest request) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        current.thirdParties.add(field(body(request), "channelCode"));
        current.guest = false;
        return answer(current);
    }

    private MockResponse countries(RecordedRequest request) throws Exception {
        return answer(countries);
    }

    private synchronized MockResponse safePwdStatus(RecordedRequest request) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("enable", current.safePwdEnabled);
        return answer(status);
    }

    private synchronized MockResponse safePwdVerify(RecordedRequest request) throws Exception {
        if (current == null || !current.safePwdEnabled) {
            return StubServer.result(CODE_SAFE_PWD_NOT_SET, "security password not set", null);
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("token", "t" + ids.incrementAndGet());
        return answer(token);
    }

    /**
     * Sets, modifies, closes or resets the security password: a change of one that is set needs it set, a change
     * by code needs a code sent.
     */
    private synchronized MockResponse safePwdChange(RecordedRequest request, boolean byCode, boolean enable) throws Exception {
        if (current == null) {
            return StubServer.result(CODE_NOT_LOGGED_IN, "not logged in", null);
        }
        if (byCode && sentCode == null) {
            return StubServer.result(CODE_NO_CODE_SENT, "no code sent", null);
        }
        boolean isSet = request.getPath().endsWith("safePwd/set");
        if (!byCode && !isSet && !current.safePwdEnabled) {
            return StubServer.result(CODE_SAFE_PWD_NOT_SET, "security password not set", null);
        }
        if (byCode) {
            sentCode = null;
        }
        current.safePwdEnabled = enable;
        return answer("");
    }
}
