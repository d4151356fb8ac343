/*
 * Serves the importer's REST and web-script calls from in-memory maps of sites, nodes, groups,
 * people and categories: handle checks the Basic credentials, route dispatches on path and method
 * under one lock, and each reply goes out as JSON. Unlike the real repository, nothing outlives
 * the process, and no authentication is accepted other than this one user and password.
 */
package org.fenlalor.dams.stubs;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the content repository, which can't be had on these machines. A small in-memory
 * HTTP server that does the work of the REST endpoints and web scripts that content-importer calls,
 * and no others. Written from the importer's own callers and the public shape of the REST API (an
 * entry is {"entry":{...}}, a list is {"list":{"pagination":{...},"entries":[...]}}).
 *
 * Start: java -cp target/content-importer-1.0.jar:target/test-classes org.fenlalor.dams.stubs.AlfrescoStandIn [PORT]
 * It listens on PORT (default 8080) for user admin, password admin, and prints one line per
 * request: method, path and the status it answered.
 */
public class AlfrescoStandIn {

    private static final String API = "/alfresco/api/-default-/public/alfresco/versions/1";
    private static final String SEARCH = "/alfresco/api/-default-/public/search/versions/1/search";
    private static final String SERVICE = "/alfresco/s";
    private static final String UPLOAD_FOLDER_ASPECT = "dup:UploadFolder";
    private static final String ALLOWED_TYPES = "dup:allowedTypes";

    /** One repository node: a folder, a document or a site's container. */
    public static class Node {
        public final String id = UUID.randomUUID().toString();
        public String name;
        public String nodeType;
        public String parentId;
        public Map<String, Object> properties = new LinkedHashMap<>();
        public List<String> aspectNames = new ArrayList<>();
        public Object permissions;
        public String mimeType;
        public Long size;
    }

    public static class Site {
        public String id;
        public String title;
        public String description;
        public String visibility;
        public String documentLibraryId;
        public final Map<String, String> members = new LinkedHashMap<>();
    }

    public static class Group {
        public String id;
        public String displayName;
        public final List<String> parents = new ArrayList<>();
        public final Set<String> members = new LinkedHashSet<>();
    }

    public static class Category {
        public final String id = UUID.randomUUID().toString();
        public String name;
        public String parent;
    }

    public final Map<String, Site> sites = new ConcurrentHashMap<>();
    public final Map<String, Node> nodes = new ConcurrentHashMap<>();
    public final Map<String, Group> groups = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> people = new ConcurrentHashMap<>();
    public final Map<String, Category> categories = new ConcurrentHashMap<>();
    public final List<String> outlookConfigs = new ArrayList<>();

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String expectedAuth;

