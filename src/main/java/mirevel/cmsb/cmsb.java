/*
 * Static operations, each exposed under a @Named name, that protect and read merchant order data
 * using a bank public certificate file and a merchant private key file under the resource root.
 * JnkyServer does the enveloping and decrypting. Results go to child values under rootname through
 * Etf.setChildValue. CMSBOrderSign envelopes a request, while CMSBReOrderSign and
 * CMSBOrderCallback decrypt one. CMSBOrderQury envelopes a query, posts it with getBody, cuts the
 * reply out of the returned page, and then either stores it as a message or decrypts it and splits
 * it into fields. Every operation returns 0 on success and -1 on failure, and all of them load key
 * files through readFile.
 */
package mirevel.cmsb;

import Union.JnkyServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.SystemUtils;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.util.ResourceLocator;

public class cmsb {
	/**
	 * Prefix for every output field. For example, the envelope is written to
	 * "CMSB.out.envolopData", so renaming this moves every field callers read.
	 */
	private static String rootname="CMSB.out";
	
	/**
	 * Checks its inputs in the order signbefore, PfxPwd, CerName, PfxName, and the first null or
	 * empty one sets RetCode and errMsg and returns -1. On success only envolopData is written and
	 * RetCode is left untouched, so callers must rely on the return value.
	 */
	@Named("CMSBOrderSign")
	public static int CMSBOrderSign(@Named("signbefore") String signbefore,
			@Named("CerName") String CerName, @Named("PfxName") String PfxName,
			@Named("PfxPwd") String PfxPwd) {
		try {
			String CerFile;
			String PfxFile;
			if(signbefore==null||"".equals(signbefore))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "signbefore不能为空");
				Log.info("民生银行签名错误:输入项(signbefore)不能为空", new Object[0]);
				return -1;
			}
			if(PfxPwd==null||"".equals(PfxPwd))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "商户私钥密码不能为空");
				Log.info("输入项商户私钥密码(PfxPwd)不能为空", new Object[0]);
				return -1;
			}
			if(CerName==null||"".equals(CerName))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "银行公钥名称不能为空");
				Log.info("输入项银行公钥名称(CerName)不能为空", new Object[0]);
				return -1;
			}
			if(PfxName==null||"".equals(PfxName))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "商户名称不能为空");
				Log.info("输入项商户公钥名称(PfxName)不能为空", new Object[0]);
				return -1;
			}
			
			// Key file names are resolved against the resource root. For example, root "/app/res"
			// and CerName "bank.cer" give "/app/res/bank.cer".
			String path =((ResourceLocator)Msg.getInstance(ResourceLocator.class))
			.getRoot() + SystemUtils.FILE_SEPARATOR;
			CerFile=path+CerName;
			PfxFile = path+PfxName;

			// 读取证书
			File file=new File(CerFile);
			// A missing certificate or key file only logs and returns -1, without setting RetCode
			// or errMsg.
			if (!file.isFile()) {
				Log.info("银行公钥文件不存在！%s", new Object[]{CerFile});
				return -1;
			} else {
				Log.info("银行公钥文件:%s", new Object[]{CerFile});
			}
			file=new File(PfxFile);
			if (!file.isFile()) {
				Log.info("商户私钥文件不存在！%s", new Object[]{PfxFile});
				return -1;
			} else {
				Log.info("商户私钥文件:%s", new Object[]{PfxFile});
			}
			// The three-argument form takes the certificate bytes, the private key bytes and the
			// password, and enveloping needs it.
			JnkyServer my =new JnkyServer(readFile(CerFile).toByteArray(),readFile(PfxFile).toByteArray(),PfxPwd);

		
			// 加密
			String sign2=new String(signbefore.getBytes("gbk"),"gbk");
			String envolopData = my.EnvelopData(sign2);
			Etf.setChildValue(rootname+".envolopData", envolopData);
			return 0;
		} catch (Exception e) {
			Etf.setChildValue(rootname+".RetCode", "-1");
			Etf.setChildValue(rootname+".errMsg", e.getMessage());
			Log.info("数据加密失败。%s",new Object[]{e.getMessage()});
			return -1;
		}
	}

	/**
	 * Decrypts signafter with the merchant private key alone and writes plainText. Only a null
	 * signafter is rejected, so an empty string goes on to decryption. Its error texts name
	 * signbefore.
	 */
	@Named("CMSBReOrderSign")
	public static int CMSBReOrderSign(@Named("signafter") String signafter, @Named("PfxName") String PfxName,
			@Named("PfxPwd") String PfxPwd) {
		try {
			String PfxFile;
			if(signafter==null)
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "signbefore不能为空");
				Log.info("民生银行签名错误:输入项(signbefore)不能为空", new Object[0]);
				return -1;
			}
			
			String path =((ResourceLocator)Msg.getInstance(ResourceLocator.class))
			.getRoot() + SystemUtils.FILE_SEPARATOR;
			
			PfxFile = path+PfxName;

			// 读取证书
			File file=new File(PfxFile);
			if (!file.isFile()) {
				Log.info("商户私钥文件不存在！%s", new Object[]{PfxFile});
				return -1;
			}  
			// The two-argument form holds only the private key and password, which is enough for
			// DecryptData.
			JnkyServer my1 =new JnkyServer(readFile(PfxFile).toByteArray(),PfxPwd);
			String plainText=my1.DecryptData(signafter);
			Etf.setChildValue(rootname+".plainText", plainText);
			Log.info("数据解密成功。%s",new Object[]{plainText});
			return 0;
		} catch (Exception e) {
			// Unlike CMSBOrderSign, this catch only logs and leaves RetCode and errMsg unset.
			Log.info("数据解密失败。%s",new Object[]{e.getMessage()});
			return -1;
		}
	}
	/**
	 * Validates like CMSBOrderSign, except that url and orderInfo are only checked for null. It
	 * then envelopes orderInfo, posts it, and interprets the bank's reply.
	 */
	@Named("CMSBOrderQury")
	public static int CMSBOrderQury(@Named("url") String url,
			@Named("orderInfo") String orderInfo, @Named("CerName") String CerName,
			@Named("PfxName") String PfxName, @Named("PfxPwd") String PfxPwd) {
		try {
			String CerFile;
			String PfxFile;
			if(orderInfo==null)
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "signbefore不能为空");
				Log.info("民生银行签名错误:输入项(signbefore)不能为空", new Object[0]);
				return -1;
			}
			
			if(url==null)
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "url不能为空");
				Log.info("民生银行签名错误:输入项(url)不能为空", new Object[0]);
				return -1;
			}
			if(PfxPwd==null||"".equals(PfxPwd))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "商户私钥密码不能为空");
				Log.info("输入项商户私钥密码(PfxPwd)不能为空", new Object[0]);
				return -1;
			}
			if(CerName==null||"".equals(CerName))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "银行公钥名称不能为空");
				Log.info("输入项银行公钥名称(CerName)不能为空", new Object[0]);
				return -1;
			}
			if(PfxName==null||"".equals(PfxName))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "商户私钥不能为空");
				Log.info("输入项商户私钥名称(PfxName)不能为空", new Object[0]);
				return -1;
			}
			
			String path =((ResourceLocator)Msg.getInstance(ResourceLocator.class))
			.getRoot() + SystemUtils.FILE_SEPARATOR;
			CerFile=path+CerName;
			PfxFile = path+PfxName;

			// 读取证书
			File file=new File(CerFile);
			if (!file.isFile()) {
				Log.info("银行公钥文件不存在！%s", new Object[]{CerFile});
				return -1;
			} else {
				Log.info("银行公钥文件:%s", new Object[]{CerFile});
			}
			file=new File(PfxFile);
			if (!file.isFile()) {
				Log.info("商户私钥文件不存在！%s", new Object[]{PfxFile});
				return -1;
			} else {
				Log.info("商户私钥文件:%s", new Object[]{PfxFile});
			}
			JnkyServer my =new JnkyServer(readFile(CerFile).toByteArray(),readFile(PfxFile).toByteArray(),PfxPwd);

		
			// 加密
			String sign2=new String(orderInfo.getBytes("gbk"),"gbk");
			String envolopData = my.EnvelopData(sign2);
			Map<String,String> parms = new HashMap<String,String>();
			// The envelope is sent as the single form field "cryptograph".
			parms.put("cryptograph", envolopData);
			cmsb client = new cmsb();
			// The response bytes are turned into text with the platform default charset.
			String result = new String(client.getBody(url, parms));
			// Skips 7 characters from the start of "<div>", which is the 5-character tag plus 2
			// more, and stops one character before "</div>". For example, "<div>xyABCz</div>"
			// yields "ABC". If either tag is missing, the bad indexes throw and the method returns
			// -1.
			String answer = result.substring(result.indexOf("<div>")+7,result.indexOf("</div>")-1);
			answer  = URLDecoder.decode(answer,"gbk");
			// A reply shorter than 100 characters is treated as a plain bank message and stored in
			// RspMsg, with RetCode not set. A longer reply is treated as ciphertext.
			if(answer.length()<100)
			{
				Etf.setChildValue(rootname+".RspMsg", answer);
				Log.info("银行返回。%s",new Object[]{answer});
			}
			else
			{
				JnkyServer outJ =new JnkyServer(readFile(PfxFile).toByteArray(),PfxPwd);
				String orderI = outJ.DecryptData(answer);
				// Fields are separated by a literal '|', and at least 4 are needed. The order
				// number gives aiMerNo from its first 5 characters and payPrdNo from characters 5
				// to 19, so it must be at least 20 characters long or substring throws.
				String[] orderInfos=orderI.split("\\|");
        	   //接收信息处理
        	   String orderNo=orderInfos[0];
        	   String aiMerNo=orderNo.substring(0, 5);
        	   String payPrdNo=orderNo.substring(5,20);
        	   String orderAmt=orderInfos[1];
        	   String orderStatus=orderInfos[2];
        	   String orderRemark=orderInfos[3];
        	   Etf.setChildValue(rootname+".orderNo", orderNo);
        	   Etf.setChildValue(rootname+".aiMerNo", aiMerNo);
        	   Etf.setChildValue(rootname+".payPrdNo", payPrdNo);
        	   Etf.setChildValue(rootname+".orderAmt", orderAmt);
        	   Etf.setChildValue(rootname+".orderStatus", orderStatus);
        	   Etf.setChildValue(rootname+".orderRemark", orderRemark);
        	   Etf.setChildValue(rootname+".RetCode", "0");
			}
			return 0;
		} catch (Exception e) {
			// Every failure, including network, parsing and decryption errors, is only logged
			// here.
			Log.info("数据解密失败。%s",new Object[]{e.getMessage()});
			return -1;
		}
	}
	/**
	 * Decrypts a callback payload and splits it into bill fields. orderInfo, PfxPwd and PfxName
	 * are validated as in the other methods.
	 */
	@Named("CMSBOrderCallback")
	public static int CMSBOrderCallback(@Named("orderInfo") String orderInfo, @Named("PfxName") String PfxName,
			@Named("PfxPwd") String PfxPwd) {
		try {
			String PfxFile;
			if(orderInfo==null)
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "orderInfo不能为空");
				Log.info("民生银行签名错误:输入项(orderInfo)不能为空", new Object[0]);
				return -1;
			}
			if(PfxPwd==null||"".equals(PfxPwd))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "商户私钥密码不能为空");
				Log.info("输入项商户私钥密码(PfxPwd)不能为空", new Object[0]);
				return -1;
			}
			if(PfxName==null||"".equals(PfxName))
			{
				Etf.setChildValue(rootname+".RetCode", "-1");
				Etf.setChildValue(rootname+".errMsg", "商户私钥不能为空");
				Log.info("输入项商户私钥名称(PfxName)不能为空", new Object[0]);
				return -1;
			}
			
			String path =((ResourceLocator)Msg.getInstance(ResourceLocator.class))
			.getRoot() + SystemUtils.FILE_SEPARATOR;
			
			PfxFile = path+PfxName;

			// 读取证书
			File file=new File(PfxFile);
			if (!file.isFile()) {
				Log.info("商户私钥文件不存在！%s", new Object[]{PfxFile});
				return -1;
			}
			// URL decoding runs before decryption: '+' becomes a space and each %XX sequence is
			// read as GBK bytes.
			orderInfo  = URLDecoder.decode(orderInfo,"gbk");
			JnkyServer outJ =new JnkyServer(readFile(PfxFile).toByteArray(),PfxPwd);
			String orderI = outJ.DecryptData(orderInfo);
			// The decrypted text must hold at least 8 '|'-separated fields, and billNo must be at
			// least 20 characters long, or indexing throws and -1 is returned.
			String[] orderInfos=orderI.split("\\|");
     	   //接收信息处理
     	   String billNo=orderInfos[0];
     	   String aiMerNo=billNo.substring(0, 5);
     	   String payPrdNo=billNo.substring(5,20);
     	   String corpID=orderInfos[1];
     	   String txAmt=orderInfos[2];
     	   String txDate=orderInfos[3];
     	   String txTime=orderInfos[4];
     	   String billstatus=orderInfos[5];
     	   String billremark1=orderInfos[6];
     	   String billremark2=orderInfos[7];
     	   Etf.setChildValue(rootname+".billNo", billNo);
     	   Etf.setChildValue(rootname+".aiMerNo", aiMerNo);
     	   Etf.setChildValue(rootname+".payPrdNo", payPrdNo);
     	   Etf.setChildValue(rootname+".txAmt", txAmt);
     	   Etf.setChildValue(rootname+".corpID", corpID);
     	   Etf.setChildValue(rootname+".txDate", txDate);
     	   Etf.setChildValue(rootname+".txTime", txTime);
     	   Etf.setChildValue(rootname+".billstatus", billstatus);
     	   Etf.setChildValue(rootname+".billremark1", billremark1);
     	   Etf.setChildValue(rootname+".billremark2", billremark2);
     	   Etf.setChildValue(rootname+".RetCode", "0");
			return 0;
		} catch (Exception e) {
			Log.info("数据解密失败。%s",new Object[]{e.getMessage()});
			return -1;
		}
	}
	/**
	 * Reads the whole file into memory one byte at a time, and try-with-resources closes the
	 * stream on every path. Errors are logged and rethrown, so callers fall into their own catch.
	 */
	private static ByteArrayOutputStream readFile(String filename) throws IOException {
		try (FileInputStream fileInStream = new FileInputStream(filename)) {
			ByteArrayOutputStream fileByteStream = new ByteArrayOutputStream();
			int i = 0;
			while ((i = fileInStream.read()) != -1) {
				fileByteStream.write(i);
			}
			return fileByteStream;
		} catch (Exception e) {
			Log.info("读取证书文件失败：%s",new Object[]{e.getMessage()});
			throw e;
		} 
	}
	/**
	 * Sends parms as a form-encoded POST and returns the raw response body for any status code. An
	 * empty map posts no fields.
	 */
	public byte[] getBody(String url, Map<String, String> parms) throws IOException {

		byte[] body = null;
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod(url);
		// The array is sized from the key count so that each map entry fills exactly one slot, in
		// the map's iteration order.
		NameValuePair[] data = new NameValuePair[parms.keySet().size()];

		Iterator<Map.Entry<String, String>> it = parms.entrySet()
				.iterator();
		int i = 0;
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			data[i] = new NameValuePair(entry.getKey(), entry.getValue());
			i++;
		}

		postMethod.setRequestBody(data);

		try {
			int statusCode = httpClient.executeMethod(postMethod);
			// A 301 or 302 is reported but not followed, so the body returned is the redirect
			// response's own.
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {

				Header locationHeader = postMethod.getResponseHeader("location");
				String location = null;
				if (locationHeader != null) {
					location = locationHeader.getValue();
					System.out.println("The page was redirected to:" + location);
				} else {
					// The response is invalid and did not provide the new
					// location for
					// the resource. Report an error or possibly handle the
					// response
					// like a 404 Not Found error.
					System.err.println("Location field value is null.");

				}
			}
			body = postMethod.getResponseBody();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Releasing in finally returns the connection whether the request succeeded or threw.
			postMethod.releaseConnection();
		}

		return body;
	}
}
