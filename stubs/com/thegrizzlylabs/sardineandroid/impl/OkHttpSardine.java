/*
 * Stand-in for sardine-android's OkHttpSardine (see ../Sardine.java): a plain WebDAV client
 * (PROPFIND, MKCOL, PUT, MOVE, DELETE) over the OkHttp client it is given.
 */
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSardine implements Sardine {
    private static final String DAV = "DAV:";
    private OkHttpClient client;
    private String authorization;

    public OkHttpSardine(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void setCredentials(String user, String password) {
        setCredentials(user, password, false);
    }

    @Override
    public void setCredentials(String user, String password, boolean preemptive) {
        String basic = Credentials.basic(user == null ? "" : user, password == null ? "" : password);
        if (preemptive) {
            authorization = basic;
        } else {
            authorization = null;
            client = client.newBuilder().authenticator((route, response) ->
                    response.request().header("Authorization") != null ? null
                            : response.request().newBuilder().header("Authorization", basic).build()).build();
        }
    }

    private Response execute(Request.Builder builder) throws IOException {
        if (authorization != null) builder.header("Authorization", authorization);
        Response response = client.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected response (" + response.code() + " " + response.message() + ")");
        }
        return response;
    }

    @Override
    public List<DavResource> list(String url) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:allprop/></d:propfind>";
        Request.Builder builder = new Request.Builder().url(url).header("Depth", "1")
                .method("PROPFIND", RequestBody.create(body, MediaType.get("application/xml; charset=utf-8")));
        try (Response response = execute(builder)) {
            return parseMultistatus(response.body().byteStream());
        }
    }

    private static List<DavResource> parseMultistatus(InputStream in) throws IOException {
        List<DavResource> result = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(in);
            NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
            for (int i = 0; i < responses.getLength(); i++) {
                Element r = (Element) responses.item(i);
                String href = text(r, "href");
                if (href == null) continue;
                String path = href.startsWith("http") ? URI.create(href).getRawPath() : href;
                if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
                String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1).replace("+", "%2B"), "UTF-8");
                String etag = text(r, "getetag");
                if (etag != null) etag = etag.replace("\"", "");
                Date modified = parseDate(text(r, "getlastmodified"));
                boolean directory = r.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
                result.add(new DavResource(name, etag, modified, directory));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read WebDAV listing", e);
        }
        return result;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagNameNS(DAV, tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static Date parseDate(String value) {
        if (value == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void createDirectory(String url) throws IOException {
        execute(new Request.Builder().url(url).method("MKCOL", null)).close();
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        execute(new Request.Builder().url(url).put(RequestBody.create(localFile, MediaType.get(contentType)))).close();
    }

    @Override
    public void move(String sourceUrl, String destinationUrl) throws IOException {
        execute(new Request.Builder().url(sourceUrl).header("Destination", destinationUrl)
                .header("Overwrite", "T").method("MOVE", null)).close();
    }

    @Override
    public void delete(String url) throws IOException {
        execute(new Request.Builder().url(url).delete()).close();
    }
}
