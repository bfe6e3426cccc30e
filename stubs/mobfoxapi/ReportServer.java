/*
 * Stand-in for the Mobfox publisher report API, for runs and tests on this machine: a small HTTP
 * server on the loopback address. It answers
 *   GET <base><accountId>/<apiKey>/generatePublisherReport&start_date=YYYY-MM-DD&end_date=YYYY-MM-DD
 * with an XML report summed over the days asked, read from a data file given at its start:
 *   account <accountId> <apiKey>
 *   <yyyy-MM-dd> <requests> <impressions> <clicks> <earnings>
 * one day a line ('#' starts a comment). A day with no line counts zeros. An account id or key that
 * the file does not hold gets <error>text</error>.
 * Run: java -cp target/classes mobfoxapi.ReportServer DATA_FILE [PORT]
 */
package mobfoxapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {
	private static final Pattern REPORT = Pattern.compile(
			".*/([^/]*)/([^/]*)/generatePublisherReport&start_date=(\\d{4}-\\d{2}-\\d{2})&end_date=(\\d{4}-\\d{2}-\\d{2})");

	private String accountId;
	private String apiKey;
	/** Per day: requests, impressions, clicks, earnings. */
	private final Map<LocalDate, double[]> days = new HashMap<LocalDate, double[]>();
	/** The request paths seen, in order. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public ReportServer(File data) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
			if (fields[0].equals("account") && fields.length == 3) {
				accountId = fields[1];
				apiKey = fields[2];
			} else if (fields.length == 5) {
				days.put(LocalDate.parse(fields[0]), new double[] { Double.parseDouble(fields[1]),
						Double.parseDouble(fields[2]), Double.parseDouble(fields[3]),
						Double.parseDouble(fields[4]) });
			} else if (fields[0].length() > 0) {
				throw new IOException("bad line in " + data + ": " + line);
			}
		}
	}

	/** Starts on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public List<String> getRequests() {
		return requests;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		requests.add(path);
		Matcher m = REPORT.matcher(path);
		int code = 200;
		String body;
		if (!m.matches()) {
			code = 404;
			body = "<error>Unknown method</error>";
		} else if (!m.group(1).equals(accountId) || !m.group(2).equals(apiKey)) {
			body = "<error>Invalid account id or API key</error>";
		} else {
			body = report(LocalDate.parse(m.group(3)), LocalDate.parse(m.group(4)));
		}
		System.out.println("GET " + path + " -> " + code);
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + body
				+ "</response>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String report(LocalDate start, LocalDate end) {
		double[] sum = new double[4];
		for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
			double[] values = days.get(day);
			for (int i = 0; values != null && i < sum.length; i++) {
				sum[i] += values[i];
			}
		}
		double cpm = sum[1] > 0 ? sum[3] * 1000 / sum[1] : 0;
		double cpc = sum[2] > 0 ? sum[3] / sum[2] : 0;
		return String.format(Locale.ROOT, "<statistics><requests>%d</requests>"
				+ "<impressions>%d</impressions><clicks>%d</clicks>"
				+ "<total_earnings><amount>%.4f</amount></total_earnings>"
				+ "<effective_cpm><amount>%.4f</amount></effective_cpm>"
				+ "<average_cpc><amount>%.4f</amount></average_cpc></statistics>",
				(long) sum[0], (long) sum[1], (long) sum[2], sum[3], cpm, cpc);
	}

	public static void main(String[] args) throws IOException {
		ReportServer server = new ReportServer(new File(args[0]));
		int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Mobfox API replacement: http://127.0.0.1:" + port + "/api/");
	}
}
