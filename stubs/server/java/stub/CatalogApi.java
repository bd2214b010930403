package stub;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** /Catalog/ and /Search/ of the API stand-in: the analyses of data/catalog.json with their per-city prices. */
public class CatalogApi {
    public static class Catalog {
        public List<Folder> folders;
        public List<Item> items;
        public List<String> notMobileServiceBioms;
        public List<String> selfCollectBioms;
    }

    public static class Folder {
        @SerializedName("Id") public long id;
        @SerializedName("Description") public String description;
        @SerializedName("Order") public int order;
    }

    public static class Item {
        public String hxid;
        public int id;
        public long folderId;
        public String itemTitle;
        public String description;
        public boolean complex;
        public boolean inKnowledgeBase;
        public List<String> rusSynonyms;
        public List<String> engSynonyms;
        /** What the analysis costs and takes in each city where it is sold. */
        public Map<String, InCity> cities;
        /** CatalogRule objects: Id, CostItemRuleId, Description, IsSelected. */
        public JsonArray rules;
    }

    public static class InCity {
        public int price;
        public String perfTime;
        public List<String> preparations;
        public List<String> sampleTypes;
    }

    static void register(ApiServer s) throws IOException {
        Catalog catalog = s.seed("catalog", Catalog.class);
        List<RegionApi.City> cities = Arrays.asList(s.seed("cities", RegionApi.City[].class));
        // Biomaterial ids: the position in one list of every name the catalog uses.
        List<String> bioms = new ArrayList<>(catalog.notMobileServiceBioms);
        bioms.addAll(catalog.selfCollectBioms);
        for (Item i : catalog.items) {
            for (InCity c : i.cities.values()) bioms.addAll(c.sampleTypes);
        }
        List<String> biomIds = new ArrayList<>(new LinkedHashSet<>(bioms));

        s.routes.put("/Catalog/GetCatalogFolders", r -> {
            List<Folder> folders = new ArrayList<>(catalog.folders);
            folders.sort(Comparator.comparingInt(f -> f.order));
            return folders;
        });
        s.routes.put("/Catalog/GetCatalogItems", r -> {
            String city = RegionApi.city(cities, r.need("city")).name;
            long folderId = r.num("folderId");
            if (catalog.folders.stream().noneMatch(f -> f.id == folderId)) throw new ApiServer.Fail("Раздел каталога не найден");
            List<Object> list = new ArrayList<>();
            for (Item i : catalog.items) {
                if (i.folderId == folderId && i.cities.containsKey(city)) list.add(analysis(i, i.cities.get(city)));
            }
            return list;
        });
        s.routes.put("/Search/SearchByCatalog", r -> {
            String city = RegionApi.city(cities, r.need("city")).name;
            String text = r.need("text").trim().toLowerCase(Locale.ROOT);
            List<Object> list = new ArrayList<>();
            for (Item i : catalog.items) {
                List<String> fields = new ArrayList<>(Arrays.asList(i.hxid, i.itemTitle, i.description));
                fields.addAll(i.rusSynonyms);
                fields.addAll(i.engSynonyms);
                if (i.cities.containsKey(city) && fields.stream().anyMatch(f -> f.toLowerCase(Locale.ROOT).contains(text))) {
                    list.add(analysis(i, i.cities.get(city)));
                }
            }
            return list;
        });
        s.routes.put("/Catalog/GetCatalogItemPrice", r -> {
            InCity c = inCity(catalog, cities, r);
            if (c == null) throw new ApiServer.Fail("Анализ недоступен в выбранном городе");
            return c.price;
        });
        s.routes.put("/Catalog/GetCatalogItemTitle", r -> item(catalog, r.need("hxid")).itemTitle);
        s.routes.put("/Catalog/GetCatalogItemPerfTime", r -> {
            InCity c = inCity(catalog, cities, r);
            return c == null ? "" : c.perfTime;
        });
        s.routes.put("/Catalog/GetCatalogItemRusSynonyms", r -> item(catalog, r.need("hxid")).rusSynonyms);
        s.routes.put("/Catalog/GetCatalogItemEngSynonyms", r -> item(catalog, r.need("hxid")).engSynonyms);
        s.routes.put("/Catalog/GetCatalogItemPreparationsTitles", r -> {
            InCity c = inCity(catalog, cities, r);
            return c == null ? Collections.emptyList() : c.preparations;
        });
        s.routes.put("/Catalog/GetCatalogItemSampleTypes", r -> {
            InCity c = inCity(catalog, cities, r);
            List<Object> list = new ArrayList<>();
            for (String name : c == null ? Collections.<String>emptyList() : c.sampleTypes) {
                Map<String, Object> biom = new LinkedHashMap<>();
                biom.put("Id", String.valueOf(biomIds.indexOf(name) + 1));
                biom.put("Title", name);
                list.add(biom);
            }
            return list;
        });
        s.routes.put("/Catalog/GetNotMobileServiceBioms", r -> catalog.notMobileServiceBioms);
        s.routes.put("/Catalog/GetSelfCollectBioms", r -> catalog.selfCollectBioms);
    }

    static Item item(Catalog catalog, String hxid) {
        for (Item i : catalog.items) {
            if (i.hxid.equals(hxid)) return i;
        }
        throw new ApiServer.Fail("Анализ " + hxid + " не найден в каталоге");
    }

    /** The item's terms in the request's city, or null where it is not sold. */
    private static InCity inCity(Catalog catalog, List<RegionApi.City> cities, ApiServer.Req r) {
        return item(catalog, r.need("hxid")).cities.get(RegionApi.city(cities, r.need("city")).name);
    }

    private static Map<String, Object> analysis(Item i, InCity c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", String.valueOf(i.id));
        m.put("ParentId", String.valueOf(i.folderId));
        m.put("HXID", i.hxid);
        m.put("ItemTitle", i.itemTitle);
        m.put("Description", i.description);
        m.put("Price", c.price);
        m.put("PerfTime", c.perfTime);
        m.put("IsComplex", i.complex);
        m.put("InKnowlengeBase", i.inKnowledgeBase);
        m.put("RusSynonyms", String.join(", ", i.rusSynonyms));
        m.put("EngSynonyms", String.join(", ", i.engSynonyms));
        m.put("PatientPreps", String.join("; ", c.preparations));
        m.put("SampleType", String.join(", ", c.sampleTypes));
        return m;
    }
}
