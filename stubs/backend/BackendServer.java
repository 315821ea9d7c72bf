/*
 * Stand-in for the app's backend: a small HTTP server on the loopback interface that serves, on
 * one port, all the hosts the app's requests go to (API, data service, free-vote (PSF) and geo),
 * routing by path. The paths are those of the app's string resources (see Routes), the answers
 * come from the data files the server ships and from what clients did since it started (see
 * Store). Requests to the API and data-service endpoints must carry the app's api user and
 * password (Authorization: Basic, from the same resources) when res defines them; the free-vote
 * host knows its users by the user id in the vote.
 *
 * Run it with main (port from the first argument, else the port of the host settings in
 * src/main/res (api_host, data_service_host, psf_host), else DEFAULT_PORT, the same port), or
 * from code and tests with start(port) and stop(); start(0) takes a free port.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    public static final int DEFAULT_PORT = 80;

    private static final Pattern HOST_PORT = Pattern.compile("^(?:[a-z]+://)?[^/:]+:(\\d+)(?:/.*)?$");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Routes routes;
    private final String apiAuthorization;
    private volatile boolean logging;

    private BackendServer(int port, Store store, Map<String, String> res) throws IOException {
        this.store = store;
        this.routes = buildRoutes(store, res);
        String user = res.get("api_username");
        String password = res.get("api_password");
        this.apiAuthorization = user != null && password != null
                ? "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))
                : null;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    /** Starts a server on port (0: any free port) with the shipped data. */
    public static BackendServer start(int port) throws IOException {
        Map<String, String> res = ResStrings.load();
        BackendServer backend = new BackendServer(port, Store.load(null), res);
        backend.server.start();
        return backend;
    }

    /** Starts a server on the default port (see defaultPort). */
    public static BackendServer start() throws IOException {
        return start(defaultPort());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "localhost:port", the host setting that reaches this server. */
    public String getHost() {
        return "localhost:" + getPort();
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /**
     * Confirms a purchase token as paid, as the app store would for a real purchase. Only a test's
     * own call does this; without it every purchase is refused as unpaid.
     */
    public void confirmPurchaseToken(String token) {
        synchronized (store) {
            store.paidTokens.add(token);
        }
    }

    /** Allows the test purchases of api_test_buy_item (refused otherwise). */
    public void setTestPurchasesAllowed(boolean allowed) {
        synchronized (store) {
            store.testPurchasesAllowed = allowed;
        }
    }

    /**
     * The port of the host settings in src/main/res (a string resource whose name contains "host"
     * and whose value is host:port), else DEFAULT_PORT.
     */
    public static int defaultPort() {
        for (Map.Entry<String, String> e : ResStrings.load().entrySet()) {
            if (e.getKey().toLowerCase().contains("host")) {
                Matcher m = HOST_PORT.matcher(e.getValue().trim());
                if (m.matches()) {
                    return Integer.parseInt(m.group(1));
                }
            }
        }
        return DEFAULT_PORT;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : defaultPort();
        BackendServer backend = start(port);
        backend.setLogging(true);
        System.out.println("Backend stand-in serving on http://" + backend.getHost() + "/ (Ctrl-C stops it)");
        for (Routes.Route route : backend.routes.all()) {
            System.out.printf("  %-6s /%-45s %s%n", route.method, route.template, route.name);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // Routes
    // ---------------------------------------------------------------------------------------

    private static Routes buildRoutes(Store store, Map<String, String> res) {
        Routes r = new Routes(res);
        UserApi users = new UserApi(store, res);
        ContestApi contests = new ContestApi(store, res, users);
        ContentApi content = new ContentApi(store, res, contests);
        ShopApi shop = new ShopApi(store, res, contests);
        SurveyApi surveys = new SurveyApi(store, res);

        // Data service (read-only data)
        r.add("appDataPath", "GET", "app/%1$s", true, content::app);
        r.add("screenDataPath", "GET", "screen/%1$s", true, content::screen);
        r.add("api_get_article", "GET", "article/%1$s", true, content::article);
        r.add("api_get_feed", "GET", "feed/%1$s", true, content::feed);
        r.add("api_get_feed_page", "GET", "feed_page/%1$s", true, content::feedPage);
        r.add("api_get_web_data", "GET", "web_data/%1$s", true, content::webContent);
        r.add("singleContestPath", "GET", "contest/%1$s/%2$s", true, contests::contest, 1);
        r.add("contestParticipantsPath", "GET", "contest/%1$s/participants/%2$s", true, contests::participants, 1);
        r.add("singleParticipantPath", "GET", "participant/%1$s/%2$s", true, contests::participant, 1);
        r.add("IMAGE_DATA", "GET", "image/%1$s", true, users::imageData);
        r.add("api_shop", "GET", "shop/%1$s", true, shop::shop);
        r.add("survey_fetch_path", "GET", "survey/%1$s", true, surveys::survey);
        r.add("convention_url", "GET", "convention/%1$s", true, content::convention);
        r.add("timeslots_url", "GET", "convention/%1$s/timeslots", true, content::timeslots);

        // API: contests
        r.add("voteUrl", "POST", "participants/%1$s/vote", true, contests::vote);
        r.add("ratingUrl", "POST", "participants/%1$s/rating", true, contests::rate);
        r.add("removeParticipationPath", "DELETE", "participants/%1$s", true, contests::removeParticipant);
        r.add("api_update_participant", "POST", "participants/%1$s", true, contests::updateParticipant);
        r.add("api_gig_participate", "POST", "participate", true, contests::participate);
        // Free-vote host
        r.add("psfVoteUrl", "POST", "psf/participants/%1$s/vote", false, contests::psfVote);

        // API: users and images
        r.add("api_provider_login", "POST", "providers/%1$s/login", true, users::providerLogin);
        r.add("profile_login_path", "POST", "providers/%1$s/%2$s/profile", true, users::profileLogin);
        r.add("api_token_check", "POST", "auth/token/%1$s", true, users::checkToken);
        // One path, three methods: FetchMyProfileRequest, ProfileUpdateRequest, DeleteUserRequest
        r.add("api_my_profile", "GET", "my/profile", true, users::myProfile);
        r.add("api_my_profile", "POST", "my/profile", true, users::syncProfile);
        r.add("api_my_profile", "DELETE", "my/profile", true, users::deleteUser);
        r.add("api_user_consents", "POST", "my/consents", true, users::syncConsents);
        r.add("UPLOAD_IMAGE", "POST", "images", true, users::uploadImage);
        r.add("UPDATE_IMAGE", "POST", "images/%1$s", true, users::updateImage);
        r.add("DELETE_IMAGE", "DELETE", "images/%1$s", true, users::deleteImage);
        r.add("api_my_images", "GET", "sessions/%1$s/images", true, users::myImages);

        // API: shop
        r.add("api_my_shop_purchases", "GET", "shops/%1$s/purchases", true, shop::myPurchases);
        r.add("api_buy_item", "POST", "shops/%1$s/packages/%2$s/buy", true, shop::buyItem);
        r.add("api_test_buy_item", "POST", "shops/%1$s/packages/%2$s/test_buy", true, shop::testBuy);
        r.add("api_buy_subscription", "POST", "subscriptions/buy", true, shop::buySubscription);
        r.add("api_restore_subscription", "POST", "subscriptions/restore", true, shop::restore);

        // API: surveys, posts
        r.add("survey_answer_path", "POST", "surveys/%1$s/answers", true, surveys::answer);
        r.add("api_post_sup", "POST", "sups/%1$s/posts", true, content::postSup);
        r.add("api_campaign", "GET", "campaigns/%1$s", true, content::campaign);
        r.add("api_campaign_code", "POST", "campaigns/%1$s/code", true, content::claimCampaignCode);

        // Geo host
        r.add("city_search_path", "GET", "cities/search/%1$s", false, content::citySearch);
        r.add("city_by_uuid_path", "GET", "cities/%1$s", false, content::city);

        // Files: images and icons (api_image_resource + api host); videos (the URL CheckVideoUrlRequest
        // checks) and web pages (the url of web content) have no resource: their URLs come from the data
        r.add("api_image_path", "GET", "files/images/%1$s", false, users::imageFile);
        r.add("api_image_small", "GET", "files/images/%1$s/small", false, users::imageFile);
        r.add("api_image_large", "GET", "files/images/%1$s/large", false, users::imageFile);
        r.add("api_icon_path", "GET", "files/icons/%1$s", false, users::iconFile);
        r.add("video_path", "GET", "videos/%1$s", false, content::video);
        r.add("web_page_path", "GET", "pages/%1$s", false, content::webPage);
        return r;
    }

    // ---------------------------------------------------------------------------------------
    // Serving
    // ---------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        String base = null;
        try {
            Routes.Found found = routes.find(method, path, false);
            if (found == null) {
                Routes.Found other = routes.find(method, path, true);
                reply = other != null
                        ? Reply.error(405, "METHOD_NOT_ALLOWED", method + " not allowed on " + path)
                        : Reply.error(404, "NO_ENDPOINT", "No endpoint " + path);
                exchange.getRequestBody().readAllBytes();
            } else if (found.route.apiAuth && apiAuthorization != null
                    && !apiAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = Reply.error(401, "BAD_API_CREDENTIALS", "Wrong or missing api credentials");
                exchange.getRequestBody().readAllBytes();
            } else {
                Call call = new Call(exchange, found.path, found.args);
                base = call.baseUrl();
                synchronized (store) {
                    try {
                        reply = found.route.handler.handle(call);
                    } catch (Api.Failure failure) {
                        reply = failure.reply;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("backend: " + method + " " + path + " failed");
            e.printStackTrace();
            reply = Reply.error(500, "SERVER_ERROR", String.valueOf(e));
        }
        if (logging) {
            System.out.println("backend: " + method + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        byte[] body = reply.body;
        if (base != null && (reply.contentType.startsWith("application/json") || reply.contentType.startsWith("text/html"))) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(method);
        exchange.sendResponseHeaders(reply.status, body.length == 0 || head ? -1 : body.length);
        if (body.length > 0 && !head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
