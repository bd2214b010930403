package stub;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** /Authorization/ of the API stand-in: accounts from data/accounts.json. */
public class AuthApi {
    public static class Account {
        public String webAccountId;
        public String email;
        public String passwordHash;
        public List<String> emails = new ArrayList<>();
        public List<String> phones = new ArrayList<>();
        public transient String token;
        public transient Set<String> deviceTokens = new LinkedHashSet<>();
        public transient List<ProfileApi.Profile> profiles = new ArrayList<>();
        public transient List<PreOrderApi.PreOrder> preOrders = new ArrayList<>();
    }

    static void register(ApiServer s) throws IOException {
        for (Account a : s.seed("accounts", Account[].class)) {
            a.deviceTokens = new LinkedHashSet<>();
            s.accounts.put(a.webAccountId, a);
        }
        s.routes.put("/Authorization/Enter", r -> {
            Account a = byEmail(s, r.need("email"));
            if (a == null || !a.passwordHash.equalsIgnoreCase(r.need("passwordHash"))) {
                throw new ApiServer.Fail("Неверный e-mail или пароль");
            }
            return a.webAccountId;
        });
        s.routes.put("/Authorization/GetAuthorizationToken", r -> {
            Account a = s.accounts.get(r.need("webAccountId"));
            if (a == null) throw new ApiServer.Fail("Пользователь не найден");
            if (a.token == null) a.token = UUID.randomUUID().toString();
            return a.token;
        });
        s.routes.put("/Authorization/ForgetPass", r -> {
            Account a = byEmail(s, r.need("email"));
            if (a == null) throw new ApiServer.Fail("Пользователь с таким e-mail не найден");
            String password = UUID.randomUUID().toString().substring(0, 8);
            a.passwordHash = sha512(password);
            System.out.println("Новый пароль для " + a.email + ": " + password);
            return null;
        });
        s.routes.put("/Authorization/SetDeviceToken", r -> s.account(r).deviceTokens.add(r.need("deviceToken")));
        s.routes.put("/Authorization/ClearDeviceToken", r -> s.account(r).deviceTokens.remove(r.need("deviceToken")));
    }

    static Account byEmail(ApiServer s, String email) {
        for (Account a : s.accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) return a;
        }
        return null;
    }

    static String sha512(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-512").digest(text.getBytes("UTF-8"));
            return String.format("%0128x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
