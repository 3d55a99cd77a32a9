// Stand-in for the GoTeam servers (master info, activity, theme, key and chat services, vid.me), for tests and the start command.
package fi.fennovo.goteam.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server on 127.0.0.1 for every GoTeam service the app talks to. It serves the files of
 * stubs/data, where "${BASE}" stands for its own address, and keeps what the app posts in memory.
 * Paths: /activityServerInfo/2.json (master info), /activity/ (activity server), /theme/,
 * /keys/, /chat (chat service), /files/ (theme images and linked files), /vidme (video API).
 */
public class GoTeamServer {

    /** The Basic credentials that LoginNetworkEngine sends; the activity, key and chat services require them. */
    public static final String USERNAME = "client";
    public static final String PASSWORD = "YOUR_HTTP_AUTH_PASSWORD";
    public static final int DEFAULT_PORT = 8642;

    private static final String JSON = "application/json; charset=utf-8";

    private final File mDataDir;
    private final ObjectMapper mMapper = new ObjectMapper();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBase;

    private JsonNode mMasterInfo;
    private final Map<Long, JsonNode> mActivities = new HashMap<>();
    private final Map<Long, JsonNode> mMaps = new HashMap<>();
    private final Map<Long, JsonNode> mKeys = new HashMap<>();
    private final Map<Long, JsonNode> mThemes = new HashMap<>();
    /** Activity and clan uuids: the chat threads and shared key collections there may be. */
    private final Set<String> mUuids = new HashSet<>();

    private final Map<Long, Team> mTeams = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> mThreads = new HashMap<>();
    /** Key instances by owner: a device id for own keys, a clan or activity uuid for shared ones. */
    private final Map<String, Map<Long, ObjectNode>> mKeyInstances = new HashMap<>();
    private final Map<String, Long> mKeyTimestamps = new HashMap<>();
    /** Uploaded video by code; null until the upload for a requested code arrives. */
    private final Map<String, byte[]> mVideos = new HashMap<>();
    private final Set<Long> mEndedActivities = new HashSet<>();
    /** Requests to fail once: a path pattern and the status to answer. */
    private final List<String[]> mFailures = new ArrayList<>();
    private long mLastTimestamp;
    /** How long activity downloads (GET resource/game/ID) take, as over a slow network. */
    private volatile long mDownloadDelayMs;

    private static class Team {
        long id;
        long activityId;
        String name;
        Long clanId;
        Double latitude;
        Double longitude;
        int points;
        /** Points the game master has added or taken away. */
        int pointAdjustment;
        boolean kicked;
        long knownControllerChat;
        boolean launched;
        final List<JsonNode> answers = new ArrayList<>();
        final List<ObjectNode> controllerGrants = new ArrayList<>();
    }

    /** An HTTP error answer, thrown from anywhere in a handler. */
    private static class Status extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    public GoTeamServer(File dataDir) {
        mDataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        GoTeamServer server = new GoTeamServer(new File(args.length > 1 ? args[1] : "stubs/data"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("GoTeam stand-in server at " + server.baseUrl());
        System.out.println("-Dgoteam.masterInfoUrl=" + server.masterInfoUrl() + " -Dgoteam.videoApiUrl=" + server.videoApiUrl());
    }

    /** Starts on the given port of 127.0.0.1 (0 = any free port) and loads the data. */
    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBase = "http://127.0.0.1:" + getPort();
        try {
            loadData();
        } catch (IOException | RuntimeException e) {
            mServer.stop(0);
            throw e;
        }
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "GoTeamServer");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return mBase;
    }

    /** For the system property goteam.masterInfoUrl. */
    public String masterInfoUrl() {
        return mBase + "/activityServerInfo/2.json";
    }

    /** For the system property goteam.videoApiUrl. */
    public String videoApiUrl() {
        return mBase + "/vidme";
    }

    // What the game master does on the real server.

    public synchronized void setLaunched(long teamId, boolean launched) {
        team(teamId).launched = launched;
    }

    /** Lets every team joined to the activity so far start. */
    public synchronized void launchActivity(long activityId) {
        for (long teamId : teamIds(activityId)) {
            setLaunched(teamId, true);
        }
    }

    /** Ends the activity: status update answers say so from now on. */
    public synchronized void endActivity(long activityId) {
        mEndedActivities.add(activityId);
    }

