// Stand-in for the bank's order-query service, on 127.0.0.1:
// QueryServer PORT BANK_PFX BANK_PWD MERCHANT_CER ORDERS_FILE
// opens the posted cryptograph with the bank's key, looks its first field up in the orders file
// (orderNo=orderAmt|orderStatus|orderRemark) and answers the envelope of the order for the merchant,
// or a short text when there is no such order, URL-encoded in GBK inside <div>...</div>.
package bank;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import Union.JnkyServer;

public class QueryServer {
	public static void main(String[] args) throws Exception {
		final JnkyServer bank = new JnkyServer(Files.readAllBytes(Paths.get(args[3])),
				Files.readAllBytes(Paths.get(args[1])), args[2]);
		final Properties orders = new Properties();
		orders.load(Files.newBufferedReader(Paths.get(args[4])));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String text;
			try {
				String form = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
				String cryptograph = URLDecoder.decode(form.substring(form.indexOf("cryptograph=") + 12).split("&")[0], "ISO-8859-1");
				String orderNo = bank.DecryptData(cryptograph).split("\\|")[0];
				String order = orders.getProperty(orderNo);
				text = order == null ? "订单不存在" : bank.EnvelopData(orderNo + "|" + order);
			} catch (Exception e) {
				text = "请求无法解密";
			}
			byte[] page = ("<html><body><div>\r\n" + URLEncoder.encode(text, "gbk") + "\n</div></body></html>").getBytes("ISO-8859-1");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
	}
}
