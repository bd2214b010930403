/*
 * Profile routes run on in-memory data. register loads the seeded patients into their accounts and
 * keeps the seeded orders as one list of mutable JSON objects that every handler shares, so
 * changes last only as long as the process. AddProfileOrderToHistory links an unowned order to the
 * caller and sets StatusState 1, and DeleteOrderById unlinks it. The results routes accept only an
 * order linked to the caller and set its StatusState to 2. GetResultsToFile writes generated PDFs
 * into the server's files map and returns links to them. GetProfilePersonalDatas recomputes each
 * patient's age and status on every call.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * /Profile/ of the API stand-in: the account's patients, lab orders with results and result PDFs
 * (data/profiles.json), and its submitted pre-orders (kept by PreOrderApi on the account).
 */
public class ProfileApi {
    /** The Message of a malformed order code: R.string.wrong_format of the app must equal it. */
    static final String WRONG_FORMAT = "Неверный формат номера заказа";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** A patient of an account; the fields are the JSON keys of ProfilePersonalData. */
    public static class Profile {
        int Id;
        String LastName, Name, MiddleName, BirthDate, Gender, Age;
        int StatusState;

        String fullName() {
            return LastName + " " + Name + " " + MiddleName;
        }
    }

    static void register(ApiServer s) throws IOException {
        JsonObject seed = s.seed("profiles").getAsJsonObject();
        JsonObject tests = seed.getAsJsonObject("tests");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("profiles").entrySet()) {
            s.accounts.get(e.getKey()).profiles.addAll(Arrays.asList(ApiServer.GSON.fromJson(e.getValue(), Profile[].class)));
        }
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("orders")) orders.add(e.getAsJsonObject());

        s.routes.put("/Profile/GetProfileOrdersHistory", r -> {
            String id = s.account(r).webAccountId;
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject o : orders) {
                if (id.equals(str(o, "account"))) {
                    list.add(pick(o, "OrderId", "OrderNumber", "LastName", "FirstName", "MiddleName", "Date", "Status", "IsReady", "StatusState"));
                }
            }
            return list;
        });
        s.routes.put("/Profile/GetResultsToHtml", r -> {
            JsonObject o = linked(orders, s.account(r), r.need("orderCode"));
            String last = r.str("lastName"), first = r.str("firstName"), middle = r.str("middleName");
            if (last != null && !(last + " " + first + " " + middle).equalsIgnoreCase(fullName(o))) {
                throw new ApiServer.Fail("Данные пациента не совпадают с заказом " + str(o, "OrderNumber"));
            }
            o.addProperty("StatusState", 2);
            if (!o.get("IsReady").getAsBoolean()) throw new ApiServer.Fail("Результаты по заказу " + str(o, "OrderNumber") + " ещё не готовы");
            List<JsonObject> list = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("results").entrySet()) {
                JsonObject t = tests.getAsJsonObject(e.getKey());
                JsonObject item = pick(o, "AccountName", "ContractCode", "Date");
                item.addProperty("OrderCode", str(o, "OrderNumber"));
                item.addProperty("PatientAge", age(str(o, "BirthDate"), str(o, "Date")));
                item.addProperty("PatientGender", str(o, "Gender"));
                item.addProperty("TestName", str(t, "test"));
                item.addProperty("Name", e.getKey());
                boolean number = e.getValue().getAsJsonPrimitive().isNumber();
                item.addProperty("Entry", number ? e.getValue().getAsDouble() : -1);
                item.addProperty("FormattedEntry", number ? new BigDecimal(e.getValue().getAsString()).toPlainString() : e.getValue().getAsString());
                item.addProperty("RefLo", t.has("lo") ? str(t, "lo") : "");
                item.addProperty("RefHi", t.has("hi") ? str(t, "hi") : "");
                item.addProperty("Comment", "");
                item.addProperty("Units", t.has("units") ? str(t, "units") : "");
                item.addProperty("ResultType", number ? "N" : "T");
                item.addProperty("ShowGraph", number && t.get("graph").getAsBoolean());
                list.add(item);
            }
            if (list.isEmpty()) throw new ApiServer.Fail("Результаты отсутствуют");
            return list;
        });
        s.routes.put("/Profile/SetProfileUserInfo", r -> {
            AuthApi.Account a = s.account(r);
            String[] n = names(r);
            String last = n[0], name = n[1], middle = n[2];
            String birth = birthDate(r);
            String gender = r.need("gender");
            if ("Add".equals(r.str("mode"))) {
                if (find(a, last + " " + name + " " + middle, birth) != null) throw new ApiServer.Fail("Такой профиль уже есть");
                add(s, a, last, name, middle, birth, gender);
                return null;
            }
            if (!"Update".equals(r.str("mode"))) throw new ApiServer.Fail("Неверный параметр mode");
            int id = r.num("id");
            Profile p = a.profiles.stream().filter(x -> x.Id == id).findFirst()
                    .orElseThrow(() -> new ApiServer.Fail("Профиль не найден"));
            p.LastName = last;
            p.Name = name;
            p.MiddleName = middle;
            p.BirthDate = birth;
            p.Gender = gender;
            return null;
        });
        s.routes.put("/Profile/GetProfilePersonalDatas", r -> {
            AuthApi.Account a = s.account(r);
            for (Profile p : a.profiles) {
                p.Age = age(p.BirthDate, LocalDateTime.now().format(ISO));
                p.StatusState = orders.stream().anyMatch(o -> a.webAccountId.equals(str(o, "account"))
                        && fullName(o).equalsIgnoreCase(p.fullName()) && o.get("StatusState").getAsInt() == 1) ? 1 : 2;
            }
            return a.profiles;
        });
        s.routes.put("/Profile/AddProfileOrderToHistory", r -> {
            AuthApi.Account a = s.account(r);
            String code = r.need("orderCode").trim();
            if (!code.matches("\\d{10}")) throw new ApiServer.Fail(WRONG_FORMAT);
            JsonObject o = orders.stream().filter(x -> code.equals(str(x, "OrderNumber"))).findFirst()
                    .orElseThrow(() -> new ApiServer.Fail("Заказ " + code + " не найден"));
            String owner = str(o, "account");
            if (owner != null && !owner.equals(a.webAccountId)) throw new ApiServer.Fail("Заказ " + code + " привязан к другой учётной записи");
            if (owner == null) {
                o.addProperty("account", a.webAccountId);
                o.addProperty("StatusState", 1);
            }
            return null;
        });
        s.routes.put("/Profile/GetProfileEmails", r -> new ArrayList<>(s.account(r).emails));
        s.routes.put("/Profile/GetProfilePhones", r -> {
            List<String> phones = s.account(r).phones;
            List<JsonObject> list = new ArrayList<>();
            for (int i = 0; i < phones.size(); i++) {
                JsonObject p = new JsonObject();
                p.addProperty("Id", i + 1);
                p.addProperty("PhoneNumber", phones.get(i));
                list.add(p);
            }
            return list;
        });
        s.routes.put("/Profile/GetResultsToFile", r -> {
            JsonObject o = linked(orders, s.account(r), r.need("orderCode"));
            o.addProperty("StatusState", 2);
            String code = str(o, "OrderNumber");
            if (!o.get("IsReady").getAsBoolean() || o.getAsJsonArray("files").size() == 0) throw new ApiServer.Fail("Результаты отсутствуют");
            List<String> links = new ArrayList<>();
            for (int i = 0; i < o.getAsJsonArray("files").size(); i++) {
                String file = "result-" + code + "-" + (i + 1) + ".pdf";
                s.files.put(file, pdf("Order " + code + " of " + str(o, "Date").substring(0, 10) + ", document " + (i + 1)));
                links.add("<a href='" + s.url() + "/files/" + file + "'>" + o.getAsJsonArray("files").get(i).getAsString() + "</a>");
            }
            return links;
        });
        s.routes.put("/Profile/GetProfilePreOrdersHistory", r -> {
            List<JsonObject> list = new ArrayList<>();
            for (PreOrderApi.PreOrder p : s.account(r).preOrders) {
                if (p.submitted) list.add(p.row());
            }
            list.sort(Comparator.comparing((JsonObject o) -> str(o, "Date")).reversed());
            return list;
        });
        s.routes.put("/Profile/DeletePreOrderById", r -> {
            int id = r.num("preOrderId");
            if (!s.account(r).preOrders.removeIf(p -> p.submitted && p.id == id)) throw new ApiServer.Fail("Предзаказ не найден");
            return null;
        });
        s.routes.put("/Profile/DeleteOrderById", r -> {
            String account = s.account(r).webAccountId;
            int id = r.num("orderId");
            JsonObject o = orders.stream().filter(x -> x.get("OrderId").getAsInt() == id && account.equals(str(x, "account")))
                    .findFirst().orElseThrow(() -> new ApiServer.Fail("Заказ не найден"));
            o.add("account", null);
            return null;
        });
    }

    /** The account's profile with this full name and birth date, or null. */
    static Profile find(AuthApi.Account a, String fullName, String birthDate) {
        return a.profiles.stream().filter(p -> p.fullName().equalsIgnoreCase(fullName) && p.BirthDate.equals(birthDate))
                .findFirst().orElse(null);
    }

    static void add(ApiServer s, AuthApi.Account a, String last, String name, String middle, String birthDate, String gender) {
        Profile p = new Profile();
        p.Id = 1 + s.accounts.values().stream().flatMap(x -> x.profiles.stream()).mapToInt(x -> x.Id).max().orElse(0);
        p.LastName = last;
        p.Name = name;
        p.MiddleName = middle;
        p.BirthDate = birthDate;
        p.Gender = gender;
        a.profiles.add(p);
    }

    /** The trimmed lastName, name and middleName parameters, each of two letters or more. */
    static String[] names(ApiServer.Req r) {
        String[] n = {r.need("lastName").trim(), r.need("name").trim(), r.need("middleName").trim()};
        for (String x : n) {
            if (!x.matches("^[\\p{IsCyrillic}\\p{IsLatin}-]{2,}$")) throw new ApiServer.Fail("Фамилия, имя и отчество: не менее двух букв");
        }
        return n;
    }

    /** The birth date of the day/month/year parameters as yyyy-MM-ddT00:00:00. */
    static String birthDate(ApiServer.Req r) {
        try {
            LocalDate d = LocalDate.of(r.num("year"), r.num("month"), r.num("day"));
            if (d.isAfter(LocalDate.now())) throw new ApiServer.Fail("Дата рождения не может быть в будущем");
            return d.atStartOfDay().format(ISO);
        } catch (DateTimeException e) {
            throw new ApiServer.Fail("Неверная дата рождения");
        }
    }

    /** Full years between two yyyy-MM-ddTHH:mm:ss dates, as "41 год". */
    static String age(String birth, String at) {
        int n = Period.between(LocalDate.parse(birth.substring(0, 10)), LocalDate.parse(at.substring(0, 10))).getYears();
        String word = n % 10 == 1 && n % 100 != 11 ? "год" : n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14) ? "года" : "лет";
        return n + " " + word;
    }

    private static JsonObject linked(List<JsonObject> orders, AuthApi.Account a, String code) {
        return orders.stream().filter(o -> code.equals(str(o, "OrderNumber")) && a.webAccountId.equals(str(o, "account")))
                .findFirst().orElseThrow(() -> new ApiServer.Fail("Заказ " + code + " не найден"));
    }

    private static String fullName(JsonObject o) {
        return str(o, "LastName") + " " + str(o, "FirstName") + " " + str(o, "MiddleName");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.add(k, o.get(k));
        return out;
    }

    /** A minimal one-page PDF showing one line of ASCII text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 60 780 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
