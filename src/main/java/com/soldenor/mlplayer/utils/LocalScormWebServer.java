/*
 * Local HTTP server on NanoHTTPD's SimpleWebServer that serves an unpacked SCORM course folder on
 * the loopback address. For the root path it can return a generated start page read from the app
 * assets, with @-prefixed placeholders replaced from a filter map. Every other path, and the root
 * when no page is generated, falls through to plain static file serving. The static helpers read
 * the course's imsmanifest.xml to decide whether the generated page should be used and to read a
 * version value.
 */
package com.soldenor.mlplayer.utils;

import com.soldenor.mlplayer.CMGlobal;

import fi.iki.elonen.SimpleWebServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalScormWebServer extends SimpleWebServer {

    /**
     * Maps each placeholder to its replacement; a key is tested at an '@', so it can only match if
     * it starts with '@'.
     */
    private Map<String, String> mFilters;

    private boolean noFrameset = false;
    private boolean bDisableScroll = false;

    protected LocalScormWebServer(String host, int port, List<File> rootDirs, boolean quiet, Map<String, String> filters, boolean noFrameset, boolean bDisableScroll) {
        super(host, port, rootDirs, quiet);

        this.mFilters = filters;

        this.noFrameset = noFrameset;

        this.bDisableScroll = bDisableScroll;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Only the bare root is handled here, and a generated page is used only when noFrameset is
        // set and the asset read returned text.
        if (uri.isEmpty() || uri.equals("/")) {
            String html = null;
            if (noFrameset) {
                String fileName = "main.html";
                if (bDisableScroll) {
                    fileName = "main_noscroll.html";
                }
                html = BuildMainHtml(fileName);
            }

            if (html != null && !html.isEmpty()) {
                Response resp = new Response(Response.Status.OK, "text/html", html);
                resp.addHeader("Accept-Ranges", "bytes");
                return resp;
            }
        }

        return super.serve(session);
    }

    /**
     * Copies the asset line by line into one string while rewriting placeholders, and returns null
     * when the asset cannot be read, so serve falls back to static files.
     */
    private String BuildMainHtml(String fileName) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream inputStream = CMGlobal.mApp.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // 查找前缀
                int index;
                // Each pass consumes the text before the next '@' plus either a matched key or the
                // lone '@', so the loop always advances; with {"@TITLE" -> "Demo"}, the line
                // "a@TITLE b@x" becomes "aDemo b@x".
                while ((index = line.indexOf('@')) >= 0) {
                    // 跳过首部直到前缀处
                    sb.append(line.substring(0, index));
                    line = line.substring(index);

                    // 逐一匹配已知的前缀
                    boolean matched = false;
                    // The first matching key in the map's iteration order wins, so for overlapping
                    // keys such as "@A" and "@AB" the result depends on that order.
                    for (String key : mFilters.keySet()) {
                        if (line.startsWith(key)) {
                            matched = true;
                            sb.append(mFilters.get(key));
                            line = line.substring(key.length());
                            break;
                        }
                    }
                    if (!matched) {
                        // No key fits, so the '@' is kept as text and scanning resumes just after
                        // it.
                        sb.append('@');
                        line = line.substring(1);
                    }
                }
                // readLine strips line endings, so each line gets a newline back, including the
                // last.
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static LocalScormWebServer RunSimpleWebServer(String path, Map<String, String> filters, boolean noFrameset, boolean bDisableScroll) {
        Map<String, String> options = new HashMap<String, String>();
        List<File> argWwwRoots = new ArrayList<File>();
        argWwwRoots.add(new File(path));
        options.put("host", "127.0.0.1");
        options.put("port", "" + 8000);
        options.put("quiet", String.valueOf(true));
        StringBuilder sb = new StringBuilder();
        for (File f : argWwwRoots) {
            if (sb.length() > 0) {
                sb.append(":");
            }
            try {
                sb.append(f.getCanonicalPath());
            } catch (IOException ignored) {
            }
        }
        options.put("home", sb.toString());
        return new LocalScormWebServer("127.0.0.1", 8000, (argWwwRoots), true, filters, noFrameset, bDisableScroll);

    }

    public static boolean noFrameSet(String url, String lowerUrl) {
        boolean noFrameset = false;
        if (url.startsWith(lowerUrl)) {
            String path = url.substring("file://".length(), url.indexOf('/', lowerUrl.length() + 2));
            String checkFileName = path + "/imsmanifest.xml";
            FileInputStream is = null;
            try {
                is = new FileInputStream(new File(checkFileName));
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(is, null);
                int type;
                // Walks every parser event; if several schema elements appear, the last one
                // decides.
                while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    // True only for schema text exactly "ADL SCORM"; a missing or unreadable
                    // manifest leaves the result false.
                    if (type == XmlPullParser.START_TAG && tagName.equals("schema")) {
                        noFrameset = "ADL SCORM".equals(parser.nextText());
                    }
                    parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return noFrameset;
    }

    /**
     * Returns the value attribute of the manifest element, or an empty string when the url is not
     * a file url under lowerUrl, when the manifest is missing or unreadable, or when the attribute
     * is absent.
     */
    public static String GetScormVer(String url, String lowerUrl) {
        String scormver = "";
        if (url.startsWith("file://")) {
            if (url.startsWith(lowerUrl)) {
                // Same folder cut as in noFrameSet, but the '/' search starts one character past
                // lowerUrl's end instead of two.
                String path = url.substring("file://".length(), url.indexOf('/', lowerUrl.length() + 1));
                String checkFileName = path + "/imsmanifest.xml";
                FileInputStream is = null;
                try {
                    is = new FileInputStream(new File(checkFileName));
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(is, null);
                    int type;
                    while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                        String tagName = parser.getName();
                        if (type == XmlPullParser.START_TAG) {
                            if (tagName.equals("manifest")) {
                                scormver = parser.getAttributeValue(null, "value");
                                if (scormver == null)
                                    scormver = "";
                            }
                        }
                        parser.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return scormver;
    }
}
