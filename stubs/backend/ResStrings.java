/*
 * Stand-in for the app's backend (API, data-service, free-vote and geo hosts): this part reads the
 * app's own string resources (src/main/res/values/*.xml), so that the server serves the endpoint
 * paths, the api user and password and the app key exactly as the app's requests build them.
 */
package backend;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class ResStrings {

    private ResStrings() {
    }

    /**
     * The string resources of the default values folder, by name. The folder is the system
     * property backend.res (a res folder), else the first src/main/res found from the working
     * directory upwards. Empty when there is none.
     */
    static Map<String, String> load() {
        Map<String, String> strings = new HashMap<>();
        File values = findValuesDir();
        if (values == null) {
            return strings;
        }
        File[] files = values.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) {
            return strings;
        }
        for (File file : files) {
            readFile(file, strings);
        }
        return strings;
    }

    static File findValuesDir() {
        String configured = System.getProperty("backend.res");
        if (configured != null && !configured.isEmpty()) {
            File values = new File(configured, "values");
            return values.isDirectory() ? values : null;
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File values = new File(dir, "src/main/res/values");
            if (values.isDirectory()) {
                return values;
            }
            dir = dir.getParentFile();
        }
        return null;
    }

    private static void readFile(File file, Map<String, String> strings) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(file);
            NodeList nodes = document.getElementsByTagName("string");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                String name = element.getAttribute("name");
                if (!name.isEmpty()) {
                    strings.put(name, unescape(element.getTextContent()));
                }
            }
        } catch (Exception e) {
            System.err.println("backend: cannot read " + file + ": " + e);
        }
    }

    /**
     * Android's rules for a string resource's text: a value in double quotes is taken as it is,
     * backslash escapes are resolved, and outside quotes runs of white space become one space.
     */
    static String unescape(String raw) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        boolean lastSpace = false;
        String text = raw.trim();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                switch (next) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (i + 4 < text.length()) {
                            out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        break;
                    default: out.append(next); break;
                }
                lastSpace = false;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (!lastSpace) {
                    out.append(' ');
                }
                lastSpace = true;
            } else {
                out.append(c);
                lastSpace = false;
            }
        }
        return out.toString();
    }
}
