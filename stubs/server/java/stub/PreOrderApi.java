package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static stub.ProfileApi.ISO;
import static stub.ProfileApi.str;

/**
 * /PreOrder/ and /v2/PreOrder/ of the API stand-in: the basket of each account, priced from
 * data/catalog.json for the city, its services (data/preorders.json), customer and home visit, and
 * the pre-orders it becomes, kept on the account.
 */
public class PreOrderApi {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** A line of a basket; the fields are the JSON keys of PreOrderItem. */
    static class Item {
        int ID, PreOrderID, ParentID, Price;
        String HXID, Title, Preparations;
        List<Rule> NotRequiredRules = new ArrayList<>();
    }

    /** A biomaterial choice of an item: the keys of CatalogRule. */
    static class Rule {
        int Id, CostItemRuleId;
        String Description;
        boolean IsSelected;
    }

    /** The keys of PreOrderItemService. */
    static class Service {
        int ID, Price;
        String HXID, Title;
        boolean IsRemovable;
    }

    /** The keys of PreOrderCustomer. */
    static class Customer {
        String LastName = "", Name = "", MiddleName = "", Birthday = "", Gender, CellPhone = "", Address = "", Email = "";
        String MobileCheckOutTime, OrderType;
    }

    /** The open basket of an account, or one of its submitted pre-orders. */
    public static class PreOrder {
        int id, cost;
        String account, city, checkOut, accountName, prefix, number, date;
        boolean submitted;
        List<Item> items = new ArrayList<>();
        /** The service lines fixed on submit. */
        List<Service> services = new ArrayList<>();
        /** The HXIDs of the service lines removed from the basket. */
        Set<String> removed = new HashSet<>();
        Customer customer;

        /** A row of /Profile/GetProfilePreOrdersHistory, in the keys of Order. */
        JsonObject row() {
            JsonObject o = new JsonObject();
            o.addProperty("OrderId", id);
            o.addProperty("PreOrderId", id);
            o.addProperty("Prefix", prefix);
            o.addProperty("Number", number);
            o.addProperty("LastName", customer.LastName);
            o.addProperty("FirstName", customer.Name);
            o.addProperty("MiddleName", customer.MiddleName);
            o.addProperty("Date", date);
            o.addProperty("Cost", cost);
            o.addProperty("Status", "Оформлен");
            o.addProperty("IsReady", false);
            o.addProperty("StatusState", 2);
            return o;
        }
    }

    private final ApiServer s;
    private final Map<String, JsonObject> analyses = new HashMap<>();
    private final JsonArray cities, centers, services, notMobile;
    private final JsonObject unit;
    private final int mobileDays;

    private PreOrderApi(ApiServer s) throws IOException {
        this.s = s;
        JsonObject seed = s.seed("preorders").getAsJsonObject();
        JsonObject catalog = s.seed("catalog").getAsJsonObject();
        for (JsonElement e : catalog.getAsJsonArray("items")) analyses.put(str(e.getAsJsonObject(), "hxid"), e.getAsJsonObject());
        notMobile = catalog.getAsJsonArray("notMobileServiceBioms");
        cities = s.seed("cities").getAsJsonArray();
        centers = s.seed("centers").getAsJsonArray();
        services = seed.getAsJsonArray("services");
        unit = seed.getAsJsonObject("mobileUnit");
        mobileDays = seed.get("mobileDays").getAsInt();
        for (PreOrder p : ApiServer.GSON.fromJson(seed.get("preOrders"), PreOrder[].class)) s.accounts.get(p.account).preOrders.add(p);
    }

    static void register(ApiServer s) throws IOException {
        new PreOrderApi(s).routes();
    }

