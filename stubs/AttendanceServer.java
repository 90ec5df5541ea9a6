/*
 * Stand-in for the attendance server: java stubs/AttendanceServer.java [port] [data file]
 * (defaults 8080, stubs/accounts.tsv). It answers login.do, userList.do and phoneInit.do on
 * 127.0.0.1 with the accounts of the data file, decrypting with CryptoUtils' key and IV.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AttendanceServer {

    private static final String PREFIX = "/edrone/api/app/common/";
    private static final String KEY = "ucheck-prof-key!";
    private static final String IV = "ucheck-prof-iv16";
    private static final String ID_PW_INVALID = "{\"result\":0,\"result_msg_cd\":\"error.api.idpwinvalid\"}";

    private static final Map<String, String[]> professors = new HashMap<>();
    private static final List<String[]> students = new ArrayList<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/accounts.tsv"))) {
            String[] row = line.split("\t");
            if (line.startsWith("#") || row.length < 9) continue;
            if (row[0].equals("professor")) professors.put(row[2], row);
            else students.add(row);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, AttendanceServer::handle);
        server.start();
        System.out.println("Attendance stand-in on http://127.0.0.1:" + port + "/edrone");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(decode(parts[0]), decode(parts[1]));
        }
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String id = account(form);
        String answer = ID_PW_INVALID;
        if (name.equals("userList.do")) {
            answer = tokens.contains(form.get("token")) ? userList(form.getOrDefault("query", ""))
                    : "{\"result\":0,\"result_msg_cd\":\"error.api.tokeninvalid\"}";
        } else if (name.equals("login.do") && id != null) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            answer = "{\"result\":1,\"token\":\"" + token + "\"}";
        } else if (name.equals("phoneInit.do") && id != null) {
            System.out.println("Phone change requested: " + id + " from " + form.get("maddr") + " at " + LocalDateTime.now());
            answer = "{\"result\":1}";
        } else if (!name.equals("login.do") && !name.equals("phoneInit.do")) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The professor's id when the encrypted id and pwd match an account, else null. */
    private static String account(Map<String, String> form) {
        try {
            String id = decode(decrypt(form.get("id")));
            String[] row = professors.get(id);
            return row != null && row[3].equals(decode(decrypt(form.get("pwd")))) ? id : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String userList(String query) {
        StringBuilder json = new StringBuilder("{\"result\":1,\"value\":[");
        for (String[] row : students) {
            if (!row[4].contains(query) && !row[2].contains(query)) continue;
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"account_no\":").append(row[1]).append(",\"account_id\":").append(quote(row[2]))
                    .append(",\"account_nm\":").append(quote(row[4])).append(",\"photo_file_no\":\"\",\"photo_file_id\":\"\"")
                    .append(",\"dept_nm\":").append(quote(row[5])).append(",\"total_accrue_time\":").append(row[6])
                    .append(",\"attend_time\":").append(quote(row[7])).append(",\"attend_no\":").append(row[8]).append('}');
        }
        return json.append("]}").toString();
    }

    private static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
