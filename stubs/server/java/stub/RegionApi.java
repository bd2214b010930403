/*
 * Region routes serve the city and center lists, which are read once from seed data at
 * registration and never changed. Any route that names a city rejects one missing from the seed. A
 * center is looked up by name, optionally within a city, and the first match wins. The nearest
 * city is the seeded one with the smallest great-circle distance. Center photos are plain PNGs.
 * Each is drawn on first request, cached in the server's files map under a name built from the
 * center's position in the list, and returned as a URL.
 */
package stub;

import com.google.gson.JsonArray;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/** /Region/ of the API stand-in: cities (data/cities.json) and centers (data/centers.json), with generated photos. */
public class RegionApi {
    public static class City {
        public String name;
        public double latitude;
        public double longitude;
        public String preOrderPrefix;
        public boolean mobileService;
    }

    public static class Center {
        public String city;
        public String name;
        public double latitude;
        public double longitude;
        public String address;
        public String metro;
        public List<String> metroItems;
        public String entry;
        public String message;
        public JsonArray schedule;
        public JsonArray servicesSchedule;
    }

    static void register(ApiServer s) throws IOException {
        List<City> cities = Arrays.asList(s.seed("cities", City[].class));
        List<Center> centers = Arrays.asList(s.seed("centers", Center[].class));

        s.routes.put("/Region/GetCities", r -> {
            List<String> names = new ArrayList<>();
            for (City c : cities) names.add(c.name);
            return names;
        });
        s.routes.put("/Region/GetNearestCities", r -> {
            double lat = r.dbl("latitude"), lon = r.dbl("longtitude");
            return cities.stream().min(Comparator.comparingDouble(c -> distance(lat, lon, c.latitude, c.longitude))).get().name;
        });
        s.routes.put("/Region/GetMetroStationsByCity", r -> {
            TreeSet<String> stations = new TreeSet<>();
            for (Center c : inCity(cities, centers, r.need("city"))) stations.addAll(c.metroItems);
            return stations;
        });
        s.routes.put("/Region/GetCenters", r -> {
            List<Object> list = new ArrayList<>();
            for (Center c : centers) list.add(json(c));
            return list;
        });
        s.routes.put("/Region/GetCentersByCity", r -> {
            List<Object> list = new ArrayList<>();
            for (Center c : inCity(cities, centers, r.need("city"))) list.add(json(c));
            return list;
        });
        s.routes.put("/Region/GetCenterInfo", r -> json(center(centers, r.need("name"), r.str("city"))));
        s.routes.put("/Region/GetCenterImages", r -> {
            int n = centers.indexOf(center(centers, r.need("name"), null)) + 1;
            Map<String, String> images = new LinkedHashMap<>();
            String[] order = {"First", "Second", "Third"};
            for (int i = 1; i <= 3; i++) {
                images.put(order[i - 1] + "FullImg", photo(s, n, i, false));
                images.put(order[i - 1] + "MiniImg", photo(s, n, i, true));
            }
            return images;
        });
        s.routes.put("/Region/GetCenterMessage", r -> center(centers, r.need("name"), null).message);
        s.routes.put("/Region/GetCenterSchedule", r -> center(centers, r.need("name"), null).schedule);
        s.routes.put("/Region/GetCenterServicesSchedule", r -> center(centers, r.need("name"), r.str("city")).servicesSchedule);
    }

    /** The city as the app sends it; an unknown one is an error. */
    static City city(List<City> cities, String name) {
        for (City c : cities) {
            if (c.name.equals(name)) return c;
        }
        throw new ApiServer.Fail("Город «" + name + "» не обслуживается");
    }

    private static List<Center> inCity(List<City> cities, List<Center> centers, String city) {
        city(cities, city);
        List<Center> list = new ArrayList<>();
        for (Center c : centers) {
            if (c.city.equals(city)) list.add(c);
        }
        return list;
    }

    private static Center center(List<Center> centers, String name, String city) {
        for (Center c : centers) {
            if (c.name.equals(name) && (city == null || c.city.equals(city))) return c;
        }
        throw new ApiServer.Fail("Медицинский центр «" + name + "» не найден" + (city == null ? "" : " в городе " + city));
    }

    private static Map<String, Object> json(Center c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("City", c.city);
        m.put("Name", c.name);
        m.put("Latitude", c.latitude);
        m.put("Longtitude", c.longitude);
        m.put("Metro", c.metro);
        m.put("MetroItems", c.metroItems);
        m.put("Address", c.address);
        m.put("Entry", c.entry);
        return m;
    }

    /** Great-circle distance in km. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** URL of photo i of center n: a solid PNG with the photo's number, made on first request. */
    private static String photo(ApiServer s, int n, int i, boolean mini) {
        String name = "center" + n + "-" + i + (mini ? "-mini" : "") + ".png";
        s.files.computeIfAbsent(name, k -> {
            int w = mini ? 160 : 640, h = w * 3 / 4;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((n * 0.17f + i * 0.05f) % 1, 0.5f, 0.8f));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 2));
            g.drawString(String.valueOf(i), w / 2 - h / 8, h * 2 / 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
        return s.url() + "/files/" + name;
    }
}