    /** Lets an ended activity go on again. */
    public synchronized void reopenActivity(long activityId) {
        mEndedActivities.remove(activityId);
    }

    /** Adds points to (or, negative, takes them from) the team's score; the next status update answer carries them. */
    public synchronized void adjustPoints(long teamId, int points) {
        team(teamId).pointAdjustment += points;
    }

    /** Removes the team from the game: status update answers say it is no longer in it. */
    public synchronized void kickTeam(long teamId) {
        team(teamId).kicked = true;
    }

    /** Ids of the teams that have joined the activity, in join order. */
    public synchronized List<Long> teamIds(long activityId) {
        List<Long> ids = new ArrayList<>();
        for (Team t : mTeams.values()) {
            if (t.activityId == activityId) {
                ids.add(t.id);
            }
        }
        return ids;
    }

    /** A message from the game master in the team's controller chat. */
    public synchronized void sendControllerMessage(long teamId, String text) {
        Team team = team(teamId);
        ObjectNode message = mMapper.createObjectNode();
        message.put("teamId", teamId).put("senderId", 0).put("senderName", "Game master").put("message", text)
                .put("chatType", "CONTROLLER");
        addMessage(activityUuid(team.activityId) + "/controller/" + teamId, message);
    }

    /** A message from another team in a clan's or the activity's chat (uuid; chatType CLAN or ACTIVITY). */
    public synchronized void sendChatMessage(String uuid, String chatType, String senderName, String text) {
        ObjectNode message = mMapper.createObjectNode();
        message.put("teamId", 0).put("senderId", 0).put("senderName", senderName).put("message", text).put("chatType", chatType);
        addMessage(uuid, message);
    }

    /** The texts of a chat thread ("UUID" or "UUID/controller/TEAMID"), oldest first. */
    public synchronized List<String> chatMessages(String thread) {
        List<String> texts = new ArrayList<>();
        for (ObjectNode message : mThreads.getOrDefault(thread, Collections.emptyList())) {
            texts.add(message.path("message").asText());
        }
        return texts;
    }

    /** Answers the next request whose path matches the pattern with the status, as a failing server would. */
    public synchronized void failNext(String pathPattern, int status) {
        mFailures.add(new String[] {pathPattern, String.valueOf(status)});
    }

    /** Keys granted to the team by the game master; announced in the next status update answer. */
    public synchronized void grantKeysFromController(long teamId, long keyId, int count) {
        ObjectNode grant = mMapper.createObjectNode();
        grant.put("type", "Controller").put("uuid", java.util.UUID.randomUUID().toString())
                .put("description", "Granted by the game master").put("showKeyGrantDialog", true);
        grant.putObject("keyCounts").put(String.valueOf(keyId), count);
        team(teamId).controllerGrants.add(grant);
    }

    /** The file uploaded for a video code, or null. */
    public synchronized byte[] uploadedVideo(String code) {
        return mVideos.get(code);
    }

    /** The answers the team has posted, in order. */
    public synchronized List<JsonNode> answers(long teamId) {
        return new ArrayList<>(team(teamId).answers);
    }

    /** Takes a theme off the theme server, as its admin would; returns it for putTheme. */
    public synchronized JsonNode removeTheme(long id) {
        return mThemes.remove(id);
    }

    public synchronized void putTheme(JsonNode theme) {
        mThemes.put(theme.path("id").asLong(), theme);
    }

    /** Sets the count of a key the key server holds for an owner (device id, clan or activity uuid), as if granted earlier. */
    public synchronized void setKeyCount(String owner, long keyId, int count) {
        ObjectNode instance = mMapper.createObjectNode();
        instance.put("keyId", keyId).put("count", count).put("infiniteCount", false).put("grantTimeUtc", System.currentTimeMillis());
        keyInstances(owner).put(keyId, instance);
        if (mUuids.contains(owner)) {
            // A clan or activity collection changed: status update answers announce it.
            mKeyTimestamps.put(owner, nextTimestamp());
        }
    }

    /** The count of a key the key server holds for an owner; 0 if none. */
    public synchronized int keyCount(String owner, long keyId) {
        ObjectNode instance = keyInstances(owner).get(keyId);
        return instance != null ? instance.path("count").asInt() : 0;
    }

    public synchronized String teamName(long teamId) {
        return team(teamId).name;
    }

