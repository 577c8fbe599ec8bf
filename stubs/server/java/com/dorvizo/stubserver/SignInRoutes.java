package com.dorvizo.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.dorvizo.stubserver.StubServer.ok;

/** Sign-in paths: the app's version check. */
final class SignInRoutes {

    private SignInRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "api/mobile/check-version", null, r -> {
            String app = r.param("app_name");
            int current = Integer.parseInt(r.param("version_code"));
            JsonObject latest = null;
            for (JsonElement element : s.list("app_versions")) {
                JsonObject version = element.getAsJsonObject();
                if (version.get("app_name").getAsString().equals(app)
                        && (latest == null || version.get("version_code").getAsInt() > latest.get("version_code").getAsInt())) {
                    latest = version;
                }
            }
            if (latest == null || latest.get("version_code").getAsInt() <= current) {
                return ok("The app is up to date.", "update_available", false, "latest_version_code", current);
            }
            return ok("A new version is available.",
                    "update_available", true,
                    "latest_version_code", latest.get("version_code").getAsInt(),
                    "latest_version_name", latest.get("version_name").getAsString(),
                    "apk_url", s.baseUrl() + "storage/apk/" + latest.get("file_name").getAsString(),
                    "file_name", latest.get("file_name").getAsString(),
                    "changelog", latest.get("changelog").getAsString(),
                    "is_required", latest.get("is_required").getAsBoolean());
        });
    }
}