    private void routes() {
        Map<String, ApiServer.Handler> m = s.routes;
        m.put("/PreOrder/GetPreOrderId", r -> {
            PreOrder p = open(s.account(r));
            return p != null && !p.items.isEmpty() ? p.id : 0;
        });
        m.put("/PreOrder/GetPreOrderItemsCount", r -> items(r).size());
        m.put("/PreOrder/GetPreOrderItemsCost", r -> items(r).stream().mapToInt(i -> i.Price).sum());
        m.put("/PreOrder/GetPreOrderItemServicesCost", r -> services(byId(r.num("preOrderId"))).stream().mapToInt(v -> v.Price).sum());
        m.put("/PreOrder/GetPreOrderItemsList", this::items);
        m.put("/PreOrder/GetPreOrderItemServicesList", r -> services(byId(r.num("preOrderId"))));
        m.put("/PreOrder/PreOrderItem", r -> {
            AuthApi.Account a = s.account(r);
            String hxid = r.need("hxid"), city = city(r.need("city"));
            if (!analyses.containsKey(hxid)) throw new ApiServer.Fail("Анализ " + hxid + " не найден");
            Item it = new Item();
            if (!price(it, hxid, city)) throw new ApiServer.Fail("Анализ " + hxid + " недоступен в городе " + city);
            PreOrder p = open(a);
            if (p == null || p.items.isEmpty()) {
                a.preOrders.remove(p);
                p = new PreOrder();
                p.id = 1 + all().mapToInt(x -> x.id).max().orElse(0);
                p.account = a.webAccountId;
                a.preOrders.add(p);
            }
            if (p.items.stream().anyMatch(i -> i.HXID.equals(hxid))) throw new ApiServer.Fail("Анализ уже в корзине");
            it.ID = 1 + all().flatMap(x -> x.items.stream()).mapToInt(i -> i.ID).max().orElse(0);
            it.PreOrderID = p.id;
            it.HXID = hxid;
            it.Title = str(analyses.get(hxid), "itemTitle");
            for (JsonElement e : analyses.get(hxid).getAsJsonArray("rules")) {
                Rule rule = ApiServer.GSON.fromJson(e, Rule.class);
                rule.IsSelected = false;
                it.NotRequiredRules.add(rule);
            }
            p.items.add(it);
            reprice(p, city);
            return null;
        });
        m.put("/PreOrder/GetPreOrderItems", r -> {
            PreOrder p = open(s.account(r));
            if (p == null) return new ArrayList<>();
            reprice(p, city(r.need("city")));
            return p.items;
        });
        m.put("/PreOrder/SetNotRequiredRule", r -> {
            PreOrder p = basket(r);
            int id = r.num("id"), rule = r.num("rule");
            Item it = p.items.stream().filter(i -> i.HXID.equals(r.need("hxid"))).findFirst()
                    .orElseThrow(() -> new ApiServer.Fail("Анализа " + r.need("hxid") + " нет в корзине"));
            if (it.NotRequiredRules.stream().noneMatch(x -> x.Id == id && x.CostItemRuleId == rule)) {
                throw new ApiServer.Fail("Такого биоматериала для анализа " + it.HXID + " нет");
            }
            for (Rule x : it.NotRequiredRules) x.IsSelected = x.Id == id && x.CostItemRuleId == rule;
            reprice(p, city(r.need("city")));
            return null;
        });
        m.put("/PreOrder/GetPreOrderMobileServiceInfo", r -> mobile(byId(r.num("preOrderId")), city(r.need("city"))));
        m.put("/PreOrder/GetPreOrderPreparations", r -> preparations(items(r), null));
        m.put("/PreOrder/SetPreOrderMobileService", r -> {
            PreOrder p = basket(r);
            String day = r.str("checkOutTime");
            boolean offered = day == null;
            for (JsonElement d : mobile(p, p.city).getAsJsonArray("Days")) {
                offered |= LocalDate.parse(d.getAsString().substring(0, 10)).format(DAY).equals(day);
            }
            if (!offered) throw new ApiServer.Fail("Выезд на дом " + day + " недоступен");
            p.checkOut = day;
            return null;
        });
        m.put("/PreOrder/GetPreOrderAvailableAccounts", r -> {
            known(r);
            return centers(city(r.need("city")));
        });
        m.put("/PreOrder/SetPreOrderAccount", r -> {
            PreOrder p = known(r);
            String name = r.need("accountName");
            if (!centers(p.city).contains(name)) throw new ApiServer.Fail("Пункт «" + name + "» не найден в городе " + p.city);
            p.accountName = name;
            return null;
        });
        m.put("/PreOrder/GetPreOrderType", r -> {
            PreOrder p = known(r);
            return p.customer != null && p.customer.OrderType != null ? p.customer.OrderType : p.checkOut != null ? "MobileService" : "Center";
        });
        m.put("/v2/PreOrder/GetPreOrderCustomerInfo", r -> customer(mine(r)));
        m.put("/v2/PreOrder/SetPreOrderCustomer", r -> {
            AuthApi.Account a = s.account(r);
            PreOrder p = mine(r);
            Customer c = new Customer();
            String[] names = ProfileApi.names(r);
            c.LastName = names[0];
            c.Name = names[1];
            c.MiddleName = names[2];
            c.Birthday = LocalDate.parse(ProfileApi.birthDate(r).substring(0, 10)).format(DAY);
            c.Gender = r.need("gender");
            c.CellPhone = r.str("cellPhone") == null ? "" : r.str("cellPhone");
            c.Address = r.str("address") == null ? "" : r.str("address").trim();
            c.Email = r.need("email").trim();
            c.OrderType = r.need("orderType");
            if (!c.CellPhone.isEmpty() && !c.CellPhone.matches("\\d{10}")) throw new ApiServer.Fail("Телефон: 10 цифр без +7 или 8");
            if (!c.Email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) throw new ApiServer.Fail("Неверный e-mail");
            if (!c.OrderType.equals("Center") && !c.OrderType.equals("MobileService")) throw new ApiServer.Fail("Неверный параметр orderType");
            if (c.OrderType.equals("MobileService") && (c.CellPhone.isEmpty() || c.Address.isEmpty())) {
                throw new ApiServer.Fail("Для выезда на дом укажите телефон и адрес");
            }
            p.customer = c;
            if (!a.emails.contains(c.Email)) a.emails.add(c.Email);
            if (!c.CellPhone.isEmpty() && !a.phones.contains(c.CellPhone)) a.phones.add(c.CellPhone);
            return null;
        });
        m.put("/PreOrder/CreatePreOrderWithPrefix", r -> {
            if (!"POST".equals(r.method)) throw new ApiServer.Fail("Предзаказ отправляется методом POST");
            AuthApi.Account a = s.account(r);
            PreOrder p = mine(r);
            if (p.items.isEmpty()) throw new ApiServer.Fail("Корзина пуста");
            if (p.customer == null) throw new ApiServer.Fail("Не заполнены данные пациента");
            reprice(p, city(r.need("city")));
            p.services = services(p);
            p.cost = p.items.stream().mapToInt(i -> i.Price).sum() + p.services.stream().mapToInt(v -> v.Price).sum();
            p.prefix = str(cityOf(p.city), "preOrderPrefix");
            p.number = String.valueOf(1 + all().filter(x -> x.submitted).mapToInt(x -> Integer.parseInt(x.number)).max().orElse(1000));
            p.date = LocalDateTime.now().format(ISO);
            if (p.accountName == null && p.checkOut != null) p.accountName = str(unit, "AccountName");
            p.submitted = true;
            Customer c = p.customer;
            String birth = LocalDate.parse(c.Birthday, DAY).atStartOfDay().format(ISO);
            if (ProfileApi.find(a, c.LastName + " " + c.Name + " " + c.MiddleName, birth) == null) {
                ProfileApi.add(s, a, c.LastName, c.Name, c.MiddleName, birth, c.Gender);
            }
            JsonObject number = new JsonObject();
            number.addProperty("Prefix", p.prefix);
            number.addProperty("Number", p.number);
            return number;
        });
        m.put("/v2/PreOrder/RemovePreOrderItem", r -> {
            int id = r.num("id");
            if (!mine(r).items.removeIf(i -> i.ID == id && i.HXID.equals(r.need("hxid")))) throw new ApiServer.Fail("Анализа нет в корзине");
            return null;
        });
        m.put("/v2/PreOrder/RemovePreOrderItemService", r -> {
            PreOrder p = mine(r);
            int id = r.num("id");
            Service v = services(p).stream().filter(x -> x.ID == id && x.HXID.equals(r.need("hxid"))).findFirst()
                    .orElseThrow(() -> new ApiServer.Fail("Услуги нет в корзине"));
            if (!v.IsRemovable) throw new ApiServer.Fail("Услугу «" + v.Title + "» удалить нельзя");
            p.removed.add(v.HXID);
            return null;
        });
        m.put("/PreOrder/GetPreOrderHistoryCustomerInfo", r -> customer(history(r)));
        m.put("/PreOrder/GetPreOrderHistoryItems", r -> history(r).items);
        m.put("/PreOrder/GetPreOrderHistoryPreparations", r -> preparations(history(r).items, r.str("city")));
    }

