/*
 * Serves /postalCodeSearch on a local HTTP port and returns every stubs/postalcodes.tsv row that
 * matches each given placename, postalcode and country case-insensitively. An absent parameter
 * matches all rows, and totalResultsCount always equals the number of rows sent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the postal-code web service that Search.handleClick names, which can't be reached
 * from here. It answers /postalCodeSearch (placename, postalcode, country, username) from
 * stubs/postalcodes.tsv in the XML layout that results.fillData reads. The app reaches it through
 * the JVM's HTTP proxy settings (http.proxyHost, http.proxyPort) pointed at this machine.
 * Run: java -cp target/test-classes stubs.PostalCodeService PORT (from the project's root).
 */
public class PostalCodeService
{
	private final HttpServer server;

	public PostalCodeService(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/postalCodeSearch", this::answer);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("postal-code service stand-in on port " + new PostalCodeService(Integer.parseInt(args[0])).port());
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		String place = query.get("placename");
		String postalCode = query.get("postalcode");
		String country = query.get("country");

		int count = 0;
		StringBuilder codes = new StringBuilder();
		for (String[] row : PostalCodes.read())
		{
			if ((place == null || row[PostalCodes.PLACE].equalsIgnoreCase(place))
					&& (postalCode == null || row[PostalCodes.POSTAL_CODE].equalsIgnoreCase(postalCode))
					&& (country == null || row[PostalCodes.COUNTRY].equalsIgnoreCase(country)))
			{
				count++;
				codes.append("<code>\n")
						.append(element("postalcode", row[PostalCodes.POSTAL_CODE]))
						.append(element("name", row[PostalCodes.PLACE]))
						.append(element("countryCode", row[PostalCodes.COUNTRY]))
						.append(element("lat", row[PostalCodes.LATITUDE]))
						.append(element("lng", row[PostalCodes.LONGITUDE]))
						.append(element("adminName1", row[PostalCodes.STATE]))
						.append("</code>\n");
			}
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n<totalResultsCount>" + count
				+ "</totalResultsCount>\n" + codes + "</geonames>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String element(String name, String text)
	{
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return "<" + name + ">" + escaped + "</" + name + ">\n";
	}
}
