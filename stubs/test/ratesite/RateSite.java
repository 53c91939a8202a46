// Stand-in for the exchange-rate site that the activity reads at its fixed URL, which can't be
// reached from here. The tests start it on loopback, at the port that the JVM's proxy setting
// (http.proxyHost, http.proxyPort) names, so the activity's requests come to it. GET /hl/ with
// from, to and q answers a page whose first table body's third row holds the amount in the source
// currency, the rate and the amount in the target currency, computed from q and the rates below.
// An unknown code, or an amount that is not a number, gets a page without those figures.
package ratesite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RateSite {
	/** Units of each currency to one US dollar, approximate. */
	private static final Map<String, Double> PER_USD = Map.ofEntries(Map.entry("CNY", 7.1),
			Map.entry("USD", 1.0), Map.entry("EUR", 0.92), Map.entry("GBP", 0.79),
			Map.entry("CAD", 1.36), Map.entry("CHF", 0.88), Map.entry("JPY", 150.0),
			Map.entry("HKD", 7.8), Map.entry("TWD", 32.0), Map.entry("MOP", 8.05),
			Map.entry("KRW", 1350.0), Map.entry("AUD", 1.52), Map.entry("SGD", 1.34),
			Map.entry("BRL", 5.0), Map.entry("IDR", 15700.0), Map.entry("INR", 83.0),
			Map.entry("CLP", 930.0), Map.entry("MXN", 17.0), Map.entry("MYR", 4.7),
			Map.entry("NZD", 1.65), Map.entry("PHP", 56.0), Map.entry("RUB", 92.0),
			Map.entry("SAR", 3.75), Map.entry("THB", 36.0), Map.entry("VEB", 2150.0),
			Map.entry("VND", 24500.0), Map.entry("ZAR", 18.7));

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/hl/", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length < 2 ? ""
						: URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			String page = "<html><body><p>No rate for this query.</p></body></html>";
			Double from = PER_USD.get(query.get("from"));
			Double to = PER_USD.get(query.get("to"));
			double amount = Double.NaN;
			try {
				amount = Double.parseDouble(query.getOrDefault("q", ""));
			} catch (NumberFormatException e) {
				// left NaN: not a number
			}
			if (from != null && to != null && Double.isFinite(amount)) {
				double rate = to / from;
				page = String.format(Locale.ROOT, "<html><body><table><tbody>"
						+ "<tr><th colspan=\"3\">%s to %s</th></tr>"
						+ "<tr><th>Amount</th><th>Rate</th><th>Result</th></tr>"
						+ "<tr><td>%.2f</td><td>%.4f</td><td>%.2f</td></tr>"
						+ "</tbody></table></body></html>",
						query.get("from"), query.get("to"), amount, rate, amount * rate);
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
