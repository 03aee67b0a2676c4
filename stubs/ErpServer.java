/*
 * Stand-in for the Nama ERP server and the vendor's release server, which can't be had here.
 * Start: java stubs/ErpServer.java PORT [FOLDER]
 * - .../servqrep/exportTempIdToPDF?tempPrintId=ID (under any context path) answers a one-page PDF
 *   that it writes, showing ID; 400 without tempPrintId.
 * - .../nlm/download.php (?releasename=get) answers the release name written in FOLDER/releasename.txt.
 * - any other path answers the file of that name in FOLDER (404 when there is none).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErpServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.endsWith("/servqrep/exportTempIdToPDF")) {
                String tempPrintId = query(exchange).get("tempPrintId");
                if (tempPrintId == null || tempPrintId.isBlank())
                    answer(exchange, 400, "tempPrintId is missing".getBytes(StandardCharsets.UTF_8));
                else
                    answer(exchange, 200, pdf("Nama report, tempPrintId " + tempPrintId));
                return;
            }
            Path file = folder.resolve(path.endsWith("/nlm/download.php") ? "releasename.txt" : path.substring(1)).normalize();
            if (file.startsWith(folder.normalize()) && Files.isRegularFile(file))
                answer(exchange, 200, file.endsWith("releasename.txt") ? Files.readString(file).trim().getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file));
            else
                answer(exchange, 404, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("ErpServer listening on port " + port + ", serving " + folder.toAbsolutePath());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return params;
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A one-page A4 PDF with one line of text. */
    static byte[] pdf(String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 72 760 Td (" + escaped + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
