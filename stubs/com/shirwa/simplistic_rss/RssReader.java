/*
 * Stand-in for the simplistic RSS reader library (com.shirwa.simplistic_rss), which no package
 * registry reachable here serves. Own code written from the calls in DownloadAdvertising and
 * CreateProfile.
 */
package com.shirwa.simplistic_rss;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fetches an RSS 2.0 feed and reads its items. getItems blocks, so callers run it off the main
 * thread.
 */
public class RssReader {
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final String url;

    public RssReader(String url) {
        this.url = url;
    }

    /**
     * Items of the feed's channel in document order. Throws when the URL is malformed, cannot be
     * fetched (including a non-2xx HTTP status), is not well-formed XML, or its root is not rss.
     */
    public List<RssItem> getItems() throws Exception {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            return parse(in);
        }
    }

    List<RssItem> parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // No DOCTYPE, so no external entities are ever fetched.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // A parser without this feature still parses.
        }
        Document document = factory.newDocumentBuilder().parse(in);
        Element root = document.getDocumentElement();
        if (!"rss".equals(localName(root))) throw new IOException("Not an RSS feed: " + localName(root));

        List<RssItem> items = new ArrayList<>();
        for (Element channel : children(root, "channel")) {
            for (Element item : children(channel, "item")) {
                String description = childText(item, "description");
                items.add(new RssItem(childText(item, "title"), childText(item, "link"), description,
                        imageUrl(item, description)));
            }
        }
        return items;
    }

    /**
     * The item's image: an enclosure, then a media:content or media:thumbnail url, then the first
     * img src in the description; null when none.
     */
    private static String imageUrl(Element item, String description) {
        for (String name : new String[]{"enclosure", "content", "thumbnail"}) {
            for (Element e : children(item, name)) {
                String type = e.getAttribute("type");
                if (!e.getAttribute("url").isEmpty() && (type.isEmpty() || type.startsWith("image"))) {
                    return e.getAttribute("url");
                }
            }
        }
        if (description != null) {
            Matcher m = IMG_SRC.matcher(description);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /** Direct child elements with the given local name, in document order. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) result.add((Element) n);
        }
        return result;
    }

    /** Trimmed text of the first direct child with the given local name, or null. */
    private static String childText(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }
}