    public AlfrescoStandIn(int port, String user, String password) throws IOException {
        this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new AlfrescoStandIn(port, "admin", "admin").start();
        System.out.println("Repository stand-in listening on http://localhost:" + port + " (admin/admin)");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The answer to one request: its status and JSON body (null for none). */
    private record Reply(int status, Object body) {}

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String summary) {
            super(summary);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "Authentication failed");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(method, path, exchange.getRequestURI().getQuery(),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } catch (Failure f) {
            reply = error(f.status, f.getMessage());
        } catch (Exception e) {
            reply = error(400, "Bad request: " + e.getMessage());
        }
        System.out.println(method + " " + path + " " + reply.status());
        byte[] out = reply.body() == null ? new byte[0] : mapper.writeValueAsBytes(reply.body());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, String query, String contentType, byte[] body) throws IOException {
        Matcher m;
        if (path.equals(API + "/sites")) {
            return "GET".equals(method) ? listSites() : createSite(json(body));
        }
        // A deleted site and its document library are removed at once, whereas the real API sends
        // a site to the trashcan unless permanent=true is given.
        if ((m = match(API + "/sites/([^/]+)", path)) != null && "DELETE".equals(method)) {
            return deleteSite(m.group(1));
        }
        if ((m = match(API + "/sites/([^/]+)/containers/([^/]+)", path)) != null) {
            Site site = site(m.group(1));
            // Any container name gives the document library node here, whereas the real API
            // answers 404 for a container the site does not have.
            return entry(200, Map.of("id", site.documentLibraryId, "folderId", m.group(2)));
        }
        if ((m = match(API + "/sites/([^/]+)/members", path)) != null) {
            return addSiteMember(site(m.group(1)), json(body));
        }
        if ((m = match(API + "/nodes/([^/]+)", path)) != null) {
            Node node = node(m.group(1));
            switch (method) {
                case "GET":
                    return entry(200, nodeEntry(node));
                case "PUT":
                    return entry(200, nodeEntry(updateNode(node, json(body))));
                case "DELETE":
                    // Nodes are removed outright, whereas the real API moves them to the trashcan
                    // unless permanent=true is given.
                    deleteSubtree(node.id);
                    return new Reply(204, null);
                default:
                    throw new Failure(405, "Method not allowed");
            }
        }
        if ((m = match(API + "/nodes/([^/]+)/children", path)) != null) {
            Node parent = node(m.group(1));
            return "GET".equals(method) ? listChildren(parent, query) : createChild(parent, contentType, body);
        }
        if (path.equals(API + "/groups")) {
            return createGroup(json(body));
        }
        if ((m = match(API + "/groups/([^/]+)/members", path)) != null) {
            return addGroupMember(m.group(1), json(body));
        }
        if (path.equals(SEARCH)) {
            return search(json(body));
        }
        if (path.equals(SERVICE + "/api/people/upload")) {
            return uploadPeople(contentType, body);
        }
        if (path.equals(SERVICE + "/api/category")) {
            return createCategory(null, contentType, body);
        }
        if ((m = match(SERVICE + "/api/category/workspace/SpacesStore/([^/]+)", path)) != null) {
            if (!categories.containsKey(m.group(1))) {
                throw new Failure(400, "Unknown parent category " + m.group(1));
            }
            return createCategory(m.group(1), contentType, body);
        }
        if (path.equals(SERVICE + "/wps/mail/integration/config")) {
            String config = new String(body, StandardCharsets.UTF_8);
            mapper.readTree(config);
            outlookConfigs.add(config);
            System.out.println(config);
            return new Reply(200, Map.of("success", true));
        }
        throw new Failure(404, "No such endpoint: " + method + " " + path);
    }

    // Sites

    private Reply listSites() {
        List<Object> entries = new ArrayList<>();
        for (Site site : sites.values()) {
            entries.add(siteEntry(site));
        }
        return list(entries);
    }

    private Reply createSite(Map<String, Object> request) {
        String id = (String) request.get("id");
        if (sites.containsKey(id)) {
            throw new Failure(409, "Site " + id + " already exists");
        }
        // The member list starts empty, while the real repository makes the creator a SiteManager,
        // so adding that user afterwards answers 409 there but 201 here.
        Site site = new Site();
        site.id = id;
        site.title = (String) request.get("title");
        site.description = (String) request.get("description");
        site.visibility = (String) request.get("visibility");
        Node documentLibrary = new Node();
        documentLibrary.name = "documentLibrary";
        documentLibrary.nodeType = "cm:folder";
        nodes.put(documentLibrary.id, documentLibrary);
        site.documentLibraryId = documentLibrary.id;
        sites.put(id, site);
        return entry(201, siteEntry(site));
    }

    private Reply deleteSite(String id) {
        Site site = site(id);
        deleteSubtree(site.documentLibraryId);
        sites.remove(site.id);
        return new Reply(204, null);
    }

    private Reply addSiteMember(Site site, Map<String, Object> request) {
        String personId = (String) request.get("id");
        person(personId);
        if (site.members.containsKey(personId)) {
            throw new Failure(409, personId + " is already a member of " + site.id);
        }
        site.members.put(personId, (String) request.get("role"));
        return entry(201, Map.of("id", personId, "role", site.members.get(personId)));
    }

    private Map<String, Object> siteEntry(Site site) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", site.id);
        entry.put("title", site.title);
        entry.put("description", site.description);
        entry.put("visibility", site.visibility);
        return entry;
    }

    // Nodes

    private Reply listChildren(Node parent, String query) {
        // Only a nodeType='...' clause is taken from the query; skipCount, maxItems, include,
        // orderBy and other where clauses, which the real API honours, are ignored.
        Matcher type = query == null ? null : Pattern.compile("nodeType='([^']+)'").matcher(query);
        String nodeType = type != null && type.find() ? type.group(1) : null;
        List<Object> entries = new ArrayList<>();
        for (Node child : children(parent.id)) {
            if (nodeType == null || nodeType.equals(child.nodeType)) {
                entries.add(nodeEntry(child));
            }
        }
        return list(entries);
    }

    @SuppressWarnings("unchecked")
    private Reply createChild(Node parent, String contentType, byte[] body) throws IOException {
        Node node = new Node();
        node.parentId = parent.id;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Map<String, Part> parts = multipart(contentType, body);
            Part file = parts.get("filedata");
            if (file == null || file.fileName == null) {
                throw new Failure(400, "No filedata part");
            }
            node.name = file.fileName;
            node.nodeType = parts.containsKey("nodeType") ? parts.get("nodeType").text() : "cm:content";
            node.mimeType = file.contentType;
            node.size = (long) file.data.length;
        } else {
            Map<String, Object> request = json(body);
            node.name = (String) request.get("name");
            node.nodeType = (String) request.get("nodeType");
            if (request.get("properties") != null) {
                setProperties(node, (Map<String, Object>) request.get("properties"));
            }
            node.permissions = request.get("permissions");
        }
        if (node.name == null || node.name.isBlank()) {
            throw new Failure(400, "A name is needed");
        }
        // A clashing name always answers 409, whereas the real API can instead rename the new node
        // when autoRename=true is given.
        for (Node sibling : children(parent.id)) {
            if (sibling.name.equals(node.name)) {
                throw new Failure(409, "Duplicate child name not allowed: " + node.name);
            }
        }
        nodes.put(node.id, node);
        return entry(201, nodeEntry(node));
    }

    @SuppressWarnings("unchecked")
    private Node updateNode(Node node, Map<String, Object> request) {
        if (request.containsKey("name")) {
            node.name = (String) request.get("name");
        }
        if (request.containsKey("nodeType")) {
            node.nodeType = (String) request.get("nodeType");
        }
        if (request.containsKey("aspectNames")) {
            node.aspectNames = new ArrayList<>((List<String>) request.get("aspectNames"));
        }
        if (request.get("properties") != null) {
            setProperties(node, (Map<String, Object>) request.get("properties"));
        }
        if (request.containsKey("permissions")) {
            node.permissions = request.get("permissions");
        }
        return node;
    }

    /** Merges properties into the node; setting a property of an aspect adds that aspect. */
    private void setProperties(Node node, Map<String, Object> properties) {
        node.properties.putAll(properties);
        // Only this one property brings in its aspect, whereas the real repository applies the
        // defining aspect whenever any aspect property is set.
        if (properties.containsKey(ALLOWED_TYPES) && !node.aspectNames.contains(UPLOAD_FOLDER_ASPECT)) {
            node.aspectNames.add(UPLOAD_FOLDER_ASPECT);
        }
    }

    private void deleteSubtree(String id) {
        for (Node child : children(id)) {
            deleteSubtree(child.id);
        }
        nodes.remove(id);
    }

    public List<Node> children(String parentId) {
        return nodes.values().stream().filter(n -> parentId.equals(n.parentId)).collect(Collectors.toList());
    }

    private Map<String, Object> nodeEntry(Node node) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", node.id);
        entry.put("name", node.name);
        entry.put("nodeType", node.nodeType);
        // Folder or file is judged by whether content was uploaded, not by nodeType, so a
        // cm:content node made from JSON shows as a folder; the real API goes by the type.
        entry.put("isFolder", node.size == null);
        entry.put("isFile", node.size != null);
        entry.put("parentId", node.parentId);
        entry.put("properties", node.properties);
        entry.put("aspectNames", node.aspectNames);
        if (node.size != null) {
            entry.put("content", Map.of("mimeType", node.mimeType, "sizeInBytes", node.size));
        }
        return entry;
    }

    private Reply search(Map<String, Object> request) {
        Object query = request.get("query");
        Matcher aspect = Pattern.compile("\\+ASPECT:\"([^\"]+)\"").matcher(
                query instanceof Map ? String.valueOf(((Map<?, ?>) query).get("query")) : "");
        // Queries in afts or cmis, and any lucene query other than a single +ASPECT clause, answer
        // 400 here, though the real search API accepts them.
        if (!aspect.matches() || !"lucene".equals(((Map<?, ?>) query).get("language"))) {
            throw new Failure(400, "Only +ASPECT:\"prefix:name\" lucene queries are supported");
        }
        List<Object> entries = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node.aspectNames.contains(aspect.group(1))) {
                entries.add(nodeEntry(node));
            }
        }
        return list(entries);
    }

    // Groups and people

    private Reply createGroup(Map<String, Object> request) {
        String id = groupId((String) request.get("id"));
        if (groups.containsKey(id)) {
            throw new Failure(409, "Group " + id + " already exists");
        }
        Group group = new Group();
        group.id = id;
        group.displayName = (String) request.get("displayName");
        Object parentIds = request.get("parentIds");
        if (parentIds instanceof List) {
            for (Object parent : (List<?>) parentIds) {
                group.parents.add(group(groupId((String) parent)).id);
            }
        }
        groups.put(id, group);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", group.id);
        entry.put("displayName", group.displayName);
        entry.put("parentIds", group.parents);
        return entry(201, entry);
    }

    private Reply addGroupMember(String groupId, Map<String, Object> request) {
        Group group = group(groupId);
        String personId = (String) request.get("id");
        // GROUP members, which the real API accepts, answer 400 here.
        if (!"PERSON".equals(request.get("memberType"))) {
            throw new Failure(400, "Only PERSON members are supported");
        }
        person(personId);
        if (!group.members.add(personId)) {
            throw new Failure(409, personId + " is already a member of " + group.id);
        }
        return entry(201, Map.of("id", personId, "memberType", "PERSON"));
    }

    private Reply uploadPeople(String contentType, byte[] body) throws IOException {
        Part csv = contentType != null && contentType.startsWith("multipart/form-data")
                ? multipart(contentType, body).get("csv") : null;
        if (csv == null) {
            throw new Failure(400, "No csv part");
        }
        MappingIterator<Map<String, String>> rows = new CsvMapper().readerFor(Map.class)
                .with(CsvSchema.emptySchema().withHeader()).readValues(csv.text());
        int total = 0;
        int added = 0;
        while (rows.hasNext()) {
            Map<String, String> row = rows.next();
            if (!row.containsKey("User Name")) {
                throw new Failure(400, "The CSV has no User Name column");
            }
            total++;
            String userName = row.get("User Name");
            if (userName != null && !userName.isBlank() && !people.containsKey(userName)) {
                Map<String, String> person = new LinkedHashMap<>();
                for (String column : List.of("First Name", "Last Name", "E-mail Address")) {
                    person.put(column, row.get(column));
                }
                people.put(userName, person);
                added++;
            }
        }
        return new Reply(200, Map.of("data", Map.of("totalUsers", total, "addedUsers", added)));
    }

    // Categories

    private Reply createCategory(String parentId, String contentType, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        String name;
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            name = form(text).get("name");
        } else {
            name = (String) json(body).get("name");
        }
        if (name == null || name.isBlank()) {
            throw new Failure(400, "A name is needed");
        }
        for (Category sibling : categories.values()) {
            if (name.equals(sibling.name) && (parentId == null ? sibling.parent == null : parentId.equals(sibling.parent))) {
                throw new Failure(400, "Category " + name + " already exists");
            }
        }
        Category category = new Category();
        category.name = name;
        category.parent = parentId;
        categories.put(category.id, category);
        return new Reply(200, Map.of("persistedObject", "workspace://SpacesStore/" + category.id));
    }

    // Lookups that answer 404

    private Site site(String id) {
        return found(sites, id, "Site");
    }

    private Node node(String id) {
        return found(nodes, id, "Node");
    }

    private Group group(String id) {
        return found(groups, id, "Group");
    }

    private void person(String id) {
        found(people, id, "Person");
    }

    private static <T> T found(Map<String, T> map, String id, String kind) {
        T value = id == null ? null : map.get(id);
        if (value == null) {
            throw new Failure(404, kind + " " + id + " not found");
        }
        return value;
    }

    private static String groupId(String id) {
        return id.startsWith("GROUP_") ? id : "GROUP_" + id;
    }

    // Request and reply helpers

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> json(byte[] body) throws IOException {
        return mapper.readValue(body, Map.class);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static Reply entry(int status, Object entry) {
        return new Reply(status, Map.of("entry", entry));
    }

    private static Reply list(List<Object> entries) {
        List<Object> wrapped = entries.stream().map(e -> Map.of("entry", e)).collect(Collectors.toList());
        // Every list comes back as one page with hasMoreItems false, skipCount 0 and maxItems 100,
        // whatever paging the request asked for.
        Map<String, Object> pagination = Map.of("count", wrapped.size(), "hasMoreItems", false,
                "totalItems", wrapped.size(), "skipCount", 0, "maxItems", 100);
        return new Reply(200, Map.of("list", Map.of("pagination", pagination, "entries", wrapped)));
    }

    private static Reply error(int status, String summary) {
        return new Reply(status, Map.of("error", Map.of("statusCode", status, "briefSummary", summary)));
    }

    /** One part of a multipart/form-data body. */
    private record Part(String fileName, String contentType, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Splits a multipart/form-data body on its boundary. The body is read as ISO-8859-1 so that
     * each byte stays one character and file contents come back unchanged.
     */
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) {
            throw new Failure(400, "No multipart boundary");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        for (String chunk : text.split(Pattern.quote("--" + b.group(1)))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = chunk.substring(0, split);
            String data = chunk.substring(split + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n;]+)").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(fileName.find() ? fileName.group(1) : null,
                        type.find() ? type.group(1).trim() : "text/plain", data.getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        return parts;
    }
}
