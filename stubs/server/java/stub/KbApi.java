package stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** /Kb/ of the API stand-in: the knowledge-base articles and diseases of data/kb.json. */
public class KbApi {
    public static class Article {
        public String id;
        /** The catalog HXID of an analysis article; empty for a disease, which the app keys by id. */
        public String hxid;
        public String type;
        public String title;
        /** Last change, yyyy-MM-ddTHH:mm:ss.fff. */
        public String date;
        public String info;
        public String shortInfo;
        public String interpretationInfo;
        public String additionalInfo;
    }

    static void register(ApiServer s) throws IOException {
        List<Article> articles = Arrays.asList(s.seed("kb", Article[].class));

        s.routes.put("/Kb/GetKbItemsByType", r -> {
            String type = r.need("type");
            if (!type.equals("Article") && !type.equals("Disease")) throw new ApiServer.Fail("Неизвестный тип статей: " + type);
            List<Object> list = new ArrayList<>();
            for (Article a : articles) {
                if (!a.type.equals(type)) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ID", a.id);
                m.put("HXID", a.hxid);
                m.put("Title", a.title);
                m.put("Date", a.date);
                m.put("Type", a.type);
                m.put("NeedUpdate", true);
                list.add(m);
            }
            return list;
        });
        s.routes.put("/Kb/GetKbItemInfo", r -> {
            String hxid = r.need("hxid");
            for (Article a : articles) {
                if (hxid.equals(a.hxid.isEmpty() ? a.id : a.hxid)) {
                    // The app turns each text into plain text with Html.fromHtml, so markup is sent escaped.
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("Id", a.id);
                    m.put("ItemTitle", a.title);
                    m.put("Info", escape(a.info));
                    m.put("ShortInfo", escape(a.shortInfo));
                    m.put("InterpretationInfo", escape(a.interpretationInfo));
                    m.put("AdditionalInfo", escape(a.additionalInfo));
                    return m;
                }
            }
            throw new ApiServer.Fail("Статья не найдена в базе знаний");
        });
    }

    private static String escape(String html) {
        return html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
