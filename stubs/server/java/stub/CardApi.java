package stub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static stub.ProfileApi.str;

/** /ServiceCard/ of the API stand-in: the bonus cards of data/cards.json and their operations. */
public class CardApi {
    static class Card {
        String code, account, orderCode;
        int state;
        /** CardOperation objects: Date, Amount, OrderCode. */
        List<JsonObject> operations;
    }

    static void register(ApiServer s) throws IOException {
        List<Card> cards = Arrays.asList(s.seed("cards", Card[].class));
        s.routes.put("/ServiceCard/GetServiceCard", r -> {
            Card c = cardOf(cards, s.account(r));
            JsonObject o = new JsonObject();
            o.addProperty("ServiceCardNumber", c == null ? null : c.code);
            o.addProperty("StateCard", c == null ? -1 : c.state);
            return o;
        });
        s.routes.put("/ServiceCard/GetBallance", r -> {
            Card c = needCard(cards, s.account(r), null);
            return String.valueOf(c.operations.stream().mapToInt(o -> o.get("Amount").getAsInt()).sum());
        });
        s.routes.put("/ServiceCard/AddServiceCard", r -> {
            AuthApi.Account a = s.account(r);
            String code = r.need("cardCode").trim(), order = r.need("orderCode").trim();
            Card own = cardOf(cards, a);
            if (own != null && !own.code.equals(code)) throw new ApiServer.Fail("К учётной записи уже привязана карта " + own.code);
            Card c = cards.stream().filter(x -> x.code.equals(code)).findFirst()
                    .orElseThrow(() -> new ApiServer.Fail("Карта " + code + " не найдена"));
            if (!c.orderCode.equals(order)) throw new ApiServer.Fail("Номер заказа не совпадает с данными карты");
            if (c.account != null && !c.account.equals(a.webAccountId)) throw new ApiServer.Fail("Карта привязана к другой учётной записи");
            c.account = a.webAccountId;
            return null;
        });
        s.routes.put("/ServiceCard/RemoveServiceCard", r -> {
            needCard(cards, s.account(r), r.need("cardCode")).account = null;
            return null;
        });
        s.routes.put("/ServiceCard/GetOperationByCard", r -> {
            Card c = needCard(cards, s.account(r), r.need("codeCard"));
            String from = day(r.str("dateStart")), to = day(r.str("dateEnd"));
            List<JsonObject> ops = c.operations.stream()
                    .filter(o -> (from == null || str(o, "Date").compareTo(from) >= 0) && (to == null || str(o, "Date").substring(0, 10).compareTo(to) <= 0))
                    .sorted(Comparator.comparing((JsonObject o) -> str(o, "Date")).reversed())
                    .collect(Collectors.toList());
            int offset = Math.min(Math.max(r.num("offset"), 0), ops.size());
            JsonObject page = new JsonObject();
            page.addProperty("Total", ops.size());
            page.add("PageContent", ApiServer.GSON.toJsonTree(ops.subList(offset, Math.min(ops.size(), offset + Math.max(r.num("limit"), 0)))));
            return page;
        });
    }

    private static Card cardOf(List<Card> cards, AuthApi.Account a) {
        return cards.stream().filter(c -> a.webAccountId.equals(c.account)).findFirst().orElse(null);
    }

    /** The account's card, which must have this code where one is given. */
    private static Card needCard(List<Card> cards, AuthApi.Account a, String code) {
        Card c = cardOf(cards, a);
        if (c == null) throw new ApiServer.Fail("К учётной записи не привязана карта");
        if (code != null && !c.code.equals(code.trim())) throw new ApiServer.Fail("Карта " + code + " не привязана к учётной записи");
        return c;
    }

    /** A dd.MM.yyyy filter date as yyyy-MM-dd, or null. */
    private static String day(String text) {
        try {
            return text == null ? null : LocalDate.parse(text, PreOrderApi.DAY).toString();
        } catch (DateTimeParseException e) {
            throw new ApiServer.Fail("Неверная дата " + text);
        }
    }
}
