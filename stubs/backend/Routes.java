/*
 * Stand-in for the app's backend: the endpoint table. Each endpoint is named by the string
 * resource the app's request reads its path from (R.string.<name>); its path template is that
 * resource's value in src/main/res, or this server's own default where res has none. A template
 * like "contest/%1$s/%2$s" becomes a pattern whose arguments are path segments. A request path
 * is tried whole and then without its leading segments, so a host setting with a path prefix
 * ("localhost:8181/api") reaches the same endpoints.
 */
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Routes {

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    static final class Route {
        final String name;
        final String method;
        final String template;
        final boolean apiAuth;
        final Handler handler;
        final Pattern pattern;
        final int[] argIndex;
        final int literalLength;

        Route(String name, String method, String template, boolean apiAuth, Handler handler, int... wideArgs) {
            this.name = name;
            this.method = method;
            this.template = normalize(template);
            this.apiAuth = apiAuth;
            this.handler = handler;
            List<Integer> indexes = new ArrayList<>();
            StringBuilder regex = new StringBuilder("^");
            Matcher m = FORMAT.matcher(this.template);
            int last = 0;
            int sequential = 0;
            int literal = 0;
            while (m.find()) {
                String text = this.template.substring(last, m.start());
                literal += text.length();
                if (m.group().equals("%%")) {
                    regex.append(Pattern.quote(text)).append(Pattern.quote("%"));
                    literal++;
                } else if (isWide(wideArgs, m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : sequential)) {
                    // A value the app takes from another resource (a data type such as
                    // cdn_url) may span segments or be empty.
                    regex.append(Pattern.quote(text)).append("(.*?)");
                    indexes.add(m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : sequential++);
                } else {
                    // An argument that fills a whole segment may be empty: the app's path then
                    // has no segment for it.
                    boolean wholeSegment = text.endsWith("/")
                            && (m.end() == this.template.length() || this.template.charAt(m.end()) == '/');
                    if (wholeSegment) {
                        regex.append(Pattern.quote(text.substring(0, text.length() - 1))).append("(?:/([^/]*))?");
                    } else {
                        regex.append(Pattern.quote(text)).append("([^/]*)");
                    }
                    indexes.add(m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : sequential++);
                }
                last = m.end();
            }
            String tail = this.template.substring(last);
            regex.append(Pattern.quote(tail)).append('$');
            literal += tail.length();
            this.pattern = Pattern.compile(regex.toString());
            this.argIndex = indexes.stream().mapToInt(Integer::intValue).toArray();
            this.literalLength = literal;
        }

        private static boolean isWide(int[] wideArgs, int index) {
            for (int wide : wideArgs) {
                if (wide == index) {
                    return true;
                }
            }
            return false;
        }

        /** The arguments by their format index, or null when path does not fit. */
        List<String> match(String path) {
            Matcher m = pattern.matcher(path);
            if (!m.matches()) {
                return null;
            }
            int count = 0;
            for (int index : argIndex) {
                count = Math.max(count, index + 1);
            }
            List<String> args = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                args.add(null);
            }
            for (int g = 0; g < argIndex.length; g++) {
                String value = m.group(g + 1);
                args.set(argIndex[g], value == null ? "" : decode(value));
            }
            return args;
        }
    }

    /** A route found for a path, with its arguments. */
    static final class Found {
        final Route route;
        final List<String> args;
        final String path;

        Found(Route route, List<String> args, String path) {
            this.route = route;
            this.args = args;
            this.path = path;
        }
    }

    private static final Pattern FORMAT = Pattern.compile("%%|%(?:(\\d+)\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?[sdSxf]");

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> res;

    Routes(Map<String, String> res) {
        this.res = res;
    }

    /**
     * The template is the res value of name when there is one, else defaultTemplate. wideArgs are
     * the argument indexes (0-based) whose values may span path segments.
     */
    void add(String name, String method, String defaultTemplate, boolean apiAuth, Handler handler, int... wideArgs) {
        String template = res.get(name);
        if (template == null || template.trim().isEmpty()) {
            template = defaultTemplate;
        }
        routes.add(new Route(name, method, template, apiAuth, handler, wideArgs));
        routes.sort(Comparator.comparingInt((Route r) -> -r.literalLength).thenComparingInt(r -> r.argIndex.length));
    }

    List<Route> all() {
        return routes;
    }

    /**
     * The route for method and path; with allowOtherMethod a route whose path fits but whose
     * method differs is returned too (for a 405 answer).
     */
    Found find(String method, String rawPath, boolean allowOtherMethod) {
        String path = normalize(rawPath);
        String[] segments = path.isEmpty() ? new String[0] : path.split("/");
        for (int skip = 0; skip <= segments.length; skip++) {
            String candidate = String.join("/", java.util.Arrays.copyOfRange(segments, skip, segments.length));
            // A route whose arguments are all given wins over one that leaves some empty.
            for (boolean allowEmpty : new boolean[]{false, true}) {
                for (Route route : routes) {
                    if (!allowOtherMethod && !route.method.equals(method)) {
                        continue;
                    }
                    List<String> args = route.match(candidate);
                    if (args != null && (allowEmpty || !args.contains(""))) {
                        return new Found(route, args, candidate);
                    }
                }
            }
        }
        return null;
    }

    /** No leading or trailing slash, no empty segments. */
    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(segment);
        }
        return out.toString();
    }

    /** Percent-decoding of one path segment; "+" stays "+". */
    static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return segment;
        }
    }
}
