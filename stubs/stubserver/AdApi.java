/*
 * Stands in for the ad service that MainActivity.getAds and displayFullscreenAd call
 * ("/city/get_ads?city_id=<city>&platform=and"), and for the banner and full-screen images its
 * answers point at ("/ads/<city>_banner_<i>.png", "/ads/<city>_full.png"), served here as
 * placeholder PNGs. Each city's settings come from its "ads" entry in cities.json: mode 1 with
 * banners and a full_screen_ad, mode 2 with an api_key; an unknown city gets mode 0 (no ads).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdApi {
    private static final Pattern IMAGE = Pattern.compile("/ads/(.+?)_(banner_(\\d+)|full)\\.png");
    private final CityData data;

    AdApi(CityData data) { this.data = data; }

    boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals("/city/get_ads")) {
            CityData.City city = data.city(StubServer.query(ex).getOrDefault("city_id", ""));
            StubServer.json(ex, city == null ? StubServer.obj("mode", 0) : ads(city, "http://" + ex.getRequestHeaders().getFirst("Host")));
            return true;
        }
        Matcher m = IMAGE.matcher(path);
        CityData.City city = m.matches() ? data.city(m.group(1)) : null;
        if (city == null || city.ads.get("mode").getAsInt() != 1) return false;
        boolean full = m.group(3) == null;
        if (!full && Integer.parseInt(m.group(3)) >= city.ads.getAsJsonArray("banners").size()) return false;
        // A hue of its own for every image name, so banners and the full-screen ad differ.
        Color c = Color.getHSBColor(Math.floorMod(path.hashCode(), 360) / 360f, 0.6f, 0.9f);
        StubServer.sendPng(ex, full ? StubServer.png(360, 640, c, 2) : StubServer.png(640, 100, c, 2));
        return true;
    }

    private static Map<String, Object> ads(CityData.City city, String base) {
        JsonObject a = city.ads;
        int mode = a.get("mode").getAsInt();
        if (mode == 2) return StubServer.obj("mode", 2, "api_key", a.get("api_key").getAsString());
        if (mode != 1) return StubServer.obj("mode", mode);
        List<Object> banners = new ArrayList<>();
        int i = 0;
        for (JsonElement e : a.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            banners.add(ad(base + "/ads/" + city.id + "_banner_" + i++ + ".png", b));
        }
        return StubServer.obj("mode", 1, "banners", banners,
                "full_screen_ad", ad(base + "/ads/" + city.id + "_full.png", a.getAsJsonObject("full_screen_ad")));
    }

    private static Map<String, Object> ad(String imageUrl, JsonObject o) {
        return StubServer.obj("image_url", imageUrl, "link", o.get("link").getAsString(), "interval", o.get("interval").getAsInt());
    }
}
