/*
 * Tests each exported cmsb function against the stub bank SDK, with file names resolved under the
 * stubs folder. Results are read back through the shared Etf value tree, and messages through a
 * capture of System.err, where the Log stub prints. Every test starts from an empty tree and a
 * fresh capture. Envelopes are built or opened with the bank's own keys to check both directions
 * of the exchange.
 */
package mirevel.cmsb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Union.JnkyServer;
import bank.QueryServer;
import mirevel.engine.context.Etf;

public class cmsbTest {
	/**
	 * Etf.values() hands back the tree that cmsb writes into, so clearing this map clears what the
	 * functions stored.
	 */
	private static Map<String, String> out = Etf.values();
	private static PrintStream stderr = System.err;
	private ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeAll
	static void root() {
		// Makes ResourceLocator give "stubs", so "bank.cer" is looked up as stubs/bank.cer, as the
		// logged path "stubs/nothere.pfx" shows.
		System.setProperty("resource.root", "stubs");
	}

	@BeforeEach
	void emptyTree() throws Exception {
		// The tree is static and survives across tests, so without this a value from an earlier
		// test could satisfy a later assertion.
		out.clear();
		// UTF-8 with autoflush so that log.toString("UTF-8") reads back the Chinese messages
		// whole.
		System.setErr(new PrintStream(log, true, "UTF-8"));
	}

	@AfterEach
	void restoreLog() {
		System.setErr(stderr);
	}

	private static byte[] stub(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs", name));
	}

	// what the bank envelopes for the merchant
	private static String fromBank(String text) throws Exception {
		// Enveloped for merchant.cer, so only merchant.pfx can open it; the bank key loaded here
		// is not used by EnvelopData.
		return new JnkyServer(stub("merchant.cer"), stub("bank.pfx"), "bankpwd").EnvelopData(text);
	}

	@Test
	void orderSignEnvelopesForTheBank() throws Exception {
		assertEquals(0, cmsb.CMSBOrderSign("01234P00000000000001|支付", "bank.cer", "merchant.pfx", "merchantpwd"));
		// Opening the result with the bank's private key proves the envelope was addressed to
		// bank.cer.
		assertEquals("01234P00000000000001|支付",
				new JnkyServer(stub("bank.pfx"), "bankpwd").DecryptData(out.get("CMSB.out.envolopData")));
	}

	@Test
	void orderSignRejectsEmptyInputAndMissingFile() {
		assertEquals(-1, cmsb.CMSBOrderSign("", "bank.cer", "merchant.pfx", "merchantpwd"));
		assertEquals("-1", out.get("CMSB.out.RetCode"));
		assertEquals("signbefore不能为空", out.get("CMSB.out.errMsg"));
		out.clear();
		// A missing certificate fails before any envelope is stored.
		assertEquals(-1, cmsb.CMSBOrderSign("01234", "nothere.cer", "merchant.pfx", "merchantpwd"));
		assertNull(out.get("CMSB.out.envolopData"));
	}

	@Test
	void reOrderSignDecryptsWithTheMerchantKey() throws Exception {
		assertEquals(0, cmsb.CMSBReOrderSign(fromBank("交易成功"), "merchant.pfx", "merchantpwd"));
		assertEquals("交易成功", out.get("CMSB.out.plainText"));
	}

	@Test
	void reOrderSignRejectsWrongPasswordAndMissingFile() throws Exception {
		assertEquals(-1, cmsb.CMSBReOrderSign(fromBank("交易成功"), "merchant.pfx", "wrongpwd"));
		assertNull(out.get("CMSB.out.plainText"));
		assertEquals(-1, cmsb.CMSBReOrderSign(fromBank("交易成功"), "nothere.pfx", "merchantpwd"));
		// Without the file, the failure is logged with the root and the name joined by a slash.
		assertTrue(log.toString("UTF-8").contains("商户私钥文件不存在！stubs/nothere.pfx"));
	}

	@Test
	void orderQuryReadsTheBanksAnswer() throws Exception {
		int port;
		// Binding port 0 and closing at once yields a port with no listener, so the first query is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/query";
		assertEquals(-1, cmsb.CMSBOrderQury(url, "01234P0000000000000120261217001", "bank.cer", "merchant.pfx",
				"merchantpwd"));
		assertTrue(log.toString("UTF-8").contains("数据解密失败。Connection refused"));
		// Starts the stub bank service on that port; HttpServer.start runs it on its own thread,
		// so main returns.
		QueryServer.main(new String[] { "" + port, "stubs/bank.pfx", "bankpwd", "stubs/merchant.cer",
				"stubs/orders.properties" });
		assertEquals(0, cmsb.CMSBOrderQury(url, "01234P0000000000000120261217001|20261217", "bank.cer",
				"merchant.pfx", "merchantpwd"));
		assertEquals("0", out.get("CMSB.out.RetCode"));
		// The order number splits by position: "01234" (5 characters) is aiMerNo,
		// "P00000000000001" (15) is payPrdNo, and "20261217001" remains.
		assertEquals("01234P0000000000000120261217001", out.get("CMSB.out.orderNo"));
		assertEquals("01234", out.get("CMSB.out.aiMerNo"));
		assertEquals("P00000000000001", out.get("CMSB.out.payPrdNo"));
		// Amount, status and remark come from this order's entry in stubs/orders.properties.
		assertEquals("100.00", out.get("CMSB.out.orderAmt"));
		assertEquals("1", out.get("CMSB.out.orderStatus"));
		assertEquals("已支付", out.get("CMSB.out.orderRemark"));
		out.clear();
		assertEquals(0, cmsb.CMSBOrderQury(url, "01234P0000000000000199999999999|20261217", "bank.cer",
				"merchant.pfx", "merchantpwd"));
		// For an unknown order the service answers plain text instead of an envelope; cmsb still
		// returns 0 but sets RspMsg and no RetCode.
		assertEquals("订单不存在", out.get("CMSB.out.RspMsg"));
		assertNull(out.get("CMSB.out.RetCode"));
	}

	@Test
	void orderCallbackReadsTheNotification() throws Exception {
		String bill = "01234P0000000000000120261217001|CORP01|100.00|20261217|120000|1|备注一|备注二";
		// GBK URL-encoding turns the Base64 characters +, / and = into escapes, which cmsb must
		// undo before opening the envelope.
		assertEquals(0, cmsb.CMSBOrderCallback(URLEncoder.encode(fromBank(bill), "gbk"), "merchant.pfx", "merchantpwd"));
		assertEquals("01234P0000000000000120261217001", out.get("CMSB.out.billNo"));
		assertEquals("01234", out.get("CMSB.out.aiMerNo"));
		assertEquals("P00000000000001", out.get("CMSB.out.payPrdNo"));
		assertEquals("CORP01", out.get("CMSB.out.corpID"));
		assertEquals("100.00", out.get("CMSB.out.txAmt"));
		assertEquals("20261217", out.get("CMSB.out.txDate"));
		assertEquals("120000", out.get("CMSB.out.txTime"));
		assertEquals("1", out.get("CMSB.out.billstatus"));
		assertEquals("备注一", out.get("CMSB.out.billremark1"));
		assertEquals("备注二", out.get("CMSB.out.billremark2"));
		assertEquals("0", out.get("CMSB.out.RetCode"));
	}
}