    public synchronized Long teamClanId(long teamId) {
        return team(teamId).clanId;
    }

    /** The team's place in its activity's ranking, from 1. */
    public synchronized int rank(long teamId) {
        return ranking(team(teamId).activityId).indexOf(team(teamId)) + 1;
    }

    /** Makes each activity download answer this many milliseconds late (0: at once). */
    public void setDownloadDelay(long ms) {
        mDownloadDelayMs = ms;
    }

    private void loadData() throws IOException {
        mMasterInfo = load("master-info.json");
        for (JsonNode activity : loadDir("activities")) {
            mActivities.put(activity.path("id").asLong(), activity);
            mUuids.add(activity.path("uuid").asText());
            for (JsonNode clan : activity.path("template").path("clans")) {
                mUuids.add(clan.path("uuid").asText());
            }
        }
        for (JsonNode map : loadDir("maps")) {
            mMaps.put(map.path("id").asLong(), map);
        }
        for (JsonNode key : load("keys.json")) {
            mKeys.put(key.path("id").asLong(), key);
        }
        for (JsonNode theme : load("themes.json")) {
            mThemes.put(theme.path("id").asLong(), theme);
        }
    }

    private JsonNode load(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(mDataDir, name).toPath()), StandardCharsets.UTF_8);
        return mMapper.readTree(text.replace("${BASE}", mBase));
    }

    private List<JsonNode> loadDir(String dir) throws IOException {
        List<JsonNode> nodes = new ArrayList<>();
        String[] names = new File(mDataDir, dir).list();
        Arrays.sort(names);
        for (String name : names) {
            nodes.add(load(dir + "/" + name));
        }
        return nodes;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (mDownloadDelayMs > 0 && ex.getRequestURI().getPath().matches("/activity/resource/game/\\d+")) {
                Thread.sleep(mDownloadDelayMs);
            }
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Status s) {
            reply = new Reply(s.code, "text/plain; charset=utf-8", String.valueOf(s.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            reply = new Reply(404, "text/plain; charset=utf-8", "no such id".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.status >= 400) {
            System.err.println("GoTeamServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        }
        if (reply.status == 401) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GoTeam\"");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        if (reply.data.length > 0) {
            ex.getResponseBody().write(reply.data);
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] body) throws IOException {
        // The chat service URL is used as given, so its paths may hold "//".
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        String request = ex.getRequestMethod() + " " + path;
        String[] p;
        for (String[] failure : mFailures) {
            if (path.matches(failure[0])) {
                mFailures.remove(failure);
                throw new Status(Integer.parseInt(failure[1]), "failing on purpose");
            }
        }

        // No authentication: master info, theme server, plain files and the video API.
        if (match(request, "GET /activityServerInfo/2.json") != null) {
            return json(mMasterInfo);
        }
        if ((p = match(request, "GET /files/*")) != null) {
            return file(new File(mDataDir, "files/" + p[0]));
        }
        if (match(request, "POST /theme/api/v1/themes/multifetch") != null) {
            ArrayNode themes = mMapper.createArrayNode();
            for (JsonNode id : read(body).path("ids")) {
                if (mThemes.containsKey(id.asLong())) {
                    themes.add(mThemes.get(id.asLong()));
                }
            }
            return json(object("themes", themes));
        }
        if (match(request, "POST /vidme/video/request") != null) {
            requireToken(query(ex.getRequestURI().getRawQuery(), "token"));
            String code = "gtv" + (mVideos.size() + 1);
            mVideos.put(code, null);
            return json(mMapper.createObjectNode().put("code", code));
        }
        if (match(request, "POST /vidme/video/upload") != null) {
            return uploadVideo(ex.getRequestHeaders().getFirst("Content-Type"), body);
        }

        // The activity, key and chat services want the app's Basic credentials.
        if (!path.startsWith("/activity/") && !path.startsWith("/keys/") && !path.startsWith("/chat/")) {
            throw new Status(404, "no such service");
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString((USERNAME + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        // The header is compared as one exact string, so a request that spells the scheme "basic"
        // or puts extra spaces in it gets 401, even though HTTP treats the scheme name as
        // case-insensitive.
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            throw new Status(401, "wrong credentials");
        }

        if ((p = match(request, "GET /activity/resource/game/*")) != null) {
            return json(activity(Long.parseLong(p[0])));
        }
        if ((p = match(request, "GET /activity/resource/map/*")) != null) {
            return json(found(mMaps.get(Long.parseLong(p[0]))));
        }
        if ((p = match(request, "GET /activity/resource/map/tile/*/*/*/*")) != null) {
            return tile(Long.parseLong(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        }
        if ((p = match(request, "GET /activity/resource/datachunk/*/rawData")) != null) {
            return dataChunk(p[0]);
        }
        if ((p = match(request, "POST /activity/resource/game/*/join")) != null) {
            return join(Long.parseLong(p[0]), read(body));
        }
        if ((p = match(request, "GET /activity/resource/game/*/rankinglist")) != null) {
            activity(Long.parseLong(p[0]));
            ArrayNode list = mMapper.createArrayNode();
            for (Team t : ranking(Long.parseLong(p[0]))) {
                list.addObject().put("id", t.id).put("name", t.name).put("points", t.points + t.pointAdjustment);
            }
            return json(object("rankingList", list));
        }
        if ((p = match(request, "GET /activity/resource/game/*/team/position/all")) != null) {
            return positions(Long.parseLong(p[0]), null);
        }
        if ((p = match(request, "GET /activity/resource/game/*/clan/*/position/all")) != null) {
            long activityId = Long.parseLong(p[0]);
            long clanId = Long.parseLong(p[1]);
            found(clan(activityId, clanId));
            return positions(activityId, clanId);
        }
        if ((p = match(request, "GET /activity/resource/game/*/team/*/launched")) != null) {
            Team t = team(p[0], p[1]);
            boolean autolaunch = activity(t.activityId).path("template").path("teamAutolaunch").asBoolean();
            return json(mMapper.createObjectNode().put("launched", t.launched || autolaunch));
        }
        if ((p = match(request, "POST /activity/resource/game/*/team/*/nextcheckpoint")) != null) {
            return nextCheckpoint(team(p[0], p[1]), read(body));
        }
        if ((p = match(request, "POST /activity/resource/game/*/team/*/statusupdate")) != null) {
            return statusUpdate(team(p[0], p[1]), read(body));
        }
        if ((p = match(request, "POST /activity/resource/game/*/team/*/answer")) != null) {
            team(p[0], p[1]).answers.add(read(body));
            return json(mMapper.createObjectNode());
        }
        if ((p = match(request, "GET /activity/resource/game/*/team/*/controllerKeyGrants/*/*")) != null) {
            List<ObjectNode> grants = team(p[0], p[1]).controllerGrants;
            int to = Math.min(Integer.parseInt(p[3]), grants.size());
            int from = Math.max(0, Math.min(Integer.parseInt(p[2]), to));
            return json(mMapper.createArrayNode().addAll(grants.subList(from, to)));
        }

        if (match(request, "POST /keys/api/v1/key/multifetch") != null) {
            ArrayNode keys = mMapper.createArrayNode();
            for (JsonNode id : read(body).path("keys")) {
                if (mKeys.containsKey(id.asLong())) {
                    keys.add(mKeys.get(id.asLong()));
                }
            }
            return json(object("keys", keys));
        }
        if ((p = match(request, "GET /keys/api/v1/device/*/instance")) != null) {
            return keyBackup(p[0]);
        }
        if (match(request, "POST /keys/api/v1/instance/update") != null) {
            return updateKeyInstances(read(body));
        }

        if ((p = match(request, "GET /chat/api/v1/messages/uuid/*/controller/*")) != null) {
            return thread(p[0] + "/controller/" + team(Long.parseLong(p[1])).id);
        }
        if ((p = match(request, "PUT /chat/api/v1/messages/uuid/*/controller")) != null) {
            JsonNode message = read(body);
            return timestamp(addMessage(p[0] + "/controller/" + team(message.path("teamId").asLong()).id, message));
        }
        if ((p = match(request, "GET /chat/api/v1/messages/uuid/*")) != null) {
            return thread(p[0]);
        }
        if ((p = match(request, "PUT /chat/api/v1/messages/uuid/*")) != null) {
            return timestamp(addMessage(p[0], read(body)));
        }
        throw new Status(404, "no such resource");
    }

    /** Matches "METHOD /path" against a pattern where each "*" stands for one path segment; returns the segments or null. */
    private static String[] match(String request, String pattern) {
        String[] got = request.split("/", -1);
        String[] want = pattern.split("/", -1);
        if (got.length != want.length) {
            return null;
        }
        List<String> captured = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*") && !got[i].isEmpty()) {
                captured.add(got[i]);
            } else if (!want[i].equals(got[i])) {
                return null;
            }
        }
        return captured.toArray(new String[0]);
    }

    private Reply join(long activityId, JsonNode join) {
        activity(activityId);
        if (!join.hasNonNull("name")) {
            throw new Status(400, "a team needs a name");
        }
        Team t = new Team();
        t.id = mTeams.size() + 1;
        t.activityId = activityId;
        t.name = join.get("name").asText();
        if (join.hasNonNull("clanId")) {
            t.clanId = join.get("clanId").asLong();
            if (clan(activityId, t.clanId) == null) {
                throw new Status(400, "no such clan");
            }
        }
        applyStatus(t, join.path("status"));
        mTeams.put(t.id, t);
        return json(mMapper.createObjectNode().put("teamId", t.id).put("name", t.name));
    }

    private void applyStatus(Team t, JsonNode status) {
        if (status.path("latitude").isNumber() && status.path("longitude").isNumber()) {
            t.latitude = status.get("latitude").asDouble();
            t.longitude = status.get("longitude").asDouble();
        }
        t.points = status.path("points").asInt(t.points);
        t.knownControllerChat = status.path("latestControllerChatTimestamp").asLong(t.knownControllerChat);
    }

    private Reply statusUpdate(Team t, JsonNode body) {
        // The updates come in a wrapper object; take its list, oldest first.
        JsonNode updates = body;
        for (JsonNode value : body) {
            if (value.isArray()) {
                updates = value;
            }
        }
        for (JsonNode update : updates) {
            applyStatus(t, update);
        }
        String activityUuid = activityUuid(t.activityId);
        JsonNode clan = t.clanId != null ? clan(t.activityId, t.clanId) : null;
        String clanUuid = clan != null ? clan.path("uuid").asText() : null;
        List<Team> ranking = ranking(t.activityId);
        long controllerChat = latestMessage(activityUuid + "/controller/" + t.id);

        ObjectNode r = mMapper.createObjectNode();
        r.put("ranking", ranking.indexOf(t) + 1).put("numberOfTeams", ranking.size()).put("pointAdjustment", t.pointAdjustment);
        r.put("hasGameEnded", mEndedActivities.contains(t.activityId)).put("teamInGame", !t.kicked);
        r.put("newMessages", controllerChat > t.knownControllerChat);
        r.put("numControllerKeyGrants", t.controllerGrants.size());
        r.put("latestClanKeyDataTimestamp", clanUuid != null ? keyTimestamp(clanUuid) : 0);
        r.put("latestActivityKeyDataTimestamp", keyTimestamp(activityUuid));
        r.put("latestControllerChatTimestamp", controllerChat);
        r.put("latestClanChatTimestamp", clanUuid != null ? latestMessage(clanUuid) : 0);
        r.put("latestActivityChatTimestamp", latestMessage(activityUuid));
        return json(r);
    }

    /** The teams of an activity, most points first (join order among equals). */
    private List<Team> ranking(long activityId) {
        List<Team> teams = new ArrayList<>();
        for (long id : teamIds(activityId)) {
            teams.add(mTeams.get(id));
        }
        Collections.sort(teams, (a, b) -> Integer.compare(b.points + b.pointAdjustment, a.points + a.pointAdjustment));
        return teams;
    }

    private Reply positions(long activityId, Long clanId) {
        activity(activityId);
        ArrayNode positions = mMapper.createArrayNode();
        for (Team t : mTeams.values()) {
            if (t.activityId == activityId && t.latitude != null && (clanId == null || clanId.equals(t.clanId))) {
                ObjectNode position = positions.addObject();
                position.put("teamId", t.id).put("teamName", t.name).put("isOrganizer", false);
                position.putObject("position").put("latitude", t.latitude).put("longitude", t.longitude);
            }
        }
        return json(object("positions", positions));
    }

    /** Routes the team to the nearest of the checkpoints it may go to. */
    private Reply nextCheckpoint(Team t, JsonNode info) {
        double latitude = info.path("latitude").asDouble();
        double longitude = info.path("longitude").asDouble();
        Long best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonNode id : info.path("validCheckPoints")) {
            for (JsonNode checkpoint : activity(t.activityId).path("template").path("checkPoints")) {
                if (checkpoint.path("id").asLong() != id.asLong()) {
                    continue;
                }
                JsonNode position = checkpoint.path("position");
                double dLat = position.path("latitude").asDouble() - latitude;
                double dLon = (position.path("longitude").asDouble() - longitude) * Math.cos(Math.toRadians(latitude));
                double distance = position.isObject() ? dLat * dLat + dLon * dLon : Double.MAX_VALUE / 2;
                if (best == null || distance < bestDistance) {
                    best = id.asLong();
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            throw new Status(400, "no valid checkpoint");
        }
        return json(mMapper.createObjectNode().put("nextCheckPointId", best));
    }

    private Reply tile(long mapId, int zoom, int x, int y) throws IOException {
        JsonNode map = found(mMaps.get(mapId));
        // Tiles are asked for at the native zoom or below; the map covers its tile range there.
        int shift = Math.round((float) map.path("nativeZoomLevel").asDouble()) - zoom;
        if (shift < 0 || shift > 30
                || x < map.path("minTileX").asInt() >> shift || x > map.path("maxTileX").asInt() >> shift
                || y < map.path("minTileY").asInt() >> shift || y > map.path("maxTileY").asInt() >> shift) {
            throw new Status(404, "no such tile");
        }
        return file(new File(mDataDir, "tiles/" + mapId + ".png"));
    }

    /** A data chunk as base64 text with a data URI prefix, from the file chunks/ID.EXT. */
    private Reply dataChunk(String id) throws IOException {
        Long.parseLong(id);
        String[] names = new File(mDataDir, "chunks").list((dir, name) -> name.startsWith(id + "."));
        if (names == null || names.length == 0) {
            throw new Status(404, "no such data chunk");
        }
        byte[] data = Files.readAllBytes(new File(mDataDir, "chunks/" + names[0]).toPath());
        String text = "data:" + contentType(names[0]) + ";base64," + Base64.getEncoder().encodeToString(data);
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply keyBackup(String owner) {
        ArrayNode instances = mMapper.createArrayNode();
        for (ObjectNode instance : keyInstances(owner).values()) {
            JsonNode key = mKeys.get(instance.path("keyId").asLong());
            if (key != null && (instance.path("count").asInt() > 0 || instance.path("infiniteCount").asBoolean())) {
                ObjectNode copy = instance.deepCopy();
                copy.set("key", key);
                instances.add(copy);
            }
        }
        return json(object("instances", instances));
    }

    /** Own keys (no uuid) come as absolute counts per device; clan and activity keys as changes per uuid. */
    private Reply updateKeyInstances(JsonNode difference) {
        long timestamp = nextTimestamp();
        for (JsonNode update : difference.path("updates")) {
            String uuid = update.hasNonNull("uuid") ? update.get("uuid").asText() : null;
            Map<Long, ObjectNode> instances = keyInstances(uuid != null ? uuid : update.path("deviceId").asText());
            long keyId = update.path("keyId").asLong();
            ObjectNode instance = ((ObjectNode) update).deepCopy();
            instance.remove("key");
            ObjectNode old = instances.get(keyId);
            if (uuid != null) {
                long count = update.path("count").asLong() + (old != null ? old.path("count").asLong() : 0);
                instance.put("count", (int) Math.max(0, Math.min(Integer.MAX_VALUE, count)));
                instance.put("infiniteCount", update.path("infiniteCount").asBoolean() || old != null && old.path("infiniteCount").asBoolean());
                if (old != null) {
                    instance.set("grantTimeUtc", old.get("grantTimeUtc"));
                }
                mKeyTimestamps.put(uuid, timestamp);
            }
            instances.put(keyId, instance);
        }
        return timestamp(timestamp);
    }

    private Map<Long, ObjectNode> keyInstances(String owner) {
        Map<Long, ObjectNode> instances = mKeyInstances.get(owner);
        if (instances == null) {
            instances = new LinkedHashMap<>();
            mKeyInstances.put(owner, instances);
        }
        return instances;
    }

    private long keyTimestamp(String uuid) {
        Long timestamp = mKeyTimestamps.get(uuid);
        return timestamp != null ? timestamp : 0;
    }

    private Reply thread(String thread) {
        requireUuid(thread);
        List<ObjectNode> messages = mThreads.get(thread);
        ArrayNode list = mMapper.createArrayNode();
        if (messages != null) {
            list.addAll(messages);
        }
        return json(object("messages", list));
    }

    /** Stores the message with the server's time as its create time and returns that time. */
    private long addMessage(String thread, JsonNode message) {
        requireUuid(thread);
        if (!message.isObject()) {
            throw new Status(400, "a message must be an object");
        }
        ObjectNode stored = ((ObjectNode) message).deepCopy();
        long timestamp = nextTimestamp();
        stored.put("createTime", timestamp);
        List<ObjectNode> messages = mThreads.get(thread);
        if (messages == null) {
            messages = new ArrayList<>();
            mThreads.put(thread, messages);
        }
        messages.add(stored);
        return timestamp;
    }

    private Reply timestamp(long timestamp) {
        return json(mMapper.createObjectNode().put("timestamp", timestamp));
    }

    private long latestMessage(String thread) {
        List<ObjectNode> messages = mThreads.get(thread);
        return messages == null || messages.isEmpty() ? 0 : messages.get(messages.size() - 1).path("createTime").asLong();
    }

    private void requireUuid(String thread) {
        if (!mUuids.contains(thread.split("/")[0])) {
            throw new Status(404, "no such chat");
        }
    }

    private Reply uploadVideo(String contentType, byte[] body) {
        Map<String, byte[]> parts = multipart(contentType, body);
        requireToken(parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null);
        String code = parts.containsKey("code") ? new String(parts.get("code"), StandardCharsets.UTF_8) : null;
        if (!mVideos.containsKey(code) || !parts.containsKey("filedata")) {
            throw new Status(400, "unknown code or no file");
        }
        mVideos.put(code, parts.get("filedata"));
        return json(mMapper.createObjectNode().put("code", code));
    }

    private static void requireToken(String token) {
        if (token == null || token.isEmpty()) {
            throw new Status(401, "no token");
        }
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType != null ? contentType : "");
        if (!boundary.find()) {
            throw new Status(400, "not a multipart body");
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // A leading CRLF lets the first delimiter match like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = indexOf(data, headerEnd, at + delimiter.length);
            int next = start < 0 ? -1 : indexOf(data, delimiter, start);
            if (next < 0) {
                break;
            }
            String headers = new String(data, at + delimiter.length, start - at - delimiter.length, StandardCharsets.ISO_8859_1);
            // Only a quoted name parameter is read, and a later part with the same name replaces
            // an earlier one. multipart/form-data also allows a token (unquoted) value and several
            // parts under one name.
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, start + headerEnd.length, next));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private JsonNode activity(long id) {
        return found(mActivities.get(id));
    }

    private String activityUuid(long activityId) {
        return activity(activityId).path("uuid").asText();
    }

    private JsonNode clan(long activityId, long clanId) {
        for (JsonNode clan : activity(activityId).path("template").path("clans")) {
            if (clan.path("id").asLong() == clanId) {
                return clan;
            }
        }
        return null;
    }

    private Team team(long teamId) {
        return found(mTeams.get(teamId));
    }

    /** The team of a team URL; it must belong to the activity. */
    private Team team(String activityId, String teamId) {
        Team team = team(Long.parseLong(teamId));
        if (team.activityId != Long.parseLong(activityId)) {
            throw new Status(404, "no such team in this activity");
        }
        return team;
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw new Status(404, "not found");
        }
        return value;
    }

    private long nextTimestamp() {
        mLastTimestamp = Math.max(System.currentTimeMillis(), mLastTimestamp + 1);
        return mLastTimestamp;
    }

    private JsonNode read(byte[] body) {
        try {
            return mMapper.readTree(body);
        } catch (IOException e) {
            throw new Status(400, "not JSON");
        }
    }

    private ObjectNode object(String name, JsonNode value) {
        ObjectNode node = mMapper.createObjectNode();
        node.set(name, value);
        return node;
    }

    private Reply json(JsonNode node) {
        try {
            return new Reply(200, JSON, mMapper.writeValueAsBytes(node));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply file(File file) throws IOException {
        if (file.getName().startsWith(".") || !file.isFile()) {
            throw new Status(404, "no such file");
        }
        return new Reply(200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