    private Stream<PreOrder> all() {
        return s.accounts.values().stream().flatMap(a -> a.preOrders.stream());
    }

    private PreOrder byId(int id) {
        return all().filter(p -> p.id == id).findFirst().orElse(null);
    }

    private PreOrder open(AuthApi.Account a) {
        return a.preOrders.stream().filter(p -> !p.submitted).findFirst().orElse(null);
    }

    /** The items of preOrderId; none for 0 or an unknown id. */
    private List<Item> items(ApiServer.Req r) {
        PreOrder p = byId(r.num("preOrderId"));
        return p == null ? new ArrayList<>() : p.items;
    }

    private PreOrder known(ApiServer.Req r) {
        PreOrder p = byId(r.num("preOrderId"));
        if (p == null) throw new ApiServer.Fail("Предзаказ не найден");
        return p;
    }

    /** The open basket preOrderId. */
    private PreOrder basket(ApiServer.Req r) {
        PreOrder p = known(r);
        if (p.submitted) throw new ApiServer.Fail("Предзаказ уже оформлен");
        return p;
    }

    /** The open basket preOrderId of the account of the request. */
    private PreOrder mine(ApiServer.Req r) {
        String account = s.account(r).webAccountId;
        PreOrder p = basket(r);
        if (!p.account.equals(account)) throw new ApiServer.Fail("Предзаказ не найден");
        return p;
    }

    /** The account's submitted pre-order preOrderNumber ("MSK-1001"). */
    private PreOrder history(ApiServer.Req r) {
        String number = r.need("preOrderNumber");
        return s.account(r).preOrders.stream().filter(p -> p.submitted && number.equals(p.prefix + "-" + p.number))
                .findFirst().orElseThrow(() -> new ApiServer.Fail("Предзаказ " + number + " не найден"));
    }

    private Customer customer(PreOrder p) {
        Customer c = p.customer != null ? p.customer : new Customer();
        c.MobileCheckOutTime = p.checkOut;
        return c;
    }

    private JsonObject cityOf(String name) {
        for (JsonElement e : cities) {
            if (name.equals(str(e.getAsJsonObject(), "name"))) return e.getAsJsonObject();
        }
        throw new ApiServer.Fail("Неизвестный город " + name);
    }

    private String city(String name) {
        cityOf(name);
        return name;
    }

    /** The catalog's data of the analysis in the city, or null where it is not sold. */
    private JsonObject sold(String hxid, String city) {
        JsonObject item = analyses.get(hxid);
        JsonObject cities = item == null ? null : item.getAsJsonObject("cities");
        return cities == null || !cities.has(city) ? null : cities.getAsJsonObject(city);
    }

    /** Sets the item's price and preparations for the city; false where it is not sold there. */
    private boolean price(Item it, String hxid, String city) {
        JsonObject data = sold(hxid, city);
        if (data == null) return false;
        it.Price = data.get("price").getAsInt();
        List<String> lines = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("preparations")) lines.add(e.getAsString());
        it.Preparations = String.join("\n", lines);
        return true;
    }

    /** Moves the basket to the city, pricing its items there (an item not sold there keeps its price). */
    private void reprice(PreOrder p, String city) {
        p.city = city;
        for (Item it : p.items) price(it, it.HXID, city);
    }

    /** The preparations of the items without repeats, for the city where given. */
    private List<String> preparations(List<Item> items, String city) {
        Set<String> lines = new LinkedHashSet<>();
        for (Item it : items) {
            JsonObject data = city == null ? null : sold(it.HXID, city);
            if (data != null) {
                for (JsonElement e : data.getAsJsonArray("preparations")) lines.add(e.getAsString());
            } else if (it.Preparations != null && !it.Preparations.isEmpty()) {
                for (String line : it.Preparations.split("\n")) lines.add(line);
            }
        }
        return new ArrayList<>(lines);
    }

    /**
     * The service lines of a basket, in the order of preorders.json: one per cost item of a
     * selected rule, the ones every basket has, and the home visit once its date is set.
     */
    private List<Service> services(PreOrder p) {
        if (p == null) return new ArrayList<>();
        if (p.submitted) return p.services;
        List<Service> out = new ArrayList<>();
        if (p.items.isEmpty()) return out;
        for (JsonElement e : services) {
            JsonObject d = e.getAsJsonObject();
            boolean used = d.has("always") || d.has("mobile") && p.checkOut != null
                    || d.has("CostItemRuleId") && p.items.stream().flatMap(i -> i.NotRequiredRules.stream())
                    .anyMatch(x -> x.IsSelected && x.CostItemRuleId == d.get("CostItemRuleId").getAsInt());
            if (!used || p.removed.contains(str(d, "HXID"))) continue;
            Service v = ApiServer.GSON.fromJson(d, Service.class);
            if (d.getAsJsonObject("Prices").has(p.city)) v.Price = d.getAsJsonObject("Prices").get(p.city).getAsInt();
            out.add(v);
        }
        return out;
    }

    /** PreOrderMobileServiceInfo: the next days of a home visit, or the reason why there is none. */
    private JsonObject mobile(PreOrder p, String city) {
        String reason = null;
        if (p == null || p.items.isEmpty()) reason = "Корзина пуста";
        else if (!cityOf(city).get("mobileService").getAsBoolean()) reason = "В городе " + city + " выезд на дом не проводится";
        else {
            for (Item it : p.items) {
                List<JsonElement> bioms = new ArrayList<>();
                for (Rule x : it.NotRequiredRules) if (x.IsSelected) bioms.add(new JsonPrimitive(x.Description));
                JsonObject data = sold(it.HXID, city);
                if (it.NotRequiredRules.isEmpty() && data != null) data.getAsJsonArray("sampleTypes").forEach(bioms::add);
                for (JsonElement b : bioms) {
                    if (notMobile.contains(b)) reason = "Биоматериал «" + b.getAsString() + "» на дому не берётся";
                }
            }
        }
        JsonObject info = unit.deepCopy();
        info.addProperty("Availability", reason == null);
        info.addProperty("Reason", reason);
        JsonArray days = new JsonArray();
        for (LocalDate d = LocalDate.now().plusDays(1); reason == null && days.size() < mobileDays; d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY) days.add(d.atStartOfDay().format(ISO));
        }
        info.add("Days", days);
        return info;
    }

    /** The names of the centers of the city, where a pre-order can be served. */
    private List<String> centers(String city) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : centers) {
            if (city.equals(str(e.getAsJsonObject(), "city"))) names.add(str(e.getAsJsonObject(), "name"));
        }
        return names;
    }
}
